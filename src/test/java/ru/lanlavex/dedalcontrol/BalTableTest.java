/*
 * Drives the ballistic table upload from the settings screen and checks three things: the lines
 * the scope stored, the commands it received, and the message the app shows. Each test connects
 * through settings() and sets scope flags before the step they shape. It then waits, up to a
 * per-case timeout, for a dialog or toast string. The upload helper grants storage reading and
 * writes the table before clicking, so the flow goes straight to sending.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** The ballistic table upload from the settings screen. */
public class BalTableTest extends WithScope {

    /** Starts the upload of a table of so many lines; returns the lines as the scope should get them. */
    private List<String> upload(SettingsFragment settings, int lines) throws Exception {
        // Granted ahead of the click, so no permission request comes in between; the storage test
        // covers the asking path.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Written before the click so the file exists when the upload reads it.
        List<String> expected = tableAsSent(lines);
        click(settings, "pref_bal_table");
        return expected;
    }

    /** Waits for the message in a dialog or toast. */
    private boolean shows(Activity activity, int message, long millis) {
        String text = activity.getString(message);
        // Matches against all screen text, so the same check works for a dialog or a toast; false
        // means it did not appear within the time.
        return Phone.waitFor(() -> Phone.screen(activity).contains(text), millis);
    }

    @Test
    public void tableOf23LinesGoesInThreeCrcCheckedChunks() throws Exception {
        SettingsFragment settings = settings();
        List<String> expected = upload(settings, 23);
        assertTrue(shows(settings.getActivity(), R.string.bal_table_tx_finished, 30000));
        assertEquals(expected, scope.table);
        // The test shows chunks of at most ten lines. Twenty-three lines therefore go as 10, 10
        // and 3, with one CRC query after each chunk.
        assertEquals(3, Collections.frequency(scope.received, "GET CRC"));
        assertTrue(scope.received.contains("END BAL TABLE"));
    }

    @Test
    public void errorOrAnUnsavedLastTableEndTheHandshakeWithTheirDialogs() throws Exception {
        SettingsFragment settings = settings();
        // With every change refused, the upload stops at the second error message.
        scope.refuseChanges = true;
        upload(settings, 23);
        assertTrue(shows(settings.getActivity(), R.string.bal_table_tx_error_2, 5000));
        scope.refuseChanges = false;
        // A second try, now with the scope reporting its last table as unsaved, ends in the other
        // error message; neither try stores a line.
        scope.tableUnsaved = true;
        click(settings, "pref_bal_table");
        assertTrue(shows(settings.getActivity(), R.string.bal_table_tx_error, 5000));
        assertTrue(scope.table.isEmpty());
    }

    @Test
    public void withoutStorageAccessItAsksAndUploadsOnceGranted() throws Exception {
        SettingsFragment settings = settings();
        // The table exists but storage reading was not granted, so the first click only asks and
        // sends nothing.
        Phone.writeTable(3);
        click(settings, "pref_bal_table");
        assertTrue(scope.table.isEmpty());
        // Once the pending request is answered, the upload starts by itself, with no second click.
        Phone.answerPermissions(settings.getActivity());
        assertTrue(shows(settings.getActivity(), R.string.bal_table_tx_finished, 30000));
        assertEquals(3, scope.table.size());
    }

    @Test
    public void crcMismatchResendsTheChunk() throws Exception {
        scope.garbledLines = 1;
        SettingsFragment settings = settings();
        List<String> expected = upload(settings, 12);
        assertTrue(shows(settings.getActivity(), R.string.bal_table_tx_finished, 30000));
        assertEquals(3, Collections.frequency(scope.received, "GET CRC"));
        assertEquals(expected.subList(0, 10), scope.table.subList(10, 20));
        assertEquals(expected.subList(10, 12), scope.table.subList(20, 22));
    }

    @Test
    public void sixCrcMismatchesOnAChunkEndItWithWrongCrc() throws Exception {
        // Sixty garbled lines cover six full ten-line tries of the first chunk. The upload gives
        // up after the sixth CRC query and never sends END BAL TABLE.
        scope.garbledLines = 60;
        SettingsFragment settings = settings();
        upload(settings, 12);
        assertTrue(shows(settings.getActivity(), R.string.wrong_crc, 30000));
        assertEquals(6, Collections.frequency(scope.received, "GET CRC"));
        assertFalse(scope.received.contains("END BAL TABLE"));
    }

    @Test
    public void silenceEndsItAsNotResponding() throws Exception {
        SettingsFragment settings = settings();
        // The scope never answers; the longer wait leaves room for the app's own timeouts before
        // it reports no response.
        scope.mute = true;
        upload(settings, 12);
        assertTrue(shows(settings.getActivity(), R.string.device_not_responding, 60000));
        assertTrue(scope.table.isEmpty());
    }
}
