/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: the smart banner size, whose height follows the screen
 * height (32dp, 50dp or 90dp).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    // A full width banner whose height depends on the screen height
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    // Height of a smart banner on this screen, in pixels
    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        float screenHeightDp = metrics.heightPixels / density;
        int heightDp;
        if (screenHeightDp <= 400) {
            heightDp = 32;
        } else if (screenHeightDp <= 720) {
            heightDp = 50;
        } else {
            heightDp = 90;
        }
        return Math.round(heightDp * density);
    }
}
