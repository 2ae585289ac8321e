// Stand-in for Google Mobile Ads' AdListener: the callbacks of an ad, each a no-op to override.
package com.google.android.gms.ads;

/**
 * Lacks the library's onAdClosed and onAdClicked callbacks.
 */
public abstract class AdListener {

    /** An ad has loaded. */
    public void onAdLoaded() {
    }

    /** An ad has opened. */
    public void onAdOpened() {
    }

    /** Loading failed, with an error code such as AdRequest.ERROR_CODE_NO_FILL. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
