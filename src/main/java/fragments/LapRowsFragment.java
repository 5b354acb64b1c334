/*
 * Turns each completed lap into one row through the subclass's row method, and on a new lap adds
 * just that row when the list already holds the rows before it, rather than rebuilding everything.
 */
package fragments;

import java.util.ArrayList;
import java.util.List;

import data.Session;
import model.LapRecord;

/**
 * A list page of one row a completed lap, which appends only the newest lap's row.
 */
public abstract class LapRowsFragment extends ListFragment {

    protected abstract String[] row(LapRecord lap);

    @Override
    protected List<String[]> rows(Session session) {
        List<String[]> rows = new ArrayList<>();
        for (LapRecord lap : session.getLaps()) {
            rows.add(row(lap));
        }
        return rows;
    }

    @Override
    public void addLastLap(Session session) {
        LapRecord last = session.getLastLap();
        if (last == null) {
            // With no laps there is no row to add, so the whole, possibly empty, session is shown.
            showSession(session);
        } else {
            // Lap n belongs at index n-1, which appendRow accepts only when the list holds exactly
            // n-1 rows.
            appendRow(session, last.getNumber() - 1, row(last));
        }
    }
}
