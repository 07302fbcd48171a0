/*
 * Practice screen that simulates a fingerprint scan. button1 plays a demo animation. On ivFinger,
 * a first tap arms waitingSecondTap. A second press that starts within 500 ms of the previous
 * release and is held 800 to 1600 ms returns RESULT_OK. During an armed press a scan line
 * animates, and from 800 ms a self-reposting runnable vibrates every second until it is removed.
 * On pause, a one-shot timer may close this screen along with the settings and main screens.
 */
package fingerprint.applock;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import applock.master.AppLockUtils;

import com.wazirdevs.fingerprintlock.R;

import java.util.Timer;
import java.util.TimerTask;

public class FingerPrintTrialActivity extends android.support.v7.app.AppCompatActivity {

	TelephonyManager telephonyManager;
	PowerManager powerManager;

	ImageView shadowImage;
	ImageView scanImage;
	/**
	 * True from a first tap's release until the next release; cleared early if the next press
	 * starts more than 500 ms after the last release.
	 */
	boolean waitingSecondTap = false;
	long firstTapTime = 0;
	int vibrationCount = 0;
	ImageView scanLine;
	Vibrator vibrator;
	private Animation scanAnimation;
	/**
	 * Wall-clock times in milliseconds from System.currentTimeMillis.
	 */
	long lastUpTime;
	long lastDownTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_print_trial);

		shadowImage = (ImageView) findViewById(R.id.imageView1);
		scanImage = (ImageView) findViewById(R.id.imageView2);
		scanLine = (ImageView) findViewById(R.id.iv_scan_line);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

		scanAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scanning);
		final Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shadowImage.setVisibility(View.VISIBLE);
				scanImage.setVisibility(View.VISIBLE);

				final Animation shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trial_anim_shadow);
				final Animation trialAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trial_anim);
				shadowImage.startAnimation(shadowAnimation);
				scanImage.startAnimation(trialAnimation);
			}
		});
		if(Build.VERSION.SDK_INT < 21){
			button.setBackgroundResource(R.drawable.customselectablebackground3);
		}
		final ImageView fingerView = (ImageView) findViewById(R.id.ivFinger);
		// A short tap followed quickly by a press held between 800 and 1600 ms counts as a scan
		fingerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					fingerView.setImageResource(R.drawable.finger_pressed);

					// firstTapTime is overwritten on every press, so the 800 to 1600 ms window is
					// measured from the second press's down, not the first tap.
					lastDownTime = firstTapTime = System.currentTimeMillis();

					// Example: a release at t=0 and a press at t=600 give 600 > 500, so the press
					// counts as a new first tap.
					if (firstTapTime - lastUpTime > 500) {
						waitingSecondTap = false;
					}

					if (waitingSecondTap) {
						scanLine.setVisibility(View.VISIBLE);
						scanLine.startAnimation(scanAnimation);
						// The 800 ms delay starts the vibration only once the press reaches the
						// minimum scan length; the runnable reposts through this handler field.
						handler = new Handler();
						handler.postDelayed(vibrateRunnable, 800);
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					fingerView.setImageResource(R.drawable.finger_pad);
					// handler stays null until the first armed press.
					if (handler != null) {
						handler.removeCallbacks(vibrateRunnable);
					}
					scanLine.clearAnimation();
					scanLine.setVisibility(View.GONE);
					lastUpTime = System.currentTimeMillis();

					if (waitingSecondTap) {
						long currentTime = System.currentTimeMillis();
						// Example: down at 1000 and up at 2100 give 1100 ms, which succeeds; up at
						// 1700 gives 700 ms, which disarms.
						if (currentTime - firstTapTime >= 800 && currentTime - firstTapTime <= 1600) {
							success = true;
							waitingSecondTap = false;

							setResult(Activity.RESULT_OK);
							finish();
							return true;
						} else {
							waitingSecondTap = false;
						}
					} else {
						// Any release while not armed counts as the first tap and arms the next
						// press.
						success = false;
						waitingSecondTap = true;
					}
					// Any press held over 800 ms shows the hint, including a long first tap, which
					// still arms; a successful scan returned earlier and shows none.
					if (lastUpTime - lastDownTime > 800) {
						Toast.makeText(getApplicationContext(), "First tap on scanner and then immediately scan finger for one second", Toast.LENGTH_LONG).show();
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL && handler != null) {
					// A cancelled press gets no release, so its vibration ends here.
					handler.removeCallbacks(vibrateRunnable);
				}
				// Consumes every touch event so the press and release sequence reaches this
				// listener.
				return true;
			}
		});

	}

	boolean success;
	Handler handler;
	/**
	 * Shared by the press, release, cancel and destroy paths, which post and remove it on the same
	 * handler.
	 */
	Runnable vibrateRunnable = new Runnable() {

		@Override
		public void run() {
			// Re-posts itself, so it keeps running until removeCallbacks on release, cancel or destroy.
			vibrator.vibrate(50);
			vibrationCount++;
			// Posts itself again every 1000 ms; vibrationCount counts the pulses and is never
			// reset here.
			handler.postDelayed(this, 1000);

		}
	};

	@Override
	protected void onPause() {
		// Same close-on-leave timer as the other screens: everything closes unless there is no
		// call, the app is in the foreground and the screen is on.
		if(telephonyManager != null){
			// Closes the app's screens once it has left the foreground or the screen is off
			final Timer time = new Timer();
			TimerTask t = new TimerTask(){

				@Override
				public void run() {
					try {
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
					time.cancel();
				}
			};
			time.schedule(t, 1000);
		}
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes any pending repeat so vibration stops once the activity is gone.
		if (handler != null) {
			handler.removeCallbacks(vibrateRunnable);
		}
		super.onDestroy();
	}

}
