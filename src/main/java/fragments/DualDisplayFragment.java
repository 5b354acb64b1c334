/*
 * Only swaps in a two-line layout; all drawing stays in DisplayFragment.
 */
package fragments;

import uk.co.galvator.timer.laptimer.R;

/**
 * A display page of two lines, for which the upper pager grows to display_height_dual.
 */
public abstract class DualDisplayFragment extends DisplayFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_dual_display;
    }
}
