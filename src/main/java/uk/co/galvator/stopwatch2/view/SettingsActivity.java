/*
 * Shows the preference screen defined in R.xml.preferences; PreferenceActivity writes each change
 * to the default SharedPreferences, where the other screens read it.
 */
package uk.co.galvator.stopwatch2.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import uk.co.galvator.timer.laptimer.R;

/**
 * Edits the preferences that MainActivity and HistoryItemActivity read, in the default
 * SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
