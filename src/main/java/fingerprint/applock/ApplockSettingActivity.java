/*
 * Shows the app-lock settings screen and keeps every choice in the default SharedPreferences,
 * which other components are told to reread through the ACTION_RELOAD_SETTINGS, ACTION_RELOAD_LIST
 * or ACTION_STOP_SERVICE broadcasts sent from here. onCreate loads the stored values into
 * switches, labels and row listeners. Switch toggles and dialog choices write straight back
 * through prefsEditor with commit(). Screens started for a result (lock type, pattern, device
 * admin, fingerprint trial) report back through onActivityResult, which updates the matching row.
 * The awaitingSettingsReturn flag links the accessibility and device-admin flows to onStart and to
 * the delayed check in onStop, which closes this screen once another app is in front.
 */
package fingerprint.applock;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import applist.fragment.adapter.AppsFragment;

import applock.lockpattern.LockPatternActivity;
import applock.lockservice.LockLauncher;
import applock.lockservice.Temporary_view_Service;
import applock.master.AppLockManager;
import applock.master.AppLockUtils;
import applock.master.IntruderActivity;
import applock.master.MyAppLockService;
import applock.master.WindowChangeDetectingService;

import com.deviceadmin.MyAdmin;
import com.wazirdevs.fingerprintlock.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses lint's InlinedApi check for newer-API constants such as FINGERPRINT_SERVICE; onCreate
 * only uses them behind an SDK_INT >= 23 check.
 */
@SuppressLint("InlinedApi")
public class ApplockSettingActivity extends android.support.v7.app.AppCompatActivity implements OnClickListener,
		OnCheckedChangeListener, com.b.a.a.a.c_2.b_2 {
	/**
	 * Recomputed in every onStart from AppLockUtils.isAccessibilityEnabled. It decides whether the
	 * accessibility row opens the enable disclosure or the disable dialog, and whether choosing
	 * "Enable App Lock" in the freeze dialog restarts MyAppLockService.
	 */
	boolean accessibilityEnabled;
	SwitchCompat fingerSwitch;
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	/**
	 * Set just before system settings or the device-admin screen is opened. While it is true, the
	 * onStop timer does not finish this screen for being in the background, unless a call is
	 * active. onStart clears it on the first return.
	 */
	boolean awaitingSettingsReturn;
	RelativeLayout fingerPrintLayout;
	RelativeLayout fingerPrankLayout;
	boolean prankEnabled;
	boolean fakeFingerprintOn;
	SwitchCompat fingerPrankSwitch;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	TextView freezeTimeText;
	TextView accessibilityText;
	TextView recommendedText;
	com.b.a.a.a.c_2 billingHelper;
	boolean removedFromLocked;
	/**
	 * Stays empty unless onCreate loads it from resources, which happens only while ads are not
	 * yet hidden. It is the id passed to every billingHelper call in this class.
	 */
	private static String productId = "";
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * A RESULT_OK under this code leads straight into pattern creation through
	 * startLockPatternSetup.
	 */
	private int lockRequestCode = 998;
	SwitchCompat soundSwitch;
	SwitchCompat vibSwitch;
	SwitchCompat stealthSwitch;
	SwitchCompat hidePinSwitch;
	SwitchCompat uninstallSwitch;
	SwitchCompat lockNewSwitch;
	private static String licenseKey = null;
	private static String billingId = null;
	/**
	 * Static handle assigned in onCreate. This class uses it as a Context in the freeze dialog, in
	 * a toast and inside the onStop timer task.
	 */
	public static ApplockSettingActivity instance;
	RelativeLayout lockNewLayout;
	RelativeLayout forceStopLayout;
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	TextView forceStopText;
	View adFreeView;
	TextView requireText;
	TextView newAccessText;
	TextView newDisguiseText;
	TextView immediatelyText;
	/**
	 * Passcode results only produce a toast. Pattern results also store isPin=false, which
	 * switches the screen to pattern mode.
	 */
	private final int passcodeRequestCode = 987;
	private final int patternRequestCode = 654;
	LinearLayout patternLayout;
	LinearLayout pinLayout;
	TextView lockTypeText;

	/**
	 * Explains why accessibility is needed. On AGREE it sends the user to the system accessibility
	 * settings, and onStart then rechecks the state when the user comes back.
	 */
	private void showAccessibilityDisclosure() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				ApplockSettingActivity.this, R.style.CustomAlertTheme);
		builder.setTitle("Accessibility Disclosure");
		builder
				.setMessage("To enable Power saving mode, please allow Accessibility services. The service is only used to remind users with disabilities to unlock apps, and reduce battery usage. We promise that our AppLock will never use it to access your private data.");
		builder.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Hides the "new" badge the first time only. Storing tvNewAccess=false keeps
				// onCreate from showing it again.
				if (newAccessText.getVisibility() == View.VISIBLE) {
					newAccessText.setVisibility(View.GONE);
					prefsEditor.putBoolean("tvNewAccess", false);
					prefsEditor.commit();
				}
				// Without this flag, the onStop timer would see the settings app in front and
				// finish this screen and MainActivity.
				awaitingSettingsReturn = true;
				// Takes the settings package out of MyAppLockService's list before the settings
				// screen opens. onResume puts it back when this screen returns.
				if (MyAppLockService.lockedPackages != null) {
					removedFromLocked = MyAppLockService.lockedPackages
							.remove("com.android.settings");
				}
				startActivity(new Intent(
						Settings.ACTION_ACCESSIBILITY_SETTINGS));
				startService(new Intent(ApplockSettingActivity.this,
						Temporary_view_Service.class));
			}
		});
		builder.setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Handles results in two passes. The rate check runs first on its own, then an if/else chain
	 * picks at most one branch. Request code 875 is therefore handled by both passes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Returning from the fake cover (586), fake icon (451), intruder (6451) or lock-type (875)
		// screen offers the rate dialog, whatever the result code, until isRated has been stored
		// as true.
		if (requestCode == 586 || requestCode == 451 || requestCode == 6451
				|| requestCode == 875) {
			if (!prefs.getBoolean("isRated", false)) {
				showRateDialog();
			}
		}
		// After a lock type is chosen, isPatternLock rereads isPin. The label, the pattern/PIN
		// panels and the uninstall hint are refreshed from it, and the broadcast tells listeners
		// to reload their settings.
		if (requestCode == 875 && resultCode == RESULT_OK) {
			if (isPatternLock()) {
				lockTypeText.setText("Pattern");
				patternLayout.setVisibility(View.VISIBLE);
				pinLayout.setVisibility(View.GONE);
				requireText.setText("Require your pattern to uninstall apps");
			} else {
				lockTypeText.setText("PIN");
				patternLayout.setVisibility(View.GONE);
				pinLayout.setVisibility(View.VISIBLE);
				requireText.setText("Require your PIN to uninstall apps");
			}
			sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_SETTINGS));
		} else if (requestCode == 121 && resultCode != RESULT_OK) {
			Toast.makeText(instance, "Password did not changed ",
					Toast.LENGTH_LONG).show();
		} else if (requestCode == passcodeRequestCode) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), "Passcode has been set",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Unsuccessful",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == patternRequestCode) {
			// Writing isPin=false makes isPatternLock return true. onCreate then shows the pattern
			// panel the next time the screen opens.
			if (resultCode == RESULT_OK) {
				prefsEditor.putBoolean("isPin", false);
				prefsEditor.commit();
				lockTypeText.setText("Pattern");
				patternLayout.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), "Pattern has been set",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Unsuccessful",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == lockRequestCode && resultCode == RESULT_OK) {
			startLockPatternSetup();
		} else if (requestCode == 777 && resultCode == RESULT_OK) {
			prefsEditor.putBoolean("uninstall", true);
			prefsEditor.commit();
			recommendedText.setVisibility(View.GONE);
			forceStopText.setText("Enabled");
			forceStopLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDisableForceStopDialog();
				}
			});
		} else if (resultCode == RESULT_OK && requestCode == 480) {
			prefsEditor.putBoolean("isFakeOn", true);
			prefsEditor.commit();
			fingerPrankSwitch.setOnCheckedChangeListener(null);
			fingerPrankSwitch.setChecked(true);
			fingerPrankSwitch.setOnCheckedChangeListener(this);
			Toast.makeText(getApplicationContext(),
					"Fingerprint Simulator Enabled For App Lock",
					Toast.LENGTH_SHORT).show();
			// Mirrors the state on MainActivity's prank switch, again without firing its listener.
			// Any exception is ignored, for example a NullPointerException when
			// MainActivity.instance is null.
			try {
				MainActivity.instance.prankSwitch.setOnCheckedChangeListener(null);
				MainActivity.instance.prankSwitch.setChecked(true);
				MainActivity.instance.prankSwitch.setOnCheckedChangeListener(MainActivity.instance);
			} catch (Exception e) {
			}

		} else if (requestCode == 480 && resultCode != RESULT_OK) {
			Toast.makeText(getApplicationContext(),
					"Fingerprint trial is compulsary", Toast.LENGTH_LONG)
					.show();
			fingerPrankSwitch.setOnCheckedChangeListener(null);
			fingerPrankSwitch.setChecked(false);
			fingerPrankSwitch.setOnCheckedChangeListener(this);
		} else {
			// All other codes go to billingHelper.a, which exists only when onCreate set up
			// billing because ads were not yet hidden.
			if (billingHelper != null
					&& !billingHelper.a(requestCode, resultCode, data)) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the system screen for activating MyAdmin. The outcome returns to onActivityResult as
	 * request code 777. Setting the flag first keeps the onStop timer from closing this screen
	 * while that system screen is in front.
	 */
	private void requestDeviceAdmin() {
		awaitingSettingsReturn = true;
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.putExtra(
				DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Activating App Lock as a device administrator will prevent the system or other apps from killing App Lock while it is running and Prevent App lock App from being Uninstalled by someone.");
		startActivityForResult(intent, 777);
	}

	/**
	 * After confirmation, deactivates MyAdmin, stores uninstall=false and points the row back at
	 * this activity's onClick, so the next tap shows the disclosure and requests admin again.
	 */
	private void showDisableForceStopDialog() {
		final Dialog dialog = new Dialog(ApplockSettingActivity.this,R.style.CustomDialogTheme);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.exit_dialog, null);
		dialog.setContentView(dialogLayout);
		TextView textView = (TextView) dialogLayout
				.findViewById(R.id.tv_dialogText);
		textView.setTypeface(AppLockUtils.typeface);
		float dialogTextSize = AppLockUtils.scaleTextSize(19, getApplicationContext());
		// scaleTextSize can return a value below 1. In that case 15 is used instead so the text
		// stays readable.
		if (dialogTextSize < 1) {
			dialogTextSize = 15;
		}
		textView.setTextSize(dialogTextSize);
		textView.setText("Disable Prevent Force Stop?");
		dialogLayout.findViewById(R.id.rlExit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				devicePolicyManager.removeActiveAdmin(adminComponent);
				prefsEditor.putBoolean("uninstall", false);
				prefsEditor.commit();
				forceStopText.setText("Protect from killing app lock by other apps");
				forceStopLayout.setOnClickListener(ApplockSettingActivity.this);
			}
		});
		dialogLayout.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	/**
	 * items and freezeMillis are parallel arrays matched by index. Index 0 re-enables the lock at
	 * once; every other index freezes the lock for that many milliseconds from now.
	 */
	private void showFreezeDialog() {
		final CharSequence[] items = { "Enable App Lock", "Disable for 1 hour",
				"Disable for 3 hour", "Disable for 6 hour",
				"Disable for 9 hour", "Disable for 12 hour" };
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,
				R.style.CustomAlertTheme);
		builder.setTitle("Set Time");
		// Each product fits in an int before it is widened to long. The largest is 1000*60*720 =
		// 43,200,000. For index 2, 1000*60*180 = 10,800,000 ms, which is 3 hours.
		final long[] freezeMillis = { 0, 1000 * 60 * 60, 1000 * 60 * 180,
				1000 * 60 * 360, 1000 * 60 * 540, 1000 * 60 * 720 };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// Rebuilds a PendingIntent equal to the one freezeUntil scheduled: the same
					// AlarmReciever target and request code 1. That lets both cancel() calls match
					// the pending alarm.
					Intent cancelIntent = new Intent(
							ApplockSettingActivity.this, AlarmReciever.class);
					PendingIntent cancelPendingIntent = PendingIntent
							.getBroadcast(ApplockSettingActivity.this, 1,
									cancelIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					cancelPendingIntent.cancel();
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.cancel(cancelPendingIntent);
					freezeTimeText.setText("App Lock Enabled");
					prefsEditor.putBoolean("startApplock", true);
					prefsEditor.putBoolean("isFrozen", false);
					prefsEditor.commit();
					// When accessibility is enabled, MyAppLockService is not restarted here.
					if (!accessibilityEnabled) {
						startService(new Intent(ApplockSettingActivity.instance,
								MyAppLockService.class));
						sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_LIST));
					}
					break;
				default:
					// Example: picking index 1 at 14:00 sets the alarm for 15:00, and freezeUntil
					// shows "Disabled until 03:00 PM".
					long timeInMillies = System.currentTimeMillis()
							+ freezeMillis[item];
					freezeUntil(timeInMillies);
					prefsEditor.putBoolean("startApplock", false);
					prefsEditor.putBoolean("isFrozen", true);
					prefsEditor.commit();
					sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
					break;
				}
			}
		});
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores whether apps relock at once or only after the screen turns off. commit() runs before
	 * the broadcast so receivers reread the new value.
	 */
	private void showRelockDialog() {
		final CharSequence[] items = { "Immediately", "After screen turns off" };
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,
				R.style.CustomAlertTheme);
		builder.setTitle("Re-Lock App");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					prefsEditor.putBoolean("immediately", true);
					immediatelyText.setText("Immediately");
					break;
				case 1:
					prefsEditor.putBoolean("immediately", false);
					immediatelyText.setText("After screen turns off");
					break;
				}
				prefsEditor.commit();
				Intent intent = new Intent(AppLockUtils.ACTION_RELOAD_SETTINGS);
				sendBroadcast(intent);
			}
		});
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The service cannot be switched off from inside the app. DISABLE sends the user to the system
	 * accessibility settings, with the settings package first removed from
	 * WindowChangeDetectingService's list and the return flag set.
	 */
	private void showDisableAccessibilityDialog() {
		final Dialog dialog = new Dialog(ApplockSettingActivity.this,R.style.CustomDialogTheme);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.exit_dialog, null);
		dialog.setContentView(dialogLayout);
		TextView textView = (TextView) dialogLayout
				.findViewById(R.id.tv_dialogText);
		((TextView) dialogLayout.findViewById(R.id.tvOk)).setText("DISABLE");
		textView.setTypeface(AppLockUtils.typeface);
		float dialogTextSize = AppLockUtils.scaleTextSize(18, getApplicationContext());
		if (dialogTextSize < 1) {
			dialogTextSize = 15;
		}
		textView.setTextSize(dialogTextSize);
		textView.setText("Disable accessibily service for app lock? It may cause less speedy app lock engine and increase battery usage.");
		dialogLayout.findViewById(R.id.rlExit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				awaitingSettingsReturn = true;
				if (WindowChangeDetectingService.lockedPackages != null) {
					WindowChangeDetectingService.lockedPackages.remove("com.android.settings");
				}
				startActivity(new Intent(
						Settings.ACTION_ACCESSIBILITY_SETTINGS));
				dialog.dismiss();
			}
		});
		dialogLayout.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	/**
	 * Reached through rowClickListener when no usable fingerprint hardware is found. ENABLE swaps
	 * the fingerprint row for the simulator row and stores isPrankEnabled=true, so onCreate shows
	 * the simulator row from then on.
	 */
	private void showFingerprintSimulatorDialog() {
		final Dialog dialog = new Dialog(ApplockSettingActivity.this,R.style.CustomDialogTheme);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.exit_dialog, null);
		dialog.setContentView(dialogLayout);
		TextView textView = (TextView) dialogLayout
				.findViewById(R.id.tv_dialogText);
		float dialogTextSize = AppLockUtils.scaleTextSize(15, getApplicationContext());
		if (dialogTextSize < 1) {
			dialogTextSize = 15;
		}
		textView.setTextSize(dialogTextSize);
		((TextView) dialogLayout.findViewById(R.id.tvOk)).setText("ENABLE");
		textView.setTypeface(AppLockUtils.typeface);
		textView.setText("Supported Fingerprint hardware not found in your phone. Do you want to enable Fake Fingerprint Simulator for your app lock? It can be useful with PIN or Pattern and also takes a selfie of intruder if someone tried it wrong");
		dialogLayout.findViewById(R.id.rlExit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				fingerPrankLayout.setVisibility(View.VISIBLE);
				fingerPrankLayout
						.startAnimation(AnimationUtils
								.loadAnimation(
										ApplockSettingActivity.this.getApplicationContext(),
										R.anim.abc_grow_fade_in_from_bottom));
				fingerPrintLayout
						.startAnimation(AnimationUtils
								.loadAnimation(
										ApplockSettingActivity.this.getApplicationContext(),
										R.anim.shrink_layout_to_bottom));
				prefsEditor.putBoolean("isPrankEnabled", true);
				prefsEditor.commit();
				// The menu swap and the background fade from 0x88176be1 to transparent over 1000
				// ms belong to MainActivity's screen. If it is gone, the exception is swallowed
				// and the stored preference still stands.
				try{
					MainActivity.instance.fingerprintMenuItem.setVisible(false);
					MainActivity.instance.prankMenuItem.setVisible(true);
					android.animation.ValueAnimator colorAnimation = android.animation.ValueAnimator
							.ofObject(new ArgbEvaluator(),
									0x88176be1,
									Color.TRANSPARENT);
					colorAnimation.setDuration(1000);
					colorAnimation
					.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(
								android.animation.ValueAnimator animator) {
							fingerPrankLayout
									.setBackgroundColor((Integer) animator
											.getAnimatedValue());
						}
					});
					colorAnimation.start();
				}catch(Exception e){}
			}
		});
		dialogLayout.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	/**
	 * Rate opens the app's store page. If no app handles the market URI, it opens the store web
	 * page instead. isRated becomes true only after Rate is tapped, so Cancel lets the prompt
	 * return later.
	 */
	private void showRateDialog() {
		final Dialog dialog = new Dialog(ApplockSettingActivity.this,R.style.CustomDialogTheme);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.rate_dialog, null);
		dialog.setContentView(dialogLayout);
		dialogLayout.findViewById(R.id.rlRate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ getPackageName())));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ getPackageName())));
				}
				prefsEditor.putBoolean("isRated", true);
				prefsEditor.commit();
				dialog.dismiss();
			}
		});
		dialogLayout.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	@Override
	public void a(int errorCode, Throwable error) {
	}

	/**
	 * Builds rowClickListener here. The field is declared with no initializer, so this assignment
	 * is not overwritten.
	 */
	public ApplockSettingActivity() {

		rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag means there is no fingerprint hardware, or the API level is below 23;
				// the user is offered the simulator unless its row is already shown. A text tag
				// means hardware exists but is not set up, and the tag is shown as a toast.
				if (v.getTag() == null) {
					if(fingerPrankLayout.getVisibility() != View.VISIBLE)
					showFingerprintSimulatorDialog();
				} else {
					Toast.makeText(getApplicationContext(), v.getTag().toString(), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Schedules an RTC_WAKEUP alarm to AlarmReciever at the wall-clock time given. Because request
	 * code 1 and FLAG_UPDATE_CURRENT are reused, a new freeze replaces an earlier pending one. The
	 * time is formatted as "hh:mm aa" in English, for example 15:30 becomes "03:30 PM", and is
	 * stored as frozenTime for onCreate to show while isFrozen is true.
	 */
	public void freezeUntil(long time) {
		Intent intent = new Intent(ApplockSettingActivity.this,
				AlarmReciever.class);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(
				ApplockSettingActivity.this, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa",
				Locale.ENGLISH);
		String strTime = formatter.format(new Date(time));
		freezeTimeText.setText("Disabled until " + strTime);
		prefsEditor.putString("frozenTime", strTime);
		prefsEditor.commit();
	}

	/**
	 * Runs only when developerPayload has at least 25 characters. It then hides the ad-free row,
	 * stores hideAd=true and, if MainActivity still has an ad view, tears down its ads and
	 * refreshes AppsFragment's list.
	 */
	@Override
	public void a(String inProductId,
			com.b.a.a.a.i purchase) {
		String developerPayload = purchase.e.c.g;
		if (developerPayload.length() >= 25) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.text_thanks_purchase),
					Toast.LENGTH_LONG).show();
			adFreeView.setVisibility(View.GONE);
			prefsEditor.putBoolean("hideAd", true);
			prefsEditor.commit();
			if (MainActivity.instance.adView != null) {
				MainActivity.instance.adView.destroy();
				MainActivity.instance.adView.setVisibility(View.GONE);
				MainActivity.instance.adsDisabled = true;
				if (MainActivity.instance.adIcon != null) {
					MainActivity.instance.adIcon.setVisibility(View.GONE);
				}
				MyApp.getInstance().releaseAd();
				try {
					if (AppsFragment.instance != null) {
						AppsFragment.instance.refreshList();
					}
				} catch (Exception e) {
					// If the list refresh throws, the user is told that some ads disappear only
					// after the app is closed.
					ToastUtil.show(ApplockSettingActivity.this,"Some ads will be removed after close this app");
				}
			}
		}

	}

	View.OnClickListener rowClickListener;

	/**
	 * The result comes back to onActivityResult under patternRequestCode (654).
	 */
	public void startLockPatternSetup() {
		startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
				ApplockSettingActivity.this, LockPatternActivity.class),
				patternRequestCode);
	}

	/**
	 * A missing isPin key reads as false, so pattern is the default lock type.
	 */
	public boolean isPatternLock() {
		return !prefs.getBoolean("isPin", false);
	}

	/**
	 * Does nothing when billingHelper.c returns null. Otherwise it caches skuDetails.o as "price",
	 * which onCreate shows on later launches before this runs, and sets hideAd from
	 * billingHelper.a(productId).
	 */
	@Override
	public void m_() {
		com.b.a.a.a.h skuDetails = billingHelper.c(productId);
		if (skuDetails != null) {
			boolean purchased = billingHelper.a(productId);
			prefsEditor.putString("price", skuDetails.o);
			prefsEditor.putBoolean("hideAd", purchased);
			prefsEditor.commit();
			((TextView) findViewById(R.id.tvAdPrice)).setText(skuDetails.o
					+ " "
					+ getResources().getString(
							R.string.descr_for_lifetime));
		}
	}

	@Override
	public void n_() {
		// hideAd mirrors billingHelper.a(productId) every time. Only a true result hides the row
		// and releases the ad; false leaves the row visible.
		boolean newState = billingHelper.a(productId);
		prefsEditor.putBoolean("hideAd", newState);
		prefsEditor.commit();
		if (newState) {
			adFreeView.setVisibility(View.GONE);
			MyApp.getInstance().releaseAd();
		}
	}

	@Override
	public void onBackPressed() {
		MyApp.getInstance().showAd(getApplicationContext());
		super.onBackPressed();
	}

	/**
	 * Shared by only two switches, finger_btn and finger_btn_prank; the other switches have their
	 * own listeners in onCreate. Turning the simulator on stores nothing yet, because isFakeOn is
	 * written only after the trial returns RESULT_OK under code 480.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.finger_btn) {
			prefsEditor.putBoolean("isFinger", isChecked);
			prefsEditor.commit();
			if (isChecked) {
				MainActivity.instance.setFingerprintChecked(true);
			} else {
				Toast.makeText(getApplicationContext(), "Fingerprint Disabled",
						Toast.LENGTH_SHORT).show();
			}
		} else if (buttonView.getId() == R.id.finger_btn_prank) {
			if (isChecked) {
				Intent intent = new Intent(getApplicationContext(),
						FingerPrintTrialActivity.class);
				startActivityForResult(intent, 480);
			} else {
				prefsEditor.putBoolean("isFakeOn", isChecked);
				prefsEditor.commit();
				Toast.makeText(getApplicationContext(),
						"Fingerprint Simulator Disabled For App Lock",
						Toast.LENGTH_SHORT).show();
				try {
					MainActivity.instance.prankSwitch.setChecked(false);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Rows that own a switch just flip it, so the switch's listener is the single place that
	 * writes the preference.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_hidepin:
			hidePinSwitch.setChecked(!hidePinSwitch.isChecked());
			break;
		case R.id.rl_fakecover:
			Intent fakeCoverIntent = new Intent(getApplicationContext(),
					FakeCoverActivity.class);
			startActivityForResult(fakeCoverIntent, 586);
			MyApp.getInstance().showAd(getApplicationContext());
			break;
		case R.id.rl_fakeicon:
			// Clears the "new" badge on the disguise row the first time it is opened, and stores
			// tvNewDisguise=false.
			if (newDisguiseText.getVisibility() == View.VISIBLE) {
				newDisguiseText.setVisibility(View.GONE);
				prefsEditor.putBoolean("tvNewDisguise", false);
				prefsEditor.commit();
			}
			Intent replaceIconIntent = new Intent(getApplicationContext(),
					ReplaceAppIconActivity.class);
			startActivityForResult(replaceIconIntent, 451);
			MyApp.getInstance().showAd(getApplicationContext());
			break;
		case R.id.rl_intruder:
			Intent intruderIntent = new Intent(getApplicationContext(),
					IntruderActivity.class);
			startActivityForResult(intruderIntent, 6451);
			MyApp.getInstance().showAd(getApplicationContext());
			break;
		case R.id.rl_LockType:
			Intent intent = new Intent(getApplicationContext(),
					StartSetActivity.class);
			intent.putExtra("fromSettings", true);
			startActivityForResult(intent, 875);
			break;
		// Shows the disclosure, then requests device admin on OK. Once admin is granted,
		// onActivityResult or onCreate replaces this row's listener, so this case is skipped until
		// protection is disabled again.
		case R.id.rlPreventForceStop:
			android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this,
					R.style.CustomAlertTheme);
			adb.setTitle("Disclosure");
			adb.setMessage("To prevent App Lock being uninstalled or closed by third party apps, App Lock needs Device Administrator Permission and App Lock never use any other Device Administrator permission except Prevent force stop & Uninstallation prevention.\n\nInCase you want to Uninstall this app, You can disable Device Administrator Permission anytime. You can go to Settings->Security->Device administrators Or Disable Prevent force stop from this app's Settings.");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					requestDeviceAdmin();

				}
			});
			adb.create().show();

			break;
		case R.id.rlAccess:
			if (!accessibilityEnabled) {
				showAccessibilityDisclosure();
			} else {
				showDisableAccessibilityDialog();
			}
			break;
		case R.id.rlLockNew:
			lockNewSwitch.setChecked(!lockNewSwitch.isChecked());
			break;
		case R.id.rlFingerPrank:
			fingerPrankSwitch.setChecked(!fingerPrankSwitch.isChecked());
			break;
		case R.id.rlFingerPrint:
			fingerSwitch.setChecked(!fingerSwitch.isChecked());
			break;
		case R.id.rlUninstallProtection:
			uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
			break;
		case R.id.rlAdFree:
			// billingHelper is non-null here, because adFreeView only gets this listener in the
			// onCreate branch that creates it.
			if (!AppLockUtils.adsRemoved) {
				billingHelper.a(this, productId);
			}
		default:
			break;
		}
	}

	/**
	 * The order matters in onCreate: the billing setup, then the prefsEditor and label setup, then
	 * the switches, each restored with setChecked before its listener is attached, then the
	 * fingerprint rows by API level and hardware state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keep-screen-on flag lasts until onDestroy clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_applock_setting);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		adFreeView = findViewById(R.id.rlAdFree);
		// Billing is set up only while ads are not hidden. Otherwise billingHelper stays null and
		// the ad-free row gets no click listener.
		if (prefs.getBoolean("hideAd", false)) {
			adFreeView.setVisibility(View.GONE);
		} else {
			licenseKey = getResources().getString(R.string.lic_key);
			billingId = getResources().getString(R.string.billing_id);
			productId = getResources().getString(R.string.prod_id);
			AppLockUtils.billingAvailable = com.b.a.a.a.c_2.a(this);
			if (AppLockUtils.billingAvailable) {
				billingHelper = new com.b.a.a.a.c_2(this, licenseKey,
						billingId, this);
				adFreeView
						.setVisibility(prefs.getBoolean("hideAd", false) ? View.GONE
								: View.VISIBLE);
				// Shows the price cached by m_ from an earlier run. An empty string means none has
				// been cached yet.
				String price = prefs.getString("price", "");
				if (price.length() > 0) {
					((TextView) findViewById(R.id.tvAdPrice))
							.setText(price
									+ " "
									+ getResources().getString(
											R.string.descr_for_lifetime));
				}
				adFreeView.setOnClickListener(this);
			}
			else{
				adFreeView.setVisibility(View.GONE);
			}
		}
		devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, MyAdmin.class);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		instance = this;
		fakeFingerprintOn = prefs.getBoolean("isFakeOn", false);
		prankEnabled = prefs.getBoolean("isPrankEnabled", false);
		prefsEditor = prefs.edit();
		lockTypeText = (TextView) findViewById(R.id.textView6);
		requireText = (TextView) findViewById(R.id.tvRequire);
		forceStopText = (TextView) findViewById(R.id.tvForceStop);
		freezeTimeText = (TextView) findViewById(R.id.tvFreezeTime);
		immediatelyText = (TextView) findViewById(R.id.tvImmediately);
		newAccessText = (TextView) findViewById(R.id.tvNewAccess);
		newDisguiseText = (TextView) findViewById(R.id.tvNewDisguise);
		newAccessText.setVisibility(prefs.getBoolean("tvNewAccess", true) ? View.VISIBLE
				: View.GONE);
		newDisguiseText
				.setVisibility(prefs.getBoolean("tvNewDisguise", true) ? View.VISIBLE
						: View.GONE);
		accessibilityText = (TextView) findViewById(R.id.tvAccessibility);
		// accessibilityEnabled still has its default false at this point. onStart runs after
		// onCreate and replaces this text with the real state.
		accessibilityText
				.setText(accessibilityEnabled ? "Enabled"
						: "Decrease battery usage by 50% and enable improved lock engine");
		((TextView) findViewById(R.id.tvLockNew)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvLockNew1)).setTypeface(AppLockUtils.typeface);
		// Rebuilds the freeze label from the time string freezeUntil stored.
		if (prefs.getBoolean("isFrozen", false)) {
			freezeTimeText
					.setText("Disabled until " + prefs.getString("frozenTime", ""));
		}
		boolean immediately = prefs.getBoolean("immediately", false);
		immediatelyText.setText(immediately ? "Immediately"
				: "After screen turns off");
		requireText.setTypeface(AppLockUtils.typeface);
		forceStopText.setTypeface(AppLockUtils.typeface);
		lockTypeText.setTypeface(AppLockUtils.typeface);
		forceStopText
				.setText(prefs.getBoolean("uninstall", false) ? "Enabled"
						: "Protect from killing app lock by other apps");
		lockTypeText.setText(!prefs.getBoolean("isPin", false) ? "Pattern" : "PIN");
		requireText
				.setText(!prefs.getBoolean("isPin", false) ? "Require your pattern to uninstall apps"
						: "Require your PIN to uninstall apps");
		RelativeLayout hidePinLayout = (RelativeLayout) findViewById(R.id.rl_hidepin);
		RelativeLayout uninstallProtectionLayout = (RelativeLayout) findViewById(R.id.rlUninstallProtection);
		forceStopLayout = (RelativeLayout) findViewById(R.id.rlPreventForceStop);

		lockNewLayout = (RelativeLayout) findViewById(R.id.rlLockNew);
		LinearLayout lockTypeLayout = (LinearLayout) findViewById(R.id.rl_LockType);
		findViewById(R.id.rl_intruder).setOnClickListener(this);
		findViewById(R.id.rl_fakecover).setOnClickListener(this);
		findViewById(R.id.rlAccess).setOnClickListener(this);
		findViewById(R.id.rl_fakeicon).setOnClickListener(this);
		patternLayout = (LinearLayout) findViewById(R.id.llPattern);
		pinLayout = (LinearLayout) findViewById(R.id.llPin);
		patternLayout
				.setVisibility(!prefs.getBoolean("isPin", false) ? View.VISIBLE
						: View.GONE);
		pinLayout
				.setVisibility(prefs.getBoolean("isPin", false) ? View.VISIBLE
						: View.GONE);
		hidePinLayout.setOnClickListener(this);
		lockNewLayout.setOnClickListener(this);
		lockTypeLayout.setOnClickListener(this);
		uninstallProtectionLayout.setOnClickListener(this);
		forceStopLayout.setOnClickListener(this);
		// When admin was granted earlier, this replaces the listener set just above, so a tap
		// offers to disable instead.
		if (prefs.getBoolean("uninstall", false)) {
			forceStopLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDisableForceStopDialog();
				}
			});
		}
		soundSwitch = (SwitchCompat) findViewById(R.id.sound_btn);
		uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstall_btn);
		lockNewSwitch = (SwitchCompat) findViewById(R.id.lock_new_btn);
		stealthSwitch = (SwitchCompat) findViewById(R.id.stealth_btn);
		hidePinSwitch = (SwitchCompat) findViewById(R.id.hide_pin_btn);
		vibSwitch = (SwitchCompat) findViewById(R.id.vib_btn);
		// States are restored before the listeners below are attached, so loading them does not
		// write the same values back.
		soundSwitch.setChecked(prefs.getBoolean("sound_flag", false));
		lockNewSwitch.setChecked(prefs.getBoolean("instaLock", true));
		uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection", false));
		stealthSwitch.setChecked(prefs.getBoolean("stealthMode", false));
		hidePinSwitch.setChecked(prefs.getBoolean("hidePin", false));
		vibSwitch.setChecked(prefs.getBoolean("vib_flag", true));
		soundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("sound_flag", isChecked);
				prefsEditor.commit();
			}
		});
		lockNewSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("instaLock", isChecked);
				prefsEditor.commit();
			}
		});
		uninstallSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("uninstallProtection", isChecked);
				prefsEditor.commit();
				// The package installer is locked to guard against uninstalling apps
				String packageInstaller = Build.VERSION.SDK_INT >= 23 ? "com.google.android.packageinstaller"
						: "com.android.packageinstaller";
				// Records the installer's lock state through AppLockManager (1 locked, 0
				// unlocked). It also edits MyAppLockService's static list directly when that list
				// exists.
				AppLockManager.getInstance(getApplicationContext()).updateLockState(packageInstaller,
						isChecked ? 1 : 0);
				if (isChecked) {
					if (MyAppLockService.lockedPackages != null) {
						MyAppLockService.lockedPackages.add(packageInstaller);
					}
				} else {
					if (MyAppLockService.lockedPackages != null) {
						removedFromLocked = MyAppLockService.lockedPackages
								.remove(packageInstaller);
					}
				}
			}
		});
		stealthSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("stealthMode", isChecked);
				prefsEditor.commit();
			}
		});
		hidePinSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("hidePin", isChecked);
				prefsEditor.commit();

			}
		});
		vibSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("vib_flag", isChecked);
				prefsEditor.commit();
			}
		});
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvFinger)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3Prank)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView41)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView66)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView8)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView20)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView99)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvUnlockPrevent))
				.setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvAccess)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvfake)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvfakeicon)).setTypeface(AppLockUtils.typeface);
		accessibilityText.setTypeface(AppLockUtils.typeface);
		findViewById(R.id.rl_stealth).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						stealthSwitch.setChecked(!stealthSwitch.isChecked());
					}
				});
		findViewById(R.id.rlFreeze).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFreezeDialog();
			}
		});
		findViewById(R.id.rlRelock).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRelockDialog();
			}
		});
		findViewById(R.id.rlSound).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSwitch.setChecked(!soundSwitch.isChecked());
			}
		});
		findViewById(R.id.rlVib).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibSwitch.setChecked(!vibSwitch.isChecked());
			}
		});
		fingerSwitch = (SwitchCompat) findViewById(R.id.finger_btn);
		fingerPrankSwitch = (SwitchCompat) findViewById(R.id.finger_btn_prank);
		// setChecked runs before this activity becomes the listener, so restoring isFakeOn does
		// not start the fingerprint trial.
		fingerPrankSwitch.setChecked(fakeFingerprintOn);
		fingerPrankSwitch.setOnCheckedChangeListener(this);
		fingerPrintLayout = (RelativeLayout) findViewById(R.id.rlFingerPrint);
		fingerPrankLayout = (RelativeLayout) findViewById(R.id.rlFingerPrank);
		fingerPrankLayout.setOnClickListener(this);
		fingerPrankLayout.setVisibility(prankEnabled ? View.VISIBLE : View.GONE);
		fingerPrintLayout.setVisibility(!prankEnabled ? View.VISIBLE : View.GONE);
		// There are three outcomes. Below API 23, or with no hardware, the switch is disabled and
		// the row offers the simulator. With hardware but no secure lock screen or no enrolled
		// finger, the row shows a hint toast. Only when both are set up does the switch become
		// active.
		if (Build.VERSION.SDK_INT >= 23) {
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
				fingerSwitch.setClickable(false);
				fingerSwitch.setEnabled(false);
				fingerPrintLayout.setTag(null);
				fingerPrintLayout.setOnClickListener(rowClickListener);
			} else {
				if (!keyguardManager.isKeyguardSecure()
						|| !fingerprintManager.hasEnrolledFingerprints()) {
					fingerPrintLayout.setTag("Please set atLeast one fingerprint on your phone");
					fingerPrintLayout.setOnClickListener(rowClickListener);
					fingerSwitch.setClickable(false);
					fingerSwitch.setEnabled(false);
				} else {
					fingerPrintLayout.setOnClickListener(this);
					// If isFinger has never been stored, the switch defaults to
					// LockLauncher.isFingerprintAvailable.
					fingerSwitch.setChecked(prefs.getBoolean("isFinger", LockLauncher
							.isFingerprintAvailable(ApplockSettingActivity.this)));
					fingerSwitch.setOnCheckedChangeListener(this);
				}
			}

		} else {
			fingerSwitch.setClickable(false);
			fingerSwitch.setEnabled(false);
			fingerPrintLayout.setTag(null);
			fingerPrintLayout.setOnClickListener(rowClickListener);
		}
		recommendedText = (TextView) findViewById(R.id.tvRecommended);
		recommendedText.setTypeface(AppLockUtils.typeface);
		// The recommendation label is hidden while MyAdmin is an active admin. Any exception
		// leaves it visible.
		try {
			DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
					Context.DEVICE_POLICY_SERVICE);
			ComponentName componentName = new ComponentName(this, MyAdmin.class);
			if (dpm != null && dpm.isAdminActive(componentName)) {
				recommendedText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the keep-screen-on flag that onCreate added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Replaces the default closing animation with R.anim.exit whenever this screen pauses.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Lock the system settings app again while this screen is shown
		if (MyAppLockService.lockedPackages != null) {
			MyAppLockService.lockedPackages.add("com.android.settings");
		}
		if (WindowChangeDetectingService.lockedPackages != null) {
			WindowChangeDetectingService.lockedPackages.add("com.android.settings");
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Runs on every return to this screen, including after the system accessibility settings.
		// It also stores the state as isAccess for other code to read.
		accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());
		accessibilityText.setText(accessibilityEnabled ? "Enabled"
				: "Decrease battery usage by 50% and enable improved lock engine");
		prefsEditor.putBoolean("isAccess", accessibilityEnabled);
		prefsEditor.commit();
		// The flag is used once. If the user came back with accessibility on, ACTION_STOP_SERVICE
		// is broadcast.
		if (awaitingSettingsReturn) {
			awaitingSettingsReturn = false;
			if (accessibilityEnabled) {
				sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
			}
		}
		super.onStart();
	}

	/**
	 * Schedules a one-shot check on a Timer thread 500 ms after this screen stops. The delay gives
	 * a screen opened from here time to reach the front before the foreground package is compared.
	 */
	@Override
	protected void onStop() {
		if (telephonyManager != null) {
			// Shortly after leaving, close the settings unless a screen opened from here is in front
			final Timer t = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						// The condition groups as: in a call, OR (another package is in front AND
						// no settings return is awaited). Example: after Home, the launcher is in
						// front and the flag is false, so this screen and MainActivity both
						// finish.
						if (AppLockUtils.isInCall(telephonyManager)
								|| !AppLockUtils.getForegroundPackage(ApplockSettingActivity.instance)
										.equals(getPackageName())
								&& !awaitingSettingsReturn) {
							if (MainActivity.instance != null) {
								MainActivity.instance.finish();
							}
							finish();
						}
					} catch (Exception e) {
					}
					// If the screen is off, this screen finishes and MainActivity is asked to
					// authenticate again.
					if (!AppLockUtils.isScreenOn(powerManager)) {
						finish();
						if (MainActivity.instance != null) {
							MainActivity.instance.launchAuthentication();
						}
					}
					// Cancelling the Timer ends its thread once the task has run.
					t.cancel();
				}
			};
			t.schedule(task, 500);
		}
		super.onStop();
	}
}
