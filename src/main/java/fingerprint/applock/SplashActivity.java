/*
 * Acts as the entry screen. When the "hideAd" preference is true, it goes straight to MainActivity
 * and finishes. Otherwise it shows an animated full-screen splash. After 4000 ms it opens
 * MainActivity and finishes, and 500 ms after that it asks MyApp to show the interstitial ad. The
 * handler and the hand-over runnable are kept in fields so onStop can cancel the pending hand-over
 * and onRestart can post it again.
 */
package fingerprint.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.wazirdevs.fingerprintlock.R;

public class SplashActivity extends AppCompatActivity {
    private View splashView;
    SharedPreferences prefs;
    private Handler mhandler;
    private Runnable handOver;

    private void hideSystemUi() {
        // The immersive flags need API 19, so older devices keep the normal system bars.
        if (Build.VERSION.SDK_INT >= 19) {
            splashView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // On this path no layout is set and mhandler stays null, so onStop and onRestart do
        // nothing.
        if (prefs.getBoolean("hideAd", false)) {

            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_splash);
            splashView = findViewById(R.id.ivSplash);

            hideSystemUi();

            View logoView = findViewById(R.id.ivlogo);
            View tv = findViewById(R.id.ivText);
            logoView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_text_translate_down));
            tv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lock_fade_in));

            mhandler = new Handler();
            // The runnable is assigned to handOver as it is posted, so the same object can later
            // be removed and re-posted.
            mhandler.postDelayed(handOver = new Runnable() {

                @Override
                public void run() {

                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                    finish();
                    // This runs after the splash has finished, so the application context is
                    // passed. showAd does nothing if no ad has loaded yet.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            MyApp.getInstance().showAd(SplashActivity.this.getApplicationContext());

                        }
                    }, 500);


                }
            }, 4000);

        }
    }

    // Leaving the splash drops the pending hand-over; coming back to it starts the 4000 ms again.
    @Override
    protected void onStop() {
        if (mhandler != null) mhandler.removeCallbacks(handOver);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mhandler != null) mhandler.postDelayed(handOver, 4000);
    }


}
