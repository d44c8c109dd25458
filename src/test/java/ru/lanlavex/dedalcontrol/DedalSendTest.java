/*
 * Starts DedalSend the way another app would, with a plain intent and no device. It checks that
 * the activity finds the scope from its advertising, uploads the table written beforehand and
 * closes a lost link. Each test writes the table before the scope advertises, because the upload
 * reads the file once connected.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.lanlavex.dedalcontrol.scope.Phone;
import ru.lanlavex.dedalcontrol.scope.StandInScope;

/** Another app starts DedalSend to upload its table. */
public class DedalSendTest extends WithScope {

    private ActivityController<DedalSend> send() {
        // setup() runs create, start and resume, so the search is already running when the test
        // makes the scope advertise.
        return Robolectric.buildActivity(DedalSend.class, new Intent(Phone.app(), DedalSend.class)).setup();
    }

    @Test
    public void aLostLinkIsClosedAndTheNextResumeConnectsAgain() throws Exception {
        Phone.writeTable(3);
        ActivityController<DedalSend> controller = send();
        scope.advertise(BluetoothAdapter.getDefaultAdapter());
        assertTrue(Phone.waitFor(scope::isSubscribed, 5000));
        scope.dropLink();
        // After the drop, the first GATT object is closed rather than kept for reuse.
        assertTrue(Phone.waitFor(this::firstLinkClosed, 2000));
        // Pausing and resuming starts a fresh search. The count of two GATT objects then shows
        // that a new link was opened instead of the closed one being reused.
        controller.pause().resume();
        scope.advertise(BluetoothAdapter.getDefaultAdapter());
        assertTrue(Phone.waitFor(scope::isSubscribed, 5000));
        assertEquals(2, shadowOf(scope.device).getBluetoothGatts().size());
    }

    @Test
    public void connectsToTheAdvertisingScopeAndUploadsTheTable() throws Exception {
        List<String> expected = tableAsSent(12);
        DedalSend activity = send().get();
        scope.advertise(BluetoothAdapter.getDefaultAdapter());
        assertTrue(Phone.waitFor(() -> ShadowToast.shownToastCount() > 0, 30000));
        // Only the start of the success toast is compared, so whatever follows in the message does
        // not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Таблица успешно передана"));
        // The weather label ends up showing the connected scope's name.
        assertEquals(StandInScope.NAME, ((TextView) activity.findViewById(R.id.LabelWeather)).getText().toString());
        assertEquals(expected, scope.table);
    }

    @Test
    public void cancelFinishes() {
        DedalSend activity = send().get();
        activity.findViewById(R.id.ButtonCancel).performClick();
        // Cancel finishes the activity without any connection having been made.
        assertTrue(activity.isFinishing());
    }
}
