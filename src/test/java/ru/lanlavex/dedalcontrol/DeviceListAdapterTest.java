/*
 * Checks that DeviceListAdapter works on the list it was given: a device added after construction
 * is counted and bound. Its name shows in the row and its address is kept in the holder.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** The other device row adapter shows the caller's list in the same row layout. */
public class DeviceListAdapterTest extends WithScope {

    @Test
    public void showsTheNamesOfTheCallersDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        DeviceListAdapter adapter = new DeviceListAdapter(devices);
        // Added after the adapter was built, so the item count of one shows the adapter reads the
        // caller's list rather than a copy taken at construction.
        devices.add(scope.device);
        // A bare FrameLayout is enough as parent for the row; view type 0 is passed.
        DeviceListAdapter.DeviceViewHolder row = adapter.createViewHolder(new FrameLayout(Phone.app()), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Dedal-T", row.mTextView.getText().toString());
        assertEquals(scope.device.getAddress(), row.mDeviceAddr);
    }
}
