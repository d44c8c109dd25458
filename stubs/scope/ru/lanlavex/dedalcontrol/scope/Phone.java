/*
 * The host's start (README, "Start the app"): Robolectric plays the phone, with Bluetooth and
 * location on and the stand-in scope near it. It starts the app's own classes through Android and
 * prints what the screen shows; the system property "start" picks main (MainActivity through the
 * launcher intent), send (DedalSend, with a table.str written as the calling app would) or info
 * (InfoActivity, with the scope as BluetoothDevice.EXTRA_DEVICE). Not a test: the test command
 * leaves it out. Its phone-side helpers are shared with the tests.
 */
package ru.lanlavex.dedalcontrol.scope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.lanlavex.dedalcontrol.DedalSend;
import ru.lanlavex.dedalcontrol.InfoActivity;

@RunWith(PhoneRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        StandInScope scope = scopeNearby();
        Activity activity;
        switch (System.getProperty("start", "main")) {
            case "send":
                writeTable(23);
                activity = Robolectric.buildActivity(DedalSend.class,
                        new Intent(app(), DedalSend.class)).setup().get();
                scope.advertise(BluetoothAdapter.getDefaultAdapter());
                waitFor(() -> ShadowToast.shownToastCount() > 0, 60000);
                break;
            case "info":
                activity = Robolectric.buildActivity(InfoActivity.class, new Intent(app(), InfoActivity.class)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, scope.device)).setup().get();
                waitFor(scope::isSubscribed, 5000);
                System.out.println("[scope: " + (scope.isSubscribed() ? "connected" : "not connected") + "]");
                break;
            default:
                activity = launch().get();
                answerPermissions(activity);
                waitFor(() -> false, 500);
        }
        System.out.println(screen(activity));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth and location on, a phone with BLE, the scope switched on beside it. */
    public static StandInScope scopeNearby() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        return new StandInScope(adapter);
    }

    /** Starts the activity that the launcher starts for this app. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, launch).setup();
    }

    /** Answers the app's permission request as the user would: all granted but those denied. */
    public static void answerPermissions(Activity activity, String... denied) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (Arrays.asList(denied).contains(names[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                results[i] = PackageManager.PERMISSION_GRANTED;
                shadowOf(app()).grantPermissions(names[i]);
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a table.str of so many lines where the calling app keeps it. */
    public static List<String> writeTable(int lines) throws IOException {
        List<String> table = new ArrayList<>();
        for (int i = 1; i <= lines; i++) {
            table.add(i * 25 + "," + (i * i) + " " + (i % 7) + ",5");
        }
        File file = new File(Environment.getExternalStorageDirectory(), "StrelokPro/table.str");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), table, StandardCharsets.US_ASCII);
        return table;
    }

    /**
     * Lets the phone's time run, main thread included, until the condition holds or so many of the
     * phone's milliseconds have passed. The phone's clock runs some five times as fast as real time.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long spent = 0; spent < millis; spent += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts on screen: the activity's views, the dialogs shown over it and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
