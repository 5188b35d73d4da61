/*
 * Loads the preference screen, writes the memory summary onto MEMORY_KEY, and registers this
 * activity as click listener for the four action preferences. A single onPreferenceClick then
 * switches on the key to open the filter screen or to run Utilities' tips, share or more-games
 * action.
 */
package com.solladex.callrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.solladex.callrecorder.utils.Constants;
import com.solladex.callrecorder.utils.Utilities;

/**
 * The settings, from res/xml/preferences. Opened with show_tips_dialog it shows the tips at once.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Every key here must exist in res/xml/preferences; otherwise findPreference returns null and
     * onCreate fails on it.
     */
    private static final String[] ACTION_KEYS = {
            Constants.FILTER_KEY, Constants.TIPS_KEY, Constants.SHARE_KEY, Constants.MORE_GAMES_KEY};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference(Constants.MEMORY_KEY).setSummary(Utilities.getMemorySummary(this));
        for (String key : ACTION_KEYS) {
            findPreference(key).setOnPreferenceClickListener(this);
        }

        if (getIntent().getBooleanExtra(Constants.SHOW_TIPS, false)) {
            Utilities.showTips(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The keys are compile-time constants, so they can serve as switch labels. Only
        // ACTION_KEYS are registered, and each click is reported as handled by returning true.
        switch (preference.getKey()) {
            case Constants.FILTER_KEY:
                startActivity(new Intent(this, FilterContactsActivity.class));
                break;
            case Constants.TIPS_KEY:
                Utilities.showTips(this);
                break;
            case Constants.SHARE_KEY:
                Utilities.share(this);
                break;
            case Constants.MORE_GAMES_KEY:
                Utilities.moreGames(this);
                break;
        }
        return true;
    }
}
