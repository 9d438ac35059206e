/*
 * Shows one checkbox bound to a stored boolean and writes every toggle straight back, so the value
 * is kept as soon as it changes and leaving the screen needs no save step.
 */
package com.obralix.andlocalmusic.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.obralix.andlocalmusic.R;

/**
 * Holds the "exit without asking" setting that MainActivity reads on back.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Back button
        ImageButton backButton = (ImageButton) findViewById(R.id.ib_settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Show the saved value before listening, so setting it does not write it back
        CheckBox exitAppBox = (CheckBox) findViewById(R.id.cb_settings_exit_app);
        // Mode 0 is MODE_PRIVATE; the file name and key must match the ones the reader of this
        // setting uses, and a missing key reads as false, so the box starts unticked until the
        // user ticks it once.
        SharedPreferences exitAppPref = getSharedPreferences("com.obralix.andlocalmusic.EXIT_APP_PREF", 0);
        exitAppBox.setChecked(exitAppPref.getBoolean("EXIT_APP_SEL", false));
        exitAppBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("com.obralix.andlocalmusic.EXIT_APP_PREF", 0).edit();
                // apply() writes in the background, so leaving right after a tap does not wait on
                // disk.
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
    }
}
