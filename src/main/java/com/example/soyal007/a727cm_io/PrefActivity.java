/*
 * Shows the preference screen from R.xml.pref; each edited value is saved as a string in the
 * default shared preferences, where MainActivity reads it.
 */
package com.example.soyal007.a727cm_io;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the module's "IP" and "Port" and the DI/DO names, kept as strings in the
 * default shared preferences that MainActivity reads.
 */
public class PrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
    }
}
