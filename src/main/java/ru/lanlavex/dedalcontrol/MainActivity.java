/*
 * Hosts the scan and settings screens and owns a single Bluetooth LE GATT link: text commands,
 * wrapped in parentheses and encoded in the current code page, are written to one characteristic,
 * and replies arrive as notifications on another. btConnect opens the link lazily and reports it
 * ready only after service discovery, so the first send of a session only starts the connection.
 * Replies are split into messages and handled in onResponse. There they update screens or the code
 * page, or set the volatile completion flags that sendCmd polls and that release commands queued
 * while disconnected. A table file is uploaded as a state machine driven by write completions and
 * replies: a SET BAL TABLE handshake, ten-line chunks each checked against a CRC reported by the
 * device and resent on mismatch, then END BAL TABLE.
 */
package ru.lanlavex.dedalcontrol;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the device picked on the scan screen and implements the controller calls (connect,
 * send, upload, disconnect) through which the rest of the app reaches the Bluetooth link.
 */
public class MainActivity extends AppCompatActivity implements ScanFragment.OnDeviceSelectedListener,
        DedalBtController {
    // Request code for reading external storage
    private static final int PERMISSION_REQUEST_STORAGE = 8768;
    /**
     * Looked up in onServicesDiscovered; if the connected device lacks this service, no
     * characteristic is set and the link never reports ready.
     */
    public final static UUID DEDAL_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    /**
     * Despite its name, this is the characteristic every command is written to; it is stored in
     * mGattRx.
     */
    public static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * Set by onDeviceSelected and kept across recreation under the "bt_device" key; btConnect
     * calls connectGatt on it, so it must be set before the first send.
     */
    private BluetoothDevice mBtDevice;
    /**
     * Non-null from the start of a connection attempt until disconnect, which lets btConnect tell
     * an attempt in progress from no attempt at all.
     */
    private BluetoothGattCallback mBluetoothCallback = null;
    private BluetoothGatt mGatt = null;
    /**
     * Notification source that replies come from.
     */
    private BluetoothGattCharacteristic mGattTx = null;
    /**
     * Write target for commands; its being non-null is the only test btConnect uses for a ready
     * link.
     */
    private BluetoothGattCharacteristic mGattRx = null;
    /**
     * Holds commands given to sendCmd while the link was not ready; each completed write, OK or
     * ERROR (outside an upload) sends at most one of them.
     */
    private final ConcurrentLinkedQueue<String> mCmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Cleared before each write and set by an OK reply outside an upload; sendCmd polls it.
     */
    private volatile boolean mOperationCompleted = true;
    /**
     * Cleared before each write and set by an ERROR reply; lets sendCmd stop waiting early and
     * report failure.
     */
    private volatile boolean mOperationError = false;
    /**
     * Set when the stack confirms a write and cleared when the next write starts; btWriteData
     * waits on it so writes don't overlap, and queued commands go out only once it is set.
     */
    private volatile boolean mWriteCompleted = false;
    /**
     * Shown by btConnect and by sendBalTable; dismissed when a settings, weapons or ammo reply
     * reaches its screen, when an upload ends, or in btDisconnect.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Runs the delayed handshake and CRC retries; created in btConnect.
     */
    private Handler mHandler = null;
    /**
     * Charset for encoding commands, decoding notifications and computing line CRCs; a CODEPAGE
     * reply switches it between the two windows code pages.
     */
    private String mCodePage = "windows-1251";
    private final String TAG = "Dedal";
    /**
     * Lines sent between two CRC checks; a mismatch resends only the current chunk.
     */
    private static final int BAL_TABLE_CHUNK_SIZE = 10;
    /**
     * Set when sendBalTable had to ask for storage access, so a later grant restarts the upload.
     */
    private boolean mSendBalTableFlagPermReq = false;
    /**
     * Delayed retry of the CRC request; it sets mWaitForCRC before sending so that the reply is
     * parsed.
     */
    private final Runnable mGetCRCRunnable = new Runnable() {
        @Override
        public void run() {
            mWaitForCRC = true;
            sendData("GET CRC");
        }
    };
    /**
     * Delayed resend of the handshake, removed once the device answers OK.
     */
    private final Runnable mSetBalTableRunnable = new Runnable() {
        @Override
        public void run() {
            sendData("SET BAL TABLE");
        }
    };

    /**
     * Lines of the table file with commas turned into dots, in file order; a line's index is its
     * position in the upload.
     */
    private final ArrayList<String> mBalTable = new ArrayList<>();
    /**
     * Index of the next line to send. It is -1 during the handshake; size+1 after END BAL TABLE is
     * written, which sends the next write completion to the finish path.
     */
    private int mBalTableLine = 0;
    /**
     * First line of the chunk in flight; a CRC mismatch rewinds mBalTableLine to it.
     */
    private int mBalTableChunkStart = 0;
    /**
     * Plain int sum of the CRC8 values of the lines sent in the current chunk, not reduced to a
     * byte. Lines with CRC8 24 and 240 give 264, which is compared with the decimal number in the
     * CRC reply.
     */
    private int mCrc = 0x00;
    /**
     * True from sendBalTable until the device answers OK; only then does an OK start the line
     * transfer.
     */
    private volatile boolean mWaitForOK = false;
    /**
     * True while a CRC reply is expected; other upload replies with no OK, ERROR or abort text are
     * ignored while it is false.
     */
    private volatile boolean mWaitForCRC = false;
    /**
     * Switches both onResponse and onCharacteristicWrite to the upload logic; replies outside that
     * logic are then not seen by sendCmd or the queue.
     */
    private volatile boolean mSendBalTableFlag = false;
    /**
     * During the handshake it counts SET BAL TABLE resends, starting at 50. From the first OK it
     * is 5, reset on each matching CRC and decremented on each mismatch. Starting at 5, mismatches
     * one to five each resend the chunk, and a sixth in a row (value -1) cancels the upload.
     */
    private int mSendBalTableRetries = 50;
    /**
     * Budget of CRC requests per chunk. At 10 the request goes out at once; every later one is
     * posted one second after the previous request's write completes, so a silent device gets ten
     * requests before the upload is cancelled. A parsed CRC reply restores 10.
     */
    private int mGetCrcRetries = 10;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_privacy_policy, menu);
        return true;
    }

    /**
     * Only the privacy item is handled; it opens the policy page in a browser, and super's result
     * is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_privacy_policy) {
            openBrowser(getApplicationContext(), "https://vendor.example/en/policy/privacy-policy/");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the device is already set when super.onCreate restores
        // the fragments.
        if (savedInstanceState != null) {
            mBtDevice = savedInstanceState.getParcelable("bt_device");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Getting necessary permissions
        String requiredPermissionsArray[] = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
        };

        // The scan screen is added only once all four permissions are granted; a partial grant
        // only shows an alert.
        XXPermissions.with(this)
                // Apply for multiple permissions
                .permission(requiredPermissionsArray)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {

                        if(!all) {
                            showAlertMessage("Some permissions were obtained successfully, but some permissions were not granted normally");
                            return;
                        }

                        // A recreated activity keeps the screen its fragments restored.
                        if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
                            return;
                        }
                        // The first screen is added without a back stack entry, so back from it
                        // leaves the activity.
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(android.R.id.content, ScanFragment.newInstance())
                                .commit();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // When the permissions are denied permanently, the library's settings page
                        // is opened so the user can grant them by hand.
                        if (never) {
                            XXPermissions.startPermissionActivity(getApplicationContext(), permissions);
                        } else {
                            showAlertMessage("Failed to get recording and calendar permissions");
                        }
                    }
                });
    }

    public static void openBrowser(final Context context, String url) {

        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    /**
     * The message is shown as the dialog title; the OK button does nothing more than close it.
     */
    protected void showAlertMessage(String message) {
        AlertDialog alertDialog;

        AlertDialog.Builder abuilder = new AlertDialog.Builder(this);

        abuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });

        alertDialog = abuilder.create();
        alertDialog.setTitle(message);
        alertDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The device is written under the key that onCreate and onRestoreInstanceState read back.
        super.onSaveInstanceState(outState);
        //Przechowaj stan tutaj
        outState.putParcelable("bt_device", mBtDevice);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Przywróc stan tutaj
        mBtDevice = savedInstanceState.getParcelable("bt_device");
    }

    @Override
    protected void onDestroy() {
        // Closes the GATT link so it does not outlive the activity that owns its callback.
        btDisconnect();
        super.onDestroy();
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        mBtDevice = device;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment(), "SettingsFragment")
                .addToBackStack(null)
                .commit();
    }

    private void showMessage(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Sending data to bluetooth
    private void btWriteData(final String data) {
        int count = 100;
        // Wait briefly for the previous write to complete
        try {
            while (!mWriteCompleted && count > 0) {
                Thread.sleep(1);
                count--;
            }
        } catch (InterruptedException ignored) {}
        mWriteCompleted = false;
        mOperationCompleted = false;
        mOperationError = false;
        String cmd = "(" + data + ")";
        Log.d("DedalProtocol", "REQUEST: " + cmd);
        byte[] cmdBytes = cmd.getBytes(Charset.forName(mCodePage));
        mGattRx.setValue(cmdBytes);
        mGattRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mGatt.writeCharacteristic(mGattRx);
    }

    @Override
    public void sendData(final String data) {
        // While the link is not ready this call only starts or waits on the connection, and the
        // data is neither written nor kept.
        if (!btConnect()) {
            return;
        }

        btWriteData(data);
    }

    @Override
    public boolean sendCmd(final String cmd) {
        if(btConnect()) {
            btWriteData(cmd);
            int timeoutCnt = 3000;
            do {
                try {
                    if((mOperationCompleted || mOperationError) || timeoutCnt <= 0) {
                        break;
                    }
                    Thread.sleep(1);
                }catch (InterruptedException ignored){
                    return false;
                }

            } while (timeoutCnt-- > 0);
            do {
                try {
                    if(mWriteCompleted || timeoutCnt <= 0) {
                        break;
                    }
                    Thread.sleep(1);
                }catch (InterruptedException ignored){
                    return false;
                }

            } while (timeoutCnt-- > 0);
            return (timeoutCnt > 0) && mOperationCompleted;
        } else {
            mCmdQueue.add(cmd);
        }
        return false;
    }

    // CRC-8 with reflected polynomial 0x8C
    private int CRC8(String data) {
        // Bytes are taken in the current code page, as btWriteData sends them, one byte per char
        // with '?' for each unmappable one, so the loop count data.length() matches for text
        // without surrogate pairs. Each bit step XORs the low data bit with the low CRC bit,
        // shifts right, and folds in 0x8C on a 1. For "A" (0x41) the result is 0x18, which is 24.
        byte dataBytes[];
        byte curByte;
        byte crc = 0x00;
        int value;
        int len = data.length();
        dataBytes = data.getBytes(Charset.forName(mCodePage));
        int pos = 0;

        while (len-- > 0) {
            curByte = dataBytes[pos++];
            for (byte i = 8; i != 0; i--) {
                value = (curByte & 0xFF) ^ (crc & 0xFF);
                crc = (byte)((crc & 0xFF) >>> 1);
                if ((value & 0x01) != 0) {
                    crc ^= (byte) 0x8C;
                }
                curByte = (byte)((curByte & 0xFF) >>> 1);
            }
        }

        // Masked so the caller gets 0 to 255 rather than a negative int from the signed byte.
        return crc & 0xFF;
    }

    /**
     * Adds the line's CRC8 to the running chunk sum; callers reset mCrc to 0 before a chunk's
     * first line.
     */
    private void updateCRC(String data) {
        mCrc += CRC8(data);
    }

    /**
     * The CRC is added before the write, so mCrc covers every line handed to the link in this
     * chunk. Callers advance mBalTableLine themselves, passing the value before increment.
     */
    private void sendBalTableLine(int line) {
        String data = mBalTable.get(line);
        updateCRC(data);
        sendData(data);
    }

    @Override
    public boolean btConnect() {
        if (mGattRx != null) {
            return true;
        } else if (mBluetoothCallback != null) {
            return false;
        }
        mProgressDialog = ProgressDialog.show(this, getString(R.string.loading), "");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
        mBluetoothCallback = new BluetoothGattCallback() {
            // Made anew on each connection; it turns the decoded notification text into messages
            // passed to onResponse.
            private ResponseTokenizer mResponseTokenizer;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("BT", "Connected to GATT server.");
                    // Service discovery must finish before any characteristic is usable;
                    // onServicesDiscovered picks up from here.
                    Log.i("BT", "Attempting to start service discovery:" + gatt.discoverServices());

                    mResponseTokenizer = new ResponseTokenizer();
                    mResponseTokenizer.setResponseListener(new ResponseTokenizer.ResponseListener() {
                        @Override
                        public void onResponse(String message) {
                            Log.d("DedalProtocol", "RESPONSE: " + message);
                            // During an upload only handshake OK, ERROR, the abort text and CRC
                            // replies are acted on, checked in that order; anything else is
                            // dropped.
                            if(mSendBalTableFlag) {
                                if(mWaitForOK && message.contains("OK")) {
                                    mWaitForOK = false;
                                    mHandler.removeCallbacks(mSetBalTableRunnable);
                                    mBalTableChunkStart = 0;
                                    mBalTableLine = 0;
                                    mCrc = 0;
                                    mSendBalTableRetries = 5;
                                    Log.d(TAG, "Bal table begin");
                                    sendBalTableLine(mBalTableLine++);
                                } else if(message.contains("ERROR")) {
                                    mOperationError = true;
                                    sendBalTableCancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgressDialog.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                            builder.setMessage(R.string.bal_table_tx_error_2)
                                                    .setTitle(R.string.bal_table_tx)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                } else if(message.contains("LAST TABLE DONT SAVE")) {
                                    sendBalTableCancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mProgressDialog != null) {
                                                mProgressDialog.dismiss();
                                            }
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                            builder.setMessage(R.string.bal_table_tx_error)
                                                    .setTitle(R.string.bal_table_tx)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                } else if(mWaitForCRC) {
                                    // The first decimal after "CRC:" is taken; "CRC: 264" against
                                    // mCrc 264 accepts the chunk. A message with no such number
                                    // leaves mWaitForCRC set, and polling continues.
                                    Pattern patternCrc = Pattern.compile("CRC:\\s*(\\d+)");
                                    Matcher matcherCrc = patternCrc.matcher(message);
                                    if (matcherCrc.find()) {
                                        mWaitForCRC = false;
                                        mGetCrcRetries = 10;
                                        String stringCrc = matcherCrc.group(1);
                                        if (Integer.parseInt(stringCrc) != mCrc) {
                                            // Resend the current chunk
                                            mBalTableLine = mBalTableChunkStart;
                                            mSendBalTableRetries--;
                                            Log.d(TAG, "CRC Error(" + mSendBalTableRetries + "): " + stringCrc + " != " + mCrc);
                                        } else {
                                            mSendBalTableRetries = 5;
                                            mBalTableChunkStart += BAL_TABLE_CHUNK_SIZE;
                                        }
                                        // The reply has arrived, so any CRC request still posted
                                        // is dropped before the next step.
                                        mHandler.removeCallbacks(mGetCRCRunnable);
                                        // On a match with lines left, the next chunk starts at
                                        // mBalTableChunkStart, which is where mBalTableLine
                                        // already points. When no lines are left, moving
                                        // mBalTableLine to size+1 sends the write completion of
                                        // END BAL TABLE to the finish path.
                                        if (mSendBalTableRetries >= 0) {
                                            if (mBalTableLine < mBalTable.size()) {
                                                mCrc = 0;
                                                sendBalTableLine(mBalTableLine++);
                                            } else {
                                                mBalTableLine++;
                                                sendData("END BAL TABLE");
                                            }
                                        } else {
                                            sendBalTableCancel();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mProgressDialog.dismiss();
                                                    Log.i(TAG, "CRC error");
                                                    showMessage(getString(R.string.wrong_crc));
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {
                                // Needs exactly ten single-digit fields. substring(11) removes the
                                // 11-character "MY PARAMS: " prefix, so "MY PARAMS: 1 0 2 0 0 0 1
                                // 0 0 0" gives ten strings. The dialog closes only if the settings
                                // screen exists.
                                Pattern pattern = Pattern.compile("MY PARAMS: \\d \\d \\d \\d \\d \\d \\d \\d \\d \\d");
                                Matcher matcher = pattern.matcher(message);
                                if (matcher.find()) {
                                    String parameters = message.substring(11, message.length());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SettingsFragment myFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SettingsFragment");
                                            if (myFragment != null) {
                                                myFragment.updateSettings(parameters.split(" "));
                                                if(mProgressDialog != null) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // "1250" selects windows-1250 and any other value selects
                                    // windows-1251; this applies to all later encoding, decoding
                                    // and CRCs.
                                    pattern = Pattern.compile("CODEPAGE:\\s*(.+)");
                                    matcher = pattern.matcher(message);
                                    if (matcher.find()) {
                                        String cp = matcher.group(1).trim();
                                        if ("1250".equals(cp)) {
                                            mCodePage = "windows-1250";
                                        } else {
                                            mCodePage = "windows-1251";
                                        }
                                    } else {
                                        pattern = Pattern.compile("WEAPONS:\\s*(.*)");
                                        matcher = pattern.matcher(message);
                                        if (matcher.find()) {
                                            // Items are split on semicolons with the spaces around
                                            // them removed: "WEAPONS: A ; B;C" gives A, B, C,
                                            // while an empty list gives one empty string.
                                            String [] weapons = matcher.group(1).trim().split("\\s*;\\s*");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WeaponsFragment myFragment = (WeaponsFragment) getSupportFragmentManager().findFragmentByTag("WeaponsFragment");
                                                    if (myFragment != null) {
                                                        myFragment.updateWeapons(weapons);
                                                        if(mProgressDialog != null) {
                                                            mProgressDialog.dismiss();
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // "AMMO 2: X; Y" gives weapon 2 and the items X and Y
                                            // for the weapons screen.
                                            pattern = Pattern.compile("AMMO\\s(\\d+):\\s*(.*)");
                                            matcher = pattern.matcher(message);
                                            if (matcher.find()) {
                                                String [] ammo = matcher.group(2).trim().split("\\s*;\\s*");
                                                int weaponId = Integer.parseInt(matcher.group(1));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        WeaponsFragment myFragment = (WeaponsFragment) getSupportFragmentManager().findFragmentByTag("WeaponsFragment");
                                                        if (myFragment != null) {
                                                            myFragment.updateAmmoForWeapon(weaponId, ammo);
                                                            if(mProgressDialog != null) {
                                                                mProgressDialog.dismiss();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else if(message.contains("OK")) {
                                                mOperationCompleted = true;
                                                if(mWriteCompleted && !mCmdQueue.isEmpty()) {
                                                    sendData(mCmdQueue.poll());
                                                }

                                            } else if(message.contains("ERROR")) {
                                                mOperationError = true;
                                                if (mWriteCompleted && !mCmdQueue.isEmpty()) {
                                                    sendData(mCmdQueue.poll());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("BT", "Disconnected from GATT server.");
                    // Closes the GATT and clears every link field, so the next btConnect starts
                    // fresh. The scan screen replaces the current one with
                    // commitAllowingStateLoss, because this can run after the activity saved its
                    // state.
                    gatt.close();
                    mGatt = null;
                    mGattTx = null;
                    mGattRx = null;
                    mBluetoothCallback = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(android.R.id.content, ScanFragment.newInstance())
                                    .commitAllowingStateLoss();
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.i("BT", "Services discovered");
                BluetoothGattService service = gatt.getService(DEDAL_SERVICE_UUID);
                // Without the Dedal service nothing can be sent; the settings screen's retries end
                // in its error dialog.
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    return;
                }
                // mGattRx is assigned only here, so btConnect reports a connection only once
                // services are found. Commands are written to the TX_CHARACTERISTIC_UUID
                // characteristic. Replies arrive as notifications on the 1E4D characteristic.
                mGatt = gatt;
                mGattRx = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
                mGattTx = service.getCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"));
                // This only enables delivery on the phone; the descriptor write below is what
                // turns notifications on at the device.
                mGatt.setCharacteristicNotification(mGattTx, true);
                // Enable notifications via the Client Characteristic Configuration descriptor
                BluetoothGattDescriptor descriptor = mGattTx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Each notification is decoded in the current code page and fed to the tokenizer
                // that the connect branch set up.
                String data = new String(characteristic.getValue(), Charset.forName(mCodePage));
                mResponseTokenizer.tokenize(data);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Set first, so a write started below is waited for as pending.
                mWriteCompleted = true;
                if(mSendBalTableFlag) {
                    // Up to size the upload is running; beyond it, the write just confirmed was
                    // END BAL TABLE.
                    if(mBalTableLine <= mBalTable.size()) {
                        // A confirmed SET BAL TABLE with no OK yet posts another in one second.
                        // Fifty resends are allowed; the 51st confirmation cancels.
                        if(mBalTableLine < 0) {
                            if(mSendBalTableRetries-- > 0) {
                                mHandler.postDelayed(mSetBalTableRunnable, 1000);
                            } else {
                                sendBalTableCancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.dismiss();
                                        Log.i(TAG, "Device not responding");
                                        showMessage(getString(R.string.device_not_responding));
                                    }
                                });
                            }
                        } else {
                            // At the end of a chunk or of the table, request the CRC from the device
                            if ((mBalTableLine == mBalTableChunkStart + BAL_TABLE_CHUNK_SIZE) || (mBalTableLine == mBalTable.size())) {
                                if(mGetCrcRetries > 0) {
                                    if(mGetCrcRetries == 10) {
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
                                            mProgressDialog.dismiss();
                                            Log.i(TAG, "Device not responding");
                                            showMessage(getString(R.string.device_not_responding));
                                        }
                                    });
                                }
                            } else {
                                // Not at a boundary, so the next line of the chunk follows right
                                // away.
                                sendBalTableLine(mBalTableLine++);
                            }
                        }
                    } else {
                        // Success is reported when the END BAL TABLE write is confirmed, not on a
                        // reply from the device.
                        sendBalTableCancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                                Log.i(TAG, "Data transfer is finished");
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.bal_table_tx_finished)
                                        .setTitle(R.string.bal_table_tx)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                } else if(!mCmdQueue.isEmpty()){
                    sendData(mCmdQueue.poll());
                }
            }
        };
        // Created on the thread that calls btConnect, so the delayed retries run on that thread's
        // Looper.
        mHandler = new Handler();
        // Kept at once, so btDisconnect closes a link that is still coming up.
        mGatt = mBtDevice.connectGatt(this, false, mBluetoothCallback);
        return false;
    }

    public boolean requestStoragePerm() {
        // Cleared on every call, so only sendBalTable's own request re-arms the restart after a
        // grant.
        mSendBalTableFlagPermReq = false;
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permisson fffff");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
            return false;
        }
        return true;
    }

    @Override
    public boolean sendBalTable() {
        // Without read access the upload waits for the user's answer in onRequestPermissionsResult.
        if (!requestStoragePerm()) {
            mSendBalTableFlagPermReq = true;
            return false;
        }
        // Fixed path relative to the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), "StrelokPro/table.str");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            mBalTable.clear();
            String line;
            while ((line = br.readLine()) != null) {
                mBalTable.add(line.replace(',', '.'));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mSendBalTableRetries = 50;
        mGetCrcRetries = 10;
        // Line -1 routes onCharacteristicWrite into the handshake branch until OK arrives.
        mBalTableLine = -1;
        mWaitForOK = true;
        mSendBalTableFlag = true;
        mProgressDialog = ProgressDialog.show(this, getString(R.string.bal_table_tx), getString(R.string.loading));
        sendData("SET BAL TABLE");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The upload restarts only for this request code, only if sendBalTable asked, and only on
        // a grant; after a denial the flag stays set until requestStoragePerm runs again.
        if (requestCode == PERMISSION_REQUEST_STORAGE && mSendBalTableFlagPermReq
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendBalTable();
        }
    }

    /**
     * Leaves upload mode and restores both retry budgets. Line and chunk indexes are left as they
     * are, and callers dismiss the dialog themselves.
     */
    private void sendBalTableCancel() {
        mSendBalTableFlag = false;
        mSendBalTableRetries = 50;
        mGetCrcRetries = 10;
    }

    @Override
    public void btDisconnect() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if(mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        mGatt = null;
        mGattRx = null;
        mGattTx = null;
        mBluetoothCallback = null;
    }
}
