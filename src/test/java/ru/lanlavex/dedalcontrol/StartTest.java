package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** Job 1: start and permissions; job 2: the privacy policy. */
public class StartTest extends WithScope {

    @Test
    public void launcherStartWithAllPermissionsShowsScanScreenWithScope() throws Exception {
        MainActivity activity = start();
        Phone.waitFor(() -> false, 100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ScanFragment);
        assertTrue(Phone.screen(activity).contains("Dedal-T"));
    }
}
