/*
 * Robolectric tests that drive real views. The first checks that CustomViewPager ignores a swipe
 * while paging is turned off and follows the same swipe once paging is turned on. The second
 * clicks the lap-on-stop checkbox row in SettingsActivity's list and checks that the default
 * shared preferences then hold true under that key's string. Both tests build an activity through
 * Robolectric and set up its content before acting on it.
 */
package uk.co.galvator.stopwatch2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.co.galvator.stopwatch2.view.components.CustomViewPager;
import uk.co.galvator.timer.laptimer.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void pagerIgnoresSwipesWhilePagingIsDisabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        // Two bare pages are enough for one left swipe to move from item 0 to item 1. With a
        // single page, nothing could show that the swipe was accepted.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        activity.setContentView(pager);
        // Runs the main-looper work that setContentView leaves pending, so the pager is laid out
        // and has its pages before any gesture reaches it.
        ShadowLooper.idleMainLooper();
        pager.setPagingEnabled(false);
        // With paging off, this swipe must leave the pager on item 0. The identical swipe after
        // paging is enabled must reach item 1, which shows that the flag alone decides.
        Gestures.swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        pager.setPagingEnabled(true);
        Gestures.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void settingsStoreAClickedCheckBoxUnderTheKeyTheActivitiesRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String key = activity.getString(R.string.pref_lap_on_stop);
        CheckBoxPreference preference = (CheckBoxPreference) activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter items = list.getAdapter();
        // performItemClick needs the row's list position, which the key does not give, so the
        // adapter is scanned for the preference object itself.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                list.performItemClick(null, i, items.getItemId(i));
            }
        }
        // The default is false, so this passes only if the click really stored true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));
    }
}
