/*
 * Tests the scan screen of MainActivity: which devices appear in its list, how a search runs and
 * stops, and what happens when Bluetooth or location is off. Each test changes the shadow adapter
 * or location manager before start(), because the activity checks them as it starts. rows counts
 * adapter items, not laid-out views.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** Finding devices. */
public class ScanTest extends WithScope {
    /**
     * The default adapter is the one the app uses, so shadow changes made through it reach the
     * app.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    private static int rows(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.lst_devices)).getAdapter().getItemCount();
    }

    @Test
    public void bondedDevicesWithoutTheDedalServiceAreLeftOut() throws Exception {
        // A bonded device without the scope's service; only the scope's row may remain out of the
        // two bonded ones.
        BluetoothDevice headset = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        Set<BluetoothDevice> bonded = new HashSet<>(mAdapter.getBondedDevices());
        bonded.add(headset);
        shadowOf(mAdapter).setBondedDevices(bonded);
        MainActivity activity = start();
        assertEquals(1, rows(activity));
        assertTrue(Phone.screen(activity).contains("Dedal-T"));
        assertFalse(Phone.screen(activity).contains("Headset"));
    }

    @Test
    public void scanAddsAnAdvertisingScopeOnceAndStopsAfterTenSeconds() throws Exception {
        // With nothing bonded, the one row can only come from the scan result.
        shadowOf(mAdapter).setBondedDevices(Collections.emptySet());
        MainActivity activity = start();
        scope.advertise(mAdapter);
        Phone.waitFor(() -> false, 100);
        assertEquals(1, rows(activity));
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While searching, Search is disabled and Connect is enabled once a row exists.
        assertFalse(activity.findViewById(R.id.btn_search).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        // Waiting ten seconds passes the search's time limit. The progress view is hidden and no
        // scan callback stays registered.
        Phone.waitFor(() -> false, 10000);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Pressing Search again shows progress and registers exactly one callback.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(1, shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenSearches() throws Exception {
        // With Bluetooth off, start asks to enable it and lists nothing.
        shadowOf(mAdapter).setEnabled(false);
        MainActivity activity = start();
        assertEquals(0, rows(activity));
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // After a decline no new request is started by itself; only pressing Search asks again.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.findViewById(R.id.btn_search).performClick();
        prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The adapter is switched on before OK comes back, so the search that follows can run and
        // find the scope.
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        Phone.waitFor(() -> false, 100);
        assertEquals(1, rows(activity));
    }

    @Test
    public void locationOffLeadsToTheLocationSettings() throws Exception {
        // With location off, the app shows a dialog asking to enable it instead of searching.
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity activity = start();
        assertEquals(0, rows(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.enable_location_service)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button so the location settings intent gets started.
        idle();
        assertNotNull(started(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
