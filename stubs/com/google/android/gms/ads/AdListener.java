// Stand-in for the ad service's listener (the ad service is not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {

    /** An ad finished loading. */
    public void onAdLoaded() {
    }

    /** A full-screen ad was closed. */
    public void onAdClosed() {
    }
}
