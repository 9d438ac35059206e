/*
 * Small replacement for the app-rating library, which is not available here:
 * counts the starts of the app in its own SharedPreferences, so that
 * RateDialogHelper knows when to ask for a rating.
 */
package com.banana.lib;

import android.content.Context;
import android.content.SharedPreferences;

public final class LibInitializer {

    static final String PREFS_NAME = "com.banana.lib.PREFS";
    static final String KEY_START_COUNT = "START_COUNT";

    private LibInitializer() {
    }

    // Counts one start of the app (called from a background thread)
    public static void initialize(Context context) {
        synchronized (LibInitializer.class) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int count = prefs.getInt(KEY_START_COUNT, 0);
            prefs.edit().putInt(KEY_START_COUNT, count + 1).commit();
        }
    }
}
