/*
 * Robolectric tests of the display and list fragments, all driven by one fixed event sequence
 * whose lap and split times are worked out in the EVENTS comment. Each test hands the pages a
 * Session, or null, before or after hosting them in a bare FragmentActivity. It then reads back
 * the shown text through text or rows and checks it at two precision settings. Together the tests
 * show that a page given data before it is attached still draws it, and that precision and
 * zero-padding changes redraw without new data.
 */
package fragments;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.LapEvent;
import data.Session;
import data.SessionSettings;
import uk.co.galvator.timer.laptimer.R;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Laps of 61000 ms, 58500 ms (with a pause of 70000 ms after it) and 74750 ms: splits 61000,
     * 119500 and 194250. At NOW lap 4 has run 10000 ms, split 204250.
     */
    private static final List<LapEvent> EVENTS = Arrays.asList(new LapEvent(LapEvent.TYPE_START, 1000),
            new LapEvent(LapEvent.TYPE_LAP, 62000), new LapEvent(LapEvent.TYPE_LAP, 120500),
            new LapEvent(LapEvent.TYPE_STOP, 130000), new LapEvent(LapEvent.TYPE_START, 200000),
            new LapEvent(LapEvent.TYPE_LAP, 265250));
    /**
     * NOW is 10000 ms after the last lap event at 265250, so lap 4 shows 10.00 and its split is
     * 194250 + 10000 = 204250.
     */
    private static final long NOW = 275250;

    private static Session session(int events) {
        // Each call builds a new Session over a copy of a prefix of EVENTS, so no test can change
        // the list another test uses. 5 events end at the second start, and 6 include the third
        // lap.
        return new Session(new SessionSettings(1000, 2, 0, 1, false), new ArrayList<>(EVENTS.subList(0, events)));
    }

    private static void host(Fragment... pages) {
        // setup() takes the activity through create, start and resume, so commitNow attaches each
        // page into the content view at once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (Fragment page : pages) {
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        }
    }

    /** display_first, and "|" display_second when there is one. */
    private static String text(DisplayFragment page) {
        String first = ((TextView) page.getView().findViewById(R.id.display_first)).getText().toString();
        TextView second = page.getView().findViewById(R.id.display_second);
        // Pages that have no display_second, such as the stopwatch, give just the first text.
        return second == null ? first : first + "|" + second.getText();
    }

    /** Rows as shown, cells split by " ", rows by ";". */
    private static String rows(ListFragment page) {
        RecyclerView list = (RecyclerView) page.getView();
        // The RecyclerView only creates child rows in a layout pass; the 2000 px tall frame leaves
        // room for every row these tests check.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView cell = (TextView) row.getChildAt(j);
                // Hidden cells are left out, so a row compares only what is on screen.
                if (cell.getVisibility() == TextView.VISIBLE) {
                    cells.add(cell.getText().toString());
                }
            }
            rows.add(String.join(" ", cells));
        }
        return String.join(";", rows);
    }

    @Test
    public void displayPagesDrawTheLapInProgressAtTwoPrecisions() {
        DisplayFragment[] pages = {new StopwatchFragment(), new CountdownFragment(), new LapsFragment(), new StatsFragment()};
        for (DisplayFragment page : pages) {
            // showTime is called before host, so each page must keep these values and draw them
            // once its view is made.
            page.showTime(NOW, session(6), true);
        }
        host(pages);
        assertEquals("3:24.25", text(pages[0]));
        // 64750 is 74750 minus the 10000 ms of lap 4. The countdown starts from 74750, the time of
        // lap 3, which here is also the slowest lap.
        assertEquals("1:04.75", text(pages[1]));
        assertEquals("Lap 4: 10.00|3:24.25", text(pages[2]));
        // Three laps: fastest 58500, slowest 74750, and average 194250 / 3 = 64750.
        assertEquals("Laps\nFastest\nSlowest\nAverage|3\n58.50\n1:14.75\n1:04.75", text(pages[3]));
        for (DisplayFragment page : pages) {
            page.setPrecision(3);
            page.setShowZeros(true);
        }
        // With precision 3 and zero padding, the same times now show milliseconds and all three
        // leading fields, without any new data being given.
        assertEquals("00:03:24.250", text(pages[0]));
        assertEquals("00:01:04.750", text(pages[1]));
        assertEquals("Lap 4: 00:00:10.000|00:03:24.250", text(pages[2]));
        assertEquals("Laps\nFastest\nSlowest\nAverage|3\n00:00:58.500\n00:01:14.750\n00:01:04.750", text(pages[3]));
    }

    @Test
    public void countdownShowsASlowerLapBelowZero() {
        CountdownFragment page = new CountdownFragment();
        host(page);
        page.showTime(NOW + 70000, session(6), true);
        // Lap 4 has now run 80000 ms, which is 5250 past the 74750 it counts down from, so the
        // sign goes in front.
        assertEquals("-5.25", text(page));
    }

    @Test
    public void listPagesDrawTheLapsAtTwoPrecisions() {
        ListFragment[] pages = {new LapListFragment(), new SummaryListFragment(), new StatsListFragment(), new SplitListFragment()};
        for (ListFragment page : pages) {
            page.showSession(session(6));
        }
        host(pages);
        // Runs any posted adapter updates before the rows are read.
        ShadowLooper.idleMainLooper();
        // Only the three completed laps are listed; lap 4, still in progress, is left out.
        assertEquals("1 1:01.00;2 58.50;3 1:14.75", rows(pages[0]));
        // Summary rows give number, lap and split, e.g. 119500 shows as 1:59.50 and 194250 as
        // 3:14.25.
        assertEquals("1 1:01.00 1:01.00;2 58.50 1:59.50;3 1:14.75 3:14.25", rows(pages[1]));
        assertEquals("Laps 3;Fastest 58.50;Slowest 1:14.75;Average 1:04.75", rows(pages[2]));
        assertEquals("1 1:01.00;2 1:59.50;3 3:14.25", rows(pages[3]));
        for (ListFragment page : pages) {
            page.setPrecision(1);
        }
        // Precision 1 cuts rather than rounds: 74750 shows as 1:14.7 and 194250 as 3:14.2.
        assertEquals("1 1:01.0;2 58.5;3 1:14.7", rows(pages[0]));
        assertEquals("1 1:01.0 1:01.0;2 58.5 1:59.5;3 1:14.7 3:14.2", rows(pages[1]));
        assertEquals("Laps 3;Fastest 58.5;Slowest 1:14.7;Average 1:04.7", rows(pages[2]));
        assertEquals("1 1:01.0;2 1:59.5;3 3:14.2", rows(pages[3]));
    }

    @Test
    public void listPageAppendsOnlyTheNewestLap() {
        LapListFragment page = new LapListFragment();
        host(page);
        // Five events give two completed laps. The sixth completes lap 3, which addLastLap must
        // insert at adapter position 2.
        page.showSession(session(5));
        // A one-element array lets the anonymous observer write the inserted start; -1 stays if no
        // insert is seen.
        int[] inserted = {-1};
        ((RecyclerView) page.getView()).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
            }
        });
        page.addLastLap(session(6));
        assertEquals(2, inserted[0]);
        assertEquals("1 1:01.00;2 58.50;3 1:14.75", rows(page));
    }

    @Test
    public void nullSessionClearsPages() {
        LapsFragment display = new LapsFragment();
        SummaryListFragment list = new SummaryListFragment();
        host(display, list);
        display.showTime(NOW, session(6), true);
        list.showSession(session(6));
        // A null session resets the display to lap 1 at zero and empties the list.
        display.showTime(NOW, null, false);
        list.showSession(null);
        assertEquals("Lap 1: 0.00|0.00", text(display));
        assertEquals("", rows(list));
    }
}
