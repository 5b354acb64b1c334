/*
 * Compares the lap in progress with the last completed lap, so the text counts down toward zero
 * and then counts up with a minus sign.
 */
package fragments;

import java.util.List;

import data.Session;
import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * The previous lap's time less the current lap's time, with a minus sign once the current lap is
 * the slower; the current lap's time while there is no previous lap.
 */
public class CountdownFragment extends DisplayFragment {

    @Override
    public int getTitle() {
        return R.string.title_countdown;
    }

    @Override
    protected String[] texts(long ms, Session session) {
        LapRecord current = lapAt(ms, session);
        long remaining = current.getLapTime();
        if (current.getNumber() > 1) {
            List<LapRecord> laps = session.getLaps();
            // Lap n is in progress, so the previous lap is number n-1 at index n-2; for example,
            // previous 60000 and current 70000 give -10000, shown as a minus sign before 10000
            // formatted.
            remaining = laps.get(current.getNumber() - 2).getLapTime() - remaining;
        }
        return new String[]{(remaining < 0 ? "-" : "") + format(Math.abs(remaining))};
    }
}
