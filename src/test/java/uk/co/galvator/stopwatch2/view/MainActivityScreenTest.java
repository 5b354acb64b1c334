/*
 * Drives MainActivity's screen features end to end under Robolectric: display lock, orientation,
 * button fading, sharing, menu and drawer navigation, premium gating, screen lock, lap flash,
 * spoken laps and start and target countdowns. Each test launches the activity through launch(),
 * then works it through the helpers: menu clicks and button presses are followed by draining the
 * paused main looper, and session() reads the same activity-scoped view model the screen uses.
 * Presses sleep on the real clock before the looper is drained, and waitFor alternates real sleeps
 * with fake looper time because the countdown ticks come from a real-clock Timer. Preferences and
 * the billing owner are set before launch() so the activity reads them in onCreate.
 */
package uk.co.galvator.stopwatch2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import config.AppConstants;
import data.Session;
import model.LapRecord;
import model.SessionViewModel;
import util.TimeFormatter;
import uk.co.galvator.timer.laptimer.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScreenTest {

    /**
     * Held so tearDown can take the activity through pause, stop and destroy; it stays null in a
     * test that fails before launch().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void forgetEarlierApplications() {
        // Runs before every test, ahead of any launch().
        Gestures.forgetViewModelFactory();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the activity's lifecycle so whatever it started is released before the next
            // test builds a new one.
            controller.pause().stop().destroy();
        }
        // Passes null to undo the "premium" that some tests hand to BillingClient, so it is not
        // still set when the next test launches.
        BillingClient.setOwnedForTest(null);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts MainActivity and lets billing answer, the display appear and the menu be built. */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup() only takes the activity to resumed; the 100 ms of looper time runs the work it
        // posted on the way, such as the billing answer and the menu build.
        idle(100);
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's fake clock forward by ms and runs every task that falls
        // due, so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Session session() {
        // ViewModelProviders.of(activity) returns the activity's own store, so this is the live
        // session the screen shows, not a copy.
        return ViewModelProviders.of(activity).get(SessionViewModel.class).getSession().getValue();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    private void press(int buttonId, long after) throws InterruptedException {
        Gestures.press(activity, buttonId);
        // The app reads the real clock, so the gap between presses has to pass in real time; the
        // looper is drained afterwards so the press's posted updates land before asserting.
        Thread.sleep(after);
        idle(0);
    }

    /** Lets the real clock and the main looper run until the condition holds or the time is up. */
    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Each round sleeps 50 ms of real time and then gives the looper 50 ms, so a 2000 ms limit
        // allows at most 40 rounds; the condition is checked again at the end because the last
        // round may have made it true.
        for (long waited = 0; !condition.getAsBoolean() && waited < ms; waited += 50) {
            Thread.sleep(50);
            idle(50);
        }
        return condition.getAsBoolean();
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 150 ms apart at the same point (20, 20) make the double tap; the
        // idle(400) afterwards lets the gesture handling's delayed work run before the test looks
        // at the overlay.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 20, 20, 0));
        idle(400);
    }

    private static void swipeLeft(View view) {
        Gestures.swipeLeft(view);
        idle(500);
    }

    private void assertStarted(Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so successive calls check the
        // started activities in the order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void displayLockHidesTabsAndStopsPagingUntilUnlocked() {
        launch();
        ViewPager pager = activity.findViewById(R.id.display_view_pager);
        menu(R.id.action_display_lock);
        assertEquals(View.GONE, activity.findViewById(R.id.display_tabs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_tabs).getVisibility());
        // The default passed here is the opposite of the value expected, so the check fails when
        // the preference was never written.
        assertTrue(prefs().getBoolean(key(R.string.pref_display_locked), false));
        swipeLeft(pager);
        // While locked the swipe must leave the pager on page 0; after unlocking, the same swipe
        // moves it to page 1.
        assertEquals(0, pager.getCurrentItem());

        menu(R.id.action_display_unlock);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.display_tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_tabs).getVisibility());
        assertFalse(prefs().getBoolean(key(R.string.pref_display_locked), true));
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void orientationItemRequestsLandscapeAndStoresIt() {
        launch();
        menu(R.id.action_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The default 0 differs from the expected 1, so the stored value must really have been
        // written.
        assertEquals(1, prefs().getInt("orientation", 0));
    }

    @Test
    public void buttonVisibilityItemFadesTheButtonsAndBringsThemBack() {
        launch();
        int[] buttons = {R.id.fab_start, R.id.fab_stop, R.id.fab_lap};
        menu(R.id.action_button_vis);
        for (int id : buttons) {
            // A delta of 0f demands the exact alpha constant, so an animation stopped partway
            // would fail.
            assertEquals(AppConstants.BUTTON_ALPHA_HIDDEN, activity.findViewById(id).getAlpha(), 0f);
        }
        menu(R.id.action_button_vis);
        for (int id : buttons) {
            assertEquals(AppConstants.BUTTON_ALPHA_SHOWN, activity.findViewById(id).getAlpha(), 0f);
        }
    }

    @Test
    public void shareSendsTheSessionAsText() throws Exception {
        launch();
        // Start, a 300 ms wait, a lap, 200 ms, then stop, so the shared text has a lap and a
        // stopped total to format.
        press(R.id.fab_start, 300);
        press(R.id.fab_lap, 200);
        press(R.id.fab_stop, 50);
        menu(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent inside EXTRA_INTENT; its text has to match
        // formatSession run on the live session at that session's own precision.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Session session = session();
        assertEquals(TimeFormatter.formatSession(session, session.getSettings().getPrecision(), activity),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuAndDrawerOpenSettingsAndHistory() {
        launch();
        menu(R.id.action_settings);
        assertStarted(SettingsActivity.class);
        menu(R.id.action_button_history);
        assertStarted(HistoryListActivity.class);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The drawer's menu items must open the same activities as the options menu; flag 0
        // performs the action with no extra behaviour.
        drawer.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertStarted(SettingsActivity.class);
        drawer.getMenu().performIdentifierAction(R.id.action_session_list, 0);
        assertStarted(HistoryListActivity.class);
    }

    @Test
    public void freeUserHasPremiumPreferencesSwitchedOff() {
        int[] premium = {R.string.pref_speech_enabled, R.string.pref_screenlock_enabled, R.string.pref_flash_enabled,
                R.string.pref_save, R.string.pref_start_undo, R.string.pref_stop_undo, R.string.pref_lap_undo,
                R.string.pref_speech_lap_num};
        SharedPreferences.Editor editor = prefs().edit();
        for (int id : premium) {
            // Every premium preference is switched on and committed before launch, so the activity
            // sees them all on when it starts.
            editor.putBoolean(key(id), true);
        }
        editor.commit();
        launch();
        for (int id : premium) {
            // Passing key(id) as the message names the preference that was left on; the default
            // true means an item missing from storage also fails.
            assertFalse(key(id), prefs().getBoolean(key(id), true));
        }
    }

    @Test
    public void doubleTapLocksTheScreenAndAnotherUnlocksIt() {
        BillingClient.setOwnedForTest("premium");
        prefs().edit().putBoolean(key(R.string.pref_screenlock_enabled), true).commit();
        launch();
        // Child 0 of the pager is the first page, which is showing right after launch.
        View page = ((ViewGroup) activity.findViewById(R.id.display_view_pager)).getChildAt(0);
        doubleTap(page);
        View overlay = activity.findViewById(R.id.screenlock_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The content is hidden with INVISIBLE, not GONE, while the overlay covers it, and both
        // come back after the second double tap.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        doubleTap(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void lapFlashesItsTimeAndNumber() throws Exception {
        BillingClient.setOwnedForTest("premium");
        prefs().edit().putBoolean(key(R.string.pref_flash_enabled), true)
                .putString(key(R.string.pref_flash_trigger), "LAP").putString(key(R.string.pref_flash_type), "LAP").commit();
        launch();
        press(R.id.fab_start, 300);
        // A wait of 0 checks the overlay straight after the lap's posted work has run, before any
        // later work could hide it.
        press(R.id.fab_lap, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flash_overlay).getVisibility());
        LapRecord lap = session().getLastLap();
        assertEquals(TimeFormatter.formatTime(lap.getLapTime(), session().getSettings().getPrecision(), false),
                ((TextView) activity.findViewById(R.id.flash_text_big)).getText().toString());
        // The small right-hand text shows the lap number, and this is the session's first lap.
        assertEquals("1", ((TextView) activity.findViewById(R.id.flash_text_small_right)).getText().toString());
    }

    @Test
    public void lapIsSpokenOnceTheVoiceDataCheckPasses() throws Exception {
        BillingClient.setOwnedForTest("premium");
        prefs().edit().putBoolean(key(R.string.pref_speech_enabled), true).commit();
        launch();
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        // Speech is only set up after the activity starts the TTS data check and gets a result
        // with this request code; the test answers with CHECK_VOICE_DATA_PASS.
        assertEquals(AppConstants.REQUEST_TTS_DATA_CHECK, check.requestCode);
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        // The engine is built on the serial AsyncTask executor: wait for a task queued after it.
        CountDownLatch built = new CountDownLatch(1);
        AsyncTask.execute(built::countDown);
        assertTrue(built.await(5, TimeUnit.SECONDS));
        idle(0);
        press(R.id.fab_start, 300);
        press(R.id.fab_lap, 0);
        LapRecord lap = session().getLastLap();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // Two utterances are expected in order: the lap label joined to the lap number with
        // nothing between them, then lapSpeech's text for the lap time at the session's precision.
        assertEquals(Arrays.asList(key(R.string.action_lap) + lap.getNumber(),
                TimeFormatter.lapSpeech(activity, lap.getLapTime(), true, session().getSettings().getPrecision()).toString()),
                shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void startCountsDownThenRuns() throws Exception {
        BillingClient.setOwnedForTest("premium");
        prefs().edit().putBoolean(key(R.string.pref_speech_enabled), true)
                .putString(key(R.string.pref_countdown_start), "3").commit();
        launch();
        TextView count = activity.findViewById(R.id.countdown_text);
        press(R.id.fab_start, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_overlay).getVisibility());
        // The ticks come from a Timer on the real clock, the first after 150 ms, then one a second.
        assertTrue(waitFor(() -> count.getText().length() > 0, 2000));
        // The first tick shows the full count of 3, and the session has not started yet while the
        // countdown runs.
        assertEquals("3", count.getText().toString());
        assertTrue(session().isNew());
        // 6000 ms of waiting gives the three one-second counts room to finish before the session
        // must be running and the overlay gone.
        assertTrue(waitFor(() -> session().isRunning(), 6000));
        assertEquals(View.GONE, activity.findViewById(R.id.countdown_overlay).getVisibility());
    }

    @Test
    public void targetCountdownShowsItsNumber() throws Exception {
        prefs().edit().putString(key(R.string.pref_countdown_target), "10").commit();
        launch();
        TextView count = activity.findViewById(R.id.countdown_text);
        press(R.id.fab_start, 0);
        // The first tick comes 11300 - 10000 - 150 ms into the lap, less the lap's elapsed time.
        assertTrue(waitFor(() -> count.getText().length() > 0, 3000));
        // isShown is true only when the text and all its parents are visible, so this proves the
        // countdown overlay appeared, not just the text.
        assertTrue(count.isShown());
    }

    @Test
    public void resumeWithinTheTargetLeadCountsDownAtOnce() throws Exception {
        prefs().edit().putString(key(R.string.pref_countdown_target), "5").commit();
        // A separate view model, made before launch, builds a stopped session with times 1000 and
        // 7151; its start time serves as the session id for start and stop.
        SessionViewModel model = new SessionViewModel(RuntimeEnvironment.getApplication());
        model.newSession();
        long id = model.getSession().getValue().getSettings().getStartTime();
        model.start(1000, id);
        model.stop(7151, id);
        launch();
        TextView count = activity.findViewById(R.id.countdown_text);
        // The lap resumes at 6151 ms, under 150 ms before the first count of a 5 s target is due.
        press(R.id.fab_start, 0);
        // 500 ms is far less than a full target lead, so "5" appearing in time shows the countdown
        // began at once rather than waiting for a later tick.
        assertTrue(waitFor(() -> count.getText().toString().equals("5"), 500));
    }
}
