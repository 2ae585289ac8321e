// Stand-in for Google Mobile Ads' AdRequest: there is no ad server here, so a request carries
// nothing and every load answers ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code every load reports: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /** Adds a test device; with no ad server it changes nothing. */
        public Builder b(String deviceId) {
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
