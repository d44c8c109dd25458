/*
 * Feeds ResponseTokenizer chunks as notifications would bring them and collects every line its
 * listener reports. A fresh tokenizer per call keeps one case's held text out of the next.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notification chunks become lines; a partial line waits for the chunk that ends it. */
public class ResponseTokenizerTest {

    private static List<String> lines(String... chunks) {
        List<String> lines = new ArrayList<>();
        ResponseTokenizer tokenizer = new ResponseTokenizer();
        tokenizer.setResponseListener(lines::add);
        for (String chunk : chunks) {
            tokenizer.tokenize(chunk);
        }
        return lines;
    }

    @Test
    public void splitsOnRunsOfLineBreaks() {
        // A run of breaks gives no empty entries, and a \r ending one chunk plus a \n starting the
        // next count as one break.
        assertEquals(Arrays.asList("OK", "CRC: 5"), lines("OK\r\n\r\nCRC: 5\r\n"));
        assertEquals(Arrays.asList("OK", "CRC: 5"), lines("OK\r", "\nCRC: 5\r\n"));
    }

    @Test
    public void holdsAPartialLineUntilItEnds() {
        assertEquals(Arrays.asList("MY PARAMS: 0 1", "OK"), lines("MY PAR", "AMS: 0 1", "\r\nO", "K\r", "\n"));
        // "AMMO 0" never gets a break after it, so it stays held and is never reported.
        assertEquals(Arrays.asList("WEAPONS: A"), lines("WEAPONS: A", "\r\n", "AMMO 0"));
    }
}
