/*
 * Keeps the formatting and touch settings in fields so they last until a view exists, and calls
 * the subclass's redraw whenever one changes. onViewCreated installs the kept listener and draws,
 * so settings made earlier reach the new view. format is the one route by which subclasses turn
 * milliseconds into text.
 */
package fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import util.TimeFormatter;

/**
 * What display and list pages share: the precision and showZeros their times are formatted with,
 * a touch listener for their root view, and a tab title. Setters may be called before the view
 * exists; the page keeps the values and draws them once it does.
 */
public abstract class TimeFragment extends Fragment {

    /**
     * Stays 2 until setPrecision is called, matching the precision of a new Session.
     */
    protected int precision = 2;
    protected boolean showZeros;
    private View.OnTouchListener touchListener;

    /**
     * The string resource id of the tab's text.
     */
    public abstract int getTitle();

    /**
     * Draws the kept values into the view; does nothing while there is no view.
     */
    protected abstract void redraw();

    public void setPrecision(int precision) {
        this.precision = precision;
        // Redraws at once; with no view, redraw returns and onViewCreated draws later.
        redraw();
    }

    public void setShowZeros(boolean showZeros) {
        this.showZeros = showZeros;
        redraw();
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        if (getView() != null) {
            getView().setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view needs the listener again, since it is not the view that received an
        // earlier one.
        view.setOnTouchListener(touchListener);
        redraw();
    }

    protected String format(long ms) {
        return TimeFormatter.formatTime(ms, precision, showZeros);
    }
}
