/*
 * Launches the app's main screen, times a short session with real waits of 2.5 s, 1.5 s and 1 s
 * between Start, Lap and Stop, and saves a picture of the resulting window. NATIVE graphics mode
 * makes draw() render real pixels into the bitmap, which is sized to the decor view and written as
 * a PNG; PNG is lossless, so the quality argument of 100 has no effect on it. The activity is
 * taken through pause, stop and destroy at the end.
 */
package uk.co.galvator.stopwatch2.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import uk.co.galvator.timer.laptimer.R;

/**
 * Starts the app in its host, Robolectric: launches MainActivity, presses Start, Lap and Stop as a
 * person would, and writes the window to target/start-app.png. Not run by `mvn test`; run it with
 * `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        press(activity, R.id.fab_start, 2500);
        press(activity, R.id.fab_lap, 1500);
        press(activity, R.id.fab_stop, 1000);
        View window = activity.getWindow().getDecorView();
        // The decor view has its size from the layout done by setup(), so the bitmap matches the
        // window; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }

    private static void press(MainActivity activity, int buttonId, long after) throws InterruptedException {
        Gestures.press(activity, buttonId);
        // The app times with the real clock: wait, then let the main looper catch up.
        Thread.sleep(after);
        // idleMainLooper runs only the work already due, so the display shows the times from the
        // real clock.
        ShadowLooper.idleMainLooper();
    }
}
