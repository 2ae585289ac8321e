// Stand-in for Google Mobile Ads' InterstitialAd: with no ad server nothing ever loads; every load
// fails with "no fill", reported later on the main looper to the listener set by then.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** With no ad server the unit id is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        request.answer(() -> adListener);
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        // The library returns true once onAdLoaded has been called.
        return false;
    }

    /** Shows the loaded ad; there never is one, so nothing happens. */
    public void show() {
    }
}
