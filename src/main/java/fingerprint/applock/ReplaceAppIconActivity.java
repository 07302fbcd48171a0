/*
 * Lets the user choose which of six launcher components of this package is enabled, so the app
 * shows up under a different icon. The enabled component's class name is kept in selectedComponent
 * and in the "cmpName" preference. onCreate reads that name, defaulting to SplashActivity, and
 * ticks the matching frame. A tap disables the current component, moves the tick and
 * selectedComponent to the tapped frame's component, enables it and saves its name. onStop
 * schedules a check one second later that closes this screen, together with the settings and main
 * screens, if a call is in progress, another app is in the foreground or the screen is off.
 */
package fingerprint.applock;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import applock.master.AppLockUtils;

import com.wazirdevs.fingerprintlock.R;

import java.util.Timer;
import java.util.TimerTask;

public class ReplaceAppIconActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Frames and ticks pair by index with components: 0 SplashActivity, 1 CalcActivity, 2
     * CalendarActivity, 3 NewsActivity, 4 WeatherActivity, 5 AudioManagerActivity.
     */
    FrameLayout iconFrame0, iconFrame1, iconFrame2, iconFrame3, iconFrame4, iconFrame5;
    ImageView tickImage0, tickImage1, tickImage2, tickImage3, tickImage4, tickImage5;
    SharedPreferences prefs;
    /**
     * One editor, taken once from prefs, is reused for every commit.
     */
    SharedPreferences.Editor editor;
    /**
     * The power and telephony managers are used only by the delayed check that onStop schedules.
     */
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    /**
     * Fully qualified name of the enabled launcher component; only the six names tested in
     * onCreate produce a tick.
     */
    String selectedComponent;

    @Override
    public void onClick(View v) {
        // The previously stored component is disabled before the switch chooses the new one.
        // Tapping the frame that is already selected disables that component and enables it again
        // below. DONT_KILL_APP keeps the process running while the component changes.
        this.getPackageManager().setComponentEnabledSetting(new ComponentName("fingerprint.applock", selectedComponent), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Each case shows its own tick and hides the other five. An id outside the six cases
        // leaves selectedComponent unchanged, so the old component is simply re-enabled.
        switch (v.getId()) {
            case R.id.flIcon0:
                tickImage0.setVisibility(View.VISIBLE);
                tickImage1.setVisibility(View.GONE);
                tickImage2.setVisibility(View.GONE);
                tickImage3.setVisibility(View.GONE);
                tickImage4.setVisibility(View.GONE);
                tickImage5.setVisibility(View.GONE);
                selectedComponent = "fingerprint.applock.SplashActivity";
                break;
            case R.id.flIcon1:
                tickImage0.setVisibility(View.GONE);
                tickImage1.setVisibility(View.VISIBLE);
                tickImage2.setVisibility(View.GONE);
                tickImage3.setVisibility(View.GONE);
                tickImage4.setVisibility(View.GONE);
                tickImage5.setVisibility(View.GONE);
                selectedComponent = "fingerprint.applock.CalcActivity";
                break;
            case R.id.flIcon2:
                tickImage0.setVisibility(View.GONE);
                tickImage1.setVisibility(View.GONE);
                tickImage2.setVisibility(View.VISIBLE);
                tickImage3.setVisibility(View.GONE);
                tickImage4.setVisibility(View.GONE);
                tickImage5.setVisibility(View.GONE);
                selectedComponent = "fingerprint.applock.CalendarActivity";
                break;
            case R.id.flIcon3:
                tickImage0.setVisibility(View.GONE);
                tickImage1.setVisibility(View.GONE);
                tickImage2.setVisibility(View.GONE);
                tickImage3.setVisibility(View.VISIBLE);
                tickImage4.setVisibility(View.GONE);
                tickImage5.setVisibility(View.GONE);
                selectedComponent = "fingerprint.applock.NewsActivity";
                break;
            case R.id.flIcon4:
                tickImage0.setVisibility(View.GONE);
                tickImage1.setVisibility(View.GONE);
                tickImage2.setVisibility(View.GONE);
                tickImage3.setVisibility(View.GONE);
                tickImage4.setVisibility(View.VISIBLE);
                tickImage5.setVisibility(View.GONE);
                selectedComponent = "fingerprint.applock.WeatherActivity";
                break;
            case R.id.flIcon5:
                tickImage0.setVisibility(View.GONE);
                tickImage1.setVisibility(View.GONE);
                tickImage2.setVisibility(View.GONE);
                tickImage3.setVisibility(View.GONE);
                tickImage4.setVisibility(View.GONE);
                tickImage5.setVisibility(View.VISIBLE);
                selectedComponent = "fingerprint.applock.AudioManagerActivity";
                break;
        }

        // Disabling first and enabling afterwards leaves one of the six enabled after each tap, as
        // long as only the stored one was enabled before. For example, a tap on flIcon2 while
        // SplashActivity is stored leaves only CalendarActivity enabled.
        this.getPackageManager().setComponentEnabledSetting(new ComponentName("fingerprint.applock", selectedComponent), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_SHORT).show();
        // commit writes synchronously, so the new name is on disk before the toast finishes.
        editor.putString("cmpName", selectedComponent);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        // The stored name decides which tick shows below and which component the first tap
        // disables.
        selectedComponent = prefs.getString("cmpName", this.getPackageName() + ".SplashActivity");

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        iconFrame0 = (FrameLayout) findViewById(R.id.flIcon0);
        iconFrame1 = (FrameLayout) findViewById(R.id.flIcon1);
        iconFrame2 = (FrameLayout) findViewById(R.id.flIcon2);
        iconFrame3 = (FrameLayout) findViewById(R.id.flIcon3);
        iconFrame4 = (FrameLayout) findViewById(R.id.flIcon4);
        iconFrame5 = (FrameLayout) findViewById(R.id.flIcon5);

        tickImage0 = (ImageView) findViewById(R.id.ivTick0);
        tickImage1 = (ImageView) findViewById(R.id.ivTick1);
        tickImage2 = (ImageView) findViewById(R.id.ivTick2);
        tickImage3 = (ImageView) findViewById(R.id.ivTick3);
        tickImage4 = (ImageView) findViewById(R.id.ivTick4);
        tickImage5 = (ImageView) findViewById(R.id.ivTick5);

        iconFrame0.setOnClickListener(this);
        iconFrame1.setOnClickListener(this);
        iconFrame2.setOnClickListener(this);
        iconFrame3.setOnClickListener(this);
        iconFrame4.setOnClickListener(this);
        iconFrame5.setOnClickListener(this);


        // A stored name that matches none of the six branches leaves the ticks as the layout
        // defines them.
        if (selectedComponent.equals("fingerprint.applock.SplashActivity")) {

            tickImage0.setVisibility(View.VISIBLE);
            tickImage1.setVisibility(View.GONE);
            tickImage2.setVisibility(View.GONE);
            tickImage3.setVisibility(View.GONE);
            tickImage4.setVisibility(View.GONE);
            tickImage5.setVisibility(View.GONE);
        } else if (selectedComponent.equals("fingerprint.applock.CalcActivity")) {
            tickImage0.setVisibility(View.GONE);
            tickImage1.setVisibility(View.VISIBLE);
            tickImage2.setVisibility(View.GONE);
            tickImage3.setVisibility(View.GONE);
            tickImage4.setVisibility(View.GONE);
            tickImage5.setVisibility(View.GONE);
        } else if (selectedComponent.equals("fingerprint.applock.CalendarActivity")) {
            tickImage0.setVisibility(View.GONE);
            tickImage1.setVisibility(View.GONE);
            tickImage2.setVisibility(View.VISIBLE);
            tickImage3.setVisibility(View.GONE);
            tickImage4.setVisibility(View.GONE);
            tickImage5.setVisibility(View.GONE);
        } else if (selectedComponent.equals("fingerprint.applock.NewsActivity")) {
            tickImage0.setVisibility(View.GONE);
            tickImage1.setVisibility(View.GONE);
            tickImage2.setVisibility(View.GONE);
            tickImage3.setVisibility(View.VISIBLE);
            tickImage4.setVisibility(View.GONE);
            tickImage5.setVisibility(View.GONE);
        } else if (selectedComponent.equals("fingerprint.applock.WeatherActivity")) {
            tickImage0.setVisibility(View.GONE);
            tickImage1.setVisibility(View.GONE);
            tickImage2.setVisibility(View.GONE);
            tickImage3.setVisibility(View.GONE);
            tickImage4.setVisibility(View.VISIBLE);
            tickImage5.setVisibility(View.GONE);
        } else if (selectedComponent.equals("fingerprint.applock.AudioManagerActivity")) {
            tickImage0.setVisibility(View.GONE);
            tickImage1.setVisibility(View.GONE);
            tickImage2.setVisibility(View.GONE);
            tickImage3.setVisibility(View.GONE);
            tickImage4.setVisibility(View.GONE);
            tickImage5.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView7)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView8)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.tvNotes)).setTypeface(AppLockUtils.typeface);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up behaves like back; super is still called, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {

        // With no telephony manager, no check is scheduled and the screen stays open.
        if (telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // If a call is in progress or the foreground package is not this app, the
                        // screen is closed. Any exception in the check, such as a null foreground
                        // package, is swallowed so the screen-off test below still runs.
                        if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {

                            finish();
                            // The other screens are reached through their static instance fields;
                            // the null checks skip screens that are not open.
                            if (ApplockSettingActivity.instance != null) {
                                ApplockSettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // A screen that has gone off closes the same three screens, even when the
                    // check above already did or could not be made.
                    if (!AppLockUtils.isScreenOn(powerManager)) {

                        finish();
                        if (ApplockSettingActivity.instance != null) {
                            ApplockSettingActivity.instance.finish();
                        }
                        if (MainActivity.instance != null) {
                            MainActivity.instance.finish();
                        }
                    }
                    timer.cancel();
                }
            };

            // Each onStop starts its own Timer for this single delayed check, ended once it has run.
            timer.schedule(task, 1000);
        }

        super.onStop();
    }


}
