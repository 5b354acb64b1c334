/*
 * Static helpers that turn elapsed milliseconds into display strings, spoken phrases and a
 * shareable session text. formatTime splits ms into hours, minutes and seconds and then appends
 * truncated fraction digits; formatSession uses it for every lap. intervalSpeech and lapSpeech
 * both go through speech, which builds its words one by one with appendWords. Because speech reads
 * its unit words from string resources, these methods need a Context.
 */
package util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import data.Session;
import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * Turns milliseconds into the text that the pages show, speak and share.
 */
public class TimeFormatter {

    /**
     * Hours, minutes and seconds, then precision digits after the point (at most 3; precision 4
     * shows milliseconds like 3), cut rather than rounded. showZeros pads the leading fields
     * ("00:01:05.12"); without it the empty ones are left out ("1:05.12", "5.12").
     */
    public static String formatTime(long ms, int precision, boolean showZeros) {
        // Integer division truncates, e.g. 204250 ms gives 0 h, 3 min and 24 s, with 250 left over
        // for the fraction.
        long hours = ms / 3600000L;
        long minutes = (ms / 60000L) % 60;
        long seconds = (ms / 1000L) % 60;
        StringBuilder text = new StringBuilder();
        // These branches decide how many leading fields appear: 204250 gives "3:24" without zeros,
        // and 5120 gives just "5".
        if (showZeros) {
            text.append(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        } else if (hours > 0) {
            text.append(String.format("%d:%02d:%02d", hours, minutes, seconds));
        } else if (minutes > 0) {
            text.append(String.format("%d:%02d", minutes, seconds));
        } else {
            text.append(seconds);
        }
        // A negative precision gives no fraction, and anything above 3 is capped because only
        // milliseconds exist.
        int digits = Math.min(Math.max(precision, 0), 3);
        if (digits > 0) {
            // Padding to three digits before cutting keeps leading zeros: 250 stays "250", and 5
            // ms becomes "005", so precision 2 shows ".00" rather than ".5".
            String fraction = String.format("%03d", ms % 1000L);
            text.append('.').append(fraction, 0, digits);
        }
        return text.toString();
    }

    /**
     * The words that speak a time in whole seconds: "1 hour 2 minutes 30 seconds". Fields that
     * are zero are left out, unless all are ("0 seconds").
     */
    public static StringBuffer intervalSpeech(Context context, long ms) {
        return speech(context, ms, 0);
    }

    /**
     * The words that speak a lap or split time; withFraction adds precision digits after the
     * point (at most 3, cut like formatTime), one word each: "1 minute 5 point 1 2 seconds".
     */
    public static StringBuffer lapSpeech(Context context, long ms, boolean withFraction, int precision) {
        // When withFraction is false, the time is spoken in whole seconds, exactly as
        // intervalSpeech speaks it.
        return speech(context, ms, withFraction ? Math.min(Math.max(precision, 0), 3) : 0);
    }

    /**
     * Whether the spoken words suit the locale: they are English.
     */
    public static boolean isLocaleSupported(Locale locale) {
        // Only the language code is compared, so any English country variant passes; a null locale
        // returns false.
        return locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage());
    }

    /**
     * The text that shares a session: a heading with its date, a line for each lap with its
     * number, lap time and split time, and the total running time.
     */
    public static String formatSession(Session session, int precision, Context context) {
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(session.getSettings().getStartTime()));
        StringBuilder text = new StringBuilder(context.getString(R.string.words_share_heading, date)).append('\n');
        for (LapRecord lap : session.getLaps()) {
            text.append(context.getString(R.string.words_share_lap, lap.getNumber(),
                    formatTime(lap.getLapTime(), precision, false),
                    formatTime(lap.getSplitTime(), precision, false))).append('\n');
        }
        // The total is taken at the present clock time, so a running session grows between calls.
        // For a stopped session getLapAt gives the split at the stop.
        long total = session.getLapAt(System.currentTimeMillis()).getSplitTime();
        text.append(context.getString(R.string.words_share_total, formatTime(total, precision, false)));
        return text.toString();
    }

    private static StringBuffer speech(Context context, long ms, int digits) {
        long hours = ms / 3600000L;
        long minutes = (ms / 60000L) % 60;
        long seconds = (ms / 1000L) % 60;
        StringBuffer words = new StringBuffer();
        if (hours > 0) {
            appendWords(words, hours + " " + context.getString(hours == 1 ? R.string.words_hour : R.string.words_hours));
        }
        if (minutes > 0) {
            appendWords(words, minutes + " " + context.getString(minutes == 1 ? R.string.words_minute : R.string.words_minutes));
        }
        // Seconds are spoken when they are nonzero, when a fraction follows, or when nothing else
        // was said. So 0 ms gives "0 seconds", and 60000 ms gives "1 minute" alone.
        if (seconds > 0 || digits > 0 || words.length() == 0) {
            appendWords(words, String.valueOf(seconds));
            if (digits > 0) {
                appendWords(words, context.getString(R.string.words_point));
                String fraction = String.format("%03d", ms % 1000L);
                for (int i = 0; i < digits; i++) {
                    appendWords(words, String.valueOf(fraction.charAt(i)));
                }
            }
            // The singular fits only exactly one whole second; with a fraction ("1 point 5 0
            // seconds") the plural is used.
            appendWords(words, context.getString(seconds == 1 && digits == 0 ? R.string.words_second : R.string.words_seconds));
        }
        return words;
    }

    private static void appendWords(StringBuffer words, String more) {
        // A space goes only between words, never before the first one.
        if (words.length() > 0) {
            words.append(' ');
        }
        words.append(more);
    }
}
