/*
 * Shows a full-screen lock dialog over a locked app, or over the Wi-Fi or Bluetooth toggle, and
 * unlocks it by a drawn pattern, the system fingerprint sensor or a simulated fingerprint pad.
 * onStartCommand runs once: showLockScreen puts rootView, inflated in onCreate, into a dialog, and
 * initFromIntent reads the request extras, loads the lock config and wires the views. A drawn
 * pattern goes patternListener → verifyPattern, which compares it on a background task, →
 * finishUnlocked or the retry path; every unlock ends in the reveal animation, which releases the
 * lock bookkeeping and stops the service. After maxTryCount wrong attempts, onWrongAttempt opens a
 * camera, takes a photo with the system stream muted, stores it through IntruderLoader and may
 * mail it. Most state sits in fields shared by these callbacks, so prefs, rootView and
 * requestIntent must be set before setupViews runs.
 */
package applock.lockservice;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wazirdevs.fingerprintlock.R;

import applist.fragment.adapter.AppsAdapter;

import applock.lockpattern.LockPatternActivity;
import applock.lockpattern.LockPatternView;
import applock.lockpattern.PatternUtils;
import applock.master.AppLockUtils;
import applock.master.CameraPreview;
import applock.master.MyAppLockService;
import applock.master.WindowChangeDetectingService;

import lockpattern.core.BackgroundTask;
import lockpattern.core.PatternConfigException;
import lockpattern.core.PatternEncrypter;
import lockpattern.core.prefs.LockSettings;
import lockpattern.core.prefs.PasswordStore;

import fingerprint.applock.AdLoadListener;
import fingerprint.applock.AppEntry;
import fingerprint.applock.AppListManager;
import fingerprint.applock.GiftAdsFetchTask;
import fingerprint.applock.IntruderLoader;
import fingerprint.applock.OnItemChosenListener;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PatternLockService extends Service implements FingerprintCallbacks.FingerprintListener, OnItemChosenListener, AdLoadListener {

    /**
     * Every action and extra key below is this class name plus a suffix, for example "<class
     * name>.PATTERN". A request intent must therefore use these constants and not bare suffixes.
     */
    private static final String activityName = LockPatternActivity.class.getName();

    /**
     * Action for checking against the user's stored pattern. verifyPattern takes the stored value
     * from the PATTERN extra or PasswordStore. Only for this action does finishWithResult add
     * RETRY_COUNT to its result.
     */
    public static final String COMPARE_PATTERN = activityName + ".COMPARE_PATTERN";

    /**
     * Action for matching against a one-off cell list sent in the PATTERN extra. setupViews turns
     * stealth drawing off for this action and never restores an old pattern for it.
     */
    public static final String VERIFY_CAPTCHA = activityName + ".VERIFY_CAPTCHA";

    /**
     * Extra and bundle key for the attempt count sent back to the caller. On success it is
     * tryCount + 1, because the successful attempt counts too.
     */
    public static final String RETRY_COUNT = activityName + ".RETRY_COUNT";

    /**
     * Holds a char[] for COMPARE_PATTERN and an ArrayList of cells for VERIFY_CAPTCHA.
     * verifyPattern reads it with the getter that matches the action.
     */
    public static final String PATTERN = activityName + ".PATTERN";

    /**
     * Optional ResultReceiver. finishUnlocked and finishWithResult send it the result code and,
     * where one applies, a bundle holding RETRY_COUNT.
     */
    public static final String RESULT_RECEIVER = activityName + ".RESULT_RECEIVER";

    /**
     * Optional PendingIntent that finishUnlocked fires with RESULT_OK and resultIntent.
     */
    public static final String PENDING_INTENT_OK = activityName + ".PENDING_INTENT_OK";

    /**
     * Optional PendingIntent that finishWithResult fires with its result code. A failure to send
     * is logged and does not stop the service from finishing.
     */
    public static final String PENDING_INTENT_CANCELLED = activityName + ".PENDING_INTENT_CANCELLED";

    /**
     * Set by the SoundPool load-complete listener. onPatternCellAdded plays the click only once
     * this is true, so cells added before the sample loads make no sound.
     */
    boolean soundLoaded;
    int soundId;
    /**
     * Ratio of the music stream volume to its maximum, in the range 0 to 1. For example, volume 6
     * of 15 gives 0.4 for both channels.
     */
    float soundVolume;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Directory for intruder photos, under the app's private files dir with a trailing slash, so a
     * file name can be appended directly.
     */
    String selfieDir;
    /**
     * maxTryCount comes from the "tryCount" pref (default 3) and is the onWrongAttempt threshold
     * that triggers a photo. cameraRotation is the angle in degrees passed to rotateBitmap.
     */
    int maxTryCount, cameraRotation;
    CameraPreview cameraPreview;
    Camera camera;
    /**
     * Pref "isMute" (default true). When it is false, the system stream is muted around the photo
     * and unmuted afterwards.
     */
    boolean muted;
    /**
     * wrongAttemptCount counts failures toward the photo threshold. touchStartX and touchCurrentX
     * track the horizontal drag on the fake-cover button.
     */
    int wrongAttemptCount, touchStartX, touchCurrentX;
    boolean fingerDoubleTapped;
    /**
     * Times in milliseconds for the simulated pad: pressTime and pressStartTime are set on each
     * press, touchUpTime on each release.
     */
    long pressTime, touchUpTime, pressStartTime;
    Animation scanAnimation;
    Handler scanHandler;
    Intent requestIntent;
    AppsAdapter appListAdapter;
    int toolbarColor;
    private LockPatternView patternView;
    /**
     * The limit for wrong patterns in verifyPattern, kept apart from maxTryCount. When tryCount
     * reaches it, the service sends the user home and finishes with code 2.
     */
    private int maxRetries;
    private boolean stealthMode;
    /**
     * Pattern decoder named by config. When it is null, the stored value is compared as a hash
     * from PatternUtils.patternToHash.
     */
    private PatternEncrypter encrypter;
    /**
     * Result payload. RETRY_COUNT is written into it on each wrong pattern and on success, before
     * any PendingIntent is sent.
     */
    private Intent resultIntent;
    /**
     * Pattern check running in the background. onDestroy cancels it so a late result does not
     * touch views that are gone.
     */
    private BackgroundTask<Void, Void, Object> checkTask;
    private View progressView;
    private int screenWidth;
    private int screenHeight;
    /**
     * Drag distance in pixels that hides the fake cover: 45% of the button width once it is
     * measured, or 200 as a fallback.
     */
    private int swipeThreshold;
    private int soundStreamId;
    Gallery adGallery;
    AppListManager adHelper;
    /**
     * Request extra "isRecentApp". It turns off the fingerprint path unless fromAccess is set, and
     * picks the recent-task icon and colour.
     */
    boolean recentApp;
    WindowManager windowManager;
    private View rootView;
    /**
     * Zero-size system overlay. It exists only so its screenOrientation can be set to portrait in
     * onCreate and back to unspecified in onDestroy.
     */
    private ImageView overlayView;

    /**
     * The full-screen dialog that holds rootView. Only one is shown at a time, because
     * showLockScreen builds a new one only when none is showing.
     */
    private Dialog lockDialog;
    private DialogController dialogController;

    private FingerprintAuthenticator fingerprintAuthenticator;
    /**
     * Package shown as locked, from the "packName" extra. setupViews replaces it with "com.wifi"
     * or "com.bt" for radio locks.
     */
    private String lockedPackage;
    private SurfaceView cameraSurface;
    /**
     * Request flags. wifiLock and btLock make the unlock turn the radio back on. fromAccess makes
     * the unlock clear WindowChangeDetectingService.lockedPackages instead of the MyAppLockService
     * set.
     */
    boolean wifiLock, btLock, fromAccess;
    /**
     * Set only on the unlock paths, just before finishService. onDestroy offers the intruder photo
     * only when this is true.
     */
    boolean finished;
    TextView crashText;
    View fakeCoverView;
    /**
     * True once the current drag on the fake-cover button has gone far enough. It is reset on
     * every ACTION_DOWN.
     */
    boolean swipedFake;
    boolean fromLock, fromMain;

    boolean fromWidget;
    ImageButton switchButton;
    ImageView fingerImage;
    RelativeLayout mainLayout;
    Vibrator vibrator;
    private TextView infoText;
    boolean vibrateEnabled, soundEnabled;
    SoundPool soundPool;
    /**
     * Label of the locked target, filled in by AppIconLoadTask. It is shown in the fake crash text
     * and stored with intruder photos.
     */
    String appTitle = "App Lock";
    /**
     * Wrong patterns drawn in this session. It only grows in verifyPattern's failure branch and is
     * compared with maxRetries.
     */
    private int tryCount;

    public PatternLockService() {
        tryCount = 0;
        fingerDoubleTapped = false;
    }

    /**
     * Builds a new bitmap rotated by rot degrees with filtering. A rotation of 90 or 270 swaps
     * width and height, so a 1280x720 source gives 720x1280.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rot) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rot);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reports a non-success outcome and stops the service at once. verifyPattern calls it with
     * code 2 when maxRetries is reached.
     */
    private void finishWithResult(int resultCode) {
        if (COMPARE_PATTERN.equals(requestIntent.getAction())) {
            resultIntent.putExtra(RETRY_COUNT, tryCount);
        }

        // The bundle stays null unless the action is COMPARE_PATTERN, so a receiver for any other
        // action gets only the code.
        ResultReceiver resultReceiver = requestIntent.getParcelableExtra(RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle resultData = null;

            if (COMPARE_PATTERN.equals(requestIntent.getAction())) {
                resultData = new Bundle();
                resultData.putInt(RETRY_COUNT, tryCount);
            }

            resultReceiver.send(resultCode, resultData);
        }

        // Any error while sending is logged, so the service still stops even if the PendingIntent
        // has been cancelled.
        PendingIntent pendingCancelled = requestIntent.getParcelableExtra(PENDING_INTENT_CANCELLED);
        if (pendingCancelled != null) {
            try {
                pendingCancelled.send(this, resultCode, resultIntent);
            } catch (Throwable th) {
                Log.e(activityName, "Error sending PendingIntent: " + pendingCancelled, th);
            }
        }
        // finishService dismisses the dialog and calls stopSelf right away, with no reveal
        // animation.
        finishService();
    }

    /**
     * Picks the first landscape picture size whose width lies strictly inside a window around the
     * preview surface width: ±200 px when the surface is wider than 1000, otherwise 800 to 1200.
     * For example, a 1080 px surface accepts widths from 881 to 1279, so 1024x768 is taken and
     * 1280x720 is skipped. cameraSurface must already be laid out, so onWrongAttempt calls this
     * only after creating it.
     */
    @SuppressLint("LongLogTag")
    private void configurePictureSize(Camera.Parameters parameters) {
        boolean pSizeFound = false;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            int surfaceWidth = cameraSurface.getWidth();
            int minWidth = surfaceWidth > 1000 ? surfaceWidth - 200 : 800;
            int maxWidth = surfaceWidth > 1000 ? surfaceWidth + 200 : 1200;

            // The height-below-width check skips portrait and square sizes, so only landscape
            // sizes can be picked here.
            if ((size.width > minWidth) && (size.width < maxWidth) && (size.height < size.width)) {
                parameters.setPictureSize(size.width, size.height);
                pSizeFound = true;
                break;
            }
        }

        // When nothing fits, the last entry of the supported list is used, whatever its size.
        if (!pSizeFound) {
            Camera.Size size = parameters.getSupportedPictureSizes().get(parameters.getSupportedPictureSizes().size() - 1);
            parameters.setPictureSize(size.width, size.height);
        }
        camera.setParameters(parameters);
    }

    // Shrinks the main layout in a circle around the given point, then hides it and finishes the service.
    private void revealAnimate(View view, int cx, int cy, int w, int h) {
        // The circle starts at the larger screen side and shrinks to zero. On a 1080x1920 screen
        // it starts at radius 1920, so the whole layout is covered at the start from any centre.
        int finalRadius = Math.max(w, h);

        // create the animator for this view (the end radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(mainLayout, cx, cy, finalRadius, 0);
        // The overshoot interpolator lets the radius swing past zero before it settles, so the
        // clip briefly grows back.
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(700L);
        // The animator always acts on mainLayout. The view argument is only made visible so the
        // shrink is drawn from a full layout.
        view.setVisibility(View.VISIBLE);
        anim.start();

        // End and cancel do the same work, so an interrupted animation still unlocks. The widget
        // path sends the quick-unlock broadcast; the fromAccess path removes lockedPackage from
        // WindowChangeDetectingService; otherwise the current package leaves
        // MyAppLockService.lockedPackages, except for radio locks.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mainLayout.setVisibility(View.GONE);
                if (fromWidget) {
                    sendQuickUnlockBroadcast();
                } else if (fromAccess) {
                    WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
                } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null && !wifiLock && !btLock) {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                }
                // finished must be set before finishService, because onDestroy reads it to decide
                // whether to show the intruder photo.
                finished = true;
                finishService();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mainLayout.setVisibility(View.GONE);
                if (fromWidget) {
                    sendQuickUnlockBroadcast();
                } else if (fromAccess) {
                    WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
                } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null && !wifiLock && !btLock) {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                }
                finished = true;
                finishService();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * A null pattern is ignored. Otherwise the comparison runs on a BackgroundTask that is given
     * progressView, and the UI reacts in onPostExecute on the main thread.
     */
    private void verifyPattern(final List<LockPatternView.Cell> pattern) {
        if (pattern != null) {

            this.checkTask = new BackgroundTask<Void, Void, Object>(this, progressView) {
                @Override
                protected Object doInBackground(Void... objects) {
                    // For COMPARE_PATTERN, a pattern in the intent takes priority over the one in
                    // PasswordStore. If neither exists, control falls through to false, so every
                    // attempt counts as wrong.
                    if (COMPARE_PATTERN.equals(requestIntent.getAction())) {
                        char[] patternDefinition = requestIntent.getCharArrayExtra(PATTERN);

                        if (patternDefinition == null) {
                            patternDefinition = PasswordStore.getPattern(PatternLockService.this);
                        }

                        if (patternDefinition != null) {
                            // With an encrypter, the stored chars are decoded to cells and
                            // compared with the drawn list. Without one, the drawn pattern is
                            // hashed and the char arrays are compared.
                            if (encrypter != null) {
                                List<LockPatternView.Cell> storedPattern = encrypter.decrypt(PatternLockService.this, patternDefinition);

                                return pattern.equals(storedPattern);
                            } else {
                                return Arrays.equals(patternDefinition, PatternUtils.patternToHash(pattern).toCharArray());
                            }
                        }
                    } else if (VERIFY_CAPTCHA.equals(requestIntent.getAction())) {
                        // A captcha matches only when the drawn cells equal the sent list in the
                        // same order. If the list is missing, equals(null) is false.
                        ArrayList<LockPatternView.Cell> captchaPattern = requestIntent.getParcelableArrayListExtra(PATTERN);

                        return pattern.equals(captchaPattern);
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    // doInBackground always returns a Boolean, so this cast cannot fail.
                    if ((Boolean) result) {

                        finishUnlocked(null);
                    } else {
                        // Example with maxRetries 3: the first two wrong patterns show the red
                        // flash and clear after 1 s; the third shows the toast, sends the user
                        // home and finishes with code 2.
                        tryCount++;
                        resultIntent.putExtra(RETRY_COUNT, tryCount);

                        if (tryCount >= maxRetries) {
                            Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_SHORT).show();
                            // goHome schedules a dismiss after 1000 ms, and the finishWithResult
                            // that follows dismisses and stops at once, so the immediate stop
                            // wins.
                            goHomeAfterFailure();
                            finishWithResult(2);
                        } else {
                            showWrongAnimation();

                            vibrator.vibrate(150L);

                            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                            // The reset is posted on patternView so onPatternStart and
                            // onPatternCleared can remove it. A new drawing started within the
                            // second is then not wiped.
                            patternView.postDelayed(resetPatternRunnable, 1000L);
                        }
                    }
                }
            };

            // Runs on the shared thread pool, alongside the icon and ad-list tasks, and not on the
            // serial default executor.
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reports success with tryCount + 1. For example, two wrong patterns followed by a right one
     * report 3. releaseWifiBluetooth runs first and starts the closing path; the receiver and
     * PENDING_INTENT_OK notifications follow in the same call.
     */
    private void finishUnlocked(char[] pattern) {
        int resultCode = Activity.RESULT_OK;
        resultIntent.putExtra(RETRY_COUNT, tryCount + 1);
        releaseWifiBluetooth();

        ResultReceiver resultReceiver = requestIntent.getParcelableExtra(RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt(RETRY_COUNT, tryCount + 1);

            resultReceiver.send(resultCode, resultData);
        }

        PendingIntent pendingOk = requestIntent.getParcelableExtra(PENDING_INTENT_OK);
        if (pendingOk != null) {
            try {
                pendingOk.send(this, resultCode, resultIntent);
            } catch (Throwable th) {
                Log.e(activityName, "Error sending PendingIntent: " + pendingOk, th);
            }
        }
    }

    /**
     * Meta-data on this service's manifest entry overrides each LockSettings value one key at a
     * time. If the component is not found, config stays null and every value comes from settings.
     */
    private void loadLockConfig() {
        Bundle config = null;
        try {
            config = getPackageManager().getServiceInfo(new ComponentName(this, PatternLockService.class), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException exc) {
        }

        if ((config != null) && config.containsKey("maxRetries")) {
            // The meta-data value is passed through LockSettings.checkMaxRetries before use, and
            // is not taken as it stands.
            maxRetries = LockSettings.checkMaxRetries(this, config.getInt("maxRetries"));
        } else {
            maxRetries = LockSettings.getMaxRetries(this);
        }

        if ((config != null) && config.containsKey("stealthMode")) {
            stealthMode = config.getBoolean("stealthMode");
        } else {
            stealthMode = LockSettings.isStealthMode(this);
        }

        char[] encrypterClassName;
        if ((config != null) && config.containsKey("encrypterClass")) {
            encrypterClassName = config.getString("encrypterClass").toCharArray();
        } else {
            encrypterClassName = PasswordStore.getEncrypterClass(this);
        }

        // The encrypter class is loaded by name without initialising it, then built through its
        // no-argument constructor. Any failure, including a missing class or a wrong type, is
        // thrown again as PatternConfigException and ends initFromIntent.
        if (encrypterClassName != null) {
            try {
                encrypter = (PatternEncrypter) Class.forName(new String(encrypterClassName), false, getClassLoader()).newInstance();
            } catch (Throwable th) {
                throw new PatternConfigException();
            }
        }
    }

    /**
     * Finds the lock views in rootView and configures them. Before that it copies any existing
     * patternView's pattern and display mode, so a rebuilt view can show the same drawing. On the
     * first call patternView is null and nothing is restored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupViews() {
        LockPatternView.DisplayMode patternDisplayMode = null;
        List<LockPatternView.Cell> pattern = null;

        if (this.patternView != null) {
            patternDisplayMode = this.patternView.getDisplayMode();
        }

        if (this.patternView != null) {
            pattern = this.patternView.getPattern();
        }

        switchButton = rootView.findViewById(R.id.btnChange);
        fingerImage = rootView.findViewById(R.id.ivFinger);
        // Radio locks get fixed pseudo package names, so the fake-cover and icon branch below also
        // runs for them.
        lockedPackage = wifiLock ? "com.wifi" : btLock ? "com.bt" : lockedPackage;
        mainLayout = rootView.findViewById(R.id.rll_main);
        toolbarColor = getResources().getColor(R.color.toolbar_color);
        mainLayout.setBackgroundColor(toolbarColor);
        // With no target package, the icon view is hidden, unless the lock came from the widget.
        if (null != lockedPackage) {
            if (!fromWidget) {
                applyBackgroundColor();
            }
            // Fake crash cover: swiping right across the button reveals the lock screen.
            if (prefs.getBoolean("isFakeCover", false)) {
                ViewStub stub = rootView.findViewById(R.id.stub1);
                fakeCoverView = stub.inflate();
                crashText = fakeCoverView.findViewById(R.id.textView1);
                crashText.setText("Unfortunately, " + appTitle + " has stopped");
                final Button fakeButton = fakeCoverView.findViewById(R.id.button1);
                fakeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        // Width is read in a posted runnable because it is zero before layout. For
                        // example, a 600 px button gives a threshold of 270 px.
                        swipeThreshold = fakeButton.getWidth() * 45 / 100;
                    }
                });

                fakeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                swipedFake = false;
                                touchStartX = (int) motionEvent.getX();
                                // If the runnable has not run yet or the button is very narrow,
                                // the threshold falls back to 200 px.
                                if (swipeThreshold < 50) {
                                    swipeThreshold = 200;
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                // On release, a drag of 50 px or more counts as a swipe even when
                                // it stayed under the threshold. The cover stays up, but the user
                                // is not sent home.
                                if (touchCurrentX - touchStartX >= 50) {
                                    swipedFake = true;
                                }

                                if (!swipedFake) {
                                    // The first plain tap only shows a hint and records
                                    // "isFirstFake" as false. Every later plain tap sends the user
                                    // home.
                                    if (prefs.getBoolean("isFirstFake", true)) {
                                        Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                                        prefsEditor.putBoolean("isFirstFake", false);
                                        prefsEditor.commit();
                                    } else {
                                        goHomeAfterFailure();
                                    }
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:
                                touchCurrentX = (int) motionEvent.getX();
                                if (touchCurrentX - touchStartX >= swipeThreshold) {
                                    if (!swipedFake) {
                                        swipedFake = true;
                                        fakeCoverView.setVisibility(View.GONE);
                                    }
                                }
                                break;
                        }
                        // Returning false lets the button go on with its normal touch handling.
                        return false;
                    }
                });
            }

        } else if (!fromWidget) {
            rootView.findViewById(R.id.iv_appicon).setVisibility(View.GONE);
        }
        infoText = rootView.findViewById(R.id.alp_42447968_textview_info);

        patternView = rootView.findViewById(R.id.alp_42447968_view_lock_pattern);
        patternView.setSuccessColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(toolbarColor, 200));
        progressView = rootView.findViewById(R.id.alp_42447968_view_group_progress_bar);
        progressView.setOnClickListener(emptyClickListener);

        // Large and extra-large screens get a fixed square pattern view sized from resources.
        // Other sizes keep the layout's own size.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                int lockPatternSize = getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
                ViewGroup.LayoutParams params = patternView.getLayoutParams();
                params.width = lockPatternSize;
                params.height = lockPatternSize;
                patternView.setLayoutParams(params);
                break;
        }


        boolean hapticFeedbackEnabled = false;
        try {
            // Haptic feedback follows the system setting. If the read fails, it stays off.
            hapticFeedbackEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0);
        } catch (Throwable thr) {
            // Do nothing.
        }
        patternView.setTactileFeedbackEnabled(hapticFeedbackEnabled);
        // Stealth hides the drawn path. It never applies to captcha checks.
        patternView.setInStealthMode(stealthMode && !VERIFY_CAPTCHA.equals(requestIntent.getAction()));
        patternView.setOnPatternListener(patternListener);

        // Restores the drawing copied at the top only for non-captcha requests.
        if ((pattern != null) && (patternDisplayMode != null) && !VERIFY_CAPTCHA.equals(requestIntent.getAction())) {
            patternView.setPattern(patternDisplayMode, pattern);
        }
    }

    /**
     * Colour order: Wi-Fi, then Bluetooth, then recent-task locks get fixed colours; then a
     * per-package entry in appColors; then the toolbar colour resource. The icon and title load
     * starts afterwards, so the background shows before the icon arrives.
     */
    private void applyBackgroundColor() {
        if (wifiLock) {
            toolbarColor = -10918169;
        } else if (btLock) {
            toolbarColor = -15301123;
        } else if (recentApp) {
            toolbarColor = -15301123;
        } else if (appColors.get(lockedPackage) != null) {
            toolbarColor = appColors.get(lockedPackage);
        } else {
            toolbarColor = ContextCompat.getColor(this, R.color.toolbar_color);
        }
        mainLayout.setBackgroundColor(toolbarColor);
        new AppIconLoadTask(lockedPackage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Closes FingerContextActivity and, for radio locks, clears the disabled pref and turns the
     * radio back on. It then runs the unlock ending: the reveal animation on API 21+, or the same
     * bookkeeping and finishService at once on older releases.
     */
    private void releaseWifiBluetooth() {
        FingerContextActivity.close();
        try {
            if (wifiLock) {
                // The pref is committed before the radio is enabled, so it reads false even when
                // enabling throws.
                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }

        } catch (Exception e) {
            // A radio failure only shows a toast. The unlock still goes on below.
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startRevealAnimationApi21();
        } else {
            if (fromWidget) {
                sendQuickUnlockBroadcast();
            } else if (fromAccess) {
                WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
            } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null && !wifiLock && !btLock) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
            }
            finished = true;
            finishService();
        }
    }

    /**
     * The prefs are committed synchronously before the broadcasts, so receivers that read
     * "startApplock" or "isQuickUnlocked" see the new values.
     */
    private void sendQuickUnlockBroadcast() {
        prefsEditor.putBoolean("startApplock", false);
        prefsEditor.putBoolean("isQuickUnlocked", true);
        prefsEditor.commit();
        sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));

        Intent broadcastIntent = new Intent("ACTION_WIDGET_UPDATE_ACTIVITY");
        broadcastIntent.putExtra("isQuickUnlocked", true);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Ending used after fingerprint success. It restores radios like releaseWifiBluetooth does,
     * but with no try/catch, and then shrinks the layout toward the bottom centre. For example, a
     * 1080x1920 screen uses the point (540, 1920).
     */
    private void startRevealAnimation() {
        FingerContextActivity.close();
        if (wifiLock) {
            prefsEditor.putBoolean("wifiDisabled", false);
            prefsEditor.commit();
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        } else if (btLock) {
            prefsEditor.putBoolean("btDisabled", false);
            prefsEditor.commit();
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        // Posted to mainLayout so the reveal starts after the current frame. If the reveal throws,
        // the unlock bookkeeping and finishService still run.
        mainLayout.post(new Runnable() {
            public void run() {
                try {
                    int cx = (screenWidth / 2);
                    int cy = screenHeight;
                    revealAnimate(mainLayout, cx, cy, screenWidth, screenHeight);
                } catch (Exception e) {
                    if (fromWidget) {
                        sendQuickUnlockBroadcast();
                    } else if (fromAccess) {
                        WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
                    } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null && !wifiLock && !btLock) {
                        MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                    }
                    finished = true;
                    finishService();
                }
            }
        });
    }

    /**
     * Shrinks toward patternView.centerX and centerY. The simulated pad sets these to its own
     * position just before it calls releaseWifiBluetooth.
     */
    private void startRevealAnimationApi21() {
        try {
            revealAnimate(mainLayout, patternView.centerX, patternView.centerY, screenWidth, screenHeight);
        } catch (Exception e) {
            if (fromWidget) {
                sendQuickUnlockBroadcast();
            } else if (fromAccess) {
                WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
            } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null && !wifiLock && !btLock) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
            }
            finished = true;
            finishService();
        }
    }

    /**
     * Starting or clearing a drawing cancels any pending auto-clear and returns to the normal
     * display mode, so an earlier failure cannot wipe or recolour a new attempt.
     */
    private final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {


        @Override
        public void onPatternStart() {
            patternView.removeCallbacks(resetPatternRunnable);
            patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternCleared() {
            patternView.removeCallbacks(resetPatternRunnable);
            patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Only a finished drawing is checked. Partial drawings are never compared.
            verifyPattern(pattern);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            // Per-cell feedback: a 30 ms buzz and the click sound when each is enabled. The stream
            // id is kept so onDestroy can stop it.
            if (vibrateEnabled) {
                vibrator.vibrate(30L);
            }
            if (soundEnabled && soundLoaded) {
                soundStreamId = soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1.0f);
            }
        }
    };


    /**
     * Clears the drawing and then calls onPatternCleared itself, so the display mode is reset as
     * if the user had cleared it.
     */
    private final Runnable resetPatternRunnable = new Runnable() {
        public void run() {
            patternView.clearPattern();
            patternListener.onPatternCleared();
        }
    };
    /**
     * Set on progressView so taps on the progress overlay are used up there and do not reach the
     * pattern underneath while a check runs.
     */
    private final View.OnClickListener emptyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };


    /**
     * The service is used only through start commands. Binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Used for wrong patterns, unmatched fingers and failed simulated presses. The message depends
     * on whether the pattern or the finger view is showing. The background fades to the error
     * colour over 500 ms and fades back 1200 ms later. Each call also counts one wrong attempt
     * through onWrongAttempt, so fingerprint failures bring the photo closer too.
     */
    private void showWrongAnimation() {
        infoText.setAlpha(0);
        infoText.animate().alpha(1.0f);
        if (patternView.getVisibility() != View.VISIBLE) {
            infoText.setText("Finger not matched. try another finger");
        } else {
            infoText.setText("Wrong pattern. try again");
        }
        // The colour is read when the method is called, so an error flash that starts during
        // another fades from whatever toolbarColor holds, not from the colour shown on screen.
        int startColor = toolbarColor;
        int endColor = ContextCompat.getColor(this, R.color.error);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(500); // milliseconds

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mainLayout.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });

        colorAnimation.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                infoText.setAlpha(0);
                infoText.animate().alpha(1.0f);
                if (patternView.getVisibility() != View.VISIBLE) {
                    infoText.setText("Use fingerprint to unlock");
                } else {
                    infoText.setText("Draw unlock pattern");
                }
                int startColor = ContextCompat.getColor(getApplicationContext(), R.color.error);
                int endColor = toolbarColor;
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
                colorAnimation.setDuration(500);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mainLayout.setBackgroundColor((int) animator.getAnimatedValue());
                    }
                });
                colorAnimation.start();
            }
        }, 1200);
        onWrongAttempt();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoadFailed() {
    }

    /**
     * Three cases. Any non-sensor error while tryCount is below maxRetries counts as a wrong
     * finger. A message containing "many attempts" switches to the pattern view and hides the
     * switch button. Any other error restarts listening through FingerContextActivity.instance, at
     * most once per 100 ms and never after onDestroy.
     */
    @Override
    public void onError(int error, String msg) {
        if (error != FingerprintAuthenticator.SENSOR_ERROR && tryCount < maxRetries) {
            vibrator.vibrate(150L);
            showWrongAnimation();
        } else if (null != msg && msg.contains("many attempts")) {
            Toast.makeText(getApplicationContext(), "To many attempts Try again in 30s.", Toast.LENGTH_SHORT).show();
            if (patternView.getVisibility() == View.GONE) {
                // performClick runs the switch listener, which shows the pattern because the
                // pattern view is hidden here.
                switchButton.performClick();
                switchButton.setVisibility(View.GONE);
            }
        } else if (fingerprintReady) {
            fingerprintReady = false;
            // The 100 ms gate clears fingerprintReady and re-arms it through resetFingerRunnable,
            // so a burst of errors restarts listening only once.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(resetFingerRunnable, 100);
            if (!destroyed) {
                if (null != FingerContextActivity.instance) {
                    FingerprintAuthenticator fingerprintAuthenticator = FingerprintAuthenticator.create(FingerContextActivity.instance, this);
                    fingerprintAuthenticator.startListening();
                    this.fingerprintAuthenticator = fingerprintAuthenticator;
                }
            }
        }
    }

    @Override
    public void onFailed() {
        // Clearing fingerprintEnabled stops initFromIntent and UserPresentReceiver from showing or
        // restarting the fingerprint path.
        fingerprintEnabled = false;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        // A sensor match skips verifyPattern and goes straight to the unlock ending.
        startRevealAnimation();
    }

    /**
     * Stores the record's path, time, app name and the locked package in prefs and sets
     * "showSelfie". onDestroy then starts ShowSelfieService after an unlock.
     */
    @Override
    public void onItemChosen(String filePath, String filetime, String appName) {
        prefsEditor.putString("filePath", filePath);
        prefsEditor.putString("fileTime", filetime);
        prefsEditor.putString("appName", appName);
        prefsEditor.putString("appPackage", lockedPackage);
        prefsEditor.putBoolean("showSelfie", true);
        prefsEditor.commit();
    }

    /**
     * Per-package background colours as ARGB ints, looked up in applyBackgroundColor. Packages not
     * listed use the toolbar colour. It is built with an anonymous subclass initializer, so
     * entries keep their insertion order.
     */
    public static LinkedHashMap<String, Integer> appColors = new LinkedHashMap<String, Integer>() {{
        put("com.whatsapp", -13584316);
        put("com.facebook.katana", -12887656);
        put("com.facebook.orca", -16743169);
        put("com.viber.voip", -7381577);
        put("com.tencent.mm", -16723443);
        put("com.bsb.hike", -12733957);
        put("com.tinder", -957340);
        put("jp.naver.line.android", -16727296);
        put("com.imo.android.imoim", -14722642);
        put("com.google.android.apps.messaging", -16733193);
        put("com.instagram.android", -2019220);
        put("com.snapchat.android", -1024);
        put("com.twitter.android", -11162386);
        put("org.telegram.messenger", -16742196);
        put("com.skype.raider", -16732691);
        put("com.nimbuzz", -25572);
        put("com.bbm", -12500671);
        put("com.google.android.gm", -2406855);
        put("com.android.chrome", -2339781);
        put("com.android.settings", -11903128);
        put("com.estrongs.android.pop", -13721875);
        put("com.asus.filemanager", -9659);
        put("com.google.android.apps.photos", -283116);
        put("com.android.vending", -10634517);
        put("com.google.android.apps.plus", -2273212);
        put("com.google.android.talk", -15228834);
        put("com.beetalk", -15616);
        put("com.waplogmatch.social", -1238469);
        put("net.lovoo.android", -1238469);
        put("fr.im", -15873414);
        put("com.myyearbook.m", -8235097);
        put("com.sgiggle.production", -105405);
        put("com.jaumo", -8834049);
        put("com.badoo.mobile", -33791);
        put("com.pof.android", -12410952);
        put("ru.mamba.client", -163581);
        put("com.zoosk.zoosk", -11353109);
        put("drug.vokrug", -16338071);
        put("co.vine.android", -16730486);
        put("com.zhiliaoapp.musically", -61616);
        put("com.google.android.apps.fireball", -739312);
        put("kik.android", -10695407);

    }};

    @Override
    public void onLoaded(final ArrayList<?> adList) {
        // Replaces the stored list with the fetched entries. Nothing happens when either the list
        // or adHelper is null. The gallery on screen is not rebuilt here; it reads the stored list
        // when AppListLoadTask next runs.
        if (null != adList) {
            if (null != adHelper) {
                adHelper.clearHistory();
                for (AppEntry adItem : (ArrayList<AppEntry>) adList) {
                    adHelper.insertHistory(adItem.title, adItem.subtitle, adItem.value, adItem.path, adItem.key, adItem.extra);
                }
            }
        }
    }

    /**
     * Loads the stored entries in the background and builds the gallery on the main thread.
     * Holding the service only through a WeakReference means the task does not keep a stopped
     * service alive; each step checks the reference again.
     */
    private static class AppListLoadTask extends AsyncTask<Void, Void, Void> {

        WeakReference<PatternLockService> serviceRef;

        AppListLoadTask(PatternLockService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (null != serviceRef.get()) {
                serviceRef.get().adItems = (ArrayList<AppEntry>) serviceRef.get().adHelper.getHistory(serviceRef.get().getPackageManager());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (null != serviceRef.get()) {
                final Context context = serviceRef.get().getApplicationContext();
                serviceRef.get().adGallery = serviceRef.get().rootView.findViewById(R.id.adGallery);
                // A blank entry is put at position 0. Item clicks at 0 are ignored, and the shake
                // runs only when there is more than this placeholder.
                serviceRef.get().adItems.add(0, new AppEntry("", "", null, ""));
                serviceRef.get().appListAdapter = new AppsAdapter(context, serviceRef.get().adItems, new AppsAdapter.OnInstallClickListener() {
                    @Override
                    public void onInstallClick(int position) {
                        if (null != serviceRef.get()) {
                            // The entry's subtitle is opened as a VIEW URI in a new task, because
                            // a service has no task of its own.
                            String uri = serviceRef.get().adItems.get(position).subtitle;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(uri));
                            serviceRef.get().startActivity(intent);
                            // After opening the link, the fromAccess path puts the foreground
                            // package back into WindowChangeDetectingService.lockedPackages and
                            // clears lastLockedPackage before closing. The other path closes only
                            // when MyAppLockService holds a current package and set.
                            if (serviceRef.get().fromAccess) {
                                if (WindowChangeDetectingService.lockedPackages != null) {
                                    WindowChangeDetectingService.lockedPackages.add(WindowChangeDetectingService.foregroundPackage);
                                    WindowChangeDetectingService.lastLockedPackage = "";
                                    serviceRef.get().finishService();
                                }
                            } else if (MyAppLockService.currentLockedPackage != null) {
                                if (MyAppLockService.lockedPackages != null) {
                                    serviceRef.get().finishService();
                                }
                            }
                        }
                    }
                });
                serviceRef.get().adGallery.setAdapter(serviceRef.get().appListAdapter);
                serviceRef.get().adGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (i == 0 || null == serviceRef.get()) {
                            return;
                        }
                        String uri = serviceRef.get().adItems.get(i).subtitle;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        serviceRef.get().startActivity(intent);
                        if (serviceRef.get().fromAccess) {
                            if (WindowChangeDetectingService.lockedPackages != null) {
                                WindowChangeDetectingService.lockedPackages.add(WindowChangeDetectingService.foregroundPackage);
                                WindowChangeDetectingService.lastLockedPackage = "";
                                serviceRef.get().finishService();
                            }
                        } else if (MyAppLockService.currentLockedPackage != null) {
                            if (MyAppLockService.lockedPackages != null) {
                                serviceRef.get().finishService();
                            }
                        }
                    }
                });
                // Entries beyond the placeholder get a shake animation 1000 ms after the gallery
                // is shown.
                if (serviceRef.get().adItems.size() > 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != serviceRef.get()) {
                                serviceRef.get().adGallery.startAnimation(AnimationUtils.loadAnimation(serviceRef.get().getApplicationContext(), R.anim.shake));
                            }
                        }
                    }, 1000);
                }
                // Starts a fetch of fresh entries, with the service as listener. The results
                // arrive in onLoaded and go into adHelper's history.
                new GiftAdsFetchTask(serviceRef.get().getApplicationContext(), serviceRef.get(), "gift_ads").executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * With goHome true, the dialog is dismissed and the service stopped at once, but only when a
     * dialog exists. With false, both happen after 1000 ms, which goHome uses after launching the
     * home screen. Any exception is swallowed.
     */
    void dismissAndStop(boolean goHome) {
        try {
            FingerContextActivity.close();
            if (goHome) {
                if (lockDialog != null) {
                    if (lockDialog.isShowing()) {
                        lockDialog.dismiss();
                    }
                    stopSelf();
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lockDialog != null && lockDialog.isShowing()) {
                            lockDialog.dismiss();
                        }
                        stopSelf();
                    }
                }, 1000);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the dialog only when none is showing, so a repeat call does nothing. The TYPE_PHONE
     * window lets the service draw above other apps. The dialog cannot be cancelled and every key
     * sends the user home. DialogController routes home requests to goHome and close requests to
     * an immediate stop.
     */
    void showLockScreen() {
        if (lockDialog == null || !lockDialog.isShowing()) {
            lockDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            lockDialog.setCanceledOnTouchOutside(false);
            lockDialog.setCancelable(false);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            lockDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // rootView becomes the dialog's content, so it must not already have a parent;
            // onCreate inflates it with no parent.
            lockDialog.setContentView(rootView);
            lockDialog.getWindow().setGravity(Gravity.CENTER);
            lockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    goHome();
                    return true;
                }
            });
            lockDialog.show();
            dialogController = new DialogController(getApplicationContext());
            dialogController.setCallbacks(new DialogController.DialogCallbacks() {
                @Override
                public void onHomeRequested() {
                    FingerContextActivity.close();
                    goHome();
                }

                @Override
                public void onCloseRequested() {
                    FingerContextActivity.close();
                    dismissAndStop(true);
                }
            });
            dialogController.startWatching();
            // Focus on rootView lets the dialog's key listener receive key events.
            rootView.setFocusable(true);
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
        }
    }

    /**
     * Launches the home screen in a new task, then closes the lock after a 1000 ms delay.
     */
    void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        dismissAndStop(false);
    }

    /**
     * Zero-size transparent system overlay at the bottom. Callers change only screenOrientation
     * before adding it or updating its layout.
     */
    static WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams();
        overlayParams.width = 0;
        overlayParams.height = 0;
        overlayParams.gravity = Gravity.BOTTOM;
        overlayParams.format = PixelFormat.TRANSPARENT;
        overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        overlayParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        overlayParams.x = 0;
        overlayParams.y = 0;
        return overlayParams;
    }

    /**
     * Must run after requestIntent, prefs and rootView are set. The order matters: LockSettings
     * gets the intent's stealth flag before loadLockConfig reads it back; resultIntent and
     * prefsEditor exist before any check can finish; setupViews runs before the screen size and
     * input mode are chosen.
     */
    void initFromIntent() {
        recentApp = requestIntent.getBooleanExtra("isRecentApp", false);
        lockedPackage = requestIntent.getStringExtra("packName");
        fromAccess = requestIntent.getBooleanExtra("fromAccess", false);
        selfieDir = getFilesDir().getAbsolutePath() + "/sf/";
        // Asks PasswordStore to store patterns before any pattern is read or checked.
        PasswordStore.setStorePattern(this, true);
        boolean isApplocStealth = requestIntent.getBooleanExtra("isStealthMode", false);
        fromLock = requestIntent.getBooleanExtra("isFromLock", false);
        fromMain = requestIntent.getBooleanExtra("fromMain", false);
        fromWidget = requestIntent.getBooleanExtra("fromWidget", false);
        wifiLock = requestIntent.getBooleanExtra("wifiLock", false);
        btLock = requestIntent.getBooleanExtra("btLock", false);

        LockSettings.setStealthMode(this, isApplocStealth);
        loadLockConfig();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Prepare intent which is sent as result of this service.
        resultIntent = new Intent();

        prefsEditor = prefs.edit();

        // setupViews needs wifiLock, btLock and lockedPackage from above to pick the pseudo
        // package names and colours.
        setupViews();


        // Save screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        vibrateEnabled = prefs.getBoolean("vib_flag", true);
        soundEnabled = prefs.getBoolean("sound_flag", false);
        maxTryCount = prefs.getInt("tryCount", 3);
        muted = prefs.getBoolean("isMute", true);
        if (soundEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createSoundPoolApi21();
            } else {
                createSoundPoolLegacy();
            }
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
            soundId = soundPool.load(this, R.raw.click, 1);
            AudioManager manager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The click plays at the current media volume. For example, 6 of 15 gives 0.4, while a
            // muted media stream gives 0 and no audible click.
            soundVolume = streamVolume / (float) manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // The fingerprint path is used unless this is a recent-task lock outside fromAccess. The
        // "isFinger" pref defaults to whether LockLauncher reports fingerprint hardware. Listening
        // starts before the availability and permission checks, which only decide whether the
        // finger UI is shown.
        if ((!recentApp || fromAccess) && prefs.getBoolean("isFinger", LockLauncher.isFingerprintAvailable(this))) {
            FingerprintAuthenticator fingerprintAuthenticator = FingerprintAuthenticator.create(this, this);
            fingerprintAuthenticator.startListening();
            this.fingerprintAuthenticator = fingerprintAuthenticator;
            if (fingerprintAuthenticator.isAvailable(this)) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    if (fingerprintEnabled) {
                        fingerprintStarted = true;
                        patternView.setVisibility(View.GONE);
                        fingerImage.setVisibility(View.VISIBLE);
                        switchButton.setVisibility(View.VISIBLE);
                        infoText.setText("Use fingerprint to unlock");
                        // The switch toggles between the finger image and the pattern with
                        // fade-ins. Its icon always shows the mode the user would switch to.
                        switchButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (patternView.getVisibility() == View.VISIBLE) {
                                    patternView.setVisibility(View.GONE);
                                    fingerImage.setVisibility(View.VISIBLE);
                                    fingerImage.setAlpha(0);
                                    fingerImage.animate().alpha(1.0f).setListener(null);
                                    switchButton.setAlpha(0);
                                    switchButton.animate().alpha(1.0f);
                                    switchButton.setImageResource(R.drawable.pattern_small);
                                    infoText.setAlpha(0);
                                    infoText.animate().alpha(1.0f);
                                    infoText.setText("Use fingerprint to unlock");
                                } else {
                                    fingerImage.setVisibility(View.GONE);
                                    patternView.setVisibility(View.VISIBLE);
                                    patternView.setAlpha(0);
                                    patternView.animate().alpha(1.0f).setListener(null);
                                    switchButton.setAlpha(0);
                                    switchButton.animate().alpha(1.0f);
                                    switchButton.setImageResource(R.drawable.finger_small);
                                    infoText.setAlpha(0);
                                    infoText.animate().alpha(1.0f);
                                    infoText.setText("Draw unlock pattern");
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Simulated fingerprint pad: a tap followed within 0.5 s by a press held 0.8-1.6 s unlocks.
            if (prefs.getBoolean("isFakeOn", false)) {
                ViewStub stub = rootView.findViewById(R.id.stubSimulator);
                final View view = stub.inflate();
                final ImageView fingerSimulator = view.findViewById(R.id.ivFingerSimulator);
                final ImageView scanLine = view.findViewById(R.id.iv_scan_line);
                scanAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scanning);
                fingerSimulator.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            fingerSimulator.setImageResource(R.drawable.finger_pressed);
                            pressTime = pressStartTime = System.currentTimeMillis();
                            // A press more than 500 ms after the last release starts a new
                            // sequence, so the earlier tap no longer counts.
                            if (pressTime - touchUpTime > 500) {
                                tapPending = false;
                            }
                            // The second press of a sequence starts the scan line and, 800 ms in,
                            // a 50 ms buzz every 1000 ms until release.
                            if (tapPending) {
                                scanLine.setVisibility(View.VISIBLE);
                                scanLine.startAnimation(scanAnimation);
                                scanHandler = new Handler();
                                scanHandler.postDelayed(vibrateRunnable, 800);
                            }
                            return true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            fingerSimulator.setImageResource(R.drawable.finger_pad);
                            if (scanHandler != null) {
                                scanHandler.removeCallbacks(vibrateRunnable);
                            }
                            scanLine.clearAnimation();
                            scanLine.setVisibility(View.GONE);
                            touchUpTime = System.currentTimeMillis();

                            if (tapPending) {
                                long currentTime = System.currentTimeMillis();
                                // Example: tap released at t=0, second press at t=300, release at
                                // t=1400. That is a 1100 ms hold, inside 800 to 1600, so the pad
                                // unlocks. A 500 ms or 2000 ms hold only ends the sequence.
                                if (currentTime - pressTime >= 800 && currentTime - pressTime <= 1600) {
                                    fingerDoubleTapped = true;
                                    tapPending = false;
                                    fingerSimulator.post(new Runnable() {
                                        public void run() {
                                            try {
                                                int[] location = new int[2];
                                                fingerSimulator.getLocationOnScreen(location);
                                                // Stores the pad's on-screen position in patternView
                                                // so the reveal animation shrinks toward the pad.
                                                patternView.centerX = location[0] + fingerSimulator.getWidth() / 2;
                                                patternView.centerY = location[1] + fingerSimulator.getWidth() / 2;
                                                releaseWifiBluetooth();
                                            } catch (Exception e) {
                                                // If the position cannot be read, the unlock still
                                                // goes ahead.
                                                releaseWifiBluetooth();
                                            }
                                        }
                                    });
                                    return true;
                                } else {
                                    tapPending = false;
                                }
                            } else {
                                // A press with no pending tap becomes the first tap of a new
                                // sequence.
                                fingerDoubleTapped = false;
                                tapPending = true;
                            }
                            // Any release more than 1000 ms after its press that did not unlock
                            // counts as a wrong attempt, with a buzz and the error flash.
                            if (touchUpTime - pressStartTime > 1000) {
                                vibrator.vibrate(150L);
                                showWrongAnimation();
                            }
                            return true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL && scanHandler != null) {
                            // A cancelled press gets no release, so its vibration ends here.
                            scanHandler.removeCallbacks(vibrateRunnable);
                        }
                        return true;
                    }
                });
                // The simulated pad replaces the pattern at first. The switch button swaps between
                // the two, in the same way as the real fingerprint path.
                patternView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                infoText.setText("Use fingerprint to unlock");
                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (patternView.getVisibility() == View.VISIBLE) {
                            patternView.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                            view.setAlpha(0);
                            view.animate().alpha(1.0f).setListener(null);
                            switchButton.setAlpha(0);
                            switchButton.animate().alpha(1.0f);
                            switchButton.setImageResource(R.drawable.pattern_small);
                            infoText.setAlpha(0);
                            infoText.animate().alpha(1.0f);
                            infoText.setText("Use fingerprint to unlock");
                        } else {
                            view.setVisibility(View.GONE);
                            patternView.setVisibility(View.VISIBLE);
                            patternView.setAlpha(0);
                            patternView.animate().alpha(1.0f).setListener(null);
                            switchButton.setAlpha(0);
                            switchButton.animate().alpha(1.0f);
                            switchButton.setImageResource(R.drawable.finger_small);
                            infoText.setAlpha(0);
                            infoText.animate().alpha(1.0f);
                            infoText.setText("Enter your PIN");
                        }
                    }
                });
            }
        }
    }

    @TargetApi(21)
    protected void createSoundPoolApi21() {
        // Uses game usage with the sonification content type, and up to 6 streams at once.
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        SoundPool.Builder builder = new SoundPool.Builder()
                .setAudioAttributes(audioAttrib)
                .setMaxStreams(6);

        soundPool = builder.build();
    }

    protected void createSoundPoolLegacy() {
        // Legacy constructor: up to 10 streams on the music stream, with the default sample-rate
        // quality of 0.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Counts failures of every kind. When the count reaches maxTryCount it is set to -1, so the
     * next photo needs one more failure. For example, with 3 the photo comes after failures 3 and
     * 7. The camera is set up inside a try, and the delayed capture is scheduled even when that
     * setup fails.
     */
    public void onWrongAttempt() {
        wrongAttemptCount++;
        if (wrongAttemptCount == maxTryCount) {
            wrongAttemptCount = -1;
            try {
                if (prefs.getBoolean("isSelfie", true)) {
                    ViewStub stub = (ViewStub) rootView.findViewById(R.id.viewStub1);
                    final View view = stub.inflate();
                    FrameLayout frameLayout = rootView.findViewById(R.id.flMain);
                    cameraSurface = view.findViewById(R.id.KutCameraFragment);
                    cameraPreview = new CameraPreview(this, cameraSurface);

                    frameLayout.addView(cameraPreview);
                    cameraPreview.setKeepScreenOn(true);
                    if (camera == null) {
                        // Uses camera index 1 when the device has two or more cameras, otherwise
                        // index 0.
                        final int cameraId = Camera.getNumberOfCameras() >= 2 ? 1 : 0;
                        camera = Camera.open(cameraId);
                        try {
                            // A failure while choosing the picture size leaves the camera's
                            // default size and the setup goes on.
                            configurePictureSize(camera.getParameters());
                        } catch (Exception e) {
                        }
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, info);
                        // Mixes the camera's mounting angle with the orientation constant, not
                        // with degrees. For example, mounting 270 with the portrait constant 1
                        // gives (270 - 1 + 360) % 360 = 269, and the + 1 below makes it 270.
                        int rotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360;
                        this.cameraRotation = rotation + 1;
                        camera.startPreview();
                        // On a camera error the preview is detached and the camera released and
                        // set to null. A later autoFocusCamera then throws, and the caller's catch
                        // unmutes the stream.
                        camera.setErrorCallback(new Camera.ErrorCallback() {
                            @Override
                            public void onError(int i, Camera camera) {

                                try {
                                    cameraPreview.setCamera(null);
                                    PatternLockService.this.camera.release();
                                    PatternLockService.this.camera = null;
                                } catch (Exception e) {

                                }
                            }
                        });

                    }
                    if (camera != null) {
                        cameraPreview.setCamera(camera);

                    }
                }
            } catch (Exception e1) {
            }
            // Waits 1000 ms for the preview to start. It mutes the system stream unless "isMute"
            // is set, then focuses and shoots. The pictureCallback task unmutes on success; each
            // failure path unmutes on its own.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!muted) {
                            AudioManager manager = (AudioManager) PatternLockService.this.getSystemService(Context.AUDIO_SERVICE);
                            manager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        autoFocusCamera();
                    } catch (Exception e) {
                        // No photo is taken, so no photo task unmutes the stream: it is done here.
                        try {
                            if (!muted) ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Raw-data callback that ignores its data. The saved image comes from the JPEG callback,
     * pictureCallback.
     */
    Camera.PictureCallback nullPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Resolves the title and icon of the locked target in the background, with fixed resources for
     * radio and recent-task locks. On the main thread it fills the name and icon views and
     * rewrites the fake crash text with the real title. If the package is not installed, the
     * drawable is null and nothing is updated.
     */
    @TargetApi(16)
    private class AppIconLoadTask extends AsyncTask<Void, Void, Drawable> {

        String packageName;

        private AppIconLoadTask(String packageName) {
            this.packageName = packageName;
        }

        protected Drawable loadAppIcon(Void... params) {
            Drawable drawable = null;
            if (wifiLock) {
                appTitle = "Wifi";
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.wifi);

            } else if (btLock) {
                appTitle = "Bluetooth";
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.bluetooth);
            } else if (recentApp) {
                appTitle = "Recent Task";
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.recent_app);
            } else {
                try {
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                    // Concatenating with "" turns the CharSequence label into a String.
                    appTitle = applicationInfo.loadLabel(getPackageManager()) + "";
                    drawable = applicationInfo.loadIcon(getPackageManager());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return drawable;
        }

        protected void onIconLoaded(Drawable drawable) {
            if (drawable != null) {
                if (crashText != null) {
                    crashText.setText("Unfortunately, " + appTitle + " has stopped");
                    // The fake cover is made visible again only once the real title is in the
                    // crash text.
                    fakeCoverView.setVisibility(View.VISIBLE);
                }
                ((TextView) rootView.findViewById(R.id.tvAppName)).setText(appTitle);
                ImageView view = rootView.findViewById(R.id.iv_appicon);
                if (Build.VERSION.SDK_INT < 16) {
                    view.setBackgroundDrawable(drawable);
                } else {
                    view.setBackground(drawable);
                }
            }
            super.onPostExecute(drawable);
        }

        @Override
        protected Drawable doInBackground(Void[] params) {
            return loadAppIcon(params);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            onIconLoaded(drawable);
        }
    }




    /**
     * Requires a non-null camera. The caller in onWrongAttempt catches the exception when it is
     * null.
     */
    public void autoFocusCamera() {
        camera.autoFocus(autoFocusCallback);
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        // Takes the picture whether or not focusing succeeded. If takePicture throws, the stream
        // is unmuted here, because no photo task will do it.
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                camera.takePicture(shutterCallback, nullPictureCallback, pictureCallback);
            } catch (Exception e) {
                try {
                    if (!muted) ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                } catch (Exception ignored) {
                }
            }
        }
    };

    public void goHomeAfterFailure() {
        goHome();
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        public void onShutter() {
        }
    };

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        // Runs on the thread pool. It creates selfieDir when needed, decodes the JPEG scaled to
        // the screen size, rotates it by cameraRotation, writes it at quality 90 to a file named
        // after the current date and time, and records it through IntruderLoader. "isNew" is then
        // set, and the photo is mailed or recycled.
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    File newStorageDir = new File(selfieDir);
                    if (!newStorageDir.exists()) {
                        newStorageDir.mkdirs();
                    }

                    // Create an image file name
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    // The file name is the timestamp with spaces and colons plus ".jpg", for
                    // example selfieDir + "<yyyy-MM-dd HH:mm:ss>.jpg". Two photos in the same
                    // second write the same file.
                    String imageFileName = selfieDir + timeStamp + ".jpg";

                    int dw = AppLockUtils.getScreenWidth(windowManager);
                    int dh = AppLockUtils.getScreenHeight(windowManager);

                    Bitmap source = AppLockUtils.decodeJpeg(data, dw, dh);
                    try {
                        // If rotating fails, the unrotated bitmap is kept and saved.
                        source = rotateBitmap(source, cameraRotation);
                    } catch (Exception e) {
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(imageFileName);
                        source.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        fos.flush();

                        IntruderLoader loader = new IntruderLoader(getApplicationContext());
                        loader.setListener(PatternLockService.this);
                        if (fromMain) {
                            // Photos taken while opening the app's own lock are recorded under the
                            // default title, not the last loaded one.
                            appTitle = "App Lock";
                        }
                        loader.saveIntruder(imageFileName, timeStamp, appTitle);
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.commit();
                        // Mail goes to "mailIdIntru" when it is longer than one character,
                        // otherwise to "regEmail", otherwise nowhere. The bitmap is recycled only
                        // when it is not mailed, because the mail task still reads it.
                        if (prefs.getBoolean("mailIntru", true)) {
                            if (prefs.getString("mailIdIntru", "").length() > 1) {
                                sendPhotoMail(prefs.getString("mailIdIntru", ""), source);
                            } else if (prefs.getString("regEmail", "").length() > 1) {
                                sendPhotoMail(prefs.getString("regEmail", ""), source);
                            } else {
                                source.recycle();
                            }
                        } else {
                            source.recycle();
                        }

                    } catch (IOException e) {
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    // This is the normal point where the system stream is unmuted after a
                    // successful photo.
                    if (!muted) {
                        try {
                            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        } catch (Exception e) {
                        }

                    }

                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        // Posts a form with the base64 JPEG, the title, address, a 12-hour timestamp, a file name
        // and maxTryCount, as a blocking call on a background thread. The response text is
        // returned but never used, and a network failure gives null.
        final void sendPhotoMail(final String email, final Bitmap bitmap) {
            if (bitmap != null) {
                new AsyncTask<Void, Object, String>() {
                    protected String sendMail(Void[] params) {
                        OkHttpClient client = new OkHttpClient();
                        String image = encodeBitmap(bitmap);
                        String name = appTitle;
                        long tmnow = System.currentTimeMillis();
                        Date dt = new Date(tmnow);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
                        String timestamp = df.format(dt);
                        RequestBody body = new FormBody.Builder().add("image", image).add("name", name).add("email", email).add("date", timestamp)
                                .add("fileName", "applockv26_" + timestamp + ".jpg").add("numCounts", maxTryCount + "").build();
                        Request request = new Request.Builder().url("https://photomail.example/gallerylock/photomail/send-mail.php").post(body).build();
                        String responseText = null;
                        try {
                            Response response = client.newCall(request).execute();
                            responseText = response.body().string();
                        } catch (IOException ignored) {

                        }
                        return responseText;

                    }

                    @Override
                    protected String doInBackground(Void[] params) {
                        return sendMail(params);
                    }


                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Compresses at quality 40 to keep the form body small, then encodes with Base64.DEFAULT,
        // which wraps lines.
        final String encodeBitmap(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        }

    };

    /**
     * Every caller of this path closes without a delay.
     */
    public void finishService() {
        dismissAndStop(true);
    }

    /**
     * Repeats every 1000 ms until the release or cancel handler removes it from scanHandler.
     * vibrateCount only counts the pulses.
     */
    Runnable vibrateRunnable = new Runnable() {
        public void run() {
            vibrator.vibrate(50L);
            vibrateCount++;
            scanHandler.postDelayed(this, 1000);
        }
    };

    /**
     * True between the first tap's release and the second press of a simulated-pad sequence.
     */
    boolean tapPending = false;


    int vibrateCount = 0;

    /**
     * rootView is inflated here because onStartCommand shows it before initFromIntent runs. Unless
     * "hideAd" is set, the stored gallery entries start loading. The overlay is added and then
     * updated to portrait; if adding fails, the failure is ignored and the lock runs without it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        rootView = LayoutInflater.from(this).inflate(R.layout.pattern_view, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("hideAd", false)) {
            adHelper = AppListManager.getInstance(this);

            new AppListLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            overlayView = new ImageView(this);
            overlayView.setVisibility(View.GONE);
            WindowManager.LayoutParams overlayParams = createOverlayParams();
            windowManager.addView(overlayView, overlayParams);
            overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            windowManager.updateViewLayout(overlayView, overlayParams);
            overlayView.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }

    }

    /**
     * Guards onStartCommand so the lock is set up once per service instance. Later start commands
     * are ignored.
     */
    boolean started = false;
    private ArrayList<AppEntry> adItems = new ArrayList<>();
    /**
     * fingerprintEnabled is cleared by onFailed. fingerprintStarted records that the finger UI was
     * shown, so UserPresentReceiver restarts listening only in that case.
     */
    boolean fingerprintEnabled = true, fingerprintStarted = false;
    /**
     * Set first thing in onDestroy, so onError no longer restarts listening.
     */
    boolean destroyed = false;
    /**
     * Created when the service is constructed on the main thread, so posted runnables run there.
     */
    Handler handler = new Handler();
    /**
     * Gate for onError restarts: cleared when a restart happens and set again by
     * resetFingerRunnable 100 ms later.
     */
    boolean fingerprintReady = true;

    private Runnable resetFingerRunnable = new Runnable() {
        @Override
        public void run() {
            fingerprintReady = true;
        }
    };

    /**
     * Handles the device being unlocked. When fingerprint hardware exists, the keyguard is secure,
     * and the finger UI was in use and is still enabled, it restarts the fingerprint context and
     * listening, because those stop while the device is locked.
     */
    public class UserPresentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if (LockLauncher.isFingerprintAvailable(getApplicationContext())) {
                KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.isKeyguardSecure()) {
                    if (fingerprintStarted) {
                        if (fingerprintEnabled) {
                            LockLauncher.startFingerprintFromBroadcast(getApplicationContext());
                            FingerprintAuthenticator fingerprintAuthenticator = FingerprintAuthenticator.create(getApplicationContext(), PatternLockService.this);
                            fingerprintAuthenticator.startListening();
                            PatternLockService.this.fingerprintAuthenticator = fingerprintAuthenticator;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStartCommand and unregistered in onDestroy.
     */
    UserPresentReceiver userPresentReceiver = new UserPresentReceiver();

    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen off sends the user home and closes the lock, so the same lock is
            // not still showing after the next wake.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                goHome();
            }
        }
    };

    /**
     * Teardown order: mark destroyed, clear MyAppLockService.serviceRunning, restore the
     * orientation, cancel the check, release sound and camera, then hand off the photo. The last
     * group (dialog, receivers, overlay, fingerprint) shares one try, so the first step that
     * throws skips the rest.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        MyAppLockService.serviceRunning = false;
        FingerContextActivity.close();
        try {
            WindowManager.LayoutParams overlayParams = createOverlayParams();
            overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            windowManager.updateViewLayout(overlayView, overlayParams);
        } catch (Exception e) {


        }
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.stop(soundStreamId);
            soundPool.release();
        }
        try {
            if (camera != null) {
                camera.stopPreview();

                camera.release();
                camera = null;
            }
        } catch (Exception e) {
        }
        // After an unlock of an app, ShowSelfieService starts when a photo is waiting. An unlock
        // from the main app clears the flag instead. Radio unlocks do neither.
        if (finished) {
            if (!btLock && !wifiLock && !fromMain) {
                if (prefs.getBoolean("showSelfie", false)) {
                    startService(new Intent(this, ShowSelfieService.class));
                }
            } else if (fromMain) {
                prefsEditor.putBoolean("showSelfie", false);
                prefsEditor.commit();
            }
        }
        try {
            dialogController.stopWatching();
            if (lockDialog != null) {
                if (lockDialog.isShowing()) {
                    lockDialog.dismiss();
                }
            }
            unregisterReceiver(userPresentReceiver);
            unregisterReceiver(screenOffReceiver);
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
            }
            if (fingerprintAuthenticator != null) {
                fingerprintAuthenticator.stopListening();
            }
        } catch (Exception e) {

        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Only the first non-null intent sets anything up. The dialog is shown before initFromIntent
     * because setupViews and the fingerprint path work on views already in the dialog. The
     * screen-off receiver is registered at priority 1000. That first start returns the Service
     * default; every other start returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = START_NOT_STICKY;

        if (!started) {
            if (intent != null) {
                MyAppLockService.serviceRunning = true;
                showLockScreen();
                requestIntent = intent;
                initFromIntent();
                started = true;
                registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                screenOffFilter.setPriority(1000);
                registerReceiver(screenOffReceiver, screenOffFilter);
                res = super.onStartCommand(intent, flags, startId);
            }
        }
        return res;
    }
}
