/*
 * Base activity that reads the night-theme preference and applies the matching theme before
 * super.onCreate, so every view is created with it; isNight reports the choice.
 */
package com.nv95.fbchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Поддержка темной темы
 */
public abstract class ThemedActivity extends AppCompatActivity {

    private boolean night=true;

    protected boolean isNight(){
        return night;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        night= SettingsActivity.getSettings(getApplicationContext()).nightTheme;
        setTheme(night ? R.style.AppTheme_Night : R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
