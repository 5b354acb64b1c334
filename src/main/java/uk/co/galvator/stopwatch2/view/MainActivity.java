/*
 * Runs the main stopwatch screen. The touch buttons, and optionally the volume keys, turn presses
 * into start, lap, stop and reset calls on SessionViewModel. The LiveData observer registered in
 * onCreate renders each session the model emits: it swaps the controls, refreshes the display and
 * list pagers and offers undo snackbars. While a session runs, a 73 ms Timer redraws the current
 * display page and checks target countdowns and interval alerts, and a 333 ms Timer refreshes the
 * stats page; both post their work to the main-thread handler. Settings are cached in fields by
 * loadPreferences and kept current by a SharedPreferences listener, and premium features wait on
 * the billing result that arrives after onStart.
 */
package uk.co.galvator.stopwatch2.view;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import model.LapRecord;
import model.SessionViewModel;
import config.AppConstants;
import data.LapEvent;
import data.Session;
import util.BillingManager;
import util.TimeFormatter;

import uk.co.galvator.stopwatch2.view.components.CustomViewPager;
import uk.co.galvator.timer.laptimer.R;

import fragments.DisplayFragment;
import fragments.DualDisplayFragment;
import fragments.CountdownFragment;
import fragments.LapsFragment;
import fragments.StatsFragment;
import fragments.StopwatchFragment;
import fragments.StatsListFragment;
import fragments.ListFragment;
import fragments.SummaryListFragment;
import fragments.LapListFragment;
import fragments.SplitListFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Alpha values applied by restoreButtonAlpha and dimButtonAlpha; the dimmed value shows while
     * a press on a list page is held longer than TAP_DELAY_MS.
     */
    private static float ENABLED_ALPHA = 1.0f;
    private static float DISABLED_ALPHA = 0.23f;
    /**
     * Delay in ms after ACTION_DOWN on a list page before the buttons dim; lifting the finger
     * sooner clears longPressPending, so the posted runnable does nothing.
     */
    private static long TAP_DELAY_MS = 200L;
    /**
     * Sentinel for startTime. It holds until the first rendered session supplies its start time,
     * and the start, lap, stop and reset handlers return early while it does.
     */
    private static long NO_START_TIME = -1;
    protected FirebaseAnalytics analytics;
    /**
     * Set once checkTtsData has launched the engine data check, so showPremiumMenu, which runs
     * after each billing check, launches it only once per activity instance.
     */
    protected boolean ttsChecked;
    protected FirebaseCrashlytics crashlytics;
    /**
     * Set by PurchaseListener. Flash and speech alerts, the start countdown, the TTS check and the
     * history menu item all test it, so until the billing result arrives they behave as for a free
     * user.
     */
    protected boolean isPremium;
    /**
     * Read only by showFreeMenu, where true hides the consume entry in the drawer.
     */
    protected boolean consumable = true;
    /**
     * Filled on the background thread in onCreate. volumeScale is the music stream volume over its
     * maximum, for example 6 of 15 gives 0.4, and is used as both channel volumes by playClick and
     * playBeep.
     */
    private float volume;
    private float maxVolume;
    private float volumeScale;
    private NavigationView navigationView;
    private RelativeLayout flashOverlay;
    private TextView screenlockOverlay;
    private TextView countdownText;
    private LinearLayout countdownOverlay;
    /**
     * Drives both the start countdown and the target countdown. resetDisplay cancels it, and a new
     * Timer is created each time because a cancelled Timer cannot be scheduled again.
     */
    private Timer countdownTimer;
    /**
     * Seconds still to announce; countdownTick speaks and shows the value, then decrements it
     * until the zero tick triggers the beep.
     */
    private int countdownSeconds;
    /**
     * Fixed order: stopwatch, countdown, laps, stats. The list index, the pager position and the
     * display tab position are the same, so topView indexes it directly.
     */
    private ArrayList<DisplayFragment> displayFragments;
    private CoordinatorLayout mainContent;
    private SharedPreferences prefs;
    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners; it is unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private BillingManager billing;
    private DrawerLayout drawerLayout;
    /**
     * Milliseconds since first install, computed in onCreate. It stays 0 if the package lookup
     * fails, which keeps the rating prompt from coming due.
     */
    private long installDuration = 0;
    private int reviewThreshold = 172800000; //48 hours
    /**
     * Set by onReviewComplete and held only in this instance, so a recreated activity starts with
     * it false again.
     */
    private boolean reviewDone = false;
    /**
     * Created only in onActivityResult after a passing data check; until then speak does nothing.
     */
    private TextToSpeech tts;
    /**
     * Main-thread handler. Timer tasks run on Timer threads and post through it so view work
     * happens on the UI thread; it also carries the short delays for flashes, tap cooldown and
     * resets.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest session emitted by the view model and assigned in render; null until the first
     * emission.
     */
    private Session session;
    /**
     * Copied from the session settings on each render and passed back to the start, lap, stop and
     * reset calls on the view model.
     */
    private long startTime = NO_START_TIME;
    // 0 = portrait, 1 = landscape
    private int orientation = 0;
    private AlertDialog saveDialog;
    private Snackbar snackbar;
    /**
     * True from startDisplayTimer until finishLapTick or a render of a new session. It decides
     * whether volume up stops or starts, and whether onResume restarts the display timer.
     */
    private boolean timerRunning;
    private SoundPool soundPool;
    private int clickSoundId;
    /**
     * Stream id of the most recent click. playClick stops it before playing again, so rapid
     * presses restart the sound instead of stacking streams.
     */
    private int clickStreamId;
    private boolean soundLoaded = false;
    private DisplayPagerAdapter displayAdapter;
    private ListPagerAdapter listAdapter;
    private CustomViewPager displayPager;
    private CustomViewPager listPager;
    private ArrayList<ListFragment> listFragments;
    private Toolbar toolbar;
    /**
     * Reset control shown while a session is running or stopped; its click goes through doReset,
     * as the home button does.
     */
    private ImageView resetLandscapeButton;
    private SessionViewModel sessionViewModel;
    private ActionBar actionBar;
    private FloatingActionButton startButton;
    private FloatingActionButton stopButton;
    private FloatingActionButton lapButton;

    private TabLayout displayTabs;
    private TabLayout listTabs;
    private StatsFragment statsFragment;
    private TextView flashTextSmallRight;
    private TextView flashTextSmallLeft;
    private AppCompatTextView flashTextBig;
    private Animation rotateAnimation;
    private Animation countdownAnimation;
    private MenuItem settingsActionItem;
    private MenuItem historyItem;
    private MenuItem orientationItem;
    private MenuItem shareItem;
    private MenuItem displayLockItem;
    private MenuItem displayUnlockItem;
    private MenuItem settingsItem;
    private MenuItem buttonVisItem;
    /**
     * Index handed to scrollToIndex when the list page changes; onResetPressed puts it back to 0.
     */
    private int sessionIndex = 0;
    private RotateAnimation iconRotation = new RotateAnimation(30, 90,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    private Timer displayTimer;
    private Timer listTimer;

    /**
     * Stops scheduleTargetCountdown, which the display timer calls on each tick, from scheduling a
     * second countdown for the same lap. resetDisplay clears it, so a new lap can schedule again.
     */
    private boolean targetCountdownActive;
    /**
     * True while the start countdown ticks. A touch on the start button then cancels the countdown
     * instead of starting, and onStartPressed ignores further presses.
     */
    private boolean countdownRunning;
    /**
     * Tab indices read from preferences and used in onCreate to pick the initial tabs. The tab
     * listeners write them back, and the preference listener refreshes these fields.
     */
    private int topView;
    private int bottomView;
    /**
     * Saved lock choice for portrait; read by updateDisplayLock and onCreateOptionsMenu.
     */
    private boolean displayLocked;
    private boolean saveOnReset;
    private int beepSoundId;
    private int beepStreamId;
    /**
     * Toggled by toggleButtonVisibility together with the eye icon.
     */
    private boolean buttonsVisible = true;
    /**
     * Ranges 0 to 4 as cycled by cyclePrecision and is loaded from a string preference with
     * default "2". It is passed to the fragments and to TimeFormatter.
     */
    private int precision;
    /**
     * Direction of cyclePrecision, +1 or -1. It is kept between calls so the value sweeps up and
     * then back down.
     */
    private int precisionStep = 1;
    private boolean hapticEnabled;
    private boolean tonesEnabled;
    private boolean largeButtons;
    private boolean sideButtons;
    /**
     * While true, the start, stop and lap touch handlers ignore presses, and the alpha helpers
     * leave the buttons alone.
     */
    private boolean screenLocked;
    private boolean lapOnStop;
    private boolean startUndo;
    private boolean lapUndo;
    private boolean stopUndo;
    private boolean showZeros;
    private boolean screenlockEnabled;
    private boolean flashEnabled;
    /**
     * Compared with "LAP" and "SPLIT" to choose which time to flash; with any other value the
     * flash paths return early.
     */
    private String flashType;
    /**
     * "LAP" makes render flash after each new lap. "INTERVAL" makes the display timer flash when
     * the time just passes a multiple of flashInterval.
     */
    private String flashTrigger;
    /**
     * Kept as a string and parsed in showFlash as the number of milliseconds the overlay stays
     * visible.
     */
    private String flashDuration;
    /**
     * Milliseconds; the interval alert fires when the lap or split time is less than 75 ms past a
     * multiple of it.
     */
    private long flashInterval;
    private boolean speechEnabled;
    private String speechType;
    private String speechTrigger;
    /**
     * Plays the same role as flashInterval, for spoken interval alerts.
     */
    private long speechInterval;
    /**
     * Either the off value from resources or a whole number of seconds, which onStartPressed
     * parses.
     */
    private String countdownStart;
    private boolean speechLapNumber;
    /**
     * Same format as countdownStart; scheduleTargetCountdown parses it for the countdown within a
     * lap.
     */
    private String countdownTarget;
    private GestureDetector gestureDetector;
    /**
     * Set on ACTION_DOWN on a list page and cleared on ACTION_UP or ACTION_CANCEL; the delayed dim
     * runs only if it is still set.
     */
    private boolean longPressPending;
    /**
     * When set, the next list refresh is posted to the handler instead of run directly, and the
     * flag clears. onCreate clears it when restoring from saved state.
     */
    private boolean initialRefresh;
    /**
     * The same one-shot deferral, for the display fragments in showIdleControls and
     * showStoppedControls.
     */
    private boolean pendingRefresh;

    /**
     * Loads the shrink animation once and restarts it on each call, so each countdown second
     * pulses even while the previous pulse is still running.
     */
    private void pulseCountdownText() {
        if (countdownAnimation == null) {
            countdownAnimation = AnimationUtils.loadAnimation(this, R.anim.countdown_shrink);
        }
        countdownAnimation.reset();
        countdownText.clearAnimation();
        countdownText.startAnimation(countdownAnimation);
    }

    /**
     * Bounces precision between 0 and 4 and skips 3. Starting at 0, successive calls give 1, 2, 4,
     * 2, 1, 0, 1, because the step flips at the ends and landing on 3 applies the step again. The
     * result goes to the session settings and to the preference as a string; the commit fires
     * onPreferenceChanged, which reparses the value and redraws all fragments.
     */
    private void cyclePrecision() {
        FirebaseCrashlytics.getInstance().log("Action - precision change");
        if (precision == 0) {
            precisionStep = 1;
        } else if (precision == 4) {
            precisionStep = -1;
        }
        precision = precision + precisionStep;
        if (precision == 3) {
            precision = precision + precisionStep;
        }
        if (session != null) {
            session.getSettings().setPrecision(precision);
            sessionViewModel.update(session);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.pref_selected_precision), "" + precision);
        editor.commit();
    }

    /**
     * cancel and purge stop any further runs. The cancelled Timer is not reused; startListTimer
     * makes a new one.
     */
    private void cancelListTimer() {
        if (listTimer != null) {
            listTimer.cancel();
            listTimer.purge();
        }
    }

    private void cancelDisplayTimer() {
        if (displayTimer != null) {
            displayTimer.cancel();
            displayTimer.purge();
        }
    }

    /**
     * In portrait the lock is saved to the session and to preferences. In landscape it only hides
     * the tabs and stops paging, so the saved portrait choice survives. The menu items exist only
     * after onCreateOptionsMenu and are switched only in portrait, where they are visible.
     */
    private void lockDisplay() {
        if (orientation == 0) {
            if (session != null) {
                session.getSettings().setDisplayLocked(true);
                sessionViewModel.update(session);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.pref_display_locked), true);
            editor.commit();
        }
        displayTabs.setVisibility(View.GONE);
        listTabs.setVisibility(View.GONE);
        displayPager.setPagingEnabled(false);
        listPager.setPagingEnabled(false);
        if (displayLockItem != null && displayUnlockItem != null && orientation == 0) {
            displayLockItem.setVisible(false);
            displayUnlockItem.setVisible(true);
        }
    }

    /**
     * onResume calls this with false. In portrait it unlocks when displayLocked is false and locks
     * when it is true, which restores the saved choice; in landscape it always locks.
     */
    private void updateDisplayLock(boolean returning) {
        if (orientation != 1 && returning == displayLocked) {
            unlockDisplay();
        } else {
            lockDisplay();
        }
    }

    /**
     * Returns the instance held in displayFragments at the pager's position, because the adapter's
     * getItem indexes that list.
     */
    private DisplayFragment getCurrentDisplayFragment() {
        int position = displayPager.getCurrentItem();
        return (DisplayFragment) (displayAdapter.getItem(position));
    }

    private ListFragment getCurrentListFragment() {
        int position = listPager.getCurrentItem();
        return (ListFragment) (listAdapter.getItem(position));
    }

    /**
     * Raised for 100 ms by each start, lap and stop. onResetPressed skips the reset while it is
     * raised, so a reset tap that closely follows a press only unlocks the screen and checks the
     * rating prompt.
     */
    private boolean tapCooldown;
    private void suppressTapsBriefly() {
        tapCooldown = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tapCooldown = false;
            }
        }, 100L);
    }

    /**
     * Pushes precision and showZeros to all fragments. Display fragments are redrawn only for a
     * stopped session, at its last event time, or a new one, at zero; a running session is redrawn
     * by the display timer instead. refreshPager also reloads the visible list page. In onCreate
     * the session is still null, so only the settings are pushed.
     */
    private void refreshAllFragments(boolean refreshPager) {
        for (DisplayFragment f : displayFragments) {
            if (f != null) {
                f.setPrecision(precision);
                f.setShowZeros(showZeros);
                if (session != null && session.isStopped()) {
                    f.showTime(session.getLastEvent().getTime(), session, timerRunning);
                } else if (session != null && session.isNew()) {
                    f.showTime(0, session, timerRunning);
                }
            }

        }

        ListFragment list;
        for (ListFragment listFragment : listFragments) {
            if (listFragment != null) {
                listFragment.setPrecision(precision);
                listFragment.setShowZeros(showZeros);
            }
        }

        if (refreshPager && session != null) {
            list = getCurrentListFragment();
            if (list != null) {
                list.showSession(session);
            }
        }
    }

    /**
     * Picks the default height, or the dual height for a DualDisplayFragment, converts it from dp
     * to pixels and animates the pager there from its measured height over 100 ms. With a 120 dp
     * resource at density 2.0 the target would be 240 px. Nothing happens when the height already
     * matches.
     */
    private void animateDisplayHeight(int position) {
        DisplayFragment displayFragment = displayFragments.get(position);

        int heightInDp = getResources().getInteger(R.integer.display_height_default);
        int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
        if (displayFragment instanceof DualDisplayFragment) {
            heightInDp = getResources().getInteger(R.integer.display_height_dual);
            heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
        }
        if (heightInPx != displayPager.getMeasuredHeight()) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(displayPager.getMeasuredHeight(), heightInPx);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each animation frame writes the new height into the layout params and sets
                    // them back, which requests a layout at that height.
                    int animatedValue = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = displayPager.getLayoutParams();
                    layoutParams.height = animatedValue;
                    displayPager.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setStartDelay(0);
            valueAnimator.setDuration(100L);
            valueAnimator.start();
        }
    }

    /**
     * True when the last event is a start under 300 ms old. The start undo is offered only
     * right after that event, not on later renders of the same running session. Requires a session
     * with at least one event.
     */
    private boolean isJustStarted() {
        return ((session.getLastEvent().getType() == LapEvent.TYPE_START) && (System.currentTimeMillis() - session.getLastEvent().getTime()) < 300L);
    }

    /**
     * Has no effect for free users or before onCreateOptionsMenu has stored the item. The history
     * item is both enabled and shown only in the idle state.
     */
    private void setHistoryItemState(boolean enabled) {
        if (historyItem != null && isPremium) {
            historyItem.setEnabled(enabled);
            historyItem.setVisible(enabled);
        }
    }

    /**
     * Unlike lockDisplay, this saves the unlocked state in either orientation and swaps the menu
     * items whenever they exist.
     */
    private void unlockDisplay() {
        if (session != null) {
            session.getSettings().setDisplayLocked(false);
            sessionViewModel.update(session);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.pref_display_locked), false);
        editor.commit();
        displayTabs.setVisibility(View.VISIBLE);
        listTabs.setVisibility(View.VISIBLE);
        displayPager.setPagingEnabled(true);
        listPager.setPagingEnabled(true);
        if (displayLockItem != null && displayUnlockItem != null) {
            displayLockItem.setVisible(true);
            displayUnlockItem.setVisible(false);
        }
    }

    /**
     * reset true means there is a session to clear. The home button, which onCreate gave the
     * restore icon, is shown and routed to doReset through android.R.id.home, and history is
     * hidden. false is the idle state, with no home button and history available.
     */
    private void setActionBarState(boolean reset) {
        if (getSupportActionBar() != null) {
            if (reset) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                setHistoryItemState(false);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                setHistoryItemState(true);
            }
        }
    }

    /**
     * Skipped while the screen is locked, so touches on list pages leave the buttons' look
     * unchanged.
     */
    private void restoreButtonAlpha() {
        if (!screenLocked) {
            lapButton.setAlpha(ENABLED_ALPHA);
            stopButton.setAlpha(ENABLED_ALPHA);
            startButton.setAlpha(ENABLED_ALPHA);
        }
    }

    /**
     * The dialog is built on first use and reused after that.
     */
    private void showSaveDialog() {
        if (saveDialog == null) {
            buildSaveDialog();
        }
        saveDialog.show();
    }

    private void dimButtonAlpha() {
        if (!screenLocked) {
            lapButton.setAlpha(DISABLED_ALPHA);
            stopButton.setAlpha(DISABLED_ALPHA);
            startButton.setAlpha(DISABLED_ALPHA);
        }
    }

    /**
     * The first refresh runs at once, then one every 333 ms. The previous Timer is cancelled
     * first, so two never run together.
     */
    private void startListTimer() {
        if (listTimer != null) {
            listTimer.cancel();
        }
        listTimer = new Timer();
        listTimer.schedule(new ListRefreshTask(), 0, 333);
    }

    /**
     * For the INTERVAL trigger, this takes the current lap or split time from session.getLapAt and
     * flashes when that time has just passed a multiple of flashInterval. With flashInterval
     * 10000, a time of 20040 leaves 40, under 75, so it flashes; 20100 leaves 100 and does not.
     * Times up to 2000 ms are excluded. The 75 ms window is slightly wider than the 73 ms timer
     * period, so a tick normally lands inside it.
     */
    private void checkIntervalAlert(long currentMs) {
        long intervalMs = 0;
        if (isPremium && flashEnabled && (flashTrigger.equals("INTERVAL"))) {
            if (session != null && session.getEvents().size() > 0) {
                if (flashType.equals("LAP")) {
                    intervalMs = session.getLapAt(currentMs).getLapTime();
                } else if (flashType.equals("SPLIT")) {
                    intervalMs = session.getLapAt(currentMs).getSplitTime();
                } else {
                    return;
                }
                if (intervalMs % flashInterval < 75 && intervalMs > 2000L) {
                    showIntervalFlash(intervalMs);
                }
            }
        }
    }

    /**
     * Runs at a 73 ms period with an immediate first tick. Setting timerRunning here stops render
     * from starting a second timer on the next emission.
     */
    private void startDisplayTimer() {
        if (displayTimer != null) {
            displayTimer.cancel();
        }
        displayTimer = new Timer();
        displayTimer.schedule(new LapUpdateTask(), 0, 73);
        timerRunning = true;
        displayPager.setBackground(null);
    }

    /**
     * A null stat hides the small right text. The big text goes through Html.fromHtml and is
     * coloured by flashType. A handler runnable hides the overlay after flashDuration
     * milliseconds.
     */
    private void showFlash(String stat, String text) {
        flashTextSmallRight.setText(stat);
        flashTextBig.setText(Html.fromHtml(text));
        flashTextBig.setTextColor(getResources().getColor(flashType.equals("LAP") ? R.color.colorAccent : R.color.colorText));
        flashOverlay.setVisibility(View.VISIBLE);
        if (stat != null) {
            flashTextSmallRight.setVisibility(View.VISIBLE);
        } else {
            flashTextSmallRight.setVisibility(View.GONE);
        }
        int duration = Integer.parseInt(flashDuration);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flashOverlay.setVisibility(View.GONE);
            }
        }, duration);
    }

    /**
     * Stops the display timer and draws ms on all display fragments with timerRunning already
     * false. They show a frozen, stopped time straight away, without waiting for the observer.
     */
    private void finishLapTick(long ms) {
        timerRunning = false;
        if (displayTimer != null) {
            displayTimer.cancel();
            displayTimer.purge();
        }
        for (DisplayFragment displayFragment : displayFragments) {
            displayFragment.showTime(ms, session, timerRunning);
        }
    }

    /**
     * Flash for the interval trigger. The time is formatted with precision 4 rather than the user
     * setting, and no lap number is shown.
     */
    private void showIntervalFlash(long elapsedMs) {
        if (isPremium && flashEnabled && (flashTrigger.equals("INTERVAL"))) {
            if (session != null && session.getEvents().size() > 0) {
                String time = TimeFormatter.formatTime(elapsedMs, 4, showZeros);
                showFlash(null, time);
            }
        }
    }


    /**
     * Called after each reset. The prompt is due once installDuration exceeds reviewThreshold and
     * no prompt has completed in this instance; the attempt is logged with an allowed flag either
     * way.
     */
    private void requestReviewIfDue() {

        boolean due = installDuration > reviewThreshold && !reviewDone;
        if (due) {
            requestReview();
        }
        Bundle params = new Bundle();
        params.putBoolean("allowed", due);
        analytics.logEvent("review_attempt", params);
    }

    /**
     * Requests the flow asynchronously; launchReview runs when the request task completes, whether
     * it succeeded or not.
     */
    private void requestReview() {
        // Create manager instance
        ReviewManager manager = ReviewManagerFactory.create(this);
        // Initiate review flow
        Task<ReviewInfo> request = manager.requestReviewFlow();
        analytics.logEvent("review_flow_requested", new Bundle());
        request.addOnCompleteListener(task -> launchReview(manager, task));
    }

    /**
     * Flash for the LAP trigger. It shows the last lap's lap or split time at the user precision,
     * with the lap number in the small text; render calls it when a new lap appears.
     */
    private void showLapFlash() {
        long flashMs = 0;
        String flashStat = null;
        if (isPremium && flashEnabled && (flashTrigger.equals("LAP"))) {
            if (session != null && session.getEvents().size() > 0) {
                if (flashType.equals("LAP")) {
                    flashMs = session.getLastLap().getLapTime();
                } else if (flashType.equals("SPLIT")) {
                    flashMs = session.getLastLap().getSplitTime();
                } else {
                    return;
                }
                String time = TimeFormatter.formatTime(flashMs, precision, showZeros);
                flashStat = "" + session.getLastLap().getNumber();
                showFlash(flashStat, time);
            }
        }
    }

    /**
     * Marks the prompt done whatever the outcome of the launched flow.
     */
    private void onReviewComplete(Task<Void> task) {

        analytics.logEvent("review_complete", new Bundle());
        reviewDone = true;
    }

    /**
     * Reloads the whole session into the visible list page. Hidden pages are loaded when their tab
     * is selected.
     */
    private void refreshCurrentListTab() {
        ListFragment listFragment = getCurrentListFragment();
        if (listFragment != null) {
            if (initialRefresh) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listFragment.showSession(session);
                    }
                }, 0);
                initialRefresh = false;
            } else {
                listFragment.showSession(session);
            }
        }
    }

    /**
     * For a new lap, only the last lap is appended to the visible page instead of a full reload.
     */
    private void updateCurrentListPage() {
        ListFragment listFragment = getCurrentListFragment();
        if (listFragment != null) {
            if (initialRefresh) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listFragment.addLastLap(session);
                    }
                }, 0);
                initialRefresh = false;
            } else {
                listFragment.addLastLap(session);
            }
        }
    }

    /**
     * Large buttons use the normal FAB size; otherwise the mini size is used.
     */
    private void applyButtonSize(FloatingActionButton button) {
        if (button != null) {
            int size = largeButtons ? FloatingActionButton.SIZE_NORMAL : FloatingActionButton.SIZE_MINI;
            button.setSize(size);
        }
    }

    private void applyButtonSizes() {
        applyButtonSize(startButton);
        applyButtonSize(stopButton);
        applyButtonSize(lapButton);
    }

    /**
     * Reached from the lap touch handler or from volume down. The time is read first so the lap
     * matches the press. resetDisplay then cancels a pending target countdown, which can be
     * scheduled again for the new lap. The session the view model emits reaches render, which runs
     * the lap flash, speech and undo.
     */
    private void onLapPressed(View view) {
        FirebaseCrashlytics.getInstance().log("Action - doLap");
        if (startTime == NO_START_TIME) {
            return;
        }
        long ms = System.currentTimeMillis();

        suppressTapsBriefly();

        // When the last event is a stop, the lap is taken from that event through
        // addLapFromEvent; otherwise a plain lap is added at ms.
        if (session.getLastEvent().getType() == LapEvent.TYPE_STOP) {
            sessionViewModel.addLapFromEvent(ms, session.getLastEvent(), startTime);
        } else {
            sessionViewModel.addLap(ms, startTime);
        }

        resetDisplay();
        if (hapticEnabled) {
            lapButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (tonesEnabled) {
            playClick(0, 1.1f);
        }
    }

    /**
     * apply updates the in-memory preferences at once. If the orientation request recreates the
     * activity, loadPreferences in the new onCreate therefore reads the new value.
     */
    private void toggleOrientation() {
        if (orientation == 0) {
            orientation = 1;
        } else {
            orientation = 0;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("orientation", orientation);
        editor.apply();

        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Each key re-reads one cached field with the same default as loadPreferences. A change to the
     * full-version flag recreates the activity. Precision and zeros changes redraw the fragments,
     * a large-buttons change resizes the buttons, and a screenlock change forces an unlock. Other
     * keys are ignored.
     */
    private void onPreferenceChanged(String key) {

        if (key.equals(getString(R.string.pref_full_version))) {
            recreate();
        } else if (key.equals(getString(R.string.pref_selected_top_view))) {
            topView = prefs.getInt(getString(R.string.pref_selected_top_view), 0);
        } else if (key.equals(getString(R.string.pref_selected_bottom_view))) {
            bottomView = prefs.getInt(getString(R.string.pref_selected_bottom_view), 1);
        } else if (key.equals(getString(R.string.pref_lap_on_stop))) {
            lapOnStop = prefs.getBoolean(getString(R.string.pref_lap_on_stop), getResources().getBoolean(R.bool.pref_default_lap_on_stop));
        } else if (key.equals(getString(R.string.pref_display_locked))) {
            displayLocked = prefs.getBoolean(getString(R.string.pref_display_locked), false);
        } else if (key.equals(getString(R.string.pref_selected_precision))) {
            precision = Integer.parseInt(prefs.getString(getString(R.string.pref_selected_precision), "2"));
            refreshAllFragments(true);
        } else if (key.equals(getString(R.string.pref_show_zeros))) {
            showZeros = prefs.getBoolean(getString(R.string.pref_show_zeros), getResources().getBoolean(R.bool.pref_default_show_zeros));
            refreshAllFragments(true);
        } else if (key.equals(getString(R.string.pref_button_haptic))) {
            hapticEnabled = prefs.getBoolean(getString(R.string.pref_button_haptic), getResources().getBoolean(R.bool.pref_default_button_haptic));
        } else if (key.equals(getString(R.string.pref_button_tones))) {
            tonesEnabled = prefs.getBoolean(getString(R.string.pref_button_tones), getResources().getBoolean(R.bool.pref_default_button_tones));
        } else if (key.equals(getString(R.string.pref_button_large))) {
            largeButtons = prefs.getBoolean(getString(R.string.pref_button_large), getResources().getBoolean(R.bool.pref_default_button_large));
            applyButtonSizes();
        } else if (key.equals(getString(R.string.pref_side_buttons))) {
            sideButtons = prefs.getBoolean(getString(R.string.pref_side_buttons), false);
        } else if (key.equals(getString(R.string.pref_save))) {
            saveOnReset = prefs.getBoolean(getString(R.string.pref_save), getResources().getBoolean(R.bool.pref_default_save));
        } else if (key.equals(getString(R.string.pref_countdown_start))) {
            countdownStart = prefs.getString(getString(R.string.pref_countdown_start), getString(R.string.pref_default_countdown_off));
        } else if (key.equals(getString(R.string.pref_speech_lap_num))) {
            speechLapNumber = prefs.getBoolean(getString(R.string.pref_speech_lap_num), getResources().getBoolean(R.bool.pref_default_alert_lap_num));
        } else if (key.equals(getString(R.string.pref_start_undo))) {
            startUndo = prefs.getBoolean(getString(R.string.pref_start_undo), getResources().getBoolean(R.bool.pref_default_start_undo));
        } else if (key.equals(getString(R.string.pref_lap_undo))) {
            lapUndo = prefs.getBoolean(getString(R.string.pref_lap_undo), getResources().getBoolean(R.bool.pref_default_lap_undo));
        } else if (key.equals(getString(R.string.pref_stop_undo))) {
            stopUndo = prefs.getBoolean(getString(R.string.pref_stop_undo), getResources().getBoolean(R.bool.pref_default_stop_undo));
        } else if (key.equals(getString(R.string.pref_flash_enabled))) {
            flashEnabled = prefs.getBoolean(getString(R.string.pref_flash_enabled), getResources().getBoolean(R.bool.pref_default_alert_enabled));
        } else if (key.equals(getString(R.string.pref_flash_type))) {
            flashType = prefs.getString(getString(R.string.pref_flash_type), getString(R.string.pref_default_type));
        } else if (key.equals(getString(R.string.pref_flash_trigger))) {
            flashTrigger = prefs.getString(getString(R.string.pref_flash_trigger), getString(R.string.pref_default_trigger));
        } else if (key.equals(getString(R.string.pref_flash_duration))) {
            flashDuration = prefs.getString(getString(R.string.pref_flash_duration), getString(R.string.pref_default_flash_duration));
        } else if (key.equals(getString(R.string.pref_flash_interval))) {
            flashInterval = Long.parseLong(prefs.getString(getString(R.string.pref_flash_interval), getString(R.string.pref_default_interval)));
        } else if (key.equals(getString(R.string.pref_speech_enabled))) {
            speechEnabled = prefs.getBoolean(getString(R.string.pref_speech_enabled), getResources().getBoolean(R.bool.pref_default_alert_enabled));
        } else if (key.equals(getString(R.string.pref_speech_type))) {
            speechType = prefs.getString(getString(R.string.pref_speech_type), getString(R.string.pref_default_type));
        } else if (key.equals(getString(R.string.pref_speech_trigger))) {
            speechTrigger = prefs.getString(getString(R.string.pref_speech_trigger), getString(R.string.pref_default_trigger));
        } else if (key.equals(getString(R.string.pref_speech_interval))) {
            speechInterval = Long.parseLong(prefs.getString(getString(R.string.pref_speech_interval), getString(R.string.pref_default_interval)));
        } else if (key.equals(getString(R.string.pref_screenlock_enabled))) {
            screenlockEnabled = prefs.getBoolean(getString(R.string.pref_screenlock_enabled), getResources().getBoolean(R.bool.pref_default_screenlock_enabled));
            toggleScreenLock(true);
        }

    }

    /**
     * Changes made there come back through the preference listener, which stays registered until
     * onDestroy.
     */
    public void openSettings() {
        Intent settings = new Intent(this,
                SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * Cancels either countdown, clears both countdown flags, hides the overlay and restores the
     * play icon that the start countdown swapped for a replay icon. It runs before each countdown
     * is scheduled and on lap, stop, reset, undo snackbars and destroy.
     */
    private void resetDisplay() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownRunning = false;
        targetCountdownActive = false;
        countdownText.setText("");
        countdownOverlay.setVisibility(View.GONE);
        startButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
    }

    /**
     * Controls for a render after a new lap: stop and lap shown, start hidden, share and reset
     * available.
     */
    private void showRunningControls() {
        startButton.setVisibility(View.GONE);
        setActionBarState(true);
        if (shareItem != null) {
            shareItem.setEnabled(true);
            shareItem.setVisible(true);
        }
        resetLandscapeButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        hideButton(lapButton);
        showButton(lapButton);
    }

    private void showButton(FloatingActionButton button) {
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Controls for a new session: only start is shown, the display fragments are cleared to zero
     * and the list fragments get a null session.
     */
    private void showIdleControls() {
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        setActionBarState(false);
        if (shareItem != null) {
            shareItem.setEnabled(false);
            shareItem.setVisible(false);
        }
        resetLandscapeButton.setVisibility(View.GONE);
        lapButton.setVisibility(View.GONE);
        // Same one-time deferral as in showStoppedControls.
        if (pendingRefresh) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (DisplayFragment displayFragment : displayFragments) {
                        displayFragment.clearTime(0);
                    }
                }
            }, 0);
            pendingRefresh = false;
        } else {
            for (DisplayFragment displayFragment : displayFragments) {
                displayFragment.clearTime(0);
            }
        }
        for (ListFragment listFragment : listFragments) {
            if (listFragment != null)
                listFragment.showSession(null);
        }
    }

    /**
     * Reads the cached settings, so onCreate calls it before building views that use topView,
     * bottomView and precision. Numeric settings are stored as strings and parsed here;
     * orientation is applied at once.
     */
    private void loadPreferences() {
        precision = Integer.parseInt(prefs.getString(getString(R.string.pref_selected_precision), "2"));
        topView = prefs.getInt(getString(R.string.pref_selected_top_view), 0);
        bottomView = prefs.getInt(getString(R.string.pref_selected_bottom_view), 1);
        displayLocked = prefs.getBoolean(getString(R.string.pref_display_locked), false);
        orientation = prefs.getInt("orientation", 0);
        FirebaseCrashlytics.getInstance().log("Init - orientation = ");
        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            FirebaseCrashlytics.getInstance().log("Init - orientation portrait ");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            FirebaseCrashlytics.getInstance().log("Init - orientation landscape ");
        }
        saveOnReset = prefs.getBoolean(getString(R.string.pref_save), getResources().getBoolean(R.bool.pref_default_save));
        lapOnStop = prefs.getBoolean(getString(R.string.pref_lap_on_stop), getResources().getBoolean(R.bool.pref_default_lap_on_stop));
        hapticEnabled = prefs.getBoolean(getString(R.string.pref_button_haptic), getResources().getBoolean(R.bool.pref_default_button_haptic));
        tonesEnabled = prefs.getBoolean(getString(R.string.pref_button_tones), getResources().getBoolean(R.bool.pref_default_button_tones));
        largeButtons = prefs.getBoolean(getString(R.string.pref_button_large), getResources().getBoolean(R.bool.pref_default_button_large));
        sideButtons = prefs.getBoolean(getString(R.string.pref_side_buttons), false);
        countdownStart = prefs.getString(getString(R.string.pref_countdown_start), getString(R.string.pref_default_countdown_off));
        speechLapNumber = prefs.getBoolean(getString(R.string.pref_speech_lap_num), getResources().getBoolean(R.bool.pref_default_alert_lap_num));
        startUndo = prefs.getBoolean(getString(R.string.pref_start_undo), getResources().getBoolean(R.bool.pref_default_start_undo));
        lapUndo = prefs.getBoolean(getString(R.string.pref_lap_undo), getResources().getBoolean(R.bool.pref_default_lap_undo));
        stopUndo = prefs.getBoolean(getString(R.string.pref_stop_undo), getResources().getBoolean(R.bool.pref_default_stop_undo));
        screenlockEnabled = prefs.getBoolean(getString(R.string.pref_screenlock_enabled), getResources().getBoolean(R.bool.pref_default_screenlock_enabled));
        countdownTarget = prefs.getString(getString(R.string.pref_countdown_target), getString(R.string.pref_default_countdown_off));
        showZeros = prefs.getBoolean(getString(R.string.pref_show_zeros), getResources().getBoolean(R.bool.pref_default_show_zeros));
        flashEnabled = prefs.getBoolean(getString(R.string.pref_flash_enabled), getResources().getBoolean(R.bool.pref_default_alert_enabled));
        flashType = prefs.getString(getString(R.string.pref_flash_type), getString(R.string.pref_default_type));
        flashTrigger = prefs.getString(getString(R.string.pref_flash_trigger), getString(R.string.pref_default_trigger));
        flashDuration = prefs.getString(getString(R.string.pref_flash_duration), getString(R.string.pref_default_flash_duration));
        flashInterval = Long.parseLong(prefs.getString(getString(R.string.pref_flash_interval), getString(R.string.pref_default_interval)));

        speechEnabled = prefs.getBoolean(getString(R.string.pref_speech_enabled), getResources().getBoolean(R.bool.pref_default_alert_enabled));
        speechType = prefs.getString(getString(R.string.pref_speech_type), getString(R.string.pref_default_type));
        speechTrigger = prefs.getString(getString(R.string.pref_speech_trigger), getString(R.string.pref_default_trigger));
        speechInterval = Long.parseLong(prefs.getString(getString(R.string.pref_speech_interval), getString(R.string.pref_default_interval)));
    }

    /**
     * Called from the display timer. It schedules a countdown that ends about 11.3 s into the
     * current lap, or returns when the target is off or already scheduled. With target "5" and a
     * lap time of 2000 ms, delayMs is 11300 - 2000 = 9300, which exceeds 5000. The first tick then
     * comes after 4150 ms, at lap time 6150, announcing 5, then 4, 3, 2 and 1 a second apart. The
     * zero tick at 11150 posts the beep for 11300. Once the lap passes 6300 ms, nothing is
     * scheduled for it.
     */
    private void scheduleTargetCountdown() {
        if (countdownTarget.equals(getString(R.string.pref_default_countdown_off)) || targetCountdownActive) {
            if (countdownTarget.equals(getString(R.string.pref_default_countdown_off))) {
                targetCountdownActive = false;
            }
            return;
        }
        long targetMs = Integer.parseInt(countdownTarget) * 1000L;
        long delayMs = 11 * 1000L + 300L;
        boolean delay = false;
        long elapsedMs;
        if (session.getEvents().size() > 0) {
            long ms = System.currentTimeMillis();
            elapsedMs = session.getLapAt(ms).getLapTime();
            delayMs = delayMs - elapsedMs;
            if (delayMs > targetMs) {
                delay = true;
            }
        }
        if (delay) {
            resetDisplay();
            countdownSeconds = Integer.parseInt(countdownTarget);
            countdownTimer = new Timer();
            // The extra 150 ms matches the delay countdownTick adds before the beep, so the beep
            // lands on the computed time.
            countdownTimer.schedule(new TargetCountdownTask(), Math.max(0, delayMs - targetMs - 150), 1000);
            targetCountdownActive = true;
        }
    }

    /**
     * Yes saves and resets, No resets without saving; both go through onResetPressed.
     */
    private void buildSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_save_title));
        builder.setMessage(getString(R.string.dialog_save_text));
        builder.setPositiveButton(getString(R.string.generic_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onResetPressed(true);
            }
        });
        builder.setNegativeButton(getString(R.string.generic_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onResetPressed(false);
            }
        });
        saveDialog = builder.create();
        saveDialog.setIcon(R.drawable.ic_calendar_clock_white_36dp);
        Window window = saveDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setBackgroundDrawableResource(R.drawable.dialog_style);
    }

    /**
     * Only one snackbar shows at a time, anchored above the lap button.
     */
    private void showSnackbar(String message, int duration) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(listPager, message, duration).setAnchorView(lapButton).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
        snackbar.show();
    }

    /**
     * The event is captured when the snackbar is made, and Undo passes that event to
     * sessionViewModel.undo. The model then emits the changed session, which render shows; after
     * an undone start, for example, the session can render as new and take the idle path.
     */
    private void showUndoSnackbar(String message, final LapEvent event) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        resetDisplay();
        snackbar = Snackbar.make(listPager, message, Snackbar.LENGTH_SHORT).setAnchorView(lapButton).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
        snackbar.setAction(getString(R.string.action_undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sessionViewModel.undo(event);
                if (hapticEnabled) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                if (tonesEnabled) {
                    playClick(0, 0.5f);
                }
            }
        });
        snackbar.show();
    }

    /**
     * Does nothing until onActivityResult has created the engine, which happens only for premium
     * users.
     */
    private void speak(String message, int queueMode) {
        if (tts != null) {
            tts.speak(message, queueMode, null, null);
        }
    }

    /**
     * Spoken counterpart of checkIntervalAlert, using speechInterval. With speechInterval 60000, a
     * split of 120050 ms leaves 50, which is under 75 and above 2000, so it is spoken.
     */
    private void checkIntervalSpeech(long currentMs) {
        long intervalMs = 0;
        if (isPremium && speechEnabled && (speechTrigger.equals("INTERVAL"))) {
            if (session != null && session.getEvents().size() > 0) {
                if (speechType.equals("LAP")) {
                    intervalMs = session.getLapAt(currentMs).getLapTime();
                } else if (speechType.equals("SPLIT")) {
                    intervalMs = session.getLapAt(currentMs).getSplitTime();
                } else {
                    return;
                }
                if (intervalMs % speechInterval < 75L && intervalMs > 2000L) {
                    speakInterval(intervalMs);
                }
            }
        }
    }

    /**
     * QUEUE_FLUSH drops anything still queued, so an interval call replaces an earlier
     * announcement. A null text from TimeFormatter speaks nothing.
     */
    private void speakInterval(long elapsedMs) {
        if (!isPremium) {
            return;
        }
        StringBuffer timeSpeech = TimeFormatter.intervalSpeech(this, elapsedMs);

        if (timeSpeech != null) {
            speak(timeSpeech.toString(), TextToSpeech.QUEUE_FLUSH);
        }
    }

    /**
     * With the lap number on, the number is spoken first with a flush, 500 ms of silence is added
     * and the time is queued after it. Without the number, the time itself flushes the queue. The
     * time is spoken only for the LAP trigger with a LAP or SPLIT type, so with the INTERVAL
     * trigger a lap speaks only its number.
     */
    private void announceLap() {
        if (!isPremium || !speechEnabled) {
            return;
        }
        if (session != null && session.getEvents().size() > 0) {
            StringBuffer lapNumber = null;
            StringBuffer time = null;
            if (speechLapNumber) {
                lapNumber = new StringBuffer();
                lapNumber.append(getString(R.string.action_lap));
                lapNumber.append(session.getLastLap().getNumber());
            }
            if (speechTrigger.equals("LAP")) {
                long elapsedMs = 0;
                if (speechType.equals("LAP")) {
                    elapsedMs = session.getLastLap().getLapTime();
                    time = TimeFormatter.lapSpeech(this, elapsedMs, true, precision);
                } else if (speechType.equals("SPLIT")) {
                    elapsedMs = session.getLastLap().getSplitTime();
                    time = TimeFormatter.lapSpeech(this, elapsedMs, true, precision);
                }
            }
            if (lapNumber != null) {
                speak(lapNumber.toString(), TextToSpeech.QUEUE_FLUSH);
            }
            if (time != null && lapNumber != null && tts != null) {
                tts.playSilentUtterance(500, TextToSpeech.QUEUE_ADD, null);
            }
            if (time != null) {
                speak(time.toString(), lapNumber == null ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD);
            }
        }
    }

    /**
     * The start countdown needs premium, speech on, a new session and a countdown length other
     * than off. With "3", the ticks at 150, 1150 and 2150 ms say 3, 2 and 1, and the zero tick at
     * 3150 posts the beep and startTimer 150 ms later. Otherwise the timer starts at once.
     */
    private void onStartPressed(View view) {
        FirebaseCrashlytics.getInstance().log("Action - start pressed");
        if (startTime == NO_START_TIME) {
            return;
        }
        if (isPremium && session.isNew() && speechEnabled && !countdownStart.equals(getString(R.string.pref_default_countdown_off))) {
            if (!countdownRunning) {
                resetDisplay();
                countdownSeconds = Integer.parseInt(countdownStart);
                countdownTimer = new Timer();
                countdownTimer.schedule(new StartCountdownTask(), 150, 1000);
                countdownOverlay.setVisibility(View.VISIBLE);
                startButton.setImageResource(R.drawable.ic_replay_white_48dp);
                countdownRunning = true;
            }
        } else {
            startTimer();
        }
    }

    /**
     * The view model records the start at ms. When the emitted session is running, render starts
     * the display timer and shows the running controls.
     */
    private void startTimer() {
        FirebaseCrashlytics.getInstance().log("Action - start ");
        // An undo left from the stop would no longer take back the last event.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        long ms = System.currentTimeMillis();
        suppressTapsBriefly();
        sessionViewModel.start(ms, startTime);
        if (hapticEnabled) {
            startButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (tonesEnabled) {
            playClick(0, 1.0f);
        }
    }

    /**
     * loop is SoundPool.play's loop count. So 0 plays the click once, the reset call with 2 plays
     * it three times, and -1 would loop it until stopped. rate is the playback rate, within
     * SoundPool's 0.5 to 2.0 range. All callers here pass 0.5 to 1.1.
     */
    private void playClick(int loop, float rate) {
        soundPool.stop(clickStreamId);
        clickStreamId = soundPool.play(clickSoundId, volumeScale, volumeScale, 1, loop, rate);
    }

    /**
     * Beep for the end of a countdown, handled like playClick with its own stream id.
     */
    private void playBeep(int loop, float rate) {
        soundPool.stop(beepStreamId);
        beepStreamId = soundPool.play(beepSoundId, volumeScale, volumeScale, 1, loop, rate);
    }

    // Speaks and shows the next countdown second; once it reaches zero, beeps and optionally starts the timer
    private void countdownTick(final boolean startAfter) {
        FirebaseCrashlytics.getInstance().log("Action - countdown");
        // Each tick speaks and shows the remaining seconds and restarts the pulse. With
        // countdownSeconds 3, the ticks show 3, 2 and 1, and the fourth tick takes the zero
        // branch.
        if (countdownSeconds > 0) {
            speak("" + countdownSeconds, TextToSpeech.QUEUE_FLUSH);
            countdownText.setText("" + countdownSeconds);
            pulseCountdownText();
            countdownSeconds--;
        } else {
            // The posted runnable calls resetDisplay, which cancels the repeating countdownTimer
            // so no further ticks follow, and clears both countdown flags before the optional
            // start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetDisplay();
                    playBeep(0, 1.0f);
                    if (startAfter) {
                        startTimer();
                    }
                    countdownSeconds = 0;
                }
            }, 150L);
        }
    }

    /**
     * With lapOnStop, a lap is recorded at the same instant as the stop, so the final stretch
     * becomes a lap. finishLapTick freezes the displays at ms before the observer reports the
     * stop.
     */
    private void onStopPressed(View view) {
        FirebaseCrashlytics.getInstance().log("Action - stop");
        if (startTime == NO_START_TIME) {
            return;
        }

        long ms = System.currentTimeMillis();

        suppressTapsBriefly();

        if (lapOnStop) {
            sessionViewModel.addLap(ms, startTime);
        }

        sessionViewModel.stop(ms, startTime);
        finishLapTick(ms);
        resetDisplay();
        if (hapticEnabled) {
            stopButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (tonesEnabled) {
            playClick(0, 0.8f);
        }
    }

    /**
     * Shown only with the lap undo setting on; the snackbar names the lap by its number.
     */
    private void offerLapUndo(LapRecord lap, LapEvent lapEvent) {
        FirebaseCrashlytics.getInstance().log("Action - undo lap");
        if (lapUndo) {
            showUndoSnackbar(getString(R.string.snackbar_lap) + " " + lap.getNumber(), lapEvent);
        }
    }

    /**
     * Requires the session's only event to be the start, so restarting a stopped session offers no
     * start undo.
     */
    private void offerStartUndo(final LapEvent lapEvent) {
        FirebaseCrashlytics.getInstance().log("Action - undo start");
        if (startUndo && session.getEvents().size() == 1) {
            showUndoSnackbar(getString(R.string.action_started), lapEvent);
        }

    }

    /**
     * Offered on each render of a stopped session while stop undo is on.
     */
    private void offerStopUndo(final LapEvent lapEvent) {
        FirebaseCrashlytics.getInstance().log("Action - undo stop");
        if (stopUndo) {
            showUndoSnackbar(getString(R.string.action_stopped), lapEvent);
        }
    }

    /**
     * unlock true always unlocks. Otherwise this toggles, but only while the feature is on: a
     * double tap while unlocked locks, and one while locked unlocks. Locking hides the content as
     * INVISIBLE, not GONE, so revealDisplay leaves it hidden; it also locks the drawer closed.
     */
    private void toggleScreenLock(boolean unlock) {
        if (unlock || !screenlockEnabled || screenLocked) {
            screenLocked = false;
            mainContent.setVisibility(View.VISIBLE);
            screenlockOverlay.setVisibility(View.GONE);
        } else {
            screenlockOverlay.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.INVISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            screenLocked = true;
        }
    }

    /**
     * Premium only; the engine's answer comes back to onActivityResult under
     * REQUEST_TTS_DATA_CHECK.
     */
    private void checkTtsData() {
        if (!isPremium) {
            return;
        }
        Intent installIntent = new Intent();
        installIntent.setAction(
                TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(installIntent, AppConstants.REQUEST_TTS_DATA_CHECK);
        ttsChecked = true;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // The result is handled on a background executor. When the data passes, the engine is
        // created there; otherwise the install activity for voice data is opened.
        if (requestCode == AppConstants.REQUEST_TTS_DATA_CHECK) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                        tts = new TextToSpeech(getApplicationContext(),
                                new TextToSpeech.OnInitListener() {
                                    // Pick a language the speech engine supports, falling back to English variants
                                    @Override
                                    public void onInit(int status) {
                                        if (status != TextToSpeech.ERROR) {
                                            // If the engine rejects the default language, or
                                            // TimeFormatter cannot phrase it, the code falls back
                                            // to UK, US or plain English in that order. Only when
                                            // none of these is available is the default set
                                            // anyway.
                                            if (tts.isLanguageAvailable(Locale.getDefault()) < 0 || !TimeFormatter.isLocaleSupported(Locale.getDefault())) {
                                                if (tts.isLanguageAvailable(Locale.UK) >= 0) {
                                                    tts.setLanguage(Locale.UK);
                                                } else if (tts.isLanguageAvailable(Locale.US) >= 0) {
                                                    tts.setLanguage(Locale.US);
                                                } else if (tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
                                                    tts.setLanguage(Locale.ENGLISH);
                                                } else {
                                                    tts.setLanguage(Locale.getDefault());
                                                }
                                            } else {
                                                tts.setLanguage(Locale.getDefault());
                                            }
                                        }
                                    }
                                });

                    } else {
                        // Missing data, install it
                        Intent installIntent = new Intent();
                        installIntent.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    }
                }
            });

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Controls for a running session with no new lap: stop and lap are visible, lap is enabled and
     * tinted, and the play icon is restored after a countdown.
     */
    private void showStartedControls() {
        startButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        hideButton(startButton);
        showButton(stopButton);
        setActionBarState(true);
        if (shareItem != null) {
            shareItem.setEnabled(true);
            shareItem.setVisible(true);
        }
        resetLandscapeButton.setVisibility(View.VISIBLE);
        showButton(lapButton);
        lapButton.setEnabled(true);
        lapButton.setBackgroundColor(getResources().getColor(R.color.colorAccentAction));
    }

    /**
     * Premium drawer: the session list and consume entry are shown and the purchase entry hidden.
     * The TTS check runs once.
     */
    protected void showPremiumMenu() {
        Menu menu = navigationView.getMenu();
        MenuItem sessionItem = menu.findItem(R.id.action_session_list);
        MenuItem purchaseItem = menu.findItem(R.id.action_unlock_premium);
        sessionItem.setVisible(true);
        purchaseItem.setVisible(false);
        MenuItem showConsumableItem = menu.findItem(R.id.action_consume_premium);
        showConsumableItem.setVisible(true);
        if (!ttsChecked) {
            checkTtsData();
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Free drawer: the purchase entry is shown and the consume entry hidden when consumable is
     * set. The premium settings are written as false and committed, and the preference listener
     * turns the cached fields off as well.
     */
    protected void showFreeMenu() {
        Menu menu = navigationView.getMenu();
        MenuItem sessionItem = menu.findItem(R.id.action_session_list);
        MenuItem purchaseItem = menu.findItem(R.id.action_unlock_premium);
        sessionItem.setVisible(true);
        purchaseItem.setVisible(true);
        MenuItem showConsumableItem = menu.findItem(R.id.action_consume_premium);
        if (consumable) {
            showConsumableItem.setVisible(false);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.pref_speech_enabled), false);
        editor.putBoolean(getString(R.string.pref_screenlock_enabled), false);
        editor.putBoolean(getString(R.string.pref_flash_enabled), false);
        editor.putBoolean(getString(R.string.pref_save), false);
        editor.putBoolean(getString(R.string.pref_stop_undo), false);
        editor.putBoolean(getString(R.string.pref_start_undo), false);
        editor.putBoolean(getString(R.string.pref_lap_undo), false);
        editor.putBoolean(getString(R.string.pref_speech_lap_num), false);
        editor.commit();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Launches the flow only when the request succeeded. A failed request is recorded to
     * Crashlytics as a new exception, and exceptions from getResult or the launch are caught and
     * recorded.
     */
    private void launchReview(ReviewManager manager, Task<ReviewInfo> task) {

        try {
            if (task.isComplete() && task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                analytics.logEvent("review_flow_launched", new Bundle());
                manager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(reviewTask -> onReviewComplete(reviewTask));
            } else {
                analytics.logEvent("review_failure", new Bundle());
                FirebaseCrashlytics.getInstance().recordException(new Exception("review_failure"));
            }
        } catch (Exception e) {
            analytics.logEvent("review_exception", new Bundle());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * mainContent starts GONE in onCreate and is shown 75 ms after the first non-null render. This
     * acts only on GONE, so the INVISIBLE state set by the screen lock is not undone.
     */
    private void revealDisplay() {
        if (mainContent.getVisibility() == View.GONE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainContent.setVisibility(View.VISIBLE);
                }
            }, 75L);

        }
    }

    /**
     * Stores the menu item references the other methods use; they are null until this runs. In
     * landscape the lock items are hidden and the icon offers portrait. A running or stopped
     * session shows share and switches the bar to its reset state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        displayLockItem = menu.findItem(R.id.action_display_lock);
        displayUnlockItem = menu.findItem(R.id.action_display_unlock);
        settingsItem = menu.findItem(R.id.action_settings);
        shareItem = menu.findItem(R.id.action_share);
        buttonVisItem = menu.findItem(R.id.action_button_vis);
        historyItem = menu.findItem(R.id.action_button_history);
        setHistoryItemState(session != null && session.isNew());
        orientationItem = menu.findItem(R.id.action_orientation);
        if (orientation == 1) {
            orientationItem.setIcon(getResources().getDrawable(R.drawable.ic_phone_rotate_portrait_white_36dp));
            displayUnlockItem.setVisible(false);
            displayLockItem.setVisible(false);
        } else {
            orientationItem.setIcon(getResources().getDrawable(R.drawable.ic_phone_rotate_landscape_white_36dp));
            displayLockItem.setVisible(!displayLocked);
            displayUnlockItem.setVisible(displayLocked);
        }

        if (session != null && !session.isNew()) {
            shareItem.setEnabled(true);
            shareItem.setVisible(true);
            setActionBarState(true);
        }

        settingsActionItem = menu.findItem(R.id.action_settings);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Formats the session as plain text at the current precision and opens a share chooser.
     */
    private void shareSession() {
        String subject = getString(R.string.share_title);
        String body = TimeFormatter.formatSession(session, precision, getApplicationContext());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialog_share_using)));
    }

    /**
     * With side buttons on, volume up stops a running timer and otherwise presses start. Volume
     * down laps only while running with an enabled lap button. Both return true, so the key is
     * consumed even when nothing happens; with side buttons off they return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (sideButtons) {
                    if (timerRunning) {
                        onStopPressed(null);
                    } else {
                        onStartPressed(null);
                    }
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (sideButtons) {
                    if (timerRunning) {
                        if (session != null && lapButton.isEnabled()) {
                            onLapPressed(null);
                        }
                    }
                    return true;
                }
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home is the reset button set up in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                doReset();
                return true;
            }
            case R.id.action_button_history: {
                openHistory();
                return true;
            }

            case R.id.action_display_lock: {
                lockDisplay();
                return true;
            }

            case R.id.action_display_unlock: {
                unlockDisplay();
                return true;
            }

            case R.id.action_orientation: {
                toggleOrientation();
                return true;
            }

            case R.id.action_display_precision: {
                cyclePrecision();
                return true;
            }

            case R.id.action_button_vis: {
                toggleButtonVisibility();
                return true;
            }

            case R.id.action_settings: {
                openSettings();
                return true;
            }

            case R.id.action_share: {
                shareSession();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    public void openHistory() {
        Intent history = new Intent(this,
                HistoryListActivity.class);
        startActivity(history);
    }

    private void hideButton(FloatingActionButton button) {
        button.setVisibility(View.GONE);
    }

    /**
     * Only alpha changes, so hidden buttons still take touches.
     */
    private void toggleButtonVisibility() {
        if (buttonsVisible) {
            buttonVisItem.setIcon(R.drawable.ic_eye_off_white_24dp);
            buttonsVisible = false;
            startButton.setAlpha(AppConstants.BUTTON_ALPHA_HIDDEN);
            stopButton.setAlpha(AppConstants.BUTTON_ALPHA_HIDDEN);
            lapButton.setAlpha(AppConstants.BUTTON_ALPHA_HIDDEN);
        } else {
            buttonVisItem.setIcon(R.drawable.ic_eye_white_24dp);
            buttonsVisible = true;
            startButton.setAlpha(AppConstants.BUTTON_ALPHA_SHOWN);
            stopButton.setAlpha(AppConstants.BUTTON_ALPHA_SHOWN);
            lapButton.setAlpha(AppConstants.BUTTON_ALPHA_SHOWN);
        }
    }

    /**
     * The snackbar is dismissed first so an undo cannot apply after the reset. The save dialog
     * appears only when saving on reset is enabled.
     */
    private void doReset() {

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (saveOnReset) {
            showSaveDialog();
        } else {
            onResetPressed(false);
        }
    }

    /**
     * While startTime is unset or the tap cooldown is raised, this only unlocks and checks the
     * rating prompt. Otherwise the display is cleared and the idle controls shown at once, and the
     * view model reset or save runs 100 ms later with the time taken at the press. Loop 2 plays
     * the click three times.
     */
    private void onResetPressed(boolean save) {
        FirebaseCrashlytics.getInstance().log("Action - reset pressed");
        if (startTime == NO_START_TIME || tapCooldown) {
            toggleScreenLock(true);
            requestReviewIfDue();
            return;
        }

        final long ms = System.currentTimeMillis();
        resetDisplay();
        sessionIndex = 0;
        // finishLapTick stops the display timer before showIdleControls clears the fragments, so
        // no tick redraws a running time over the zero.
        finishLapTick(ms);

        showIdleControls();
        if (save) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlytics.getInstance().log("Action - save & reset");
                    sessionViewModel.saveAndReset(ms, startTime);
                }
            }, 100L);
            // The saved message appears right away, before the delayed save has run.
            showSnackbar(getString(R.string.snackbar_session_saved), Snackbar.LENGTH_LONG);
        } else {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlytics.getInstance().log("Action - reset");
                    sessionViewModel.reset(ms, startTime);
                }
            }, 100L);

        }
        if (tonesEnabled) {
            playClick(2, 0.8f);
        }
        toggleScreenLock(true);
        requestReviewIfDue();
    }

    /**
     * Order matters here. Preferences are loaded before the views use them, the fragments and tabs
     * exist before the initial tab selections, and the observer is registered last, after the
     * buttons it touches are found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            initialRefresh = false;
            pendingRefresh = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        try {
            // A lookup failure is recorded and leaves installDuration at 0.
            long firstInstallTime = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).firstInstallTime;
            installDuration = System.currentTimeMillis() - firstInstallTime;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("initialisation-error: duration installed");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        mainContent = findViewById(R.id.main_content);
        // Hidden until the first session renders; revealDisplay shows it.
        mainContent.setVisibility(View.GONE);
        countdownOverlay = findViewById(R.id.countdown_overlay);
        countdownText = findViewById(R.id.countdown_text);
        screenlockOverlay = findViewById(R.id.screenlock_overlay);
        flashOverlay = findViewById(R.id.flash_overlay);
        flashTextBig = findViewById(R.id.flash_text_big);
        flashTextSmallLeft = findViewById(R.id.flash_text_small_left);
        flashTextSmallRight = findViewById(R.id.flash_text_small_right);

        // Audio setup runs on its own thread; soundPool, volumeScale and both sound ids are
        // written from there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeScale = volume / maxVolume;
                // The volume keys then adjust the music stream, the stream the clicks and beeps
                // play on.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        soundLoaded = true;
                    }
                });
                if (soundPool != null) {
                    clickSoundId = soundPool.load(getApplicationContext(), R.raw.click1, 1);
                    beepSoundId = soundPool.load(getApplicationContext(), R.raw.beep, 1);
                }
            }
        }).start();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                onPreferenceChanged(key);
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        loadPreferences();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_restore_white_36dp);
        actionBar.setTitle(null);
        actionBar.setDisplayShowTitleEnabled(false);
        resetLandscapeButton = findViewById(R.id.reset_landscape);
        resetLandscapeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doReset();
            }
        });

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_icon);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
        // Locked closed here, and showPremiumMenu and showFreeMenu keep it closed, so the drawer
        // cannot be swiped open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navigationView = findViewById(R.id.nav_view);
        // setup a listener for navigation drawer clicks
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_rating) {

                } else if (menuItem.getItemId() == R.id.action_settings) {
                    openSettings();
                } else if (menuItem.getItemId() == R.id.action_session_list) {
                    openHistory();
                } else if (menuItem.getItemId() == R.id.action_unlock_premium) {
                    // Starts the purchase; the result returns through PurchaseListener.
                    billing.purchasePremium();
                } else if (menuItem.getItemId() == R.id.action_consume_premium) {
                    if (isPremium) {

                    }
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        // A double tap toggles the screen lock. The detector is fed from the lock overlay, the
        // display fragments and the list pages.
        gestureDetector = new GestureDetector(this, new DoubleTapListener());
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        screenlockOverlay.setOnTouchListener(gestureListener);

        statsFragment = new StatsFragment();

        displayFragments = new ArrayList<>();

        // This order fixes the page index that topView and the display tabs use.
        displayFragments.add(new StopwatchFragment());
        displayFragments.add(new CountdownFragment());
        displayFragments.add(new LapsFragment());
        displayFragments.add(statsFragment);

        displayTabs = findViewById(R.id.display_tabs);

        displayTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        TabLayout.Tab tab;
        for (DisplayFragment displayFragment : displayFragments) {
            displayFragment.setTouchListener(gestureListener);
            tab = displayTabs.newTab().setText(displayFragment.getTitle());
            displayTabs.addTab(tab);
        }

        displayPager = findViewById(R.id.display_view_pager);
        // All display pages stay alive, so off-screen fragments keep their views while settings
        // and times are pushed to them.
        displayPager.setOffscreenPageLimit(displayFragments.size());

        displayAdapter = new DisplayPagerAdapter(getSupportFragmentManager());
        displayPager.setAdapter(displayAdapter);
        displayPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(displayTabs));

        // Selecting a tab moves the pager, saves the index in the session and in preferences, and
        // resizes the pager for that page.
        displayTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                displayPager.setCurrentItem(tab.getPosition());
                if (session != null) {
                    session.getSettings().setTopView(tab.getPosition());
                    sessionViewModel.update(session);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(R.string.pref_selected_top_view), tab.getPosition());
                editor.commit();
                animateDisplayHeight(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        displayPager.setBackground(null);
        displayTabs.getTabAt(topView).select();

        // Attached to the list pages. A press held longer than TAP_DELAY_MS in portrait dims the
        // buttons until release, and every event is also passed to the gesture detector for double
        // taps.
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    longPressPending = true;
                    Runnable longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (orientation == 0 && longPressPending) {
                                dimButtonAlpha();
                            }
                        }
                    };

                    handler.postDelayed(longPressRunnable, TAP_DELAY_MS);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    longPressPending = false;
                    restoreButtonAlpha();
                }
                return gestureDetector.onTouchEvent(event);
            }
        };

        listFragments = new ArrayList<>();

        listFragments.add(new LapListFragment());
        listFragments.add(new SummaryListFragment());
        listFragments.add(new StatsListFragment());
        listFragments.add(new SplitListFragment());

        listTabs = findViewById(R.id.list_tabs);

        listTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        for (ListFragment listFragment : listFragments) {
            listFragment.setTouchListener(touchListener);
            tab = listTabs.newTab().setText(listFragment.getTitle());
            listTabs.addTab(tab);
        }

        listPager = findViewById(R.id.list_view_pager);
        listPager.setOffscreenPageLimit(listFragments.size());

        listAdapter = new ListPagerAdapter(getSupportFragmentManager());
        listPager.setAdapter(listAdapter);
        listPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(listTabs));
        // When the list page changes, the new page is scrolled to sessionIndex; failures there are
        // ignored.
        listPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(final int position) {
                final ListFragment listFragment = (ListFragment) listAdapter.getItem(position);
                if (listFragment != null && session != null) {
                    try {
                        listFragment.scrollToIndex(sessionIndex);
                    } catch (Exception ex) {

                    }
                }
            }
        });

        listTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // The newly selected page is loaded with the current session before the pager moves to
            // it, then the index is saved.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int position = tab.getPosition();
                ListFragment listFragment = (ListFragment) listAdapter.getItem(position);
                if (listFragment != null && session != null) {
                    listFragment.showSession(session);
                }
                listPager.setCurrentItem(position);
                if (session != null) {
                    session.getSettings().setBottomView(position);
                    sessionViewModel.update(session);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(R.string.pref_selected_bottom_view), position);
                editor.commit();
            }
        });

        listTabs.getTabAt(bottomView).select();

        // The session is still null here, so this only pushes settings.
        refreshAllFragments(false);

        startButton = findViewById(R.id.fab_start);
        startButton.setHapticFeedbackEnabled(true);
        // Acts on ACTION_DOWN rather than a click, so the press counts as the finger lands;
        // returning true consumes the whole gesture. During the start countdown, a press cancels
        // it.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!screenLocked) {
                        if (countdownRunning) {
                            resetDisplay();
                        } else {
                            onStartPressed(v);
                        }
                    }
                }
                return true;
            }
        });
        stopButton = findViewById(R.id.fab_stop);
        stopButton.setHapticFeedbackEnabled(true);
        stopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!screenLocked) {
                        onStopPressed(v);
                    }
                }
                return true;
            }
        });
        lapButton = findViewById(R.id.fab_lap);
        lapButton.setHapticFeedbackEnabled(true);
        lapButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!screenLocked) {
                        onLapPressed(v);
                    }
                }
                return true;
            }
        });

        // The view model drives the state changes; render maps each emitted session to one of
        // three states: new, running or stopped.
        sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
        sessionViewModel.getSession().observe(this, new Observer<Session>() {
            @Override
            public void onChanged(Session s) {
                render(s);
            }

            public void render(Session s) {

                session = s;
                lapButton.clearAnimation();
                // A null emission asks the model for a new session, which comes back through this
                // observer.
                if (session == null) {
                    sessionViewModel.newSession();
                    FirebaseCrashlytics.getInstance().log("Change - invoke new session ");
                } else {
                    revealDisplay();
                    // A session whose laps can't be built is logged and replaced with a new one.
                    try {
                        session.getLaps();
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().log("Exception: getlaps()  main.onChanged ");
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        session = null;
                        sessionViewModel.newSession();
                        FirebaseCrashlytics.getInstance().log("Change - invoke new session - exception");
                        return;
                    }
                    // startTime becomes valid here, which enables the press handlers.
                    startTime = session.getSettings().getStartTime();

                    if (session.isNew()) {
                        FirebaseCrashlytics.getInstance().log("Change - render new session");
                        // An undone start leaves the session new without onStopPressed, so the
                        // timer stops here.
                        timerRunning = false;
                        cancelDisplayTimer();
                        showIdleControls();
                        refreshCurrentListTab();
                        return;
                    } else if (session.isRunning()) {
                        if (!timerRunning) {
                            startDisplayTimer();
                        }
                        if (session.isNewLap()) {
                            FirebaseCrashlytics.getInstance().log("Change - render new lap");
                            showLapFlash();
                            announceLap();
                            showRunningControls();
                            updateCurrentListPage();
                            offerLapUndo(session.getLastLap(), session.getLastEvent());
                        } else {
                            showStartedControls();
                            refreshCurrentListTab();
                            FirebaseCrashlytics.getInstance().log("Change - render running ");
                            if (isJustStarted()) {
                                offerStartUndo(session.getLastEvent());
                                FirebaseCrashlytics.getInstance().log("Change - render just started");
                            }
                        }
                    } else if (session.isStopped()) {
                        FirebaseCrashlytics.getInstance().log("Change - render stopped");
                        showStoppedControls();
                        refreshCurrentListTab();
                        offerStopUndo(session.getLastEvent());
                    }
                }
            }

        });
    }

    /**
     * The start button is shown again and stop hidden. The lap button flashes only when the open
     * lap at the stop is longer than 1 ms. The display fragments show the stop time.
     */
    private void showStoppedControls() {
        showButton(startButton);
        hideButton(stopButton);
        setActionBarState(true);
        if (shareItem != null) {
            shareItem.setEnabled(true);
            shareItem.setVisible(true);
        }
        resetLandscapeButton.setVisibility(View.VISIBLE);
        boolean lappable = session.getLapAt(session.getLastEvent().getTime()).getLapTime() > 1;
        if (lappable) {
            lapButton.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(lapButton.getContext(), R.anim.alpha_flash);
            lapButton.startAnimation(anim);
        } else {
            lapButton.setVisibility(View.GONE);
        }
        if (pendingRefresh) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (DisplayFragment displayFragment : displayFragments) {
                        displayFragment.showTime(session.getLastEvent().getTime(), session, timerRunning);
                    }
                }
            }, 0);
            pendingRefresh = false;
        } else {
            for (DisplayFragment displayFragment : displayFragments) {
                displayFragment.showTime(session.getLastEvent().getTime(), session, timerRunning);
            }
        }
    }

    /**
     * Timers are cancelled while paused; timerRunning is kept so onResume can restart the display
     * timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (displayTimer != null) {
            cancelDisplayTimer();
        }
        if (listTimer != null) {
            cancelListTimer();
        }
    }

    /**
     * Restores the saved display lock, restarts the display timer for a running session and always
     * restarts the list timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w(getClass().getName(), "billing start ");

        updateDisplayLock(false);
        Log.w(getClass().getName(), "onReset invoke: ");
        if (timerRunning) {
            startDisplayTimer();
        }
        startListTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Log.w(getClass().getName(), "onDestroy");
        // resetDisplay cancels any countdown timer; onPause has already cancelled the display and
        // list timers.
        resetDisplay();
        if (soundPool != null) {
            soundPool.release();
        }
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new BillingManager is made on each start; its listener updates isPremium and the
        // drawer.
        billing = new BillingManager(this, new PurchaseListener());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on the Timer thread and only posts; the stats page is refreshed on the main thread with
     * the current time.
     */
    class ListRefreshTask extends TimerTask {
        public void run() {
            Runnable refresher = new Runnable() {
                public void run() {
                    long ms = System.currentTimeMillis();
                    statsFragment.refreshStats(ms, session, timerRunning);
                }
            };
            handler.post(refresher);
        }
    }

    /**
     * Posted to the main thread. It redraws only the visible display page and checks the target
     * countdown, then runs the interval flash and speech checks, which have their own guards.
     */
    class LapUpdateTask extends TimerTask {
        public void run() {
            Runnable refresher = new Runnable() {
                public void run() {
                    long ms = System.currentTimeMillis();
                    DisplayFragment f = getCurrentDisplayFragment();
                    if (f != null && session != null) {
                        f.showTime(ms, session, timerRunning);
                        scheduleTargetCountdown();
                    }
                    checkIntervalAlert(ms);
                    checkIntervalSpeech(ms);
                }
            };
            handler.post(refresher);
        }
    }

    /**
     * Ticks for the start countdown; the zero tick starts the timer.
     */
    class StartCountdownTask extends TimerTask {
        public void run() {
            Runnable refresher = new Runnable() {
                public void run() {
                    countdownTick(true);
                }
            };
            handler.post(refresher);
        }
    }

    /**
     * Ticks for the target countdown; the zero tick only beeps.
     */
    class TargetCountdownTask extends TimerTask {
        public void run() {
            Runnable refresher = new Runnable() {
                public void run() {
                    countdownTick(false);
                }
            };
            handler.post(refresher);
        }
    }

    /**
     * Fed from the lock overlay, the display fragments and the list pages, so a double tap on the
     * stopwatch can also lock the screen while the lock is enabled.
     */
    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            toggleScreenLock(false);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector see the rest of the gesture and report
            // the double tap.
            return true;
        }
    }

    /**
     * isSubscription alone decides premium here; the other parameters are not read.
     */
    public class PurchaseListener implements BillingManager.BillingListener {

        @Override
        public void onBillingChecked(BillingResult result, Purchase purchase, boolean isSubscription, boolean isSuccess) {
            // In the premium branch, isPremium is set before showPremiumMenu so its TTS check
            // passes. The free branch sets it after showFreeMenu.
            if (isSubscription) {
                isPremium = true;
                FirebaseCrashlytics.getInstance().log("billing - isPremium ");
                showPremiumMenu();
                analytics.logEvent("inapp_active", new Bundle());
            } else {
                showFreeMenu();
                isPremium = false;
                FirebaseCrashlytics.getInstance().log("billing - isAvailable for purchases ");
                analytics.logEvent("inapp_available", new Bundle());
            }
        }
    }

    /**
     * The pages are the instances held in displayFragments, so the tab, pager and list indices
     * line up.
     */
    public class DisplayPagerAdapter extends FragmentPagerAdapter {

        public DisplayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return displayFragments.get(position);
        }

        @Override
        public int getCount() {
            return displayFragments.size();
        }

        @Override
        public long getItemId(int position) {
            return System.currentTimeMillis();
        }

    }

    /**
     * The same pattern for listFragments; onTabSelected and onPageSelected rely on getItem
     * returning those instances.
     */
    public class ListPagerAdapter extends FragmentPagerAdapter {

        public ListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return listFragments.get(position);
        }

        @Override
        public int getCount() {
            return listFragments.size();
        }

        @Override
        public long getItemId(int position) {
            return System.currentTimeMillis();
        }

    }

}
