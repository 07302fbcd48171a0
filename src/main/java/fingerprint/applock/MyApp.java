/*
 * Keeps the running Application in a static field for MyApp.getInstance() and owns one
 * interstitial ad that screens share. onCreate builds the ad and starts loading it unless the
 * "hideAd" preference is true. Each time the ad is closed, its listener loads the next one. showAd
 * shows only an ad that has finished loading, and releaseAd drops it so later load and show calls
 * do nothing.
 */
package fingerprint.applock;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.wazirdevs.fingerprintlock.R;

public class MyApp extends Application {


    private static MyApp instance;
    private InterstitialAd interstitialAd;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApp getInstance() {

        return instance;
    }


    /**
     * This is a no-op while the ad is null, which is the case when ads are hidden or have been
     * released.
     */
    public void loadAd() {
        if (interstitialAd != null)
            interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    /**
     * If show throws a RuntimeException, the ad is rebuilt with the given context, the same unit
     * id and the same reload-on-close listener, and loading restarts; nothing is shown on that
     * call.
     */
    public void showAd(Context c) {

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            try {
                interstitialAd.show();
            } catch (RuntimeException e) {
                interstitialAd = new InterstitialAd(c);
                interstitialAd.setAdUnitId(getResources().getString(R.string.intertitial));

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadAd();
                        super.onAdClosed();
                    }
                });

                loadAd();
            }
        }
    }

    public void releaseAd(){
        interstitialAd = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // With "hideAd" true, interstitialAd stays null, so loadAd and showAd never touch an ad.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideAd", false)) {

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.intertitial));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                    super.onAdClosed();
                }
            });

            loadAd();
        }

    }
}
