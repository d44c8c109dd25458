/*
 * A plain RecyclerView adapter that shows Bluetooth devices by name, one device_list_item row
 * each, reading from the list it was given. The list is held rather than copied, so the caller's
 * later changes to it show once the adapter is notified.
 */
package ru.lanlavex.dedalcontrol;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private final ArrayList<BluetoothDevice> mList;

    public DeviceListAdapter(ArrayList<BluetoothDevice> data) {
        this.mList = data;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;

        DeviceViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.device_name);
        }

        /**
         * Set on each bind to the shown device's address, so a holder can tell which device its
         * row stands for; a recycled holder is rebound and takes the new address.
         */
        String mDeviceAddr;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        BluetoothDevice dev = mList.get(position);
        // Unlike BTDeviceItem, there is no address fallback here, so a device with a null name
        // shows empty text.
        holder.mTextView.setText(dev.getName());
        holder.mDeviceAddr = dev.getAddress();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
