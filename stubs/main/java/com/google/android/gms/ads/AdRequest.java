/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not
 * available here: an ad request carries nothing, and every load made with it
 * is answered with ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    // The ad service had no ad to fill the request with
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    // Builds an (empty) ad request
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
