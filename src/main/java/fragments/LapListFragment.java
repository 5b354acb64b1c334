/*
 * Shows each completed lap as a row of its number and its own lap time, formatted with the page's
 * precision.
 */
package fragments;

import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * Lap number and lap time.
 */
public class LapListFragment extends LapRowsFragment {

    @Override
    public int getTitle() {
        return R.string.title_lap_list;
    }

    @Override
    protected String[] row(LapRecord lap) {
        return new String[]{String.valueOf(lap.getNumber()), format(lap.getLapTime())};
    }
}
