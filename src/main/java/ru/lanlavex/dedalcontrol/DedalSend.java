/*
 * Uploads a line-based text table from external storage to a Bluetooth LE device and reports the
 * outcome in toasts. onResume scans for a device that advertises the service in
 * DEDAL_SERVICE_UUID, and connectToDevice opens a GATT client. Service discovery leads to
 * subscribe, and the completed notification-descriptor write starts ReadFileAndSend. The upload is
 * driven by two callbacks that share the mBalTable counters: onCharacteristicWrite sends the next
 * line or asks for a checksum at each 10-line chunk boundary, while the response listener set up
 * on connection checks the device's answers and restarts or advances chunks. Every outgoing
 * command goes through sendData, which waits for the previous write to finish and wraps the text
 * in parentheses.
 */
package ru.lanlavex.dedalcontrol;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One activity owns the scan, the GATT connection and the upload state; GATT callbacks run off the
 * main thread, so view and toast work is posted with runOnUiThread.
 */
public class DedalSend extends AppCompatActivity implements View.OnClickListener {
    BluetoothDevice current_btDevice = null;
    /**
     * Reset in onResume while there is no connection and set by RunOnlyOnce, so the device label
     * and sound run once per fresh connection attempt.
     */
    private boolean already_was_running = false;
    boolean loaded = false;
    private final String TAG = "Dedal";

    File csv_filename;
    String csv_table;
    Button btn_OK;
    private Button btn_Cancel;
    private static final int REQUEST = 112;

    private BluetoothAdapter mBluetoothAdapter = null;
    private final int REQUEST_ENABLE_BT = 1;
    private Handler mHandler = null;
    private BluetoothLeScanner mLEScanner = null;
    private ScanCallback mScanCallback = null;
    private TextView label_device;
    private BluetoothDevice btDevice = null;
    private static final long SCAN_PERIOD = 30000L;
    float save_distance;

    /**
     * The single GATT client; null means not connected, which onResume, connectToDevice and
     * sendData test. It is cleared on disconnect and in onDestroy under a lock on the activity.
     */
    private BluetoothGatt mGatt = null;


    private static final UUID DEDAL_SERVICE_UUID        = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID TX_CHARACTERISTIC_UUID    = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it turns on
     * notifications at the device.
     */
    private static final UUID UUID_CCC  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic transfer_Characteristic = null;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    /**
     * Table lines as read from the file with commas turned into dots; the line indexes below run
     * over this list.
     */
    private final ArrayList<String> mBalTable = new ArrayList<>();
    /**
     * Index of the next line to send. -1 marks the handshake before the device answers OK, and
     * size()+1 marks that END BAL TABLE has gone out, which onCharacteristicWrite reads as
     * success.
     */
    private int mBalTableLine = 0;
    /**
     * First line of the chunk being checked; on a checksum mismatch, sending restarts here.
     */
    private int mBalTableChunkStart = 0;
    /**
     * Sum, as a plain int, of CRC8 of each line sent since the chunk began; it is compared with
     * the number the device returns.
     */
    private int mCrc = 0;
    /**
     * Volatile because these flags are shared between GATT callbacks on a binder thread and
     * runnables posted to the main-thread handler.
     */
    private volatile boolean mWaitForOK = false;
    private volatile boolean mWaitForCRC = false;

    /**
     * False from a write in sendData until onCharacteristicWrite reports it; it starts true so the
     * first write does not wait.
     */
    private volatile boolean mWriteCompleted = true;

    /**
     * Retry budget: up to 50 resends of the handshake, then 5 chunk resends once OK arrives;
     * sendBalTableCancel restores 50.
     */
    private int mSendBalTableRetries = 50;
    /**
     * GET CRC attempts per chunk; the value 10 marks the first attempt, which is sent at once
     * instead of after a delay.
     */
    private int mGetCrcRetries = 10;

    /**
     * Posted with a 1 s delay to repeat GET CRC; removed when a CRC answer arrives.
     */
    private final Runnable mGetCRCRunnable = new Runnable() {
        @Override
        public void run() {
            mWaitForCRC = true;
            sendData("GET CRC");
        }
    };

    /**
     * Posted with a 1 s delay to repeat the handshake; removed once OK arrives.
     */
    private final Runnable mSetBalTableRunnable = new Runnable() {
        @Override
        public void run() {
            sendData("SET BAL TABLE");
        }
    };

    final int table_rows_limit = 400;

    private SoundPool soundPool;
    private int soundID;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dedal);

        // Reading the table file needs storage access and BLE scan results need location access;
        // both are requested with the same code, and setup continues without waiting for the
        // answer.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permisson fffff");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    34664);
        }

        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permisson fffff");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    34664);
        }

        label_device = findViewById(R.id.LabelWeather);

        mProgress = findViewById(R.id.progressBar1);

        btn_Cancel = findViewById(R.id.ButtonCancel);
        btn_Cancel.setOnClickListener(this);

        SaveCSV();

        // Handler on the main thread's looper; the scan stop and the retry runnables are posted on
        // it.
        mHandler = new Handler();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            finish();

        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            finish();
        }

        // Scan callback for API 21 and up; older versions use mLeScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {

                /* (non-Javadoc)
                 * @see android.bluetooth.le.ScanCallback#onScanResult(int, android.bluetooth.le.ScanResult)
                 */
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    Log.i(TAG, String.valueOf(callbackType));
                    String name = result.getDevice().getName();
                    // Scanning runs with an empty filter list, so every advertiser arrives here
                    // and the service UUID check is done per result.
                    ScanFilter filter = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(DEDAL_SERVICE_UUID))
                            .build();
                    if (filter.matches(result)) {
                        label_device.setText(name);
                        Log.d(TAG,"Result matches!");
                        Log.i(TAG, "Device name: " + name);
                        btDevice = result.getDevice();
                        // Repeat results for the same device are harmless: connectToDevice ignores
                        // them once mGatt is set.
                        connectToDevice(btDevice);
                    } else {
                        // For one particular device name, the full scan record is also logged.
                        if (name != null && name.equals("RN4870-44B2")) {
                            Log.d(TAG, result.getScanRecord().toString());
                        }
                        Log.d(TAG,"Result does not match?");
                        Log.i(TAG, "Device name: " + name);
                    }

                }

                /* (non-Javadoc)
                 * @see android.bluetooth.le.ScanCallback#onBatchScanResults(java.util.List)
                 */
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results) {
                        Log.i(TAG, sr.toString());
                    }
                }

                /* (non-Javadoc)
                 * @see android.bluetooth.le.ScanCallback#onScanFailed(int)
                 */
                @Override
                public void onScanFailed(int errorCode) {
                    Log.e(TAG, "Error Code: " + errorCode);
                }
            };
        }

        // Keeps the display on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private Boolean SaveCSV() {
        return false;
    }

    private BluetoothGatt GetGatt() { return mGatt; }
    private void SetGatt(BluetoothGatt bg) { mGatt = bg; }

    private void PlaySound(){
        AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {

        // Only the Cancel button is registered with this listener; it closes the activity, and
        // onDestroy then drops the connection.
        switch (v.getId()) {
            case R.id.ButtonCancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity on the first press event, not on key repeats; returning true
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Locking on the activity matches the disconnect branch of gattCallback, so closing and
        // clearing mGatt don't interleave with it.
        synchronized(this)
        {
            if(GetGatt() != null)
            {
                GetGatt().disconnect();
                GetGatt().close();
                SetGatt(null);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            if(mBluetoothAdapter.isEnabled()) {
                scanLeDevice(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A declined request to turn Bluetooth on closes the activity; if it is accepted, onResume
        // runs next and starts the scan.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A scan starts only when there is no connection, so returning to the activity keeps an
        // existing link.
        if (GetGatt() == null) {
            already_was_running = false;
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The scanner is fetched here because the adapter only provides it while
                    // Bluetooth is on; the filter list stays empty and matching is done in
                    // onScanResult.
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    filters = new ArrayList<ScanFilter>();
                }
                scanLeDevice(true);
            } else {
                // Asks the user to turn Bluetooth on; the answer comes back in onActivityResult.
                startActivityForResult(new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        REQUEST_ENABLE_BT);
            }
        }

    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Scanning stops by itself after SCAN_PERIOD (30 s). Scans start only without a
            // connection, so what is still posted is an earlier scan's stop, dropped here so it
            // can't end this one.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    } else {
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
            }, SCAN_PERIOD);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
            Log.i(TAG, "Scanning started");
        } else {
            // Stopping uses the same API branch as starting, so the matching callback object is
            // passed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
            Log.i(TAG, "Scanning stopped");
        }
    }

    /**
     * Pre-Lollipop scan callback; on the main thread, it connects to the first device reported,
     * with no service check.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "device:" + device.toString());
                            connectToDevice(device);

                        }
                    });
                }
            };

    /**
     * Runs on the main thread after a successful discovery. It enables notifications on the
     * device's response characteristic and stores the write characteristic, and completion of the
     * descriptor write, in onDescriptorWrite, starts the upload. Without the service it
     * disconnects, and the disconnect callback then releases the client.
     */
    private void subscribe() {
        Log.i(TAG, "subscribe");
        BluetoothGattService dedalService = GetGatt().getService(DEDAL_SERVICE_UUID);

        if (dedalService != null) {
            transfer_Characteristic = dedalService.
                    getCharacteristic(TX_CHARACTERISTIC_UUID);

            UUID NOTIFICATION_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

            BluetoothGattCharacteristic notificationCharacteristic = dedalService
                    .getCharacteristic(NOTIFICATION_UUID);

            // Local registration only routes notifications to onCharacteristicChanged; the
            // descriptor write below asks the device to send them.
            GetGatt().setCharacteristicNotification(notificationCharacteristic, true);
            // Enable remote notifications
            BluetoothGattDescriptor descriptor =
                    notificationCharacteristic.getDescriptor(UUID_CCC);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            GetGatt().writeDescriptor(descriptor);
        }
        else {
            if (GetGatt()!= null) {
                GetGatt().disconnect();
            }
        }
    }

    /**
     * GATT events arrive on a binder thread; these methods drive the upload as a chain in which
     * each completed write triggers the next step.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        private ResponseTokenizer mResponseTokenizer;
        private String response;
        private int retries = 50;
        private int getCrcRetries = 10;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i(TAG, "STATE_CONNECTED");
                    // mGatt already holds the client from connectToDevice, so discovery runs on
                    // it; a new tokenizer is made for each connection.
                    GetGatt().discoverServices();
                    mResponseTokenizer = new ResponseTokenizer();
                    mResponseTokenizer.setResponseListener(new ResponseTokenizer.ResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("DedalProtocol", "RESPONSE: " + response);
                            // Responses are matched by substring in this order, so ERROR wins over
                            // a CRC answer in the same text, and OK only counts while the
                            // handshake is pending.
                            if (mWaitForOK && response.contains("OK")) {
                                mWaitForOK = false;
                                mHandler.removeCallbacks(mSetBalTableRunnable);
                                mBalTableChunkStart = 0;
                                mBalTableLine = 0;
                                mCrc = 0;
                                mSendBalTableRetries = 5;
                                Log.d(TAG, "Bal table begin");
                                sendBalTableLine(mBalTableLine++);
                            } else if (response.contains("ERROR")) {
                                mOperationError = true;
                                // sendBalTableCancel resets the retry counters; the message is
                                // shown on the main thread.
                                sendBalTableCancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage("При передаче баллистической таблицы произошла ошибка. Попробуйте повторить попытку.");
                                    }
                                });
                            } else if (response.contains("LAST TABLE DONT SAVE")) {
                                sendBalTableCancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage("Перед отправкой новой баллистической таблицы необходимо сохранить предыдущую. Следуйте инструкциям в прицеле.");
                                    }
                                });
                            } else if (mWaitForCRC) {
                                // Answers look like CRC: 123 with optional spaces; text without
                                // that pattern leaves mWaitForCRC set, so later notifications are
                                // still checked.
                                Pattern p = Pattern.compile("CRC:\\s*(\\d+)");
                                Matcher m = p.matcher(response);
                                if (m.find()) {
                                    mWaitForCRC = false;
                                    mGetCrcRetries = 10;
                                    String dedalCrc = m.group(1);

                                    // Example: a chunk whose lines give CRC8 values 224 and 100
                                    // leaves mCrc at 324. A reply of CRC: 324 advances
                                    // mBalTableChunkStart by 10; anything else rewinds
                                    // mBalTableLine to the chunk start and costs one resend.
                                    if (Integer.parseInt(dedalCrc) != mCrc) {
                                        mBalTableLine = mBalTableChunkStart;
                                        mSendBalTableRetries--;
                                        Log.d(TAG, "CRC Error(" + mSendBalTableRetries + "): " + dedalCrc + " != " + mCrc);
                                    } else {
                                        mSendBalTableRetries = 5;
                                        mBalTableChunkStart += BAL_TABLE_CHUNK_SIZE;
                                    }
                                    mHandler.removeCallbacks(mGetCRCRunnable);
                                    // Starting at 5 after OK, the sixth mismatch in a row drops
                                    // the count to -1 and ends the upload; each match restores 5.
                                    if (mSendBalTableRetries >= 0) {
                                        if (mBalTableLine < mBalTable.size()) {
                                            // Each chunk's checksum starts from zero.
                                            mCrc = 0;
                                            sendBalTableLine(mBalTableLine++);
                                        } else {
                                            // After the last chunk checks out, the index is pushed
                                            // to size()+1, so the write completion of END BAL
                                            // TABLE is seen as success.
                                            mBalTableLine++;
                                            sendData("END BAL TABLE");
                                        }
                                    } else {
                                        sendBalTableCancel();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "CRC error");
                                                showMessage("Неправильная контрольная сумма");
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                    // RunOnlyOnce touches views, so it runs on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RunOnlyOnce();
                        }
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e(TAG, "STATE_DISCONNECTED");
                    // The client is released, so the next onResume scans and connects again.
                    synchronized (DedalSend.this) {
                        gatt.close();
                        SetGatt(null);
                    }
                    break;
                default:
                    Log.e(TAG, "STATE_OTHER");
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Set first, so a write started below is waited for as pending.
            mWriteCompleted = true;
            // States by mBalTableLine: below 0 is the handshake, 0 to size() is sending or
            // checking lines, and above size() means END BAL TABLE was written.
            if (mBalTableLine <= mBalTable.size()) {
                if (mBalTableLine < 0) {
                    // Each completed handshake write schedules another in 1 s until OK arrives,
                    // for up to 50 resends.
                    if (mSendBalTableRetries-- > 0) {
                        mHandler.postDelayed(mSetBalTableRunnable, 1000);
                    } else {
                        sendBalTableCancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "Device not responding");
                                showMessage(getString(R.string.device_not_responding));
                            }
                        });
                    }
                } else {
                    // Example with 25 lines: checksums are requested when the index reaches 10, 20
                    // and finally 25 (the table end), so the last chunk holds 5 lines.
                    if (mBalTableLine == mBalTableChunkStart + BAL_TABLE_CHUNK_SIZE || mBalTableLine == mBalTable.size()) {

                        // The GET CRC write itself lands here again at the same boundary. While no
                        // answer comes, each completion schedules another request 1 s later, up to
                        // 10 requests in all; a CRC answer removes the pending one and restores
                        // 10.
                        if (mGetCrcRetries > 0) {
                            if (mGetCrcRetries == 10) {
                                mWaitForCRC = true;
                                sendData("GET CRC");
                            } else {
                                mHandler.postDelayed(mGetCRCRunnable, 1000);
                            }
                            mGetCrcRetries--;
                        } else {
                            sendBalTableCancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "Device not responding");
                                    showMessage("Устройство не отвечает");
                                }
                            });
                        }
                    } else {
                        // Mid-chunk: send the next line, whose completion comes back here.
                        sendBalTableLine(mBalTableLine++);
                    }
                }
            } else {
                // Reached after END BAL TABLE, whose index bump puts mBalTableLine past size().
                sendBalTableCancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage("Таблица успешно передана. Для продолжения записи таблицы следуйте инструкциям в прицеле.");
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notification bytes are decoded as windows-1251 and fed to the tokenizer, whose
            // listener gets the device's responses; the tokenizer exists because notifications are
            // only enabled after the connect branch has created it.
            String data = new String(characteristic.getValue(), Charset.forName("windows-1251"));
            mResponseTokenizer.tokenize(data);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stores the discovered client, then runs subscribe on the main thread.
                SetGatt(gatt);
                Log.i(TAG, "status is success");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        subscribe();
                    }
                });
            } else {
                Log.i(TAG, "status not success");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "On descriptor write");

            // The upload starts once the notification descriptor write has completed and subscribe
            // has found the write characteristic.
            if (transfer_Characteristic != null) {

                if (!ReadFileAndSend()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("Не удалось прочитать файл баллистической таблицы StrelokPro/table.str.");
                        }
                    });
                }
            }
        }


    };

    /**
     * Bitwise CRC-8 over the ASCII bytes, shifting right with polynomial 0x8C from an initial 0;
     * the & 0xff masks keep Java's signed bytes from sign-extending before each shift. Example:
     * "1" (0x31) gives 224 (0xE0), and an empty string gives 0. Results range from 0 to 255.
     */
    private int CRC8(String data) {
        byte b[] = data.getBytes(StandardCharsets.US_ASCII);
        byte crc = 0;
        int len = data.length();
        int i = 0;
        byte extract, sum;

        while (len-- > 0) {
            extract = b[i++];
            for ( byte tempI = 8; tempI != 0; tempI-- ) {
                sum = (byte) ((crc & 0xff) ^ (extract & 0xff));
                sum = (byte) ((sum & 0xff) & 0x01);
                crc = (byte) ((crc & 0xff) >>> 1);
                if ( (sum & 0xff) != 0 ) {
                    crc = (byte) ((crc & 0xff) ^ 0x8c);
                }
                extract = (byte) ((extract & 0xff) >>> 1);
            }
        }
        return crc & 0xff;
    }

    private void updateCRC(String str) {
        // Only the line text is summed, not the parentheses that sendData adds.
        mCrc += CRC8(str);
    }

    /**
     * Adds the line to the chunk checksum before writing it, so mCrc covers what the device has
     * been sent for the chunk.
     */
    private void sendBalTableLine(int line) {
        Log.d(TAG, "Send line " + line);
        String balTableLine = mBalTable.get(line);
        updateCRC(balTableLine);
        sendData(balTableLine);
    }

    /**
     * Every message, line or command, goes out as (text), e.g. (GET CRC). It waits up to about 100
     * one-ms sleeps for the previous write to complete, because the GATT client handles one
     * operation at a time, then writes regardless. It runs on whichever thread calls it, including
     * GATT and handler callbacks.
     */
    private void sendData(String str) {
        if(GetGatt() == null)
            return;
        int to = 100;
        try {
            while (!mWriteCompleted && to-- > 0) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) { }
        mWriteCompleted = false;
        transfer_Characteristic.setValue("("+str+")");
        GetGatt().writeCharacteristic(transfer_Characteristic);
    }

    /**
     * Lines per checksum-verified chunk.
     */
    private final static int BAL_TABLE_CHUNK_SIZE = 10;
    private volatile boolean mOperationError = false;

    /**
     * Reads StrelokPro/table.str under the external storage root into mBalTable, turning each
     * comma into a dot (1,25 becomes 1.25). It then resets the retry budgets and opens the
     * handshake with SET BAL TABLE. It returns false if the file can't be opened or read.
     */
    private Boolean ReadFileAndSend() {
        File fl;

        fl = new File(Environment.getExternalStorageDirectory(), "StrelokPro/table.str");

        try (FileInputStream fstream = new FileInputStream(fl);
             BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
            String strLine;

            mBalTable.clear();
            while (null != (strLine = br.readLine())) {
                strLine = strLine.replace(',', '.');
                mBalTable.add(strLine);
            }
            mSendBalTableRetries = 50;
            mGetCrcRetries = 10;

            // -1 keeps onCharacteristicWrite in the handshake branch until the OK response moves
            // the index to 1.
            mBalTableLine = -1;
            mWaitForOK = true;
            sendData("SET BAL TABLE");

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restores both retry counters to their starting values, 50 and 10.
     */
    private void sendBalTableCancel() {
        mSendBalTableRetries = 50;
        mGetCrcRetries = 10;
    }

    /**
     * Called on the main thread after each connection; the label and PlaySound run only on the
     * first one since onResume last found no connection.
     */
    private void RunOnlyOnce() {
        if (!already_was_running) {
            if (btDevice != null) {
                label_device.setText(btDevice.getName());
            }
            PlaySound();
        }
        already_was_running = true;
    }

    /**
     * Opens at most one client, since repeat scan results are ignored while mGatt is set.
     * autoConnect false asks for a direct connection, and the scan is stopped because one device
     * is enough.
     */
    private void connectToDevice(BluetoothDevice device) {
        if (GetGatt() == null) {
            SetGatt(device.connectGatt(this, false, gattCallback));
            scanLeDevice(false);// will stop after first device detection
        }
    }
}
