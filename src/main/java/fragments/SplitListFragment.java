/*
 * Shows each completed lap as a row of its number and the session's running time when that lap
 * ended.
 */
package fragments;

import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * Lap number and split time.
 */
public class SplitListFragment extends LapRowsFragment {

    @Override
    public int getTitle() {
        return R.string.title_split_list;
    }

    @Override
    protected String[] row(LapRecord lap) {
        return new String[]{String.valueOf(lap.getNumber()), format(lap.getSplitTime())};
    }
}
