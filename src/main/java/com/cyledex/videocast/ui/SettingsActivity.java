package com.cyledex.videocast.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyledex.videocast.ui.preferences.PreferenceFragment;

/**
 * Hosts the settings; the fragment sets RESULT_OK once a setting changes.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferenceFragment())
                    .commit();
        }
    }
}
