/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: a banner view that stays empty and answers every load with
 * 'no fill'.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    // Used when the view is inflated from layout XML
    public AdView(Context context, AttributeSet attrs) {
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
