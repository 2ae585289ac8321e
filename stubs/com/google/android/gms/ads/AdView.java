// Stand-in for Google Mobile Ads' banner AdView: an empty view in the layout. With no ad server
// every load fails with "no fill", reported later on the main looper to the listener set by then.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the library, nothing checks that ad size and unit id were set first.
     */
    public void loadAd(AdRequest request) {
        request.answer(() -> adListener);
    }
}
