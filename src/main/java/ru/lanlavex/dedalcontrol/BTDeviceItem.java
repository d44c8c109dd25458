/*
 * Wraps one Bluetooth device as a row for a FlexibleAdapter list, shown in the device_list_item
 * layout. Items compare and hash by the wrapped device, so a set of them, such as the one the scan
 * screen keeps, holds each device once however often it is found.
 */
package ru.lanlavex.dedalcontrol;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class BTDeviceItem extends AbstractFlexibleItem<BTDeviceItem.BTDeviceViewHolder> {

    private final BluetoothDevice mDevice;

    public BTDeviceItem(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice device(){
        return mDevice;
    }

    /**
     * Two items are equal when their devices are equal; anything that is not an item, null
     * included, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BTDeviceItem) {
            BTDeviceItem inItem = (BTDeviceItem) o;
            return this.mDevice.equals(inItem.mDevice);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    @Override
    public BTDeviceViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new BTDeviceViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, BTDeviceViewHolder holder, int position, List<Object> payloads) {
        // A device with no name is shown by its address, so a nameless device still gets readable
        // text.
        String devName = mDevice.getName();
        if(devName == null)
            devName = mDevice.getAddress();
        holder.mDeviceNameView.setText(devName);

    }

    @Override
    public int getLayoutRes() {
        return R.layout.device_list_item;
    }

    /**
     * This holder class is not static, so each holder keeps a reference to the item whose
     * createViewHolder built it.
     */
    public class BTDeviceViewHolder extends FlexibleViewHolder {

        final TextView mDeviceNameView;

        BTDeviceViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mDeviceNameView = view.findViewById(R.id.device_name);
        }
    }
}
