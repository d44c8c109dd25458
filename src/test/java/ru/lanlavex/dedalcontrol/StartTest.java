/*
 * Checks what a launcher start does with permissions. All granted shows the scan screen with the
 * scope listed. A partial result shows an alert of what was and was not obtained, and a denial for
 * good opens the app's permission settings. It also checks that the privacy policy menu item
 * starts a browser intent.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** Start and permissions; the privacy policy. */
public class StartTest extends WithScope {

    @Test
    public void launcherStartWithAllPermissionsShowsScanScreenWithScope() throws Exception {
        MainActivity activity = start();
        assertTrue(scanShown(activity));
        assertTrue(Phone.screen(activity).contains("Dedal-T"));
    }

    @Test
    public void someGrantedShowsAlertInsteadOfScanScreen() throws Exception {
        // A rationale due for BLUETOOTH_SCAN is what sets this case apart from the denial-for-good
        // case below, where no rationale is set.
        shadowOf(Phone.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        MainActivity activity = (MainActivity) Phone.launch().get();
        Phone.answerPermissions(activity, Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(scanShown(activity));
        String screen = Phone.screen(activity);
        assertTrue(screen.contains("Some permissions were obtained successfully"));
        assertTrue(screen.contains(activity.getString(R.string.ok)));
        assertTrue(screen.contains("Failed to get"));
    }

    @Test
    public void deniedForGoodOpensTheAppsPermissionSettings() throws Exception {
        MainActivity activity = (MainActivity) Phone.launch().get();
        Phone.answerPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // started skips intents with other actions; this one must point at this package's details
        // page.
        Intent settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals(Uri.parse("package:ru.lanlavex.dedalcontrol"), settings.getData());
        assertFalse(scanShown(activity));
    }

    @Test
    public void privacyPolicyOpensTheBrowser() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        // Only the data string is checked, not which app handles it.
        Intent browser = started(Intent.ACTION_VIEW);
        assertEquals("https://vendor.example/en/policy/privacy-policy/", browser.getDataString());
    }
}
