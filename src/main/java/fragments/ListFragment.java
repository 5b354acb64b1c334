/*
 * Holds the rows in a list shared with its adapter, so changing that list and notifying the
 * adapter is how the screen updates. showSession stores the session and redraw rebuilds every row
 * from it, while appendRow adds one row in place when the list is already in step. The scroll
 * index and session stay in fields, so a view created later starts in the right state.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import data.Session;
import uk.co.galvator.timer.laptimer.R;

/**
 * A page of the lower pager: a list of rows of up to three cells worked out from a session. The
 * session and scroll position are kept until the view exists.
 */
public abstract class ListFragment extends TimeFragment {

    private Session session;
    private int scrollIndex;
    /**
     * One list object for the page's lifetime; the adapter reads it by reference, so it is cleared
     * and refilled, never replaced.
     */
    private final List<String[]> rows = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter(rows);

    /**
     * Shows every row of the session; null clears the list.
     */
    public void showSession(Session session) {
        this.session = session;
        redraw();
    }

    /**
     * Brings the list up to date after the session's newest lap. This page shows it all again.
     */
    public void addLastLap(Session session) {
        showSession(session);
    }

    /**
     * Stored first so that onCreateView can apply it if the view does not exist yet.
     */
    public void scrollToIndex(int index) {
        scrollIndex = index;
        if (getView() != null) {
            ((RecyclerView) getView()).scrollToPosition(index);
        }
    }

    protected abstract List<String[]> rows(Session session);

    /**
     * Appends row as row number index of the session, or shows the whole session when the list
     * does not hold exactly the rows before it.
     */
    protected void appendRow(Session session, int index, String[] row) {
        // With no view the rows are stale, and a count other than index means rows were missed or
        // rebuilt since, so a full rebuild keeps the numbering right.
        if (getView() == null || index != rows.size()) {
            showSession(session);
            return;
        }
        // Kept so that a later redraw, such as after a precision change, rebuilds from the newest
        // session.
        this.session = session;
        rows.add(row);
        // A single insert notice avoids binding every row again.
        adapter.notifyItemInserted(index);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        list.scrollToPosition(scrollIndex);
        return list;
    }

    @Override
    protected void redraw() {
        if (getView() == null) {
            return;
        }
        // Cleared even without a session, so null leaves an empty list.
        rows.clear();
        if (session != null) {
            rows.addAll(rows(session));
        }
        adapter.notifyDataSetChanged();
    }

    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<String[]> rows;

        RowAdapter(List<String[]> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
            // ViewHolder is abstract, hence the empty anonymous subclass; the row view needs no
            // extra fields.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewGroup cells = (ViewGroup) holder.itemView;
            String[] row = rows.get(position);
            // Cells beyond the row's length are hidden, so a two-cell row in a three-cell layout
            // shows two columns.
            for (int i = 0; i < cells.getChildCount(); i++) {
                TextView cell = (TextView) cells.getChildAt(i);
                cell.setVisibility(i < row.length ? View.VISIBLE : View.GONE);
                cell.setText(i < row.length ? row[i] : null);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
