// Stand-in for the ad service's request (the ad service is not rebuilt here).
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Builds a request that carries nothing, unlike the real builder, which collects targeting
         * and test-device settings.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
