/*
 * Confirmation step for enabling the fake cover. button2 replays a hint animation on swipeImage.
 * Swiping right on button1 by at least 45% of its width opens a dialog, and OK there returns
 * RESULT_OK to the caller. dialogShown allows one dialog per swipe and is cleared on release. On
 * pause, a one-shot timer may close this screen along with the fake cover, settings and main
 * screens.
 */
package fingerprint.applock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import applock.master.AppLockUtils;

import com.wazirdevs.fingerprintlock.R;

import java.util.Timer;
import java.util.TimerTask;

public class FakeCoverTrialActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Set when a swipe first crosses the threshold and cleared on release, so one gesture opens at
	 * most one dialog.
	 */
	boolean dialogShown = false;
	TelephonyManager telephonyManager;
	PowerManager powerManager;

	ImageView swipeImage;
	/**
	 * Touch X values are in pixels relative to the button, truncated to int.
	 */
	int touchDownX;
	int touchX;
	int swipeThreshold;

	private void showConfirmationDialog() {
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_confirmation_fakecover, null);
		TextView ok = (TextView) dialogView.findViewById(R.id.tvOk);
		TextView cancel = (TextView) dialogView.findViewById(R.id.tvCancel);
		TextView dialogText = (TextView) dialogView.findViewById(R.id.tv_dialogText);

		dialogText.setTypeface(AppLockUtils.typeface);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Setting the result before finish delivers RESULT_OK to
				// FakeCoverActivity.onActivityResult, which then stores the cover as enabled.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only dismisses the dialog; a new swipe can open it again because release clears
				// dialogShown.
				dialog.dismiss();
			}
		});

		dialog.setContentView(dialogView);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake_cover_trial);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		swipeImage = (ImageView) findViewById(R.id.imageView1);

		final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left_to_right);

		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipeImage.setVisibility(View.VISIBLE);
				swipeImage.startAnimation(animation);
			}
		});

		final Button button = (Button) findViewById(R.id.button1);
		// The button has zero width until it is laid out, so the threshold is computed in a posted
		// runnable. For example, a width of 400 px gives 180 px.
		button.post(new Runnable() {
			public void run() {
				swipeThreshold = (button.getWidth() * 45) / 100;
			}
		});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_LONG).show();
			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					touchDownX = (int)event.getX();
					// The fallback covers a threshold not yet computed, or a width under 112 px: 0
					// becomes 200.
					if (swipeThreshold < 50) {
						swipeThreshold = 200;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					touchX = (int)event.getX();
					// Example: touch down at x=30 with a threshold of 180; a move to x=210 covers
					// 180 px and opens the dialog.
					if ((touchX - touchDownX) >= swipeThreshold && !dialogShown) {
						dialogShown = true;
						showConfirmationDialog();
					}
					break;

				case MotionEvent.ACTION_UP:
					touchX = (int)event.getX();
					// A release past the threshold that opened no dialog shows the hint; any other
					// release clears dialogShown.
					if ((touchX - touchDownX) >= swipeThreshold && !dialogShown) {
						Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
					} else {
						dialogShown = false;
					}
					break;

				default:
					break;
				}

				// Returning false lets the button still handle clicks, so a plain tap shows the
				// long hint toast.
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home tap is not consumed here, so the superclass also receives it.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Same close-on-leave timer as the fake cover screen, and it also finishes
		// FakeCoverActivity through its static instance.
		if(telephonyManager != null){
			// Closes the app's screens once it has left the foreground or the screen is off
			final Timer time = new Timer();
			TimerTask t = new TimerTask(){

				@Override
				public void run() {
					try {
						if (!AppLockUtils.isInCall(telephonyManager) && AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
							if (!AppLockUtils.isScreenOn(powerManager)) {
								if(FakeCoverActivity.instance != null){
									FakeCoverActivity.instance.finish();
								}
								if(ApplockSettingActivity.instance != null){
									ApplockSettingActivity.instance.finish();
								}
								if(MainActivity.instance != null){
									MainActivity.instance.finish();
								}
								finish();
							}
						} else {
							if(FakeCoverActivity.instance != null){
								FakeCoverActivity.instance.finish();
							}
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

}
