/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: what the banner and native ad views share, a view that stays
 * empty and answers every load with 'no fill'.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

abstract class BaseAdView extends FrameLayout {

    private AdListener adListener;

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
}
