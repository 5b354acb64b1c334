package util;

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
        long hours = ms / 3600000L;
        long minutes = (ms / 60000L) % 60;
        long seconds = (ms / 1000L) % 60;
        StringBuilder text = new StringBuilder();
        if (showZeros) {
            text.append(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        } else if (hours > 0) {
            text.append(String.format("%d:%02d:%02d", hours, minutes, seconds));
        } else if (minutes > 0) {
            text.append(String.format("%d:%02d", minutes, seconds));
        } else {
            text.append(seconds);
        }
        int digits = Math.min(Math.max(precision, 0), 3);
        if (digits > 0) {
            String fraction = String.format("%03d", ms % 1000L);
            text.append('.').append(fraction, 0, digits);
        }
        return text.toString();
    }
}
