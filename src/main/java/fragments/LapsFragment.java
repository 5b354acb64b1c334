/*
 * Builds two lines from one lap record: the upper one joins number and lap time through a format
 * string, the lower one is the session's running total.
 */
package fragments;

import data.Session;
import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * The lap in progress: its number and lap time, and below them the split time.
 */
public class LapsFragment extends DualDisplayFragment {

    @Override
    public int getTitle() {
        return R.string.title_laps;
    }

    @Override
    protected String[] texts(long ms, Session session) {
        LapRecord lap = lapAt(ms, session);
        return new String[]{getString(R.string.display_lap, lap.getNumber(), format(lap.getLapTime())),
                format(lap.getSplitTime())};
    }
}
