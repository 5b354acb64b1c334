/*
 * Shows one stored stopwatch session and lets the user start, lap and stop it, with the session id
 * taken from the launching intent. Button and key handlers only send commands to SessionViewModel;
 * the LiveData observer registered at the end of onCreate receives each new Session and, depending
 * on whether it is new, running with a fresh lap, running, or stopped, switches the controls,
 * refreshes the display and list pagers, fires lap alerts and offers an undo. Timer threads drive
 * a 73 ms display tick, a 333 ms stats tick and one-second countdown ticks, and each posts its
 * work to the main-thread handler. Preferences are read in full once by loadPreferences and then
 * one key at a time by onPreferenceChanged. The spoken and flashed alerts and the pre-start
 * countdown act only while the billing listener has set premium.
 */
package uk.co.galvator.stopwatch2.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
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
import fragments.CountdownFragment;
import fragments.DisplayFragment;
import fragments.DualDisplayFragment;
import fragments.LapListFragment;
import fragments.LapsFragment;
import fragments.ListFragment;
import fragments.SplitListFragment;
import fragments.StatsFragment;
import fragments.StatsListFragment;
import fragments.StopwatchFragment;
import fragments.SummaryListFragment;
import util.BillingManager;
import util.TimeFormatter;

import uk.co.galvator.stopwatch2.view.components.CustomViewPager;
import uk.co.galvator.timer.laptimer.R;

// shows a single session identified by the session id extra
public class HistoryItemActivity extends AppCompatActivity {

  /**
   * Sentinel session id; the constructor starts with it and the start, stop and lap handlers
   * return at once while sessionId still equals it.
   */
  private static long    noSessionId     = -1;
  /**
   * Alpha given to all three action buttons while a press on a list page is held in landscape;
   * restoreButtons undoes it.
   */
  private static float   dimmedAlpha     = 0.1f;
  /**
   * Milliseconds a press on a list page must stay down before dimButtons runs.
   */
  private static long    longPressDelay  = 200;

  private long             sessionId;
  private SessionViewModel viewModel;
  private Session            session;
  /**
   * True from startDisplayTimer until stopAt or an observed new session clears it; passed to every
   * showTime call, and read by onResume and the volume keys to decide between resuming, stopping
   * and starting.
   */
  private boolean            running             = false;
  /**
   * When set, resetDisplays and showStoppedControls post their display update to the handler
   * instead of running it inline, then clear the flag, so only the first such update is deferred.
   */
  private boolean            initialRefresh      = false;
  /**
   * Same one-shot deferral as initialRefresh, but for the list-page updates in
   * refreshCurrentListFragment and updateCurrentListPage.
   */
  private boolean            pendingRefresh      = false;

  private Animation         rotateAnimation;
  private Animation         shrinkAnimation;

  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  private SharedPreferences                            prefs;

  /**
   * Written by PremiumBillingListener; speech, flash alerts, the voice data check and the
   * pre-start countdown each test it before acting.
   */
  protected boolean  premium         = false;
  /**
   * Set by startTtsCheck so onBillingReady requests the voice data check at most once per activity
   * instance.
   */
  protected boolean  ttsChecked   = false;
  private BillingManager billing;

  private CoordinatorLayout   mainContent;
  private LinearLayout        countdownOverlay;
  private TextView           countdownText;
  private TextView          screenlockOverlay;
  private RelativeLayout       flashOverlay;
  private AppCompatTextView   flashTextBig;
  private TextView          flashTextSmallLeft;
  private TextView         flashTextSmallRight;

  private ArrayList<DisplayFragment>       displayFragments;
  private StatsFragment                         statsPage;
  private TabLayout                         displayTabs;
  private CustomViewPager                    displayPager;
  private DisplayPagerAdapter                displayAdapter;
  private ImageView                        resetLandscape;

  private ArrayList<ListFragment>             listFragments;
  private ListPagerAdapter                        listAdapter;
  private TabLayout                              listTabs;
  private CustomViewPager                         listPager;

  private DrawerLayout                        drawerLayout;
  private Toolbar                                 toolbar;
  private ActionBar                           actionBar;
  private AlertDialog                         deleteDialog;
  private MenuItem                   settingsItem;

  private MenuItem displayLockItem;
  private MenuItem displayUnlockItem;
  private MenuItem buttonVisItem;
  private MenuItem               shareItem;
  private MenuItem            orientationItem;

  private TextToSpeech ttsEngine;
  private SoundPool        soundPool;
  private int        beepSoundId;
  private int       clickSoundId;
  private int        beepStreamId;
  private int       clickStreamId;
  private boolean     soundLoaded = false;
  private AudioManager      audioMgr;
  /**
   * originalVolume and maxVolume are read once in onCreate; volumeRatio is their quotient, so a
   * music volume of 6 out of 15 plays every click and beep at 0.4 on both channels.
   */
  private float         originalVolume;
  private float              maxVolume;
  private float            volumeRatio;

  private FloatingActionButton   startFab;
  private FloatingActionButton    stopFab;
  private FloatingActionButton    lapFab;
  private Snackbar               snackbar;

  private GestureDetector                      gestureDetector;
  private boolean                                  pressHeld = false;
  private boolean                           screenLocked = false;
  private boolean                         displayLocked = false;

  private boolean                            buttonsVisible = true;

  /**
   * 0 requests portrait and any other value landscape; 1 also gates the stored display lock and
   * the held-press dimming, and applyLockState treats 2 as always locked.
   */
  private int          orientationPref;              // stores whether fixed landscape or portrait

  /**
   * Index each newly selected list page is scrolled to in onPageSelected.
   */
  private int           scrollPosition = 0;
  private Timer               refreshTimer;
  private Timer               displayTimer;
  private Timer              countdownTimer;
  /**
   * Bound to the main looper because the Timer tasks run on their own threads; every task posts
   * its view work here.
   */
  private Handler                     handler = new Handler( Looper.getMainLooper());

  private boolean                             lapOnStop;
  private boolean                         hapticFeedback;
  private boolean                            tonesEnabled;
  private boolean                            largeButtons;
  private boolean                             sideButtons;

  /**
   * True while the pre-start countdown runs; a second press on the start button then cancels it
   * instead of starting.
   */
  private boolean                           countdownRunning;
  /**
   * True once a target countdown has been scheduled for the current lap, which stops
   * scheduleCountdownTarget re-arming it on every 73 ms tick; resetCountdown clears it.
   */
  private boolean                               countdownArmed;
  /**
   * Next number to speak and show; countdownTick decrements it each second and finishes when it
   * reaches 0.
   */
  private int                                    countdownValue;
  /**
   * +1 or -1; cyclePrecision flips it at the ends of the 0 to 4 range.
   */
  private int                              precisionDirection = 1;
  private int                              displayPrecision;
  /**
   * Both hold either a whole number of seconds, parsed with Integer.parseInt, or the resource
   * string meaning off, which is compared before any parse.
   */
  private String                                countdownStart;
  private String                               countdownTarget;

  private boolean                                  speechEnabled;
  private String                                  speechTrigger;
  private long                                   speechInterval;
  private String                                     speechType;
  private boolean                              speechLapNumber;
  private boolean                              startUndo;
  private boolean                              lapUndo;
  private boolean                              stopUndo;
  private boolean                             showZeros;
  private boolean                         screenLockEnabled;

  private boolean                                  flashEnabled;
  private String                                   flashType;
  private String                                flashTrigger;
  private String                               flashDuration;
  private long                                 flashInterval;

  public HistoryItemActivity() {
    sessionId = noSessionId;
  }

  /**
   * Does nothing until onActivityResult has built the engine after a passed voice data check; no
   * parameters or utterance id are sent.
   */
  private void speak( String msg, int queueMode ) {
    if ( ttsEngine != null ) {
      ttsEngine.speak( msg, queueMode, null, null );
    }
  }


  /**
   * Runs on every display tick; picks the running lap or split time from speechType and speaks it
   * when that time has just crossed a multiple of speechInterval, ignoring the first 2 seconds and
   * any type other than LAP or SPLIT.
   */
  private void speakIntervalLap( long now ) {
    if ( ! premium ) return;

    if ( !speechEnabled || !speechTrigger.equals( "INTERVAL" ) )
      return;

    if ( session != null && session.getEvents().size() > 0 ) {
      long time = 0;
      if ( speechType.equals( "LAP" ) ) {
        time = session.getLapAt( now ).getLapTime();
      }
      else if ( speechType.equals( "SPLIT" ) ) {
        time = session.getLapAt( now ).getSplitTime();
      }
      else {
        return;
      }

      // The 75 ms window is just wider than the 73 ms tick, so a steady tick lands in it near each
      // boundary. With a 10000 ms interval, a lap time of 20040 leaves 40 and is spoken, while
      // 20113 leaves 113 and is not.
      long  remainder = time % speechInterval;
      if ( remainder < 75 && time > 2000 )
        speakIntervalTime( time );
    }
  }

  /**
   * The formatter may return null, in which case nothing is spoken; a spoken interval flushes
   * anything still queued.
   */
  private void speakIntervalTime( long time ) {
    if ( ! premium ) return;

    StringBuffer msg = TimeFormatter.intervalSpeech( this, time );
    if ( msg != null ) {
      speak( msg.toString(), TextToSpeech.QUEUE_FLUSH );
    }
  }

  /**
   * Called from the observer when a lap has just been recorded. It builds up to two utterances,
   * the lap number when speechLapNumber is set and the lap or split time only when the trigger is
   * LAP, and speaks them in that order.
   */
  private void speakLapDetails() {
    if ( !premium ) return;

    if ( !speechEnabled )
      return;

    if ( session != null && session.getEvents().size() > 0 ) {
      LapRecord lap = session.getLastLap();
      StringBuffer lapNum = null;
      if ( speechLapNumber ) {
        lapNum = new StringBuffer();
        lapNum.append( getString( R.string.action_lap ) );
        // The number comes from getLastLap again, so it matches the lap whose time is read above.
        lapNum.append( session.getLastLap().getNumber() );
      }

      StringBuffer lapTime = null;
      if ( speechTrigger.equals( "LAP" ) ) {
        long time = 0;
        if ( speechType.equals( "LAP" ) ) {
          time = lap.getLapTime();
          lapTime = TimeFormatter.lapSpeech( this, time, true, displayPrecision );
        }
        else if ( speechType.equals( "SPLIT" ) ) {
          time = lap.getSplitTime();
          lapTime = TimeFormatter.lapSpeech( this, time, true, displayPrecision );
        }
      }

      // The number flushes the queue; when a time follows, a 500 ms silent utterance is queued
      // between them.
      if ( lapNum != null ) speak( lapNum.toString(), TextToSpeech.QUEUE_FLUSH );

      if ( lapTime != null && lapNum != null ) {
        if( ttsEngine != null ) {
          ttsEngine.playSilentUtterance( 500, TextToSpeech.QUEUE_ADD, null );
        }
      }

      if ( lapTime != null ) {
        // A time spoken alone flushes the queue, and one after the number is appended so the
        // number is not cut off.
        speak( lapTime.toString(), lapNum == null ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD );
      }
    }
  }

  /**
   * Starts timing at once, or first runs a spoken countdown when the session has never been
   * started, the user is premium, speech is on and a countdown length is set; while one is already
   * running this branch does nothing.
   */
  private void onStartClick( View v ) {
    if ( sessionId == noSessionId ) return;

    if ( premium && session.isNew() && speechEnabled && !countdownStart.equals( getString( R.string.pref_default_countdown_off ) ) ) {
      if ( !countdownRunning ) {
        resetCountdown();
        // With countdownStart "3" the first tick fires 150 ms after the press and then every
        // second, speaking 3, 2 and 1 at 150, 1150 and 2150 ms; the tick at 3150 finds 0 and posts
        // the beep and the start 150 ms later.
        countdownValue = Integer.parseInt( countdownStart );
        countdownTimer = new Timer();
        countdownTimer.schedule( new CountdownStartTask(), 150, 1000 );
        countdownOverlay.setVisibility( View.VISIBLE );
        // The start button shows a replay icon while the countdown runs; resetCountdown and
        // showStartedControls put the play icon back.
        startFab.setImageResource( R.drawable.ic_replay_white_48dp );
        countdownRunning = true;
      }
    }
    else {
      startTiming();
    }
  }

  /**
   * Sends a start at the current time to the view model; the controls and displays change later,
   * when the observer receives the updated session.
   */
  private void startTiming() {
    // An undo left from the stop would no longer take back the last event.
    if ( snackbar != null && snackbar.isShown() ) {
      snackbar.dismiss();
    }
    long now = System.currentTimeMillis();
    viewModel.start( now, sessionId );

    if ( hapticFeedback ) {
      startFab.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
    }
    if ( tonesEnabled ) {
      playClick( 0, 1.0f );
    }
  }

  /**
   * With lapOnStop, a lap is added at the same timestamp before the stop so the last lap ends
   * exactly at the stop. stopAt then freezes the displays at that time without waiting for the
   * observer, and resetCountdown cancels any armed target countdown.
   */
  private void onStopClick( View v ) {
    if ( sessionId == noSessionId ) return;

    long now = System.currentTimeMillis();
    if ( lapOnStop ) viewModel.addLap( now, sessionId );

    viewModel.stop( now, sessionId );
    stopAt( now );
    resetCountdown();

    if ( hapticFeedback ) {
      stopFab.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
    }
    if ( tonesEnabled ) {
      playClick( 0, 0.8f );
    }
  }

  /**
   * Locks only when not asked to unlock, the preference allows it and the screen is not already
   * locked; every other call unlocks. A double tap therefore locks an unlocked screen and, landing
   * on the overlay, unlocks a locked one. Locking makes the content INVISIBLE, shows the overlay
   * that carries the double-tap listener, and keeps the drawer closed.
   */
  private void toggleScreenLock( boolean unlock ) {
    if (!unlock && screenLockEnabled && !screenLocked) {
      screenlockOverlay.setVisibility( View.VISIBLE );
      mainContent.setVisibility( View.INVISIBLE );
      drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
      screenLocked = true;
    }
    else {
      screenLocked = false;
      mainContent.setVisibility( View.VISIBLE );
      screenlockOverlay.setVisibility( View.GONE );
      drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
    }

  }


  /**
   * Used after each new lap: only the stop and lap buttons remain visible.
   */
  private void showRunningControls() {
    startFab.setVisibility( View.GONE );
    resetLandscape.setVisibility( View.GONE );
    stopFab.setVisibility( View.VISIBLE );
    hideButton( lapFab );
    showButton( lapFab );
  }

  /**
   * Used for a session with no events: only the start button shows, every display is cleared to
   * zero and each list page is emptied by passing a null session.
   */
  private void resetDisplays() {
    startFab.setVisibility( View.VISIBLE );
    stopFab.setVisibility( View.GONE );
    resetLandscape.setVisibility( View.GONE );
    lapFab.setVisibility( View.GONE );

    if ( initialRefresh ) {
      handler.postDelayed( new Runnable() {
        @Override
        public void run() {
          for ( DisplayFragment f : displayFragments ) f.clearTime( 0 );
        }
      }, 0 );

      initialRefresh = false;
    }
    else {
      for ( DisplayFragment f : displayFragments ) f.clearTime( 0 );
    }

    for ( ListFragment f : listFragments ) {
      if ( f != null ) {
        f.showSession( null );
      }
    }
  }

  /**
   * Used for a running session without a fresh lap; the play icon replaces any replay icon left by
   * the countdown, and the lap button is enabled and given the accent colour.
   */
  private void showStartedControls() {
    startFab.setImageResource( R.drawable.ic_play_arrow_white_48dp );
    hideButton( startFab );

    showButton( stopFab );

    resetLandscape.setVisibility( View.GONE );

    showButton( lapFab );

    lapFab.setEnabled( true );
    lapFab.setBackgroundColor( getResources().getColor( R.color.colorAccentAction ) );
  }

  /**
   * Used for a stopped session. The delete icon appears, and the lap button shows with a flashing
   * animation only when the lap in progress at the stop has more than 1 ms on it, since onLapClick
   * can then still record that lap from the stop event.
   */
  private void showStoppedControls() {
    showButton( startFab );
    hideButton( stopFab );

    resetLandscape.setVisibility( View.VISIBLE );

    // The lap that contains the stop time, read from the last event's timestamp.
    LapRecord finalLap  = session.getLapAt( session.getLastEvent().getTime() );
    if ( finalLap.getLapTime() > 1 ) {
      lapFab.setVisibility( View.VISIBLE );
      Animation flash = AnimationUtils.loadAnimation( lapFab.getContext(), R.anim.alpha_flash );
      lapFab.startAnimation( flash );
    }
    else {
      lapFab.setVisibility( View.GONE );
    }

    if ( initialRefresh ) {
      handler.postDelayed( new Runnable() {
        @Override
        public void run() {
          for (DisplayFragment f : displayFragments) {
            // Every display, not just the visible one, shows the stop time, because the display
            // timer no longer refreshes them.
            f.showTime( session.getLastEvent().getTime(), session, running );
          }
        }
      }, 0 );
      initialRefresh = false;
    }
    else {
      for ( DisplayFragment f : displayFragments ) {
        f.showTime( session.getLastEvent().getTime(), session, running );
      }
    }
  }

  /**
   * Applies one observed session: precision from its settings, displays without the list, the
   * saved top and bottom tabs and the saved lock state, passing false so none of it is written
   * back.
   */
  private void applySession( Session session ) {

    displayPrecision = session.getSettings().getPrecision();

    refreshAll( false );

    // Selecting a tab runs the tab listeners, which move the pager to it, and for the top tabs
    // resize the display pager.
    displayTabs.getTabAt(session.getSettings().getTopView()).select();
    listTabs.getTabAt(session.getSettings().getBottomView()).select();

    if ( session.getSettings().isDisplayLocked() ) {
      showDisplayLocked( false );
    }
    else {
      showUnlockedDisplay( false );
    }

    // mainContent is GONE from onCreate until the first session arrives, then shown 75 ms later;
    // later calls find it VISIBLE, or INVISIBLE under the screen lock, and leave it alone.
    if ( mainContent.getVisibility() == View.GONE ) {
      handler.postDelayed( new Runnable() {
        @Override
        public void run() {
          mainContent.setVisibility( View.VISIBLE );
        }
      }, 75 );
    }
  }

  /**
   * The message is the lap label, a space, the lap number and a full stop; undo removes the given
   * event.
   */
  private void offerLapUndo( LapRecord lap, LapEvent le ) {
    if ( lapUndo ) {
      showUndoSnackbar( getString( R.string.action_lap ) + " " + lap.getNumber() + "." , le );
    }
  }

  /**
   * Called only when the last event is a start less than 300 ms old.
   */
  private void offerStartUndo( LapEvent le ) {
    // This requires exactly one event, so the prompt is tied to the session's first lap.
    if ( startUndo && session.getEvents().size() == 1 ) {
      showUndoSnackbar( getString( R.string.action_started ) , le );
    }
  }

  /**
   * Called from the observer for every update that finds the session stopped, when stop undo is
   * enabled.
   */
  private void offerStopUndo( LapEvent le ) {
    if ( stopUndo ) {
      showUndoSnackbar( getString( R.string.action_stopped ) , le );
    }
  }

  /**
   * Gives precision and zero padding to all display and list pages. Stopped sessions show the stop
   * time and new ones zero; running sessions are left to the display timer. With refreshList, only
   * the list page on screen re-renders the whole session.
   */
  private void refreshAll( boolean refreshList ) {
    for ( DisplayFragment f : displayFragments ) {
      if ( f != null ) {
        f.setPrecision( displayPrecision );
        f.setShowZeros( showZeros );

        if ( session != null && session.isStopped() ) {
          f.showTime( session.getLastEvent().getTime(), session, running );
        }
        else if ( session != null && session.isNew() ) {
          f.showTime( 0L, session, running );
        }
      }
    }

    for ( ListFragment f : listFragments ) {
      if ( f != null ) {
        f.setPrecision( displayPrecision );
        f.setShowZeros( showZeros );
      }
    }

    if ( refreshList ) {
      if ( session != null ) {
        ListFragment f = currentListFragment();
        if ( f != null ) f.showSession( session );
      }
    }
  }

  private void notifyAdapters() {
    displayAdapter.notifyDataSetChanged();
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Both lookups map the pager index to the prebuilt list through the adapter's getItem, so they
   * return the fragment object held in that list.
   */
  private DisplayFragment currentDisplayFragment() {
    int currentPositionDisplay = displayPager.getCurrentItem();
    return (DisplayFragment)displayAdapter.getItem( currentPositionDisplay );
  }

  private ListFragment currentListFragment() {
    int currentPositionList = listPager.getCurrentItem();
    return (ListFragment)listAdapter.getItem( currentPositionList );
  }

  // true when the last event is a start that happened moments ago
  private boolean isQuickStart() {
    // The 300 ms limit separates a start the user has just made from a running session opened
    // later: a start at t observed at t+40 ms offers undo, an older one does not.
    return session.getLastEvent().getType() == LapEvent.TYPE_START
        && System.currentTimeMillis() - session.getLastEvent().getTime()  < 300;
  }

  /**
   * Built on first use and kept; Yes calls finishWithSession and Cancel just closes. The window
   * background is cleared first and then set to the dialog_style drawable.
   */
  private void createDeleteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder( this );
    builder.setTitle( getString( R.string.dialog_delete_title ) );
    builder.setMessage( getString( R.string.dialog_delete_text ) );
    builder.setPositiveButton( getString( R.string.generic_yes ), new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int id ) {
        finishWithSession();
      }
    } );
    builder.setNegativeButton( getString( R.string.generic_cancel ), new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int id ) {
        // do nothing
      }
    } );
    deleteDialog = builder.create();
    deleteDialog.setIcon( R.drawable.ic_delete_forever_white_36dp );

    Window w = deleteDialog.getWindow();
    w.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    w.setBackgroundDrawableResource( R.drawable.dialog_style );
  }

  private void setFabSize( FloatingActionButton button ) {
    // Large buttons use the normal FAB size, otherwise the mini size; a null button is skipped.
    if ( button != null ) button.setSize( largeButtons ? FloatingActionButton.SIZE_NORMAL : FloatingActionButton.SIZE_MINI );
  }

  private void resizeFabs() {
    setFabSize( startFab );
    setFabSize( stopFab );
    setFabSize( lapFab );
  }

  /**
   * Reads every preference this screen uses; after onCreate only onPreferenceChanged updates them,
   * one field per key. The interval strings go through Long.parseLong, so a non-numeric stored
   * value throws NumberFormatException here.
   */
  private void loadPreferences() {
    lapOnStop      = prefs.getBoolean( getString( R.string.pref_lap_on_stop ), getResources().getBoolean( R.bool.pref_default_lap_on_stop ));
    hapticFeedback = prefs.getBoolean( getString( R.string.pref_button_haptic ), getResources().getBoolean( R.bool.pref_default_button_haptic ));
    tonesEnabled   = prefs.getBoolean( getString( R.string.pref_button_tones ), getResources().getBoolean( R.bool.pref_default_button_tones ));
    largeButtons   = prefs.getBoolean( getString( R.string.pref_button_large ), getResources().getBoolean( R.bool.pref_default_button_large ));
    sideButtons    = prefs.getBoolean( getString( R.string.pref_side_buttons ), false );

    // landscape/portrait orientation support
    orientationPref = prefs.getInt( "orientation", 0);
    // Only 0 gives portrait; 1, 2 or any other stored value requests landscape.
    if ( orientationPref == 0 ) {
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }
    else {
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    }

    // speech alerts
    countdownStart = prefs.getString( getString( R.string.pref_countdown_start ), getString( R.string.pref_default_countdown_off ));
    speechLapNumber = prefs.getBoolean( getString( R.string.pref_speech_lap_num ), getResources().getBoolean( R.bool.pref_default_alert_lap_num ) );
    startUndo = prefs.getBoolean( getString( R.string.pref_start_undo ), getResources().getBoolean( R.bool.pref_default_start_undo ) );
    lapUndo = prefs.getBoolean( getString( R.string.pref_lap_undo ), getResources().getBoolean( R.bool.pref_default_lap_undo ) );
    stopUndo = prefs.getBoolean( getString( R.string.pref_stop_undo ), getResources().getBoolean( R.bool.pref_default_stop_undo ) );
    screenLockEnabled = prefs.getBoolean( getString( R.string.pref_screenlock_enabled ),
        getResources().getBoolean( R.bool.pref_default_screenlock_enabled ) );
    countdownTarget = prefs.getString( getString( R.string.pref_countdown_target ), getString( R.string.pref_default_countdown_off ));
    showZeros  = prefs.getBoolean( getString( R.string.pref_show_zeros ), getResources().getBoolean( R.bool.pref_default_show_zeros ) );


    flashEnabled = prefs.getBoolean( getString( R.string.pref_flash_enabled ), getResources().getBoolean( R.bool.pref_default_alert_enabled ) );
    flashType = prefs.getString( getString( R.string.pref_flash_type ), getString( R.string.pref_default_type ) );
    flashTrigger = prefs.getString( getString( R.string.pref_flash_trigger ), getString( R.string.pref_default_trigger ) );
    flashDuration = prefs.getString( getString( R.string.pref_flash_duration ), getString( R.string.pref_default_flash_duration ) );
    String flashIntervalStr = prefs.getString( getString( R.string.pref_flash_interval ), getString( R.string.pref_default_interval ) );
    // Used as a modulus in flashOnInterval, just as speechInterval is in speakIntervalLap; a value
    // of 0 would make that modulo throw ArithmeticException.
    flashInterval = Long.parseLong( flashIntervalStr );

    speechEnabled = prefs.getBoolean( getString( R.string.pref_speech_enabled ), getResources().getBoolean( R.bool.pref_default_alert_enabled ) );
    speechType = prefs.getString( getString( R.string.pref_speech_type ), getString( R.string.pref_default_type ) );
    speechTrigger = prefs.getString( getString( R.string.pref_speech_trigger ), getString( R.string.pref_default_trigger ) );
    String intervalStr = prefs.getString( getString( R.string.pref_speech_interval ), getString( R.string.pref_default_interval ) );
    speechInterval = Long.parseLong( intervalStr );
  }

  /**
   * Pre-start and target countdowns share countdownTimer, so this cancels either. Clearing
   * countdownArmed lets scheduleCountdownTarget arm again for the next lap, and the start button
   * returns to the play icon.
   */
  private void resetCountdown() {
    if ( countdownTimer != null ) countdownTimer.cancel();
    countdownRunning = false;
    countdownArmed = false;
    countdownText.setText( "" );
    countdownOverlay.setVisibility( View.GONE );
    startFab.setImageResource( R.drawable.ic_play_arrow_white_48dp );
  }

  /**
   * The voice data check is requested only for premium users. Its result comes back in
   * onActivityResult under REQUEST_TTS_DATA_CHECK.
   */
  private void startTtsCheck() {
    if ( premium ) {
      Intent checkIntent = new Intent();
      checkIntent.setAction( TextToSpeech.Engine.ACTION_CHECK_TTS_DATA );
      startActivityForResult( checkIntent, AppConstants.REQUEST_TTS_DATA_CHECK );
      ttsChecked = true;
    }
  }

  /**
   * Runs on each display tick. It arms a one-second spoken countdown of countdownTarget seconds so
   * the closing beep falls at a lap time of 11300 ms, but only while at least the whole countdown
   * still lies ahead of the current lap.
   */
  private void scheduleCountdownTarget() {
    // if countdown set and not currently scheduled, and we have a current lap, schedule it
    if ( ( ! countdownTarget.equals( getString( R.string.pref_default_countdown_off ) )) && (! countdownArmed ) ) {
      boolean canAnnounce = false;
      long    target = Integer.parseInt( countdownTarget ) * 1000L;
      long    countdownTime = 11300L;

      // With no events, canAnnounce stays false, so the 11300 default is never used for scheduling.
      if ( session.getEvents().size() > 0 ) {
        long now = System.currentTimeMillis();
        // With target "5" and a lap time of 2000, countdownTime is 9300, which exceeds 5000. The
        // delay is 9300 - 5000 - 150 = 4150 ms, so 5 is spoken at a lap time of 6150, 1 at 10150,
        // and the beep sounds about 11300. Once the lap passes 6300 ms nothing is armed.
        countdownTime = 11300L - session.getLapAt( now ).getLapTime();
        canAnnounce = countdownTime > target;
      }

      if ( canAnnounce ) {
        resetCountdown();
        countdownValue = Integer.parseInt( countdownTarget );
        countdownTimer = new Timer();
        countdownTimer.schedule( new CountdownTask(), Math.max( 0, countdownTime - target - 150 ), 1000 );
        countdownArmed = true;
      }
    }
    else if ( countdownTarget.equals( getString( R.string.pref_default_countdown_off ) ) ) {
      // With the feature off, the flag is just cleared so a later setting starts unarmed.
      countdownArmed = false;
    }
  }

  private void showButton( FloatingActionButton button ) {
    button.setVisibility( View.VISIBLE );
  }

  private void hideButton( FloatingActionButton button ) {
    button.setVisibility( View.GONE );
  }

  /**
   * Cancelling keeps the Timer reference; startRefreshTimer always builds a fresh Timer, since a
   * cancelled one cannot take new tasks.
   */
  private void stopRefreshTimer() {
    if ( refreshTimer != null ) {
      refreshTimer.cancel();
      refreshTimer.purge();
    }
  }

  /**
   * Stopping the previous stream first keeps beeps from overlapping. Loop 0 plays once, priority
   * is 1, and speed is the playback rate.
   */
  private void playBeep( int loop, float speed ) {
    soundPool.stop( beepStreamId );
    beepStreamId = soundPool.play( beepSoundId, volumeRatio, volumeRatio, 1, loop, speed );
  }

  private void stopDisplayTimer() {
    if ( displayTimer != null ) {
      displayTimer.cancel();
      displayTimer.purge();
    }
  }

  private void playClick( int loop, float speed ) {
    soundPool.stop( clickStreamId );
    // Each action uses its own rate, so they sound different: start 1.0, stop 0.8, lap 1.1 and
    // undo 0.5.
    clickStreamId = soundPool.play( clickSoundId, volumeRatio, volumeRatio, 1, loop, speed );
  }

  private void showDeleteDialog() {
    // Creates the dialog on the first request and reuses it after that.
    if ( deleteDialog == null ) createDeleteDialog();
    deleteDialog.show();
  }

  /**
   * Flips the three buttons between the shown and hidden alphas and swaps the menu icon; it needs
   * the menu to have been created, since buttonVisItem comes from onCreateOptionsMenu.
   * restoreButtons reads buttonsVisible afterwards.
   */
  private void toggleButtonVisibility() {
    if ( buttonsVisible ) {
      buttonVisItem.setIcon( R.drawable.ic_eye_off_white_24dp );
      startFab.setAlpha( AppConstants.BUTTON_ALPHA_HIDDEN );
      stopFab.setAlpha( AppConstants.BUTTON_ALPHA_HIDDEN );
      lapFab.setAlpha( AppConstants.BUTTON_ALPHA_HIDDEN );
      buttonsVisible = false;
    }
    else {
      buttonVisItem.setIcon( R.drawable.ic_eye_white_24dp );
      startFab.setAlpha( AppConstants.BUTTON_ALPHA_SHOWN );
      stopFab.setAlpha( AppConstants.BUTTON_ALPHA_SHOWN );
      lapFab.setAlpha( AppConstants.BUTTON_ALPHA_SHOWN );
      buttonsVisible = true;
    }
  }

  /**
   * The stats page refreshes every 333 ms from onResume until onPause, whether or not the session
   * runs; the running flag is passed with each refresh.
   */
  private void startRefreshTimer() {
    if ( refreshTimer != null ) refreshTimer.cancel();
    refreshTimer = new Timer();
    refreshTimer.schedule( new StatsRefreshTask(), 0, 333 );
  }

  /**
   * While the value is above zero, each tick speaks and shows it with the shrink animation and
   * counts down. At zero it posts the finish 150 ms later, which cancels the timer, beeps, and
   * only for the pre-start countdown starts timing.
   */
  private void countdownTick( final boolean startOnFinish ) {
    if ( countdownValue > 0 ) {
      speak( "" + countdownValue, TextToSpeech.QUEUE_FLUSH );
      countdownText.setText( "" + countdownValue );
      showCountdownAnimation();
      countdownValue --;
    }
    else {
      handler.postDelayed( new Runnable() {
        @Override
        public void run() {
          resetCountdown();
          playBeep( 0, 1.0f );
          if ( startOnFinish ) startTiming();
          countdownValue = 0;
        }
      }, 150 );
    }
  }

  class StatsRefreshTask extends TimerTask {
    @Override
    public void run() {
      handler.post( new Runnable() {
        @Override
        public void run() {
          long now = System.currentTimeMillis();
          statsPage.refreshStats( now, session, running );
        }
      } );
    }
  }

  /**
   * A 73 ms tick redraws the visible display; setting running here lets the observer skip starting
   * a second timer for the same run.
   */
  private void startDisplayTimer() {
    if ( displayTimer != null ) displayTimer.cancel();
    displayTimer = new Timer();
    displayTimer.schedule( new DisplayRefreshTask(), 0, 73 );
    running = true;

    displayPager.setBackground( null );
  }


  /**
   * Target countdown tick; it only beeps at the end.
   */
  class CountdownTask extends TimerTask {
    @Override
    public void run() {
      handler.post( new Runnable() {
        @Override
        public void run() {
          countdownTick( false );
        }
      } );
    }
  }

  /**
   * Pre-start countdown tick; it starts timing at the end.
   */
  class CountdownStartTask extends TimerTask {
    @Override
    public void run() {
      handler.post( new Runnable() {
        @Override
        public void run() {
          countdownTick( true );
        }
      } );
    }
  }

  /**
   * Each tick redraws only the visible display and checks the target countdown, both only when a
   * session exists, then runs the interval flash and speech checks, which test for a session
   * themselves.
   */
  class DisplayRefreshTask extends TimerTask {
    @Override
    public void run() {
      handler.post( new Runnable() {
        @Override
        public void run() {
          long now = System.currentTimeMillis();
          DisplayFragment f = currentDisplayFragment();
          if ( f != null && session != null ) {
            f.showTime( now, session, running);
            scheduleCountdownTarget();
          }

          flashOnInterval( now );
          speakIntervalLap( now );
        }
      } );
    }
  }


  /**
   * The animation is loaded once; resetting and clearing it before starting makes it play again
   * from the beginning on every tick.
   */
  private void showCountdownAnimation() {
    if ( shrinkAnimation == null ) shrinkAnimation = AnimationUtils.loadAnimation( this, R.anim.countdown_shrink );
    shrinkAnimation.reset();
    countdownText.clearAnimation();
    countdownText.startAnimation( shrinkAnimation );
  }

  /**
   * running is cleared before drawing so the displays get false, and every display is drawn at the
   * given time because the tick that would redraw them has been cancelled.
   */
  private void stopAt( long time ) {
    running = false;
    if ( displayTimer != null ) {
      displayTimer.cancel();
      displayTimer.purge();
    }

    for ( DisplayFragment f: displayFragments ) {
      f.showTime( time, session, running );
    }
  }

  private void cyclePrecision() {
    // cycle through 0 1 2 4 and back, skipping 3 in both directions

    // set direction up/down
    if ( displayPrecision == 0 ) {
      precisionDirection = +1;
    }
    else if ( displayPrecision == 4 ) {
      precisionDirection = -1;
    }

    // Tracing a full cycle: 0, 1, 2, then 2 + 1 = 3 is skipped to 4; at 4 the direction turns to
    // -1, so 3 is skipped to 2, then 1 and 0. The new value is saved in the session settings and
    // every page is refreshed.
    displayPrecision += precisionDirection;

    if( displayPrecision == 3 ) {
      displayPrecision += precisionDirection;
    }

    if ( session != null ) {
      session.getSettings().setPrecision( displayPrecision );
      viewModel.update( session );
    }

    refreshAll( true );
  }

  /**
   * Re-renders the whole session on the list page on screen; updateCurrentListPage below only
   * appends the newest lap.
   */
  private void refreshCurrentListFragment() {
    final ListFragment f = currentListFragment();
    if ( f != null ) {
      if ( pendingRefresh ) {
        handler.postDelayed( new Runnable() {
          @Override
          public void run() {
            f.showSession( session );
          }
        }, 0 );
        pendingRefresh = false;
      }
      else {
        f.showSession( session );
      }
    }
  }


  /**
   * Dismisses any undo snackbar, passes the session settings to the view model's finishSession,
   * returns RESULT_OK to the caller and closes the screen.
   */
  private void finishWithSession() {
    if ( snackbar != null && snackbar.isShown() ) {
      snackbar.dismiss();
    }
    viewModel.finishSession( session.getSettings() );
    setResult( Activity.RESULT_OK );
    finish();
  }

  private void updateCurrentListPage() {
    ListFragment f = currentListFragment();
    if ( f != null ) {
      if ( pendingRefresh ) {
        handler.postDelayed( new Runnable() {
          @Override
          public void run() {
            f.addLastLap( session );
          }
        }, 0 );
        pendingRefresh = false;
      }
      else {
        f.addLastLap( session );
      }
    }
  }

  /**
   * Tabs and paging are disabled in every orientation, but displayLocked is set, and with setAttr
   * saved to the session, only in landscape. Menu items are swapped only once the menu exists.
   */
  private void showDisplayLocked( boolean setAttr ) {
    // the locked state is only stored while in landscape
    if ( orientationPref == 1 ) {
      if ( session != null && setAttr ) {
        session.getSettings().setDisplayLocked( true );
        viewModel.update( session );
      }
      displayLocked = true;
    }

    displayTabs.setVisibility( View.GONE );
    listTabs.setVisibility( View.GONE );
    displayPager.setPagingEnabled( false );
    listPager.setPagingEnabled( false );

    if ( displayLockItem != null && displayUnlockItem != null ) {
      displayLockItem.setVisible( false );
      displayUnlockItem.setVisible( true );
    }
  }

  /**
   * onResume calls this with false, so the stored lock state is shown and saved again, and
   * orientation 2 always locks. With true the choice is inverted: an unlocked display becomes
   * locked and a locked one unlocked.
   */
  private void applyLockState( boolean fromStart ) {
    if ( orientationPref == 2 || ( fromStart && !displayLocked ) || ( !fromStart && displayLocked ) ) {
      showDisplayLocked( true );
    }
    else {
      showUnlockedDisplay( true );
    }
  }

  /**
   * Converts the configured dp height to pixels, taller for a dual display, and animates the pager
   * from its measured height to that size over 100 ms; no animation runs when the height already
   * matches.
   */
  private void resizeDisplayPager( int displayPosition ) {
    final DisplayFragment f = displayFragments.get( displayPosition );

    // set default size
    int newSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        getResources().getInteger(R.integer.display_height_default),
        getResources().getDisplayMetrics());

    // dual displays need a larger size
    if (f instanceof DualDisplayFragment) {
      newSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          getResources().getInteger(R.integer.display_height_dual),
          getResources().getDisplayMetrics());
    }

    if (newSize != displayPager.getMeasuredHeight()) {
      // animate the height change
      ValueAnimator anim = ValueAnimator.ofInt(displayPager.getMeasuredHeight(), newSize);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          int newSize = (Integer) valueAnimator.getAnimatedValue();
          ViewGroup.LayoutParams paramsNew = displayPager.getLayoutParams();
          paramsNew.height = newSize;
          displayPager.setLayoutParams(paramsNew);
        }
      });

      anim.setStartDelay( 0 );
      anim.setDuration( 100 );
      anim.start();
    }
  }

  /**
   * Unlike locking, this clears displayLocked in any orientation, and with setAttr saves the
   * change to the session.
   */
  private void showUnlockedDisplay( boolean setAttr ) {
    if ( session != null && setAttr ) {
      session.getSettings().setDisplayLocked( false );
      viewModel.update( session );
    }
    displayLocked = false;
    displayTabs.setVisibility( View.VISIBLE );
    listTabs.setVisibility( View.VISIBLE );
    displayPager.setPagingEnabled( true );
    listPager.setPagingEnabled( true );

    if ( displayLockItem != null && displayUnlockItem != null ) {
      displayLockItem.setVisible( true );
      displayUnlockItem.setVisible( false );
    }
  }


  /**
   * Skipped under the screen lock, when the buttons sit inside the hidden content.
   */
  private void dimButtons() {
    if ( ! screenLocked ) {
      lapFab.setAlpha( dimmedAlpha );
      stopFab.setAlpha( dimmedAlpha );
      startFab.setAlpha( dimmedAlpha );
    }
  }

  /**
   * Undoes dimButtons on release, back to the alpha that the button visibility toggle gives.
   */
  private void restoreButtons() {
    // The alpha comes from buttonsVisible, so a release keeps the buttons hidden if the menu
    // toggle hid them.
    if ( ! screenLocked ) {
      float alpha = buttonsVisible ? AppConstants.BUTTON_ALPHA_SHOWN : AppConstants.BUTTON_ALPHA_HIDDEN;
      lapFab.setAlpha( alpha );
      stopFab.setAlpha( alpha );
      startFab.setAlpha( alpha );
    }
  }

  // check whether the current time is on an interval boundary, then flash it
  private void flashOnInterval( long now ) {
    if ( ! premium ) return;

    if ( ! flashEnabled || ! flashTrigger.equals("INTERVAL") )
      return;

    if ( session != null && session.getEvents().size() > 0 ) {
      long time = 0;
      if ( flashType.equals("LAP") ) {
        time = session.getLapAt( now ).getLapTime();
      }
      else if ( flashType.equals("SPLIT") ) {
        time = session.getLapAt( now ).getSplitTime();
      }
      else {
        return;
      }

      // Same boundary test as speakIntervalLap. With a 30000 ms interval, a split of 60050 leaves
      // 50 and flashes, and 60130 does not.
      long  remainder = time % flashInterval;
      if ( remainder < 75 && time > 2000  ) {
        flashIntervalMessage( time );
      }
    }
  }

  /**
   * topText goes in the small right label, hidden when null; bigText is parsed as HTML. The big
   * text is the accent colour for LAP alerts, otherwise the normal text colour, and the overlay
   * hides after flashDuration ms, with each call posting its own hide.
   */
  private void showFlashMessage( String topText, String bigText ) {
    flashTextSmallRight.setText( topText );


    flashTextBig.setText(Html.fromHtml( bigText));

    int fontResId = R.color.colorText;
    if ( flashType.equals("LAP") ) {
      fontResId = R.color.colorAccent;
    }
    flashTextBig.setTextColor( getResources().getColor( fontResId ) );
    flashOverlay.setVisibility( View.VISIBLE );

    if ( topText != null ) {
      flashTextSmallRight.setVisibility( View.VISIBLE );
    }
    else {
      flashTextSmallRight.setVisibility( View.GONE );
    }

    handler.postDelayed( new Runnable() {
      @Override
      public void run() {
        flashOverlay.setVisibility( View.GONE );
      }
    }, Integer.parseInt( flashDuration ) );
  }

  /**
   * Repeats the premium and trigger checks, and always formats with precision 4 rather than the
   * display precision.
   */
  private void flashIntervalMessage( long time ) {
    if ( ! premium ) return;

    if ( ! flashEnabled || ! flashTrigger.equals("INTERVAL") )
      return;

    if ( session != null && session.getEvents().size() > 0 ) {
      String msg = TimeFormatter.formatTime( time, 4, true  );
      showFlashMessage( null, msg );
    }
  }

  /**
   * Called from the observer on each new lap when the trigger is LAP; shows the lap number small
   * and its lap or split time large at the display precision.
   */
  private void flashOnLap() {
    if ( ! premium ) return;

    if ( ! flashEnabled || ! flashTrigger.equals("LAP") )
      return;

    if ( session != null && session.getEvents().size() > 0 ) {
      long time = 0;
      if ( flashType.equals("LAP") ) {
        time = session.getLastLap().getLapTime();
      }
      else if ( flashType.equals("SPLIT") ) {
        time = session.getLastLap().getSplitTime();
      }
      else {
        return;
      }

      String msg = TimeFormatter.formatTime( time, displayPrecision, true );
      showFlashMessage( "" + session.getLastLap().getNumber(), msg );
    }
  }


  /**
   * Cancels any target countdown so the next lap can arm a new one; the list, controls and alerts
   * change when the observer receives the added lap.
   */
  private void onLapClick( View v ) {
    if ( sessionId == noSessionId ) return;

    long now = System.currentTimeMillis();
    // When the last event is a stop, the lap is taken from that event rather than recorded fresh
    // at now.
    if ( session.getLastEvent().getType() == LapEvent.TYPE_STOP ) {
      viewModel.addLapFromEvent( now, session.getLastEvent(), sessionId );
    }
    else {
      viewModel.addLap( now, sessionId );
    }
    resetCountdown();
    if ( hapticFeedback ) {
      lapFab.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
    }
    if ( tonesEnabled ) {
      playClick( 0, 1.1f );
    }
  }

  /**
   * Swaps 0 and 1, so a stored 2 becomes 0. The choice is saved asynchronously with apply before
   * the new orientation is requested, so it is the one loadPreferences reads on the next create.
   */
  private void toggleOrientation() {
    // toggle orientation:
    if ( orientationPref == 0 ) {
      orientationPref = 1;
    }
    else {
      orientationPref = 0;
    }

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt( "orientation", orientationPref );
    editor.apply();


    if ( orientationPref == 0 ) {
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }
    else {
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    }
  }

  /**
   * Changing the full version preference recreates the activity. Each other matched key re-reads
   * only its own field; button size, screen lock and zero padding also update the views at once,
   * with the screen-lock change forcing an unlock. Keys that match nothing, such as the
   * orientation key saved above, are ignored.
   */
  private void onPreferenceChanged( String prefKey ) {
    if ( prefKey.equals( getString( R.string.pref_full_version ) ) ) {
      recreate();
    }
    else if ( prefKey.equals( getString( R.string.pref_lap_on_stop ) ) ) {
      lapOnStop = prefs.getBoolean( getString( R.string.pref_lap_on_stop ), getResources().getBoolean( R.bool.pref_default_lap_on_stop ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_button_haptic ) ) ) {
      hapticFeedback = prefs.getBoolean( getString( R.string.pref_button_haptic ), getResources().getBoolean( R.bool.pref_default_button_haptic ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_button_tones ) ) ) {
      tonesEnabled = prefs.getBoolean( getString( R.string.pref_button_tones ), getResources().getBoolean( R.bool.pref_default_button_tones ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_button_large ) ) ) {
      largeButtons = prefs.getBoolean( getString( R.string.pref_button_large ), getResources().getBoolean( R.bool.pref_default_button_large ) );
      resizeFabs();
    }
    else if ( prefKey.equals( getString( R.string.pref_side_buttons ) ) ) {
      sideButtons = prefs.getBoolean( getString( R.string.pref_side_buttons ), false );
    }
    else if ( prefKey.equals( getString( R.string.pref_countdown_start ) ) ) {
      countdownStart = prefs.getString( getString( R.string.pref_countdown_start ), getString( R.string.pref_default_countdown_off ));
    }
    else if ( prefKey.equals( getString( R.string.pref_speech_lap_num ) ) ) {
      speechLapNumber = prefs.getBoolean( getString( R.string.pref_speech_lap_num ), getResources().getBoolean( R.bool.pref_default_alert_lap_num ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_start_undo ) ) ) {
      startUndo = prefs.getBoolean( getString( R.string.pref_start_undo ), getResources().getBoolean( R.bool.pref_default_start_undo ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_lap_undo ) ) ) {
      lapUndo = prefs.getBoolean( getString( R.string.pref_lap_undo ), getResources().getBoolean( R.bool.pref_default_lap_undo ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_stop_undo ) ) ) {
      stopUndo = prefs.getBoolean( getString( R.string.pref_stop_undo ), getResources().getBoolean( R.bool.pref_default_stop_undo ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_flash_enabled ) ) ) {
      flashEnabled = prefs.getBoolean( getString( R.string.pref_flash_enabled ), getResources().getBoolean( R.bool.pref_default_alert_enabled ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_flash_type ) ) ) {
      flashType = prefs.getString( getString( R.string.pref_flash_type ), getString( R.string.pref_default_type ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_flash_trigger ) ) ) {
      flashTrigger = prefs.getString( getString( R.string.pref_flash_trigger ), getString( R.string.pref_default_trigger ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_flash_duration ) ) ) {
      flashDuration = prefs.getString( getString( R.string.pref_flash_duration ), getString( R.string.pref_default_flash_duration ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_flash_interval ) ) ) {
      flashInterval = Long.parseLong( prefs.getString( getString( R.string.pref_flash_interval ), getString( R.string.pref_default_interval ) ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_speech_enabled ) ) ) {
      speechEnabled = prefs.getBoolean( getString( R.string.pref_speech_enabled ), getResources().getBoolean( R.bool.pref_default_alert_enabled ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_speech_type ) ) ) {
      speechType = prefs.getString( getString( R.string.pref_speech_type ), getString( R.string.pref_default_type ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_speech_trigger ) ) ) {
      speechTrigger = prefs.getString( getString( R.string.pref_speech_trigger ), getString( R.string.pref_default_trigger ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_speech_interval ) ) ) {
      speechInterval = Long.parseLong( prefs.getString( getString( R.string.pref_speech_interval ), getString( R.string.pref_default_interval ) ) );
    }
    else if ( prefKey.equals( getString( R.string.pref_screenlock_enabled ) ) ) {
      screenLockEnabled = prefs.getBoolean( getString( R.string.pref_screenlock_enabled ), getResources().getBoolean( R.bool.pref_default_screenlock_enabled ) );
      toggleScreenLock( true );
    }
    else if ( prefKey.equals( getString( R.string.pref_show_zeros ) ) ) {
      showZeros = prefs.getBoolean( getString( R.string.pref_show_zeros ), getResources().getBoolean( R.bool.pref_default_show_zeros ) );
      refreshAll( true );
    }
  }

  /**
   * Shares the session as plain text formatted at the current display precision through the system
   * chooser.
   */
  private void shareSession() {
    String title = getString( R.string.share_title );
    String txtSession = TimeFormatter.formatSession( session, displayPrecision, getApplicationContext());
    Intent shareIntent = new Intent( Intent.ACTION_SEND);
    shareIntent.setType( "text/plain" );
    shareIntent.putExtra( Intent.EXTRA_SUBJECT, title );
    shareIntent.putExtra( Intent.EXTRA_TEXT, txtSession );
    startActivity( Intent.createChooser( shareIntent, getResources().getString( R.string.dialog_share_using ) ) );
  }

  private void showSnackbar( String msg, int duration ) {
    if ( snackbar != null && snackbar.isShown() ) {
      snackbar.dismiss();
    }
    // Anchored to the list pager and replaces any snackbar still showing.
    snackbar = Snackbar.make( listPager, msg, duration );
    snackbar.show();
  }

  /**
   * Also cancels any countdown. The undo action asks the view model to remove the given event; the
   * screen then changes through the observer, so an undone start arrives as a new session.
   */
  private void showUndoSnackbar( String msg, final LapEvent le ) {
    if ( snackbar != null && snackbar.isShown() ) {
      snackbar.dismiss();
    }
    resetCountdown();
    snackbar = Snackbar.make( listPager, msg, Snackbar.LENGTH_LONG );
    snackbar.setAction( getString( R.string.action_undo ), new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        viewModel.undo( le );
        if ( hapticFeedback ) {
          v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
        }
        if ( tonesEnabled ) {
          playClick( 0, 0.5f );
        }
      }
    } );
    snackbar.show();
  }

  /**
   * The order matters: the session id is read before super.onCreate, views, sounds and preferences
   * follow, and the view model is observed last, so every view and fragment the observer touches
   * already exists.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState ) {

    // session to show
    Intent i = getIntent();
    Bundle bundle = i.getExtras();
    // Bundle.getLong returns 0 when the key is absent, not the sentinel.
    sessionId = bundle.getLong( "uk.co.galvator.stopwatch2.sessionId" );

    if ( savedInstanceState != null ) {
      pendingRefresh = false;
      initialRefresh = false;
    }

    super.onCreate( savedInstanceState );

    setContentView( R.layout.main );
    mainContent = findViewById( R.id.main_content );
    // Kept hidden until applySession reveals it after the first session arrives.
    mainContent.setVisibility( View.GONE );

    countdownOverlay = findViewById( R.id.countdown_overlay );
    countdownText = findViewById( R.id.countdown_text );
    screenlockOverlay = findViewById( R.id.screenlock_overlay );
    flashOverlay = findViewById( R.id.flash_overlay );
    flashTextBig = findViewById( R.id.flash_text_big );
    flashTextSmallLeft = findViewById( R.id.flash_text_small_left );
    flashTextSmallRight = findViewById( R.id.flash_text_small_right );

    // sounds
    audioMgr = (AudioManager) getSystemService( AUDIO_SERVICE );
    originalVolume = audioMgr.getStreamVolume( AudioManager.STREAM_MUSIC );
    maxVolume = audioMgr.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
    volumeRatio = originalVolume / maxVolume;
    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    // Up to 10 streams on the music stream. Loading is asynchronous, and the listener sets
    // soundLoaded when a sample finishes.
    soundPool = new SoundPool( 10, AudioManager.STREAM_MUSIC, 0 );
    soundPool.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        soundLoaded = true;
      }
    } );
    clickSoundId = soundPool.load( this, R.raw.click1, 1 );
    beepSoundId = soundPool.load( this, R.raw.beep, 1 );

    prefs = PreferenceManager.getDefaultSharedPreferences( this );
    prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged( SharedPreferences sp, final String key ) {
        onPreferenceChanged( key );
      }
    };
    // The listener is registered before the first full read, and onDestroy unregisters it.
    prefs.registerOnSharedPreferenceChangeListener( prefsListener );
    loadPreferences();

    toolbar = findViewById( R.id.toolbar );
    setSupportActionBar( toolbar );
    actionBar = getSupportActionBar();
    actionBar.setTitle( "" );
    actionBar.setHomeButtonEnabled( true );
    actionBar.setDisplayHomeAsUpEnabled( true );
    actionBar.setDisplayShowTitleEnabled( false );

    resetLandscape = findViewById( R.id.reset_landscape);
    resetLandscape.setImageResource( R.drawable.ic_delete_forever_white_36dp );
    resetLandscape.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        showDeleteDialog();
      }
    } );

    rotateAnimation = AnimationUtils.loadAnimation( this, R.anim.rotate_icon );
    rotateAnimation.setRepeatCount( Animation.INFINITE );

    drawerLayout = findViewById( R.id.drawer_layout );
    drawerLayout.setEnabled( false );
    drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );

    // One detector serves the lock overlay and every display and list page; its only action is the
    // double-tap screen lock.
    gestureDetector = new GestureDetector( this, new DoubleTapListener() );

    // DISPLAYS
    View.OnTouchListener touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch( View v, MotionEvent event ) {
        return gestureDetector.onTouchEvent( event );
      }
    };
    screenlockOverlay.setOnTouchListener( touchListener );

    displayFragments = new ArrayList<>(  );

    // stats page is referenced for updates
    statsPage = new StatsFragment();
    // This order fixes tab and pager positions 0 to 3, which the session's topView setting stores.
    displayFragments.add( new StopwatchFragment() );
    displayFragments.add( new CountdownFragment());
    displayFragments.add( new LapsFragment());
    displayFragments.add( statsPage);

    // Creating the Tabs at run-time
    displayTabs = findViewById( R.id.display_tabs);
    displayTabs.setTabGravity(TabLayout.GRAVITY_FILL);

    for ( DisplayFragment f : displayFragments ) {
      f.setTouchListener( touchListener );
      displayTabs.addTab( displayTabs.newTab().setText( f.getTitle() ) );
    }

    // Initialise ViewPager
    displayPager = findViewById( R.id.display_view_pager);
    // Keeping every page alive lets the timers and observer call any display fragment directly,
    // not only the one on screen.
    displayPager.setOffscreenPageLimit( displayFragments.size() );
    displayAdapter = new DisplayPagerAdapter( getSupportFragmentManager() );

    // Binding the ViewPager to the Adapter
    displayPager.setAdapter( displayAdapter );

    // Control ViewPager swipes from tab-swipe
    displayPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener( displayTabs ) );

    //listen for when tab is selected from swipe
    displayTabs.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabReselected( TabLayout.Tab tab ) {
      }

      @Override
      public void onTabUnselected( TabLayout.Tab tab ) {
      }

      @Override
      public void onTabSelected( TabLayout.Tab tab ) {
        // Moves the pager, saves the position as the session's top view when a session exists, and
        // resizes the pager for that page.
        displayPager.setCurrentItem( tab.getPosition() );
        if ( session != null ) {
          session.getSettings().setTopView( tab.getPosition() );
          viewModel.update( session );
        }
        resizeDisplayPager( tab.getPosition() );
      }
    } );

    // Initialise background
    displayPager.setBackground( null );

    // A starting selection; applySession later selects the tab saved in the session.
    displayTabs.getTabAt( 0 ).select();

    // TABS
    View.OnTouchListener touchListenerTabs = new View.OnTouchListener() {
      @Override
      public boolean onTouch( View v, MotionEvent event ) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
          pressHeld = true;

          // dim the buttons if the press is still held after the delay
          Runnable dim = new Runnable() {
            @Override
            public void run() {
              if ( orientationPref == 1 && pressHeld ) {
                dimButtons();
              }
            }
          };
          handler.postDelayed( dim, longPressDelay );
        }
        else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
          pressHeld = false;
          restoreButtons();
        }
        return gestureDetector.onTouchEvent( event );
      }
    };


    listFragments = new ArrayList<>( );
    // This order fixes list positions 0 to 3, which the session's bottomView setting stores.
    listFragments.add( new LapListFragment() );
    listFragments.add( new SummaryListFragment() );
    listFragments.add( new StatsListFragment() );
    listFragments.add( new SplitListFragment() );

    // Creating the Tabs at run-time
    listTabs = findViewById( R.id.list_tabs);
    listTabs.setTabGravity(TabLayout.GRAVITY_FILL);

    for ( ListFragment f : listFragments ) {
      f.setTouchListener( touchListenerTabs );
      listTabs.addTab( listTabs.newTab().setText( f.getTitle() ) );
    }

    // Initialise ViewPager
    listPager = findViewById( R.id.list_view_pager );
    listPager.setOffscreenPageLimit( listFragments.size() );
    listAdapter = new ListPagerAdapter( getSupportFragmentManager() );

    // Binding the ViewPager to the Adapter
    listPager.setAdapter( listAdapter );

    // Control ViewPager swipe from tab-swipe
    listPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener( listTabs ) );

    listPager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
          }

          @Override
          public void onPageScrollStateChanged( int state ) {
          }

          @Override
          public void onPageSelected( int position ) {
            ListFragment f = (ListFragment) listAdapter.getItem( position );
            if ( f != null && session != null ) {
              // A failed scroll is logged and reported to Crashlytics, then swallowed, so page
              // changes go on.
              try {
                f.scrollToIndex( scrollPosition );
              }
              catch ( Exception e ) {
                FirebaseCrashlytics.getInstance().log( "Exception: onPageSelected fragment.scrollTo" );
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }
          }
        }
    );

    //listen for when tab is selected from swipe
    listTabs.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabReselected( TabLayout.Tab tab ) {
      }

      @Override
      public void onTabUnselected( TabLayout.Tab tab ) {
      }

      @Override
      public void onTabSelected( TabLayout.Tab tab ) {
        // The page shows the session before the pager moves to it, then the position is saved as
        // the session's bottom view.
        int listPosition = tab.getPosition();
        ListFragment f = (ListFragment) listAdapter.getItem( listPosition );
        if ( f != null && session != null) {
          f.showSession( session );
        }
        listPager.setCurrentItem( listPosition );
        if ( session != null ) {
          session.getSettings().setBottomView( listPosition );
          viewModel.update( session );
        }
      }
    } );

    listTabs.getTabAt( 0 ).select();

    // ensure flags all set and all displays refreshed
    refreshAll( false );

    startFab = findViewById( R.id.fab_start );
    startFab.setHapticFeedbackEnabled(true);

    // size follows the large buttons preference
    setFabSize( startFab );

    // Acts on ACTION_DOWN rather than on a click and consumes every event. Under the screen lock
    // nothing happens; during a countdown the press cancels it, otherwise it starts.
    startFab.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN ) {
          if ( ! screenLocked ) {
            if ( countdownRunning ) {
              resetCountdown();
            }
            else {
              onStartClick( view );
            }

          }
        }
        return true;
      }
    });

    stopFab = findViewById( R.id.fab_stop );
    stopFab.setHapticFeedbackEnabled(true);
    setFabSize( stopFab );
    // Stop and lap also fire on press, not release, and are ignored under the screen lock.
    stopFab.setOnTouchListener( new View.OnTouchListener() {
      @Override
      public boolean onTouch( View view, MotionEvent motionEvent ) {
        if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
          if ( ! screenLocked ) onStopClick( view );
        }
        return true;
      }
    } );

    lapFab = findViewById( R.id.fab_lap );
    lapFab.setHapticFeedbackEnabled( true );
    setFabSize( lapFab );
    lapFab.setOnTouchListener( new View.OnTouchListener() {
      @Override
      public boolean onTouch( View view, MotionEvent motionEvent ) {
        if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
          if ( !screenLocked ) onLapClick( view );
        }
        return true;
      }
    } );

    // ViewModelProviders keeps the view model for the activity's lifetime, including configuration
    // changes; init is given the session to load.
    viewModel = ViewModelProviders.of( this ).get( SessionViewModel.class );
    viewModel.init( sessionId );
    viewModel.getSession().observe( this, new Observer<Session>() {
      @Override
      public void onChanged( Session s ) {
        // Every change, including the ones this screen causes by saving tab, lock or precision
        // settings, passes through here.
        session = s;
        // stop the lap icon flashing
        lapFab.clearAnimation();
        if ( session != null ) {
          // If getLaps throws IllegalStateException, the error is reported and an empty Session takes
          // its place, so the screen still renders.
          try {
            session.getLaps();
          }
          catch ( IllegalStateException e ) {
            FirebaseCrashlytics.getInstance().log( "IllegalStateException: getLaps() failure" );
            FirebaseCrashlytics.getInstance().recordException(e);
            session = new Session();
          }

          // Common settings are applied first; the branches below only choose controls, list
          // refreshes and prompts for the session's state.
          applySession( session );

          if ( session.isNew() ) {
            // An undone start leaves the session new without onStopClick, so the timer stops here.
            running = false;
            stopDisplayTimer();
            resetDisplays();
            refreshCurrentListFragment();
          }
          else if ( session.isRunning() ) {
            // startDisplayTimer sets running, so later updates in the same run do not restart the
            // display timer.
            if ( ! running ) startDisplayTimer();
            // A running session whose latest event is a fresh lap gets the lap alerts, the running
            // controls, the new lap appended to the list and a lap undo prompt.
            if ( session.isNewLap() ) {
              flashOnLap();
              speakLapDetails();
              showRunningControls();
              updateCurrentListPage();
              offerLapUndo( session.getLastLap(), session.getLastEvent() );
            }
            else {
              showStartedControls();
              refreshCurrentListFragment();
              // Only a start made moments ago gets the undo prompt, not a running session opened
              // later.
              if ( isQuickStart() ) {
                offerStartUndo( session.getLastEvent() );
              }
            }
          }
          else if ( session.isStopped() ) {
            // A stopped session gets the stopped controls, a full list refresh and, when enabled,
            // a stop undo prompt.
            showStoppedControls();
            refreshCurrentListFragment();
            offerStopUndo( session.getLastEvent() );
          }
        }
      }
    });
  }


  /**
   * Receives each billing check. Premium users get premium set and onBillingReady called; others
   * get onNotPremium, which runs before premium is cleared and so still sees the previous value.
   */
  public class PremiumBillingListener implements BillingManager.BillingListener  {

    @Override
    public void onBillingChecked( BillingResult result, Purchase purchase, boolean isPremium, boolean isAvailable ) {

      if ( isPremium ) {
        premium = true;
        FirebaseCrashlytics.getInstance().log( "billing - isPremium " );
        HistoryItemActivity.this.onBillingReady();
      }
      else {
        HistoryItemActivity.this.onNotPremium();
        premium = false;
        FirebaseCrashlytics.getInstance().log( "billing - isAvailable for purchases " );
      }
    }
  }


  protected void onBillingReady() {
    // startTtsCheck sets ttsChecked, so the voice data check runs once per activity even
    // though billing is recreated on every resume.
    if ( ! ttsChecked ) {
      startTtsCheck();
    }
  }

  /**
   * Empty here; protected, so a subclass can react to a non-premium result.
   */
  protected void onNotPremium() {
  }

  /**
   * When voice data passes, the engine is built and, once ready, uses the device locale if the
   * engine has it and TimeFormatter supports it, otherwise UK, US or generic English, falling back
   * to the device locale. Initialisation failure shows a snackbar, and a failed check launches the
   * voice data installer.
   */
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    if ( requestCode == AppConstants.REQUEST_TTS_DATA_CHECK ) {
      if ( resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS ) {
        ttsEngine = new TextToSpeech( getApplicationContext(), new TextToSpeech.OnInitListener() {
          @Override
          public void onInit( int status ) {
            if ( status != TextToSpeech.ERROR ) {
              // isLanguageAvailable returns zero or more for available languages and negative
              // values for missing or unsupported ones.
              if ( ttsEngine.isLanguageAvailable( Locale.getDefault() ) >= 0 && TimeFormatter.isLocaleSupported( Locale.getDefault() ) ) {
                ttsEngine.setLanguage( Locale.getDefault() );
              }
              else if ( ttsEngine.isLanguageAvailable( Locale.UK ) >= 0 ) {
                ttsEngine.setLanguage( Locale.UK );
              }
              else if ( ttsEngine.isLanguageAvailable( Locale.US ) >= 0 ) {
                ttsEngine.setLanguage( Locale.US );
              }
              else if ( ttsEngine.isLanguageAvailable( Locale.ENGLISH ) >= 0 ) {
                ttsEngine.setLanguage( Locale.ENGLISH );
              }
              else {
                ttsEngine.setLanguage( Locale.getDefault() );
              }
            }
            else {
              showSnackbar( getString( R.string.snackbar_speach_unavailable ), Snackbar.LENGTH_LONG );
            }
          }
        } );
      }
      else {
        // start up voice data install service if we don't have it
        Intent dataIntent = new Intent();
        dataIntent.setAction( TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA );
        startActivity( dataIntent );
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate( R.menu.menu_history_item, menu );

    // The items are kept so lock, unlock and button-visibility changes can update them later.
    displayLockItem = menu.findItem( R.id.action_display_lock );
    displayUnlockItem = menu.findItem( R.id.action_display_unlock );

    buttonVisItem = menu.findItem( R.id.action_button_vis );
    orientationItem = menu.findItem( R.id.action_orientation );

    // now set items visibility if required
    if ( orientationPref == 1 ) {
      // The orientation icon shows the orientation a tap will switch to.
      orientationItem.setIcon( getResources().getDrawable( R.drawable.ic_phone_rotate_portrait_white_36dp ) );
      displayUnlockItem.setVisible( false );
      displayLockItem.setVisible( false );
    }
    else {
      orientationItem.setIcon( getResources().getDrawable( R.drawable.ic_phone_rotate_landscape_white_36dp ) );
      displayLockItem.setVisible( !displayLocked );
      displayUnlockItem.setVisible( displayLocked );
    }

    shareItem = menu.findItem( R.id.action_share );
    settingsItem = menu.findItem( R.id.action_settings );

    displayLockItem.setVisible( !displayLocked );
    displayUnlockItem.setVisible( displayLocked );

    super.onCreateOptionsMenu( menu );
    return true;
  }

  /**
   * The display and refresh timers are already stopped in onPause; this cancels any countdown,
   * frees the sound pool, detaches the preference listener and shuts down speech.
   */
  @Override
  protected void onDestroy() {
    Log.w( getClass().getName(), "onDestroy" );
    resetCountdown();
    if ( soundPool != null ) soundPool.release();
    prefs.unregisterOnSharedPreferenceChangeListener( prefsListener );
    if ( ttsEngine != null ) {
      ttsEngine.stop();
      ttsEngine.shutdown();
    }

    super.onDestroy();
  }

  /**
   * With side buttons on, volume up stops a running session or otherwise starts one, and volume
   * down laps only while running with a session and an enabled lap button. Both keys are then
   * consumed, the screen lock does not block them, and with side buttons off they return false.
   */
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )  {
    if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
      if ( sideButtons ) {
        if ( running ) {
          onStopClick( null );
        }
        else {
          onStartClick( null );
        }
      }
      else {
        return false;
      }
      return true;
    }
    else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
      if ( sideButtons ) {
        if ( running && session != null && lapFab.isEnabled() ) {
          onLapClick( null );
        }
      }
      else {
        return false;
      }
      return true;
    }
    else if ( ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) || ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) )
      return true;
    else
      return super.onKeyDown( keyCode, event );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    // Each handled item returns true; the home button acts as back.
    switch ( item.getItemId() ) {
      case R.id.action_button_vis:
        toggleButtonVisibility();
        return true;
      case R.id.action_display_lock:
        showDisplayLocked( true );
        return true;
      case R.id.action_display_unlock:
        showUnlockedDisplay( true );
        return true;
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.action_delete:
        showDeleteDialog();
        return true;
      case R.id.action_share:
        shareSession();
        return true;
      case R.id.action_orientation:
        toggleOrientation();
        return true;
      case R.id.action_display_precision:
        cyclePrecision();
        return true;
      default:
        return super.onOptionsItemSelected( item );
    }
  }

  /**
   * running stays true, so onResume restarts the display tick for a session still running.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if ( displayTimer != null )  stopDisplayTimer();
    if ( refreshTimer != null )  stopRefreshTimer();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.w( getClass().getName(), "billing start " );
    // A new BillingManager is built on each resume, and its listener may set premium again.
    billing = new BillingManager( this, new PremiumBillingListener() );

    // Re-applies and saves the stored lock state, since the display may have been rebuilt while
    // paused.
    applyLockState( false );

    Log.w( getClass().getName(), "onReset invoke: " );
    if ( running ) startDisplayTimer();

    startRefreshTimer();
  }

  @Override
  public void onSaveInstanceState( Bundle savedInstanceState ) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState( savedInstanceState );
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Makes both pagers ask their adapters for the pages again.
    notifyAdapters();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Serves the prebuilt display fragments by position instead of creating new ones.
   */
  public class DisplayPagerAdapter extends FragmentPagerAdapter {

    public DisplayPagerAdapter( FragmentManager fm ) {
      super( fm );
    }

    @Override
    public int getCount() {
      return displayFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
      return displayFragments.get(position);
    }

    @Override
    public long getItemId(int position) {
      return System.currentTimeMillis();
    }
  }

  public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Returning true from onDown lets the detector follow the gesture through to a second tap.
     */
    @Override
    public boolean onDown( MotionEvent e ) {
      return true;
    }

    @Override
    public boolean onDoubleTap( MotionEvent e ) {
      toggleScreenLock( false );
      return true;
    }
  }

  /**
   * Serves the prebuilt list fragments by position, so getItem returns the same objects
   * currentListFragment uses.
   */
  public class ListPagerAdapter extends FragmentPagerAdapter {

    public ListPagerAdapter( FragmentManager fm ) {
      super( fm );
    }

    @Override
    public int getCount() {
      return listFragments.size();
    }

    @Override
    public Fragment getItem ( int position ) {
      return listFragments.get( position );
    }

    @Override
    public long getItemId( int position ) {
      return System.currentTimeMillis();
    }
  }

}
