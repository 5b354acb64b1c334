/*
 * Checks the stopwatch screen's timing results: the displayed split, the lap list, lap on stop,
 * resume, reset with and without saving, snackbar undo, precision cycling and the start click.
 * start() launches MainActivity and waits for its sound setup; press() sleeps on the real clock
 * and then runs whatever the main looper has due. Assertions read the activity-scoped session,
 * index its event list (0 is the first start, then each lap or stop in the order pressed) and
 * compare against TimeFormatter output, while page() and lapListRows() read what the fragments
 * actually show. The billing owner and the view model factory are reset after every test so state
 * does not carry over.
 */
package uk.co.galvator.stopwatch2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.LapEvent;
import data.Session;
import fragments.LapListFragment;
import fragments.StopwatchFragment;
import model.SessionViewModel;
import uk.co.galvator.timer.laptimer.R;
import util.TimeFormatter;

/**
 * The timing jobs of the stopwatch screen, pressed as a person would. The app times with the real
 * clock, so expected times come from the session's own event times.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTimingTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Each test starts and leaves the view models' factory unset. */
    @Before
    public void forgetViewModelFactory() {
        Gestures.forgetViewModelFactory();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BillingClient.setOwnedForTest(null);
        // Clears the factory again after the test as well as before it, so a later test class also
        // finds it unset.
        forgetViewModelFactory();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void pref(int key, boolean value) {
        prefs().edit().putBoolean(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /**
     * Starts MainActivity and waits until the thread its onCreate starts has made the sound pool
     * and loaded both sounds: with tones on, a press before then throws in playClick.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
        // The wait is capped at 5 s and does not fail on timeout; beepSoundId is read by
        // reflection, and equals(0) compares against a boxed Integer.
        long deadline = System.currentTimeMillis() + 5000;
        while (privateField("beepSoundId").equals(0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private Object privateField(String name) throws Exception {
        // getDeclaredField looks only at MainActivity's own fields, so renaming beepSoundId or
        // soundPool there makes this throw NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Runs the main looper's work due within ms of its (fake) clock. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void press(int buttonId, long sleepAfter) throws InterruptedException {
        Gestures.press(activity, buttonId);
        Thread.sleep(sleepAfter);
        // idleMainLooper runs tasks due now without moving the fake clock, so only work posted by
        // the press, or already pending, runs.
        ShadowLooper.idleMainLooper();
    }

    private SessionViewModel viewModel() {
        return ViewModelProviders.of(activity).get(SessionViewModel.class);
    }

    private Session session() {
        return viewModel().getSession().getValue();
    }

    private long time(int event) {
        // Index 0 is the first start; in startLapAndStopAreShownOnThePages, for example, 1 is the
        // lap and 2 the stop.
        return session().getEvents().get(event).getTime();
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Returns the first attached fragment of the requested type and fails the test with the
        // page name when none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private String stopwatchText() {
        return ((TextView) page(StopwatchFragment.class).getView().findViewById(R.id.display_first)).getText().toString();
    }

    /** Opens the lap list page by its tab and reads the rows it shows. */
    private List<List<String>> lapListRows() {
        ((TabLayout) activity.findViewById(R.id.list_tabs)).getTabAt(0).select();
        // 100 ms of looper time lets the tab switch and the list's layout finish before the rows
        // are read.
        idle(100);
        RecyclerView list = (RecyclerView) page(LapListFragment.class).getView();
        List<List<String>> rows = new ArrayList<>();
        // Reads the laid-out child views, not the adapter, so only rows actually shown are
        // counted; an empty list gives an empty result.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                // Hidden cells are skipped, so each row lists only the visible columns, such as
                // the lap number and the lap time.
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
                    cells.add(((TextView) row.getChildAt(c)).getText().toString());
                }
            }
            rows.add(cells);
        }
        return rows;
    }

    private static String format(long ms, int precision) {
        return TimeFormatter.formatTime(ms, precision, false);
    }

    @Test
    public void startLapAndStopAreShownOnThePages() throws Exception {
        prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_selected_precision), "3").commit();
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_lap, 200);
        press(R.id.fab_stop, 0);
        assertEquals(3, session().getEvents().size());
        // With precision "3" stored, the display shows the stop minus the start to three places
        // and the single lap row shows number 1 with the lap's time.
        assertEquals(format(time(2) - time(0), 3), stopwatchText());
        assertEquals(Arrays.asList(Arrays.asList("1", format(time(1) - time(0), 3))), lapListRows());
    }

    @Test
    public void lapOnStopAddsALapEndingAtTheStop() throws Exception {
        pref(R.string.pref_lap_on_stop, true);
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 0);
        List<LapEvent> events = session().getEvents();
        assertEquals(3, events.size());
        // With lap on stop, pressing stop alone gives three events: the start, a lap at index 1
        // and the stop, the lap carrying exactly the stop's time.
        assertEquals(LapEvent.TYPE_LAP, events.get(1).getType());
        assertEquals(time(2), time(1));
        assertTrue(session().isStopped());
        // Precision 2 is used here because none is stored, and that is what the display shows by
        // default in these tests.
        assertEquals(Arrays.asList(Arrays.asList("1", format(time(2) - time(0), 2))), lapListRows());
    }

    @Test
    public void lapAfterStopEndsAtTheStopAndStaysStopped() throws Exception {
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 200);
        long stop = time(1);
        // The lap button is still shown after a stop; pressing it must not restart the session,
        // and both events then carry the stop's time.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_lap).getVisibility());
        press(R.id.fab_lap, 0);
        assertTrue(session().isStopped());
        assertEquals(1, session().getLaps().size());
        assertEquals(stop, time(1));
        assertEquals(stop, time(2));
        assertEquals(stop - time(0), session().getLastLap().getLapTime());
        // After that lap the button is hidden, so a second lap on the same stop cannot be pressed.
        assertEquals(View.GONE, activity.findViewById(R.id.fab_lap).getVisibility());
    }

    @Test
    public void resumeLeavesTheStoppedTimeOutOfTheSplit() throws Exception {
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 600);
        press(R.id.fab_start, 200);
        assertTrue(session().isRunning());
        press(R.id.fab_stop, 0);
        // Events are start, stop, start, stop; summing both running spans leaves out the pause,
        // which the 600 ms sleep makes at least 600 ms long.
        long running = (time(1) - time(0)) + (time(3) - time(2));
        assertTrue(time(3) - time(0) - running >= 600);
        assertEquals(format(running, 2), stopwatchText());
    }

    @Test
    public void resetReplacesTheSessionByANewEmptyOneWithoutSaving() throws Exception {
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 0);
        idle(150);
        long id = session().getSettings().getStartTime();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The reset is posted rather than done at once: straight after the home item the old
        // session is still current, and only after idle(150) is it replaced.
        assertEquals(id, session().getSettings().getStartTime());
        idle(150);
        assertTrue(session().isNew());
        assertNotEquals(id, session().getSettings().getStartTime());
        // Without the save preference nothing is kept, and the display returns to zero at
        // precision 2.
        assertTrue(viewModel().getSavedSessions().isEmpty());
        assertEquals(format(0, 2), stopwatchText());
    }

    @Test
    public void saveAndResetReachesTheHistoryList() throws Exception {
        BillingClient.setOwnedForTest("premium");
        pref(R.string.pref_save, true);
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 0);
        idle(150);
        long id = session().getSettings().getStartTime();
        long total = time(1) - time(0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With the save preference on, the home item asks first; the positive button saves the
        // stopped session before the reset.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(150);
        assertTrue(session().isNew());
        assertEquals(id, viewModel().getSavedSessions().get(0).getSettings().getStartTime());

        ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class).setup();
        ListView list = (ListView) ((ViewGroup) history.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // The history row's text ends with a space and the session's total formatted at precision
        // 2; clicking it opens HistoryItemActivity with the session's start time as its id extra.
        assertTrue(list.getAdapter().getItem(0).toString().endsWith(" " + format(total, 2)));
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(HistoryItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("uk.co.galvator.stopwatch2.sessionId", -1));
        // This second activity is not held in controller, so tearDown would not end it; it is
        // ended here.
        history.pause().stop().destroy();
    }

    @Test
    public void undoFromTheSnackbarRemovesTheLap() throws Exception {
        BillingClient.setOwnedForTest("premium");
        pref(R.string.pref_lap_undo, true);
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_lap, 0);
        idle(100);
        assertEquals(1, session().getLaps().size());
        View undo = activity.findViewById(R.id.snackbar_action);
        assertNotNull(undo);
        assertTrue(undo.isShown());
        undo.performClick();
        idle(100);
        // After undo only the start event is left, the session runs on and the lap list is empty
        // again.
        assertEquals(1, session().getEvents().size());
        assertTrue(session().isRunning());
        assertTrue(session().getLaps().isEmpty());
        assertTrue(lapListRows().isEmpty());
    }

    @Test
    public void restartTakesAwayTheStopUndo() throws Exception {
        BillingClient.setOwnedForTest("premium");
        pref(R.string.pref_stop_undo, true);
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 300);
        assertTrue(activity.findViewById(R.id.snackbar_action).isShown());
        press(R.id.fab_start, 0);
        // 500 ms of looper time gives the snackbar time to be dismissed once the restart has taken
        // the undo away.
        idle(500);
        // Undoing that stop now would leave two starts in a row, and the session would be dropped.
        View undo = activity.findViewById(R.id.snackbar_action);
        assertFalse(undo != null && undo.isShown());
        // Three events remain: start, stop, and the restart that the undo no longer reaches.
        assertEquals(3, session().getEvents().size());
    }

    @Test
    public void precisionCyclesAndIsStoredAndShown() throws Exception {
        start();
        press(R.id.fab_start, 300);
        press(R.id.fab_stop, 0);
        long split = time(1) - time(0);
        String key = activity.getString(R.string.pref_selected_precision);
        // The values expected after each press of the precision item, in order; each press must
        // both store the value as a string and redraw the display with it.
        for (int precision : new int[]{4, 2, 1, 0, 1}) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_display_precision));
            ShadowLooper.idleMainLooper();
            assertEquals("" + precision, prefs().getString(key, null));
            assertEquals(format(split, precision), stopwatchText());
        }
    }

    @Test
    public void startPlaysTheClick() throws Exception {
        pref(R.string.pref_button_tones, true);
        start();
        SoundPool pool = (SoundPool) privateField("soundPool");
        // The sound pool was made in start(); the click must not have played before the press and
        // must have played after it.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click1));
        press(R.id.fab_start, 0);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click1));
    }
}
