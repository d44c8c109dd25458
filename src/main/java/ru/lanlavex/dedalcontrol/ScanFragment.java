/*
 * Lets the user find a Dedal device and pick one to connect to. Each search, run on view creation,
 * on the Search button and after the user turns Bluetooth on, disconnects the host controller and
 * starts a fresh set holding paired devices that list the Dedal service. It then adds devices
 * found by a timed low-energy scan, which uses the scanner API on Lollipop and later and the older
 * adapter scan before that. The set of BTDeviceItem holds each device once and is copied into the
 * FlexibleAdapter after every change. The host must implement both OnDeviceSelectedListener and
 * DedalBtController, and Connect passes the selected device to the listener.
 */
package ru.lanlavex.dedalcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanFragment extends Fragment{
    /**
     * Used as the length of the older adapter scan only; the scanner path on Lollipop and later
     * stops after ten seconds.
     */
    private static final long SCAN_PERIOD = 30000;  // in milliseconds
    private BluetoothAdapter mBluetoothAdapter;
    private OnDeviceSelectedListener mListener;
    private FlexibleAdapter<BTDeviceItem> mListAdapter;
    private Button mConnectBtn;
    private Button mSearchBtn;
    private ProgressBar mProgress;
    /**
     * Created anew for each scan on the calling thread's looper; it runs the scan timeout.
     */
    private Handler mHandler;
    private BluetoothLeScanner mBleScanner;
    private DedalBtController mBtController;
    /**
     * The request code matched in onActivityResult to resume the search once Bluetooth is on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Replaced by a new set at each search, so devices from an earlier search are dropped; the
     * list always shows a copy of it.
     */
    private HashSet<BTDeviceItem> mDevices;
    private ScanCallback mScanCallback;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 11392;


    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results can arrive after the fragment has left its activity, when getActivity would
            // return null, so the UI post is skipped then.
            if(isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String devName = device.getName();
                        // The older scan has no service filter, so this path keeps any device with
                        // a non-empty name, whether or not it is a Dedal device.
                        if (devName == null || devName.isEmpty())
                            return;

                        mDevices.add(new BTDeviceItem(device));
                        // The adapter gets a new list copied from the set, so it never shares the
                        // set that later results change.
                        mListAdapter.updateDataSet(new ArrayList<>(mDevices));
                    }
                });
            }
        }
    };

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop is posted before the scan starts; scanLeDevice(false) also hides the
            // progress bar and re-enables Search.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, SCAN_PERIOD);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mProgress.setVisibility(View.VISIBLE);
            mSearchBtn.setEnabled(false);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mProgress.setVisibility(View.GONE);
            mSearchBtn.setEnabled(true);
        }
    }

    private void startBleScan(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {

                    super.onScanResult(callbackType, result);

                    Log.d("BLE",result.toString() );

                    //Filter scan result
                    ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MainActivity.DEDAL_SERVICE_UUID)).build();
                    // startScan below has no filters, so each result is checked here against a
                    // filter built for the Dedal service UUID, and results that do not advertise
                    // that service are dropped.
                    if(scanFilter.matches(result)) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothDevice device = result.getDevice();
                                    String name = device.getName();
                                    // A matching device with no name is still listed, since the
                                    // placeholder only lets it pass the empty-name check and the
                                    // row itself shows the address; only a device whose name is
                                    // the empty string is skipped.
                                    if (name == null)
                                        name = "Dedal-T";

                                    if (!name.isEmpty()) {
                                        mDevices.add(new BTDeviceItem(device));
                                        mListAdapter.updateDataSet(new ArrayList<>(mDevices));
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A failed start leaves nothing to stop, so only the progress bar and the
                    // Search button are reset.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.GONE);
                            mSearchBtn.setEnabled(true);
                        }
                    });
                    Log.d("BLE", "onScanFailed");
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results are only logged and are not added to the list.
                    Log.d("BLE", "onBatchScanResults");
                }
            };

            mProgress.setVisibility(View.VISIBLE);
            mSearchBtn.setEnabled(false);

            // The scan starts with default settings and no filters, so every nearby advertiser
            // reaches onScanResult.
            mBleScanner.startScan(mScanCallback);


            // Created on the calling thread's looper, so the timeout runnable touches views on the
            // UI thread. Each timeout stops the scan it was posted for, even after a newer search.
            mHandler = new Handler();
            final ScanCallback scanCallback = mScanCallback;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    // If Bluetooth was turned off during the scan, the scanner calls are skipped,
                    // but the controls are still reset.
                    if (mBluetoothAdapter.isEnabled()) {
                        mBleScanner.stopScan(scanCallback);
                        mBleScanner.flushPendingScanResults(scanCallback);
                    }
                    mProgress.setVisibility(View.GONE);
                    mSearchBtn.setEnabled(true);
                }
            }, 10 * 1000);

        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }

    public ScanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevices = new HashSet<>();
        // Initializes Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan, container, false);

        mConnectBtn = v.findViewById(R.id.btn_connect);
        mSearchBtn = v.findViewById(R.id.btn_search);

        RecyclerView recyclerView = v.findViewById(R.id.lst_devices);
        mProgress = v.findViewById(R.id.progress);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts from a copy of the current set, which is empty on first creation.
        mListAdapter = new FlexibleAdapter<>(new ArrayList<>(mDevices));
        // Single mode keeps at most one row selected; Connect reads the first selected position.
        mListAdapter.setMode(SelectableAdapter.Mode.SINGLE);
        mListAdapter.addListener(new FlexibleAdapter.OnItemClickListener() {
            // The last clicked position, -1 until a row is clicked; it lives in this listener,
            // apart from the adapter's own selection.
            private int mActivatedPosition = -1;

            @Override
            public boolean onItemClick(View view, int position) {
                // A click on a new row toggles that row's selection; a second click on the same
                // row only re-enables Connect and leaves the selection as it is.
                if(position != mActivatedPosition) {
                    setActivatedPosition(position);
                }else{
                    mConnectBtn.setEnabled(mActivatedPosition >= 0);
                }
                return true;
            }

            private void setActivatedPosition(int position) {
                mActivatedPosition = position;
                mListAdapter.toggleSelection(position);
                if (mActivatedPosition >= 0) {
                    mConnectBtn.setEnabled(true);
                } else {
                    mConnectBtn.setEnabled(false);
                }
            }
        });


        recyclerView.setAdapter(mListAdapter);

        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchDevices();
            }
        });

        mConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connect can be enabled with no row selected, because refreshDeviceList enables
                // it whenever the set is non-empty; this check returns early in that case.
                List<Integer> selected = mListAdapter.getSelectedPositions();
                if(selected.size() == 0) return;

                int pos = selected.get(0);
                // A null item leaves the listener uncalled.
                BTDeviceItem device = mListAdapter.getItem(pos);
                if (mListener != null && device != null)
                    mListener.onDeviceSelected(device.device());
            }
        });

        // The first search starts as soon as the view exists; mBtController is already set by
        // then, because onAttach runs before onCreateView.
        searchDevices();

        return v;
    }

    private void searchDevices(){

        // A null adapter means the device has no Bluetooth, and the search is skipped without any
        // message.
        if (mBluetoothAdapter == null) {
            return;
        }

        // The search restarts from onActivityResult once the user turns Bluetooth on at the
        // prompt; declining leaves the list empty until Search is pressed.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        // On Android 9 and later the search needs location turned on; the dialog is the only
        // prompt, and the user must press Search again after turning location on.
        if(!enableLocationService()) return;

        // Any current controller connection is dropped before scanning. Then come a new set, the
        // paired Dedal devices, and a refresh, so paired devices show before any scan result.
        mBtController.btDisconnect();
        mDevices = new HashSet<>();
        addPairedDevices();
        refreshDeviceList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startBleScan();
        } else {
            // Older path: the handler must exist before scanLeDevice posts its timeout.
            mHandler = new Handler();
            scanLeDevice(true);
        }
    }

    private boolean enableLocationService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // isLocationEnabled exists only from API 28, hence the version check; earlier versions
            // always return true.
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isLocationEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.enable_location_service)
                        .setTitle(R.string.enable_location_service_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Opens the system location settings; nothing here resumes the search
                            // when the user comes back.
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // false tells searchDevices to stop, whichever button the user then presses.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that lacks either interface fails at attach with a RuntimeException, so later
        // calls need no type checks.
        if (context instanceof OnDeviceSelectedListener) {
            mListener = (OnDeviceSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceSelectedListener");
        }

        if (context instanceof DedalBtController) {
            mBtController = (DedalBtController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DedalBtController");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a Connect click reaches no listener.
        mListener = null;
        mBtController = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen re-shows the current set and updates Connect; it does not
        // rescan.
        refreshDeviceList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable prompt restarts the search.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            searchDevices(); //After enable BT;
        }
    }

    private void refreshDeviceList(){
        mListAdapter.updateDataSet(new ArrayList<>(mDevices));
        // Connect is enabled whenever any device is listed, even before a row is selected.
        mConnectBtn.setEnabled(mDevices.size() > 0);
    }

    private void addPairedDevices(){
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // Add the paired devices that offer the Dedal service
        if (pairedDevices.size() > 0) {
            // Paired devices are kept only when their cached service UUIDs include the Dedal
            // service; getUuids can return null when no UUIDs are cached, so that is checked
            // first.
            ParcelUuid dedalUuid = new ParcelUuid(MainActivity.DEDAL_SERVICE_UUID);
            for (BluetoothDevice device : pairedDevices) {
                if (device.getUuids() != null && Arrays.asList(device.getUuids()).contains(dedalUuid))
                {
                    mDevices.add(new BTDeviceItem(device));
                }
            }
        }
    }

}
