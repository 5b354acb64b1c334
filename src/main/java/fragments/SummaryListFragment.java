/*
 * Shows each completed lap as a row of number, lap time and split time, filling all three cells of
 * a list row.
 */
package fragments;

import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * Lap number, lap time and split time.
 */
public class SummaryListFragment extends LapRowsFragment {

    @Override
    public int getTitle() {
        return R.string.title_summary_list;
    }

    @Override
    protected String[] row(LapRecord lap) {
        return new String[]{String.valueOf(lap.getNumber()), format(lap.getLapTime()), format(lap.getSplitTime())};
    }
}
