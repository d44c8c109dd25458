/*
 * Base class for the app tests. It runs under PhoneRunner, gets a fresh scope before every test
 * and offers the steps most tests begin with. start grants permissions, connect picks the first
 * scan row, and settings combines both and waits for the params. launched holds the controller
 * from the last start, so tests can pause, destroy or recreate the activity.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.lanlavex.dedalcontrol.scope.Phone;
import ru.lanlavex.dedalcontrol.scope.PhoneRunner;
import ru.lanlavex.dedalcontrol.scope.StandInScope;

/** The phone with the scope beside it, and the steps most jobs begin with. */
@RunWith(PhoneRunner.class)
public abstract class WithScope {
    /**
     * Replaced before every test; tests set its flags before the step they are meant to shape.
     */
    StandInScope scope;
    /**
     * Set by start() and null until then.
     */
    ActivityController<? extends Activity> launched;

    @Before
    public void scopeNearby() {
        scope = Phone.scopeNearby();
    }

    /** Whether the app's first link to the scope is closed. */
    boolean firstLinkClosed() {
        // Index 0 is the first GATT object the app opened for the device; every reconnect adds
        // another after it.
        return shadowOf(shadowOf(scope.device).getBluetoothGatts().get(0)).isClosed();
    }

    /** The launcher starts the app and the user grants what it asks. */
    MainActivity start() throws Exception {
        launched = Phone.launch();
        MainActivity activity = (MainActivity) launched.get();
        Phone.answerPermissions(activity);
        return activity;
    }

    /** Picks the first row of the scan list and presses Connect. */
    static void connect(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.lst_devices);
        // Clicking the row selects it, and Connect then uses that selection. The scope's row must
        // be at position 0 and laid out.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.btn_connect).performClick();
        // Runs the posted connect work; replies still have to be waited for afterwards.
        idle();
    }

    /** Runs what the main thread has due now. */
    static void idle() {
        // Runs only tasks already due; delayed ones stay queued until a wait lets the clock move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a table.str of so many lines; returns them as the scope should get them. */
    static List<String> tableAsSent(int lines) throws IOException {
        List<String> sent = new ArrayList<>();
        for (String line : Phone.writeTable(lines)) {
            // The scope gets decimal points, so every comma in a written line is turned into a
            // point, for example "1,5" into "1.5".
            sent.add(line.replace(',', '.'));
        }
        return sent;
    }

    /** Starts the app, connects to the scope and waits for its settings. */
    SettingsFragment settings() throws Exception {
        MainActivity activity = start();
        connect(activity);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SettingsFragment");
        // A summary on pref_contrast is taken as the sign that the params have arrived and filled
        // the screen.
        assertTrue(Phone.waitFor(() -> settings.findPreference("pref_contrast").getSummary() != null, 5000));
        return settings;
    }

    static boolean scanShown(MainActivity activity) {
        // Goes by the fragment in the content container, not by tag, so it reflects what is
        // actually shown.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ScanFragment;
    }

    static void click(SettingsFragment settings, String key) {
        settings.findPreference(key).performClick();
    }

    /** The next activity started with this action, skipping the others. */
    static Intent started(String action) {
        Intent intent;
        // Intents with other actions are consumed on the way and cannot be found later; the result
        // is null when none matches.
        do {
            intent = shadowOf(Phone.app()).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }
}
