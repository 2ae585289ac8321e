// Stand-in for Google Mobile Ads' AdRequest: there is no ad server here, so a request carries
// nothing and every load answers ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class AdRequest {
    /** The error code every load reports: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Answers a load with no fill, later on the main looper, to the listener set by then. */
    void answer(Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.get() != null) {
                listener.get().onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static final class Builder {

        /** Adds a test device; with no ad server it changes nothing. */
        public Builder addTestDevice(String deviceId) {
            // The library marks this device to receive test ads; this stub drops the id.
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
