/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: a full screen ad that is never loaded; every load is
 * answered with 'no fill' and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    // There is no ad service to ask, so the unit id is not needed
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    // No ad is ever available: the listener is told so later on the main thread
    public void loadAd(AdRequest request) {
        AdLoads.answerNoFill(new AdLoads.ListenerSource() {
            @Override
            public AdListener getListener() {
                return adListener;
            }
        });
    }

    // Nothing is ever loaded
    public boolean isLoaded() {
        return false;
    }

    // Nothing to show
    public void show() {
    }
}
