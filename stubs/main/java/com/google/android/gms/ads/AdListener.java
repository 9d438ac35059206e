/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: the listener that ad views and interstitials report to.
 * Every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    // Called when an ad has been loaded
    public void onAdLoaded() {
    }

    // Called when no ad could be loaded
    public void onAdFailedToLoad(int errorCode) {
    }

    // Called when a full screen ad is closed
    public void onAdClosed() {
    }
}
