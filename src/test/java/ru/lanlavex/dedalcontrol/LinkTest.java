/*
 * Checks the link's lifetime through MainActivity. A drop leads back to the scan screen, and
 * leaving closes the GATT link even while it is still coming up. A recreated activity reconnects
 * to the same scope and shows the settings again.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Collections;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** Link loss and leaving. */
public class LinkTest extends WithScope {

    @Test
    public void lostLinkReturnsToTheScanScreen() throws Exception {
        MainActivity activity = (MainActivity) settings().getActivity();
        scope.dropLink();
        assertTrue(Phone.waitFor(() -> scanShown(activity), 2000));
    }

    @Test
    public void leavingClosesTheLink() throws Exception {
        settings();
        launched.pause().stop().destroy();
        // The condition is never true, so this only gives background work 100 ms to close the
        // link.
        Phone.waitFor(() -> false, 100);
        assertTrue(firstLinkClosed());
    }

    @Test
    public void leavingWhileTheLinkComesUpClosesIt() throws Exception {
        // The scope is out of reach: the link never comes up.
        shadowOf(scope.device).setGattConnectionInterceptor(gatt -> { });
        // connect only starts the attempt; the interceptor above keeps it from ever completing.
        connect(start());
        launched.pause().stop().destroy();
        assertTrue(firstLinkClosed());
    }

    @Test
    public void recreatedSettingsScreenReconnectsToTheChosenScope() throws Exception {
        settings();
        launched.recreate();
        MainActivity activity = (MainActivity) launched.get();
        // Every connection begins with GET ALL PARAMS, so a second one shows the recreated
        // activity connected again on its own.
        assertTrue(Phone.waitFor(() -> Collections.frequency(scope.received, "GET ALL PARAMS") == 2, 5000));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        // Two GATT objects mean the recreated screen opened a new link rather than reusing the
        // first.
        assertEquals(2, shadowOf(scope.device).getBluetoothGatts().size());
    }
}
