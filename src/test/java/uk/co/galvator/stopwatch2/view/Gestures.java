/*
 * Static helpers for the view tests: synthetic touch sequences dispatched straight to a view, and
 * a reset of static state that would otherwise carry over between Robolectric tests. All events of
 * one sequence share one down time, so each sequence reads as a single gesture.
 */
package uk.co.galvator.stopwatch2.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.util.ReflectionHelpers;

/** Touches and test-state resets shared by the view tests. */
final class Gestures {

    private Gestures() {
    }

    /** Presses the button as a finger does: down, then up; the app's buttons act on the down. */
    static void press(Activity activity, int buttonId) {
        long now = SystemClock.uptimeMillis();
        View button = activity.findViewById(buttonId);
        // Both events land at (10, 10) inside the button, with the up coming 50 ms after the down.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Drags a finger from right to left across the view. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 25 px each carry the finger from x 300 to x 50 along y 50 over 100 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    static void forgetViewModelFactory() {
        // The factory keeps the first test's Application, and with it that test's database.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }
}
