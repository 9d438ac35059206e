/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: a native express ad view that stays empty and answers every load with
 * 'no fill'.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context, null);
    }

    // Used when the view is inflated from layout XML
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
