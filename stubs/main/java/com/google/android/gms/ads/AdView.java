/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: a banner view that stays empty and answers every load with
 * 'no fill'.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context, null);
    }

    // Used when the view is inflated from layout XML
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
