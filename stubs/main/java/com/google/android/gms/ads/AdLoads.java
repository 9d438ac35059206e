/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: the shared answer to every load, a 'no fill' failure posted
 * to the main looper, as on a device without the ad service.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoads {

    // Gives the listener set on an ad at the time the answer is delivered
    interface ListenerSource {
        AdListener getListener();
    }

    private AdLoads() {
    }

    // Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to whatever listener is set then
    static void answerNoFill(final ListenerSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.getListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
