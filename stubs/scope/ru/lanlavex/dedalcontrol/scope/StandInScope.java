/*
 * Plain stand-in for the thermal scope (a device, not rebuilt; see README, "Stand-ins"). It sits on
 * Robolectric's Bluetooth shadows: a bonded device that lists and advertises the Dedal service,
 * offers that service on connectGatt and answers each framed command written to it, from what it
 * received and what it holds, with notifications on the 1E4D characteristic. Its own radio thread
 * calls the app's GATT callbacks, each write's completion before that write's reply.
 */
package ru.lanlavex.dedalcontrol.scope;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.lanlavex.dedalcontrol.MainActivity;

public final class StandInScope {
    public static final String NAME = "Dedal-T";
    public static final String ADDRESS = "D0:ED:A1:00:00:01";
    static final UUID TX_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID OTHER_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** A notification carries at most this many bytes (the default ATT payload). */
    private static final int CHUNK = 20;

    /** SET names and the place of their value in the MY PARAMS reply. */
    private static final Map<String, Integer> SETTINGS = new LinkedHashMap<>();

    static {
        String[] names = {"THERMO MODE", "COLOR MODE", "RETICLE MODE", "RETICLE COLOR", "RETICLE BR",
                "RULE", "ACCEL", "DISP BR", "BTN_UP_DOWN", "ZOOM"};
        for (int i = 0; i < names.length; i++) {
            SETTINGS.put(names[i], i);
        }
    }

    public final BluetoothDevice device;
    /** Everything written to the scope, unframed, in the order it arrived. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The ballistic table lines received since the last SET BAL TABLE, resent ones included. */
    public final List<String> table = Collections.synchronizedList(new ArrayList<>());
    public final int[] params = {0, 0, 1, 0, 2, 1, 0, 5, 0, 1};
    public final List<String> weapons = new ArrayList<>(Arrays.asList("Rifle A", "Rifle B"));
    public final List<List<String>> ammo = new ArrayList<>(Arrays.asList(
            new ArrayList<>(Arrays.asList("Soft 150", "Bonded 165")),
            new ArrayList<>(Arrays.asList("Solid 180"))));
    public volatile String codePage = "1251";
    /** The scope ignores everything written to it. */
    public volatile boolean mute;
    /** The scope refuses every SET command with ERROR. */
    public volatile boolean refuseChanges;
    /** So many table lines to come are damaged on the air. */
    public volatile int garbledLines;
    /** A received table waits to be saved on the scope itself; a new one is refused till then. */
    public volatile boolean tableUnsaved;
    /** The scope offers its characteristics under another service than Dedal's. */
    public volatile boolean withoutService;

    private final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scope-radio");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final ScanResult mAdvertisement;
    private final Set<BluetoothGatt> mSubscribed = new HashSet<>();
    private volatile BluetoothGatt mGatt;
    private boolean mReceivingTable;
    private int mCrcSum;

    /** Puts the scope near the phone: bonded, listing and advertising the Dedal service. */
    public StandInScope(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(ADDRESS);
        ParcelUuid service = new ParcelUuid(MainActivity.DEDAL_SERVICE_UUID);
        shadowOf(device).setName(NAME);
        shadowOf(device).setUuids(new ParcelUuid[]{service});
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        mAdvertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(service)), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(mAdvertisement);
    }

    /** Flags, the complete list of 128-bit services and the complete local name. */
    private static byte[] advertisingData(ParcelUuid service) {
        byte[] name = NAME.getBytes(Charset.forName("US-ASCII"));
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        data.putLong(service.getUuid().getLeastSignificantBits());
        data.putLong(service.getUuid().getMostSignificantBits());
        data.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return data.array();
    }

    /** Sends one advertisement to the scans that run now, as the phone's main thread gets them. */
    public void advertise(BluetoothAdapter adapter) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            mMain.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mAdvertisement));
        }
    }

    /** The link drops as if the scope went out of range. */
    public void dropLink() {
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            mRadio.execute(() -> shadowOf(gatt).notifyDisconnection(ADDRESS));
        }
    }

    public boolean isSubscribed() {
        synchronized (mSubscribed) {
            return mSubscribed.contains(mGatt);
        }
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattCallback app = link.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(withoutService ? OTHER_SERVICE_UUID
                : MainActivity.DEDAL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(MainActivity.TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(tx);
        link.setGattCallback(new Radio(gatt, app, tx));
        mGatt = gatt;
        // The link comes up once the phone's current task is done, as a real connection takes time.
        mMain.post(() -> link.notifyConnection(ADDRESS));
    }

    /** Takes the stack's calls to the app's callback and makes them on the scope's radio thread. */
    private final class Radio extends BluetoothGattCallback {
        private final BluetoothGatt mLink;
        private final BluetoothGattCallback mApp;
        private final BluetoothGattCharacteristic mTx;

        Radio(BluetoothGatt link, BluetoothGattCallback app, BluetoothGattCharacteristic tx) {
            mLink = link;
            mApp = app;
            mTx = tx;
        }

        private void deliver(Runnable call) {
            deliver(call, 0);
        }

        private void deliver(Runnable call, long delayMillis) {
            // A closed client gets no more callbacks, as on Android.
            mRadio.schedule(() -> {
                if (!shadowOf(mLink).isClosed()) {
                    call.run();
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Taking a link down takes the radio a moment, as a real one does.
            deliver(() -> mApp.onConnectionStateChange(gatt, status, newState),
                    newState == BluetoothProfile.STATE_DISCONNECTED ? 50 : 0);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(() -> {
                synchronized (mSubscribed) {
                    if (on) {
                        mSubscribed.add(gatt);
                    } else {
                        mSubscribed.remove(gatt);
                    }
                }
                mApp.onDescriptorWrite(gatt, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            deliver(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            deliver(() -> {
                String reply = mute ? null : answer(new String(written, charset()));
                boolean subscribed;
                synchronized (mSubscribed) {
                    subscribed = mSubscribed.contains(gatt);
                }
                if (reply == null || !subscribed) {
                    return;
                }
                byte[] bytes = (reply + "\r\n").getBytes(charset());
                for (int i = 0; i < bytes.length; i += CHUNK) {
                    byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK));
                    mTx.setValue(chunk);
                    mApp.onCharacteristicChanged(gatt, mTx, chunk);
                }
            });
        }
    }

    private Charset charset() {
        return Charset.forName("windows-" + codePage);
    }

    private static final Pattern FRAME = Pattern.compile("^\\((.*)\\)$", Pattern.DOTALL);
    private static final Pattern SET = Pattern.compile("SET (.+) (\\d)");
    private static final Pattern GET_AMMO = Pattern.compile("GET AMMO (\\d+)");
    private static final Pattern SET_WEAPON = Pattern.compile("SET WEAPON (\\d+) (.+)");
    private static final Pattern SET_AMMO = Pattern.compile("SET AMMO (\\d+) (\\d+) (.+)");

    /** The reply to one write, or null when the scope answers nothing. */
    String answer(String written) {
        Matcher frame = FRAME.matcher(written);
        if (!frame.matches()) {
            return "ERROR";
        }
        String cmd = frame.group(1);
        received.add(cmd);
        if (mReceivingTable && !cmd.equals("GET CRC") && !cmd.equals("END BAL TABLE") && !cmd.equals("SET BAL TABLE")) {
            if (garbledLines > 0) {
                garbledLines--;
                cmd = "#" + cmd.substring(1);
            }
            table.add(cmd);
            mCrcSum += crc8(cmd.getBytes(charset()));
            return null;
        }
        if (cmd.equals("GET ALL PARAMS")) {
            StringBuilder reply = new StringBuilder("MY PARAMS:");
            for (int value : params) {
                reply.append(' ').append(value);
            }
            return reply.toString();
        }
        if (cmd.equals("GET CODEPAGE")) {
            return "CODEPAGE: " + codePage;
        }
        if (cmd.equals("GET WEAPONS")) {
            return "WEAPONS: " + String.join("; ", weapons);
        }
        Matcher m = GET_AMMO.matcher(cmd);
        if (m.matches() && Integer.parseInt(m.group(1)) < ammo.size()) {
            return "AMMO " + m.group(1) + ": " + String.join("; ", ammo.get(Integer.parseInt(m.group(1))));
        }
        if (cmd.equals("GET CRC")) {
            int sum = mCrcSum;
            mCrcSum = 0;
            return "CRC: " + sum;
        }
        if (cmd.startsWith("SET ") && refuseChanges) {
            return "ERROR";
        }
        if (cmd.equals("SET BAL TABLE")) {
            if (tableUnsaved) {
                return "LAST TABLE DONT SAVE";
            }
            mReceivingTable = true;
            table.clear();
            mCrcSum = 0;
            return "OK";
        }
        if (cmd.equals("END BAL TABLE") && mReceivingTable) {
            mReceivingTable = false;
            tableUnsaved = true;
            return "OK";
        }
        m = SET_WEAPON.matcher(cmd);
        if (m.matches() && Integer.parseInt(m.group(1)) < weapons.size()) {
            weapons.set(Integer.parseInt(m.group(1)), m.group(2));
            return "OK";
        }
        m = SET_AMMO.matcher(cmd);
        if (m.matches() && Integer.parseInt(m.group(2)) < ammo.size()
                && Integer.parseInt(m.group(1)) < ammo.get(Integer.parseInt(m.group(2))).size()) {
            ammo.get(Integer.parseInt(m.group(2))).set(Integer.parseInt(m.group(1)), m.group(3));
            return "OK";
        }
        m = SET.matcher(cmd);
        if (m.matches() && SETTINGS.containsKey(m.group(1))) {
            params[SETTINGS.get(m.group(1))] = Integer.parseInt(m.group(2));
            return "OK";
        }
        return "ERROR";
    }

    /** CRC-8, reflected polynomial 0x8C, over one received line. */
    static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
