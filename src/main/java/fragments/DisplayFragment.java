/*
 * Keeps the last moment and session it was given and draws from them, so the view can be rebuilt
 * or reformatted later without new input. showTime and clearTime set those two fields and call
 * redraw; redraw asks the subclass for one string for each TextView and writes them in order.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import data.Session;
import model.LapRecord;
import uk.co.galvator.timer.laptimer.R;

/**
 * A page of the upper pager: the session's times at one moment. Its layout holds the TextView
 * display_first and, on two-line pages, display_second.
 */
public abstract class DisplayFragment extends TimeFragment {

    private long ms;
    private Session session;

    /**
     * Shows the page at ms (epoch milliseconds, like the session's events). A null session clears
     * the page to 0. running does not change what these pages draw.
     */
    public void showTime(long ms, Session session, boolean running) {
        // With no session the moment is reset to 0, so lapAt later builds lap 1 at 0 rather than a
        // lap the length of an epoch time.
        this.ms = session == null ? 0 : ms;
        this.session = session;
        redraw();
    }

    /**
     * Shows ms as the elapsed time of a session with no laps.
     */
    public void clearTime(long ms) {
        this.ms = ms;
        this.session = null;
        redraw();
    }

    protected int getLayout() {
        return R.layout.fragment_display;
    }

    /**
     * The texts of display_first and display_second at ms. session is null on a cleared page,
     * where ms is the elapsed time.
     */
    protected abstract String[] texts(long ms, Session session);

    /**
     * The lap in progress at ms; on a cleared page, lap 1 with ms as its lap and split time.
     */
    protected static LapRecord lapAt(long ms, Session session) {
        // The cleared case acts like a session with one run and no laps: lap and split both equal
        // ms.
        return session == null ? new LapRecord(1, ms, ms) : session.getLapAt(ms);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    protected void redraw() {
        View view = getView();
        // Before onCreateView or after the view is destroyed there is nothing to draw;
        // onViewCreated in TimeFragment draws again.
        if (view == null) {
            return;
        }
        String[] texts = texts(ms, session);
        int[] ids = {R.id.display_first, R.id.display_second};
        // Loops over the returned texts, so one-line pages never look up display_second; ids holds
        // two entries, so at most two texts fit.
        for (int i = 0; i < texts.length; i++) {
            ((TextView) view.findViewById(ids[i])).setText(texts[i]);
        }
    }
}
