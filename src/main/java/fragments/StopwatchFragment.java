/*
 * Shows one line: the split time of the lap in progress at the given moment, which is the
 * session's total running time.
 */
package fragments;

import data.Session;
import uk.co.galvator.timer.laptimer.R;

/**
 * The session's running time (split time).
 */
public class StopwatchFragment extends DisplayFragment {

    @Override
    public int getTitle() {
        return R.string.title_stopwatch;
    }

    @Override
    protected String[] texts(long ms, Session session) {
        return new String[]{format(lapAt(ms, session).getSplitTime())};
    }
}
