/*
 * Robolectric tests of HistoryItemActivity. The saved sessions are built through SessionViewModel
 * calls, and the activity is opened with the session id extra. Each test then drives it by
 * touches, menu items and dialog buttons. setUp drops the cached view model factory so the
 * activity's view model uses this test's Application, and tearDown runs the lifecycle to its end.
 * After touches, the helpers mix short real sleeps with idling the main looper, because the
 * activity does part of its display and button work after delays.
 */
package uk.co.galvator.stopwatch2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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

import java.util.List;
import java.util.concurrent.TimeUnit;

import data.LapEvent;
import data.Session;
import fragments.LapsFragment;
import fragments.ListFragment;
import model.SessionViewModel;
import util.TimeFormatter;
import uk.co.galvator.timer.laptimer.R;

/**
 * A saved session opened in HistoryItemActivity: shown as it was saved, timed further, deleted
 * and shared. The saved session is made through SessionViewModel as MainActivity makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemActivityTest {

    /**
     * Must match the extra key HistoryListActivity writes, since the activity reads the session id
     * from it.
     */
    private static final String EXTRA_ID = "uk.co.galvator.stopwatch2.sessionId";

    private Application app;
    private SessionViewModel model;
    private ActivityController<HistoryItemActivity> controller;

    @Before
    public void setUp() {
        // Must run before any activity is built, or the activity's view model would read another
        // test's database.
        Gestures.forgetViewModelFactory();
        app = RuntimeEnvironment.getApplication();
        // This model and the activity's share storage. Sessions saved here can be opened there,
        // and changes made there read back here through saved.
        model = new SessionViewModel(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the activity's lifecycle, so its view model is cleared before the
            // next test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Start at 1000, lap at 6000, stop at 13560: lap 1 is 5000, and the final lap 2 is 7560 with
     * a split of 12560. Precision and pages are chosen and stored (as MainActivity's precision menu
     * and tabs do), then the session is saved.
     */
    private long saveSession(int precision, int topView, int bottomView) {
        model.newSession();
        Session session = model.getSession().getValue();
        long id = session.getSettings().getStartTime();
        model.start(1000, id);
        model.addLap(6000, id);
        model.stop(13560, id);
        session = model.getSession().getValue();
        // The settings are changed on the session read after the stop and written back with
        // update, so saveAndReset stores them.
        session.getSettings().setPrecision(precision);
        session.getSettings().setTopView(topView);
        session.getSettings().setBottomView(bottomView);
        model.update(session);
        // Saving at the stop time leaves the saved session ending at 13560.
        model.saveAndReset(13560, id);
        return id;
    }

    private static Intent intentFor(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryItemActivity.class);
        intent.putExtra(EXTRA_ID, id);
        return intent;
    }

    private HistoryItemActivity open(Intent intent) {
        controller = Robolectric.buildActivity(HistoryItemActivity.class, intent).setup();
        // applySession shows the content 75 ms after the session arrives.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller.get();
    }

    private Session saved(long id) {
        for (Session s : model.getSavedSessions()) {
            if (s.getSettings().getStartTime() == id) {
                return s;
            }
        }
        return null;
    }

    private static void press(Activity activity, int buttonId) throws InterruptedException {
        Gestures.press(activity, buttonId);
        // A real 30 ms pause keeps successive presses at distinct clock times; idling then runs
        // what the touch posted.
        Thread.sleep(30);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedSessionOpensWithItsPrecisionAndPages() {
        long id = saveSession(1, 2, 3);
        HistoryItemActivity activity = open(intentFor(id));

        // Top view 2 and bottom view 3 come back as the pages shown.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.display_view_pager)).getCurrentItem());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.list_view_pager)).getCurrentItem());
        View laps = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LapsFragment) {
                laps = f.getView();
            }
        }
        assertNotNull(laps);
        // Precision 1 cuts 7560 to 7.5 and 12560 to 12.5.
        assertEquals("Lap 2: 7.5", ((TextView) laps.findViewById(R.id.display_first)).getText().toString());
        assertEquals("12.5", ((TextView) laps.findViewById(R.id.display_second)).getText().toString());
    }

    @Test
    public void timingContinuesOnTheSavedSession() throws InterruptedException {
        long id = saveSession(2, 0, 1);
        HistoryItemActivity activity = open(intentFor(id));

        long before = System.currentTimeMillis();
        // Start, lap and stop are pressed on the saved session, which was stopped at 13560.
        press(activity, R.id.fab_start);
        press(activity, R.id.fab_lap);
        press(activity, R.id.fab_stop);

        Session session = saved(id);
        assertNotNull(session);
        List<LapEvent> events = session.getEvents();
        // The three saved events, followed by the new start, lap and stop.
        assertEquals(6, events.size());
        assertEquals(LapEvent.TYPE_START, events.get(3).getType());
        assertEquals(LapEvent.TYPE_LAP, events.get(4).getType());
        assertEquals(LapEvent.TYPE_STOP, events.get(5).getType());
        assertTrue(events.get(3).getTime() >= before);
        assertTrue(session.isStopped());
        // The new lap continues the saved split after the stopped time.
        long newLap = events.get(4).getTime() - events.get(3).getTime();
        // Lap 2 was left open at the save and takes the new lap press. A 30 ms gap, for example,
        // would give split 12590 and lap 7590.
        assertEquals(12560 + newLap, session.getLaps().get(1).getSplitTime());
        assertEquals(7560 + newLap, session.getLaps().get(1).getLapTime());
        // Timing here changed only the saved session; the main model's live session is still new.
        assertTrue(model.getSession().getValue().isNew());
    }

    @Test
    public void resumeWithinTheTargetLeadCountsDownAtOnce() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_countdown_target), "5").commit();
        model.newSession();
        long id = model.getSession().getValue().getSettings().getStartTime();
        model.start(1000, id);
        // 6151 ms of run time is saved, and lap 1 is still open.
        model.stop(7151, id);
        model.saveAndReset(7151, id);
        HistoryItemActivity activity = open(intentFor(id));

        // The lap resumes at 6151 ms, under 150 ms before the first count of a 5 s target is due.
        Gestures.press(activity, R.id.fab_start);
        Thread.sleep(5);
        // The first idle runs the press, and the idle after the further 50 ms wait runs any count
        // posted shortly after it.
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals("5", ((TextView) activity.findViewById(R.id.countdown_text)).getText().toString());
    }

    @Test
    public void startTakesAwayTheStopUndo() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_stop_undo), true).commit();
        HistoryItemActivity activity = open(intentFor(saveSession(2, 0, 1)));
        // With stop undo on, the saved stopped session opens with the undo action showing.
        assertTrue(activity.findViewById(R.id.snackbar_action).isShown());

        press(activity, R.id.fab_start);
        // 500 ms of looper time gives the snackbar time to finish hiding.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View undo = activity.findViewById(R.id.snackbar_action);
        assertTrue(undo == null || !undo.isShown());
    }

    @Test
    public void confirmedDeleteReturnsOkAndTheListDropsTheSession() {
        long id = saveSession(2, 0, 1);
        HistoryListActivity list = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        // The list screen's ListView is the only child of the content frame.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, listView.getAdapter().getCount());
        // 12560 at precision 2 ends the row as 12.56.
        assertTrue(listView.getAdapter().getItem(0).toString().endsWith("12.56"));

        // performItemClick runs the click listener with a null view, and the handler never reads
        // the view.
        listView.performItemClick(null, 0, 0);
        // The started intent is reused to open the item screen, so it carries the id exactly as
        // the list sent it.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(id, started.getLongExtra(EXTRA_ID, -1));
        HistoryItemActivity activity = open(started);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the confirmed delete removes the session; the positive button is the confirmation.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(saved(id));

        // Feeding the result back makes the list read the sessions again and find none.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(0, listView.getAdapter().getCount());
    }

    @Test
    public void landscapeListHoldDimsTheButtonsUntilReleased() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("orientation", 1).commit();
        HistoryItemActivity activity = open(intentFor(saveSession(2, 0, 1)));
        View list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListFragment) {
                list = f.getView();
            }
        }
        View lap = activity.findViewById(R.id.fab_lap);

        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // After 250 ms of holding, the lap button is dimmed to 0.1 alpha.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(0.1f, lap.getAlpha(), 0.001f);

        // Release restores full alpha at once, without idling the looper.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1.0f, lap.getAlpha(), 0.001f);
    }

    @Test
    public void shareSendsTheSessionText() {
        long id = saveSession(1, 0, 1);
        HistoryItemActivity activity = open(intentFor(id));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text comes from the same formatter, applied to the stored session at
        // precision 1, so the share must send that text unchanged.
        assertEquals(TimeFormatter.formatSession(saved(id), 1, app), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
