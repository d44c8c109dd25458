/*
 * Connects over GATT to the Bluetooth device passed in the starting intent, lets the user write a
 * typed command to a characteristic of the Dedal service, and shows what the device sends back.
 * onCreate starts the connection, and after discovery the callback keeps the write characteristic
 * in mGattRx and turns on notifications for mGattTx. Notification text is gathered in a buffer and
 * scanned for a parameter block and for OK or ERROR status lines, each result posted to the UI
 * thread. The send button does nothing until discovery has stored mGattRx, and both a disconnect
 * and onDestroy release the client and clear all three Bluetooth fields.
 */
package ru.lanlavex.dedalcontrol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoActivity extends AppCompatActivity{

    private EditText mCmd;
    private Button mBtnSend;
    private EditText mResponse;
    /**
     * Set on the UI thread when a reply ends in OK or ERROR; no shown code resets them.
     */
    private boolean mOperationCompleted = false;
    private boolean mOperationError = false;
    /**
     * The last parameter block, split into its ten digit strings.
     */
    private String [] mSettingValues;
    private BluetoothGatt mGatt = null;
    /**
     * mGattTx is the characteristic the device notifies on; mGattRx is the one commands are
     * written to.
     */
    private BluetoothGattCharacteristic mGattTx = null;
    private BluetoothGattCharacteristic mGattRx = null;

    @Override
    protected void onDestroy() {
        // Closing releases the client whether or not it ever connected; the cleared fields make
        // the send button's check fail from here on.
        if (mGatt != null)
            mGatt.close();
        mGatt = null;
        mGattTx = null;
        mGattRx = null;
        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        mBtnSend = findViewById(R.id.btn_send);
        mCmd = findViewById(R.id.txt_cmd);
        mResponse = findViewById(R.id.txt_response);

        // Service discovery

        BluetoothDevice device = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // autoConnect is false, so this is a direct connection attempt. Callbacks arrive off the
        // main thread, so every UI change goes through runOnUiThread. The client is kept at once,
        // so onDestroy closes it even before discovery.
        mGatt = device.connectGatt(getApplicationContext(), false, new BluetoothGattCallback() {
            // Notification text not yet consumed; it grows across notifications until a parameter
            // block or a status line is found in it.
            String response;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // discoverServices only queues discovery; the logged boolean tells whether the
                // request started, and the result arrives later in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("BT", "Connected to GATT server.");
                    Log.i("BT", "Attempting to start service discovery:" +
                            gatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("BT", "Disconnected from GATT server.");
                    // The client is released; with the fields cleared, sending does nothing.
                    gatt.close();
                    mGatt = null;
                    mGattTx = null;
                    mGattRx = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.i("BT","Services discovered");


                BluetoothGattService service = gatt.getService(MainActivity.DEDAL_SERVICE_UUID);
                // Without the Dedal service there is nothing to send to.
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    return;
                }

                // mGattRx is set only after discovery, so commands cannot be sent before the
                // characteristics are known.
                mGatt = gatt;
                // The characteristic under TX_CHARACTERISTIC_UUID is the one commands are written
                // to, so it is kept as mGattRx.
                mGattRx = service.getCharacteristic(MainActivity.TX_CHARACTERISTIC_UUID);
                mGattTx = service.getCharacteristic(
                        UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"));

                // Enabling notification locally is only half of the setup; the write of the 0x2902
                // client configuration descriptor below asks the device itself to start notifying.
                mGatt.setCharacteristicNotification(mGattTx, true);

                BluetoothGattDescriptor descriptor = mGattTx.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // The bytes of each notification are read as a string from offset 0 and appended,
                // since one reply can arrive split over several notifications.
                String value = characteristic.getStringValue(0);
                response += value;
                // Text before the marker is dropped so that the block is matched from its start;
                // when the marker is already at index 0, nothing needs cutting.
                int sp = response.indexOf("MY PARAMS:");
                if(sp > 0)
                    response = response.substring(sp);

                // The block must be the marker followed by exactly ten single digits with single
                // spaces between them; a two-digit value or a block still arriving does not match,
                // and the buffer waits for more text.
                Pattern pattern = Pattern.compile("MY PARAMS: \\d \\d \\d \\d \\d \\d \\d \\d \\d \\d");
                Matcher m = pattern.matcher(response);
                if(m.find()){
                    // 11 is the length of "MY PARAMS: ". For example, "MY PARAMS: 1 0 2 ..."
                    // yields "1 0 2 ...". Only the matched block is taken.
                    final String params = m.group().substring(11);

                    InfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // params holds ten digits separated by spaces, so the split yields ten
                            // strings, shown joined as, for example, "1, 0, 2, ...".
                            mSettingValues = params.split(" ");
                            mResponse.setText("Params: " + TextUtils.join(", ", mSettingValues));
                        }
                    });
                    // What follows the block stays for the status checks below.
                    response = response.substring(m.end());
                }


                // A status line ends the reply, so the buffer starts afresh for the next one.
                if(response.contains("OK\r")){
                    response = "";
                    // If the same buffer also held a parameter block, its text is posted first and
                    // then replaced by COMPLETED, because posted runnables run in order.
                    InfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOperationCompleted = true;
                            mResponse.setText("COMPLETED");
                        }
                    });
                }

                // This check runs after the OK check, which has already emptied the buffer, so a
                // buffer holding both OK and ERROR shows only COMPLETED.
                if(response.contains("ERROR\r")){
                    response = "";
                    InfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOperationError = true;
                            mResponse.setText("ERROR");
                        }
                    });
                }

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                gatt.getService(MainActivity.DEDAL_SERVICE_UUID);
            }



        });


        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click is ignored before discovery stores the characteristic and after a
                // disconnect clears it.
                if(mGattRx != null) {
                    mResponse.setText("");
                    // The typed text goes out as it is, with no line ending added; the response
                    // field is cleared first so that the reply replaces it.
                    mGattRx.setValue(mCmd.getText().toString());
                    // writeCharacteristic only queues the write and its result is not checked
                    // here; completion comes back through onCharacteristicWrite.
                    mGatt.writeCharacteristic(mGattRx);
                }
            }
        });
    }


}
