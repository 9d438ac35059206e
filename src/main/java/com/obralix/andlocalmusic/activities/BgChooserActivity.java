package com.obralix.andlocalmusic.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obralix.andlocalmusic.R;

/**
 * Lets the user pick the player wallpaper. The choice is saved and returned as a drawable
 * resource id; backing out returns nothing, so the player keeps its wallpaper.
 */
public class BgChooserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_chooser);

        setupWallpaper(R.id.iv_bg_1, R.drawable.bg1);
        setupWallpaper(R.id.iv_bg_2, R.drawable.bg2);
        setupWallpaper(R.id.iv_bg_3, R.drawable.bg3);
    }

    private void setupWallpaper(int viewId, final int wallpaperId) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the choice for the next time the player opens
                SharedPreferences.Editor editor = getSharedPreferences("com.obralix.andlocalmusic.WALLPAPER_PREF", 0).edit();
                editor.putInt("WALLPAPER_INDEX", wallpaperId);
                editor.apply();

                // Return it to the player
                setResult(RESULT_OK, new Intent().putExtra("SELECTED_WALLPAPER", wallpaperId));
                finish();
            }
        });
    }
}
