package fragments;

import java.util.ArrayList;
import java.util.List;
import java.util.LongSummaryStatistics;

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
        LongSummaryStatistics stats = laps.stream().mapToLong(LapRecord::getLapTime).summaryStatistics();
        long count = stats.getCount();
        boolean none = count == 0;
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{page.getString(R.string.stats_count), String.valueOf(count)});
        rows.add(new String[]{page.getString(R.string.stats_fastest), page.format(none ? 0 : stats.getMin())});
        rows.add(new String[]{page.getString(R.string.stats_slowest), page.format(none ? 0 : stats.getMax())});
        rows.add(new String[]{page.getString(R.string.stats_average), page.format(none ? 0 : stats.getSum() / count)});
        return rows;
    }
}
