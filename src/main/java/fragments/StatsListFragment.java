/*
 * Shows the LapStats rows as list rows, the label cell first and then the value cell.
 */
package fragments;

import java.util.List;

import data.Session;
import uk.co.galvator.timer.laptimer.R;

/**
 * The stats rows of the completed laps: count, fastest, slowest and average.
 */
public class StatsListFragment extends ListFragment {

    @Override
    public int getTitle() {
        return R.string.title_stats;
    }

    @Override
    protected List<String[]> rows(Session session) {
        // redraw calls rows only when a session is set, so getLaps here always has a session.
        return LapStats.rows(this, session.getLaps());
    }
}
