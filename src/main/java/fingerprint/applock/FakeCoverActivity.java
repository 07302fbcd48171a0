/*
 * Settings screen for the fake cover with two options. Tapping frame 0 stores "isFakeCover" false
 * at once. Tapping frame 1 opens FakeCoverTrialActivity with request code 131 and stores true only
 * when it returns RESULT_OK. The two tick images mirror the stored choice. Unless "hideAd" is set,
 * a banner ad is loaded and follows the activity lifecycle. On stop, a one-shot timer may close
 * this screen together with the settings and main screens.
 */
package fingerprint.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import applock.master.AppLockUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.wazirdevs.fingerprintlock.R;

import java.util.Timer;
import java.util.TimerTask;

public class FakeCoverActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	FrameLayout optionFrame0;
	FrameLayout optionFrame1;
	ImageView tick0;
	ImageView tick1;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Assigned in onCreate so that the trial screen's timer can finish this screen.
	 */
	public static FakeCoverActivity instance;
	public AdView adView;
	TelephonyManager telephonyManager;
	PowerManager powerManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 131 is the request code used when frame 1 is tapped, so only the trial screen's result
		// is handled here.
		if(requestCode == 131 && resultCode == Activity.RESULT_OK){
			Toast.makeText(getApplicationContext(), "Fake Cover has been set",Toast.LENGTH_SHORT).show();
			prefsEditor.putBoolean("isFakeCover", true);
			prefsEditor.commit();
			tick0.setVisibility(View.GONE);
			tick1.setVisibility(View.VISIBLE);
		}else if(requestCode == 131 && resultCode != Activity.RESULT_OK){
			Toast.makeText(getApplicationContext(), "Please complete action to apply cover.",Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.flIcon0:

			tick0.setVisibility(View.VISIBLE);
			tick1.setVisibility(View.GONE);
			prefsEditor.putBoolean("isFakeCover", false);
			prefsEditor.commit();
			Toast.makeText(getApplicationContext(), "Fake Cover Disabled",Toast.LENGTH_SHORT).show();

			break;

		case R.id.flIcon1:
			Intent intent = new Intent(getApplicationContext(), FakeCoverTrialActivity.class);
			startActivityForResult(intent, 131);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake_cover);
		instance = this;

		// prefs must be read before the ad check; the editor is created after it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(!prefs.getBoolean("hideAd", false)){
			adView = (AdView)this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefsEditor = prefs.edit();

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		optionFrame0 = (FrameLayout) findViewById(R.id.flIcon0);
		optionFrame1 = (FrameLayout) findViewById(R.id.flIcon1);

		optionFrame0.setOnClickListener(this);
		optionFrame1.setOnClickListener(this);

		tick0 = (ImageView) findViewById(R.id.ivTick0);
		tick1 = (ImageView) findViewById(R.id.ivTick1);
		// Only the true case changes the ticks, so the false state relies on the visibility set in
		// the layout.
		if(prefs.getBoolean("isFakeCover", false)){
			tick0.setVisibility(View.GONE);
			tick1.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		if(adView != null){
			adView.pause();
		}
		// Plays the exit animation whenever this screen pauses.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(adView != null){
			adView.resume();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// telephonyManager is assigned in onCreate, so this guard skips the timer only if the
		// service lookup returned null.
		if(telephonyManager != null){
			// Closes the app's screens once it has left the foreground or the screen is off
			final Timer time = new Timer();
			TimerTask t = new TimerTask(){

				@Override
				public void run() {
					try {
						// The screens close unless there is no call, this app is still in the
						// foreground and the screen is on. For example, a call in progress closes
						// them all. If any check throws, nothing is closed.
						if (!AppLockUtils.isInCall(telephonyManager) && AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
							if (!AppLockUtils.isScreenOn(powerManager)) {
								if(ApplockSettingActivity.instance != null){
									ApplockSettingActivity.instance.finish();
								}
								if(MainActivity.instance != null){
									MainActivity.instance.finish();
								}
								finish();

							}
						} else {
							if(ApplockSettingActivity.instance != null){
								ApplockSettingActivity.instance.finish();
							}
							if(MainActivity.instance != null){
								MainActivity.instance.finish();
							}
							finish();
						}	
					}catch (Exception e) {
					}
					// Stops the timer thread after its single run.
					time.cancel();
				}
			};
			time.schedule(t, 1000);
		}
		super.onStop();
	}

}
