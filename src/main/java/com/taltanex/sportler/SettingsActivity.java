package com.taltanex.sportler;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.taltanex.sportler.fragments.PreferenceFragment;

/**
 * Hosts the preference screen. The preferences are applied again when it closes.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferenceFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            SportlerApplication.readPreferences(getApplicationContext());
        }
    }
}
