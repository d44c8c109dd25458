/*
 * Opens InfoActivity on the scope's device and types raw commands into its command box, checking
 * the reply text and the link's lifetime. The activity gets the device through EXTRA_DEVICE and
 * subscribes by itself. Tests wait for that subscription before pressing Send.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** Typed commands go to the scope as typed. */
public class InfoActivityTest extends WithScope {

    private ActivityController<InfoActivity> info() {
        return Robolectric.buildActivity(InfoActivity.class, new Intent(Phone.app(), InfoActivity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, scope.device)).setup();
    }

    @Test
    public void typedCommandsShowParamsCompletedOrError() {
        InfoActivity activity = info().get();
        assertTrue(Phone.waitFor(scope::isSubscribed, 2000));
        EditText cmd = activity.findViewById(R.id.txt_cmd);
        EditText response = activity.findViewById(R.id.txt_response);
        // Each pair is a command as typed and its trimmed reply: the ten params, ERROR for an
        // unknown setting and COMPLETED for an accepted one.
        String[][] steps = {
                {"(GET ALL PARAMS)", "Params: 0, 0, 1, 0, 2, 1, 0, 5, 0, 1"},
                {"(SET NOTHING 1)", "ERROR"},
                {"(SET ACCEL 1)", "COMPLETED"},
        };
        for (String[] step : steps) {
            cmd.setText(step[0]);
            activity.findViewById(R.id.btn_send).performClick();
            // The command is passed as the failure message, so a timeout names the step that
            // failed.
            assertTrue(step[0], Phone.waitFor(() -> response.getText().toString().trim().equals(step[1]), 2000));
        }
        // The params reply listed 0 at index 6, so the 1 stored there now comes from SET ACCEL 1.
        assertEquals(1, scope.params[6]);
    }

    @Test
    public void withoutTheDedalServiceSendDoesNothingAndLeavingClosesTheLink() {
        // Without the service nothing gets subscribed, and pressing Send must then do nothing and
        // not throw.
        scope.withoutService = true;
        ActivityController<InfoActivity> info = info();
        // Lets the connect attempt run before the button is pressed.
        idle();
        info.get().findViewById(R.id.btn_send).performClick();
        // Destroying the activity must close the link even though it never reached a subscription.
        info.pause().stop().destroy();
        assertTrue(firstLinkClosed());
    }

    @Test
    public void aDroppedLinkIsClosed() {
        info();
        assertTrue(Phone.waitFor(scope::isSubscribed, 2000));
        scope.dropLink();
        assertTrue(Phone.waitFor(this::firstLinkClosed, 2000));
    }
}
