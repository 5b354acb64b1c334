/*
 * Packs the LapStats rows into two multi-line strings, labels in one TextView and values in the
 * other, so the two columns line up line by line.
 */
package fragments;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import data.Session;
import uk.co.galvator.timer.laptimer.R;

/**
 * Lap count, fastest, slowest and average lap of the completed laps: labels in display_first,
 * values in display_second, one a line.
 */
public class StatsFragment extends DisplayFragment {

    @Override
    public int getTitle() {
        return R.string.title_stats;
    }

    /**
     * Forwards to showTime; texts ignores ms, so only the session matters here.
     */
    public void refreshStats(long ms, Session session, boolean running) {
        showTime(ms, session, running);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_stats;
    }

    @Override
    protected String[] texts(long ms, Session session) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // A null session, on a cleared page, gives an empty list, so the count shows 0 and every
        // time shows 0.
        for (String[] row : LapStats.rows(this, session == null ? Collections.emptyList() : session.getLaps())) {
            labels.add(row[0]);
            values.add(row[1]);
        }
        return new String[]{TextUtils.join("\n", labels), TextUtils.join("\n", values)};
    }
}
