/*
 * Connects through settings() and checks that the settings screen mirrors the scope's params
 * array. Each change must send one SET command, and a refused change must keep its old value. The
 * params indices these tests rely on are 1 color mode, 2 reticle mode, 7 brightness and 9 zoom. A
 * silent scope and one without the service must both end in the connect error and a return to
 * scanning.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** Connect, read the settings, change one. */
public class SettingsTest extends WithScope {

    @Test
    public void connectSubscribesAndFillsTheTenSettingsWithSummaries() throws Exception {
        // Set before connecting, so the GET ALL PARAMS reply carries them.
        scope.params[1] = 2;
        scope.params[9] = 4;
        SettingsFragment settings = settings();
        assertTrue(scope.isSubscribed());
        assertEquals("GET ALL PARAMS", scope.received.get(0));
        ListPreference color = settings.findPreference("pref_color_mode");
        assertEquals("2", color.getValue());
        // The summary shows the entry name for value 2, not the number.
        assertEquals("Red hot", color.getSummary());
        assertEquals("4x", settings.findPreference("pref_zoom_coeff").getSummary());
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("pref_ruler")).isChecked());
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("pref_accel")).isChecked());
        assertEquals(5, ((SeekBarPreference) settings.findPreference("pref_brightness")).getValue());
        // No progress dialog may still be showing once the params have arrived.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // With the default reticle mode, the reticle type stays editable.
        assertTrue(settings.findPreference("pref_reticle_type").isEnabled());
    }

    @Test
    public void reticleModeEightMakesReticleButtonsAndZoomReadOnly() throws Exception {
        // Reticle mode 8 disables reticle type, button assignment and zoom, and gives the type the
        // reticle_special summary. Reticle color stays editable.
        scope.params[2] = 8;
        SettingsFragment settings = settings();
        assertEquals(settings.getString(R.string.reticle_special), settings.findPreference("pref_reticle_type").getSummary());
        assertFalse(settings.findPreference("pref_reticle_type").isEnabled());
        assertFalse(settings.findPreference("pref_btn_assignment").isEnabled());
        assertFalse(settings.findPreference("pref_zoom_coeff").isEnabled());
        assertTrue(settings.findPreference("pref_reticle_color").isEnabled());
    }

    @Test
    public void eachChangeSendsItsCommandAndTheScopeTakesIt() throws Exception {
        SettingsFragment settings = settings();
        ListPreference color = settings.findPreference("pref_color_mode");
        // True here means the scope took the change; the summary then follows the new value.
        assertTrue(color.callChangeListener("3"));
        assertEquals(3, scope.params[1]);
        assertEquals("Rainbow", color.getSummary());
        // Ruler starts checked, so one click turns it off and sends SET RULE 0.
        click(settings, "pref_ruler");
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("pref_ruler")).isChecked());
        assertTrue(settings.findPreference("pref_brightness").callChangeListener(7));
        assertTrue(scope.received.contains("SET COLOR MODE 3"));
        assertTrue(scope.received.contains("SET RULE 0"));
        assertTrue(scope.received.contains("SET DISP BR 7"));
        assertEquals(7, scope.params[7]);
    }

    @Test
    public void refusedChangeKeepsTheOldValue() throws Exception {
        SettingsFragment settings = settings();
        // From here on every SET is refused. The switch stays checked, and the zoom listener
        // returns false, leaving params[9] at 1 and the summary at 1x.
        scope.refuseChanges = true;
        click(settings, "pref_ruler");
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("pref_ruler")).isChecked());
        assertFalse(settings.findPreference("pref_zoom_coeff").callChangeListener("2"));
        assertEquals(1, scope.params[9]);
        assertEquals("1x", settings.findPreference("pref_zoom_coeff").getSummary());
    }

    @Test
    public void noReplyInTenTriesShowsTheErrorAndGoesBack() throws Exception {
        scope.mute = true;
        assertEndsInTheErrorAndGoesBack();
    }

    @Test
    public void aScopeWithoutTheDedalServiceEndsInTheSameError() throws Exception {
        scope.withoutService = true;
        assertEndsInTheErrorAndGoesBack();
    }

    /**
     * Both failure cases must show the connect error within 15 s. OK then brings back the scan
     * screen, and no SettingsFragment is left.
     */
    private void assertEndsInTheErrorAndGoesBack() throws Exception {
        MainActivity activity = start();
        connect(activity);
        String error = activity.getString(R.string.error_connect_message);
        assertTrue(Phone.waitFor(() -> Phone.screen(activity).contains(error), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the fragment change posted by OK before checking it.
        idle();
        assertTrue(scanShown(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment"));
    }
}
