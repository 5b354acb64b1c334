/*
 * Checks TimeFormatter's clock strings, its English speech and its share text against worked
 * millisecond values.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import data.LapEvent;
import data.Session;
import data.SessionSettings;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatTimeCutsToPrecisionAndPadsWithZeros() {
        // 3725129 ms is 1 h 2 min 5.129 s. Two digits cut the fraction to .12 rather than rounding
        // it, and the hour is zero-padded.
        assertEquals("01:02:05.12", TimeFormatter.formatTime(3725129, 2, true));
        // Asking for four digits still gives the three millisecond digits. 5999 ms with no digits
        // gives "5", which again cuts instead of rounding.
        assertEquals("1:05.129", TimeFormatter.formatTime(65129, 4, false));
        assertEquals("5", TimeFormatter.formatTime(5999, 0, false));
    }

    @Test
    public void speechSaysEnglishWordsInSingularAndPlural() {
        // Fraction digits are read one by one. 7201500 ms is 2 h 0 min 1.5 s, so the zero minutes
        // are left out and the half second is dropped.
        assertEquals("1 minute 5 point 1 2 seconds", TimeFormatter.lapSpeech(context, 65129, true, 2).toString());
        assertEquals("2 hours 1 second", TimeFormatter.intervalSpeech(context, 7201500).toString());
        assertTrue(TimeFormatter.isLocaleSupported(Locale.UK));
        assertFalse(TimeFormatter.isLocaleSupported(Locale.GERMANY));
    }

    @Test
    public void shareTextListsLapsAndTotal() {
        Session session = new Session(new SessionSettings(0, 2, 0, 1, false), Arrays.asList(
                new LapEvent(LapEvent.TYPE_START, 1000), new LapEvent(LapEvent.TYPE_LAP, 6000),
                new LapEvent(LapEvent.TYPE_LAP, 66500), new LapEvent(LapEvent.TYPE_STOP, 70000)));
        String[] lines = TimeFormatter.formatSession(session, 2, context).split("\n");
        assertEquals(4, lines.length);
        assertEquals("Lap 1: 5.00 (split 5.00)", lines[1]);
        assertEquals("Lap 2: 1:00.50 (split 1:05.50)", lines[2]);
        assertEquals("Total: 1:09.00", lines[3]);
    }
}
