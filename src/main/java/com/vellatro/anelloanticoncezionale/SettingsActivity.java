/*
 * Shows the preference screen from R.xml.preferences and listens to the default shared preferences
 * for as long as the activity exists. When the buy switch or the days-before value changes, it
 * drops the cached events and recomputes the next dates and the alarms.
 */
package com.vellatro.anelloanticoncezionale;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.vellatro.anelloanticoncezionale.model.EventManager;

import java.text.ParseException;

/**
 * Impostazioni dell'app: data di inizio, calendario, animazione e promemoria di acquisto
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The listener is registered here and unregistered in onDestroy, so it stops when the
        // activity is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Il promemoria di acquisto e la lista dei prossimi eventi seguono switch_buy e days_buy
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("switch_buy".equals(key) || "days_buy".equals(key)) {
            // Clearing comes first, so events built with the old buy setting are dropped before
            // the alarms are reset.
            EventManager.getInstance().clearEvents();
            try {
                // setNotification parses the start date before it touches any alarm. A
                // ParseException therefore leaves the alarms as they were, and the error is only
                // printed.
                new Utility().setNotification(this);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
