/*
 * Computes the four summary rows in one pass over the lap times, formatting them through the
 * calling page so that page's precision and zero setting apply.
 */
package fragments;

import java.util.ArrayList;
import java.util.List;

import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * The stats rows of StatsFragment and StatsListFragment: lap count, fastest, slowest and average
 * (cut to whole ms) lap, each as {label, value}. With no laps the times are 0.
 */
final class LapStats {

    private LapStats() {
    }

    static List<String[]> rows(TimeFragment page, List<LapRecord> laps) {
        long count = laps.size();
        // Starting values for min and max; they are never printed, because the empty case
        // substitutes 0.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        long sum = 0;
        for (LapRecord lap : laps) {
            long time = lap.getLapTime();
            min = Math.min(min, time);
            max = Math.max(max, time);
            sum += time;
        }
        boolean none = count == 0;
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{page.getString(R.string.stats_count), String.valueOf(count)});
        rows.add(new String[]{page.getString(R.string.stats_fastest), page.format(none ? 0 : min)});
        rows.add(new String[]{page.getString(R.string.stats_slowest), page.format(none ? 0 : max)});
        // Integer division truncates: laps of 3000, 4000 and 4001 sum to 11001, and 11001 / 3
        // gives 3667; the none check also keeps a zero count from being the divisor.
        rows.add(new String[]{page.getString(R.string.stats_average), page.format(none ? 0 : sum / count)});
        return rows;
    }
}
