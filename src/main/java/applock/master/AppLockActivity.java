/*
 * Shows a lock screen over a locked app, a Wi-Fi or Bluetooth toggle, the recent-tasks screen, a
 * home-screen widget or this app's own main screen, and unlocks it by PIN, the platform
 * fingerprint API or a simulated fingerprint pad. Intent extras read in onCreate pick the mode,
 * and applyLockColor with AppIconLoadTask tint the screen and show the locked app's name and icon.
 * Every wrong attempt goes through showWrongPin into onPinFailed, which after the configured
 * number of failures opens a camera and hands the picture to PhotoSaveTask to store and optionally
 * mail. A correct unlock runs unlockAndFinish or onFingerprintPassed, then revealAnimate, which
 * removes the package from the locked set shared with WindowChangeDetectingService or
 * MyAppLockService and finishes the activity.
 */
package applock.master;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import applist.fragment.adapter.AppsAdapter;

import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.AdLoadListener;
import fingerprint.applock.AppEntry;
import fingerprint.applock.AppListManager;
import fingerprint.applock.GiftActivity;
import fingerprint.applock.GiftAdsFetchTask;
import fingerprint.applock.IntruderLoader;
import fingerprint.applock.MainActivity;
import fingerprint.applock.OnItemChosenListener;

import applock.lockservice.LockLauncher;
import applock.lockservice.ShowSelfieService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * onLoaded and onLoadFailed receive ad lists for the gift gallery, and onItemChosen records a
 * saved intruder picture in preferences so that onDestroy can start ShowSelfieService after an
 * unlock.
 */
public class AppLockActivity extends AppCompatActivity implements AdLoadListener, OnItemChosenListener {
    /**
     * Static handle on the live lock screen, set in onCreate and set back to null in onDestroy, so
     * it is null whenever no lock screen exists.
     */
    public static AppLockActivity instance;
    /**
     * Set once a swipe on the fake cover has passed swipeThreshold, so the cover is hidden only
     * once per gesture and the release that follows is not treated as a tap.
     */
    boolean swipeTriggered;
    /**
     * Pixel size of each PIN dot, converted from 12 dp in onCreate; dotMargin is the side margin,
     * converted from 5 dp.
     */
    int dotSize;
    private LinearLayout dotsLayout;
    int dotMargin;
    View fakeCoverView;
    Animation shakeAnimation;
    /**
     * Wrong attempts since the last intruder capture; onPinFailed sets it to -1 after a capture,
     * so the next capture needs maxTryCount + 1 further failures.
     */
    int failedTries;
    TextView fakeTitleView;
    RelativeLayout rootLayout;
    SoundPool soundPool;
    int clickSoundId;
    float clickVolume;
    /**
     * Set only by the SoundPool load-complete listener, so a key pressed before the click sound
     * has loaded plays nothing.
     */
    boolean soundLoaded;
    boolean soundEnabled;
    boolean vibrateEnabled;
    boolean fromMain;
    int screenWidth;
    int screenHeight;
    /**
     * From the isMute preference, default true. When false, the system stream is muted before the
     * picture is taken and unmuted afterwards; when true, the stream is never touched.
     */
    boolean muted;
    /**
     * Degrees by which PhotoSaveTask rotates the captured picture, computed in onPinFailed when
     * the camera is opened.
     */
    int photoRotation;
    private int streamId;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    FingerprintAuthCallback fingerprintHelper;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * True while the shake animation after an overlong PIN plays; digit presses are dropped until
     * the shake's end listener clears it.
     */
    boolean inputLocked;
    /**
     * Digits typed so far; checkPin compares the whole string with correctPin after every key
     * press.
     */
    String pinInput = "";
    String correctPin;
    SharedPreferences.Editor prefsEditor;
    private String currentPackage;
    SharedPreferences prefs;
    Vibrator vibrator;
    Handler handler;
    /**
     * Background and status-bar colour of the lock screen; showWrongPin's error flash animates
     * away from this colour and back to it.
     */
    int toolbarColor;
    ImageButton switchButton;
    View pinView;
    ImageView fingerImage;
    TextView infoText;
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback pictureCallback;
    /**
     * Name shown on the lock screen and the fake cover and sent with intruder records.
     * AppIconLoadTask overwrites it from a background thread.
     */
    String appTitle = "App Lock";
    int maxTryCount;
    /**
     * Set when the gift screen is opened, so onStop does not finish a main-screen lock that is
     * only covered by it; onResume clears it.
     */
    private boolean returningFromGift;
    boolean quickUnlockFlag;
    boolean fromAccess;
    private boolean recentApp;
    AppListManager adManager;
    CameraPreview previewView;
    /**
     * Ad entries backing the gallery; AdListLoadTask replaces the list and puts a blank
     * placeholder at index 0.
     */
    private ArrayList<AppEntry> appList = new ArrayList<>();
    Camera.PictureCallback emptyPictureCallback;
    Camera.AutoFocusCallback autoFocusCallback;
    private SurfaceView previewSurface;
    /**
     * Directory under the app's internal files dir where captured pictures are written, ending in
     * a slash so a file name can be appended.
     */
    String photoDirectory;
    Camera camera;
    AppsAdapter appAdapter;
    Gallery galleryView;
    /**
     * Fake-cover swipe tracking in pixels: x at touch-down, latest x while moving, and the
     * distance needed to count as a swipe.
     */
    int swipeDownX;
    private int swipeThreshold;
    int swipeCurrentX;
    boolean wifiLock;
    boolean btLock;
    /**
     * Simulated-scanner state: true after a first press and release, so that the next press within
     * 500 ms starts a scan.
     */
    boolean tapArmed = false;
    boolean fromWidget;
    /**
     * Times in milliseconds from System.currentTimeMillis used by the simulated scanner;
     * lastReleaseTime starts at 0, so the very first press is never treated as armed.
     */
    long lastDownTime = 0;
    long lastReleaseTime;
    long lastPressTime;
    Animation scanAnimation;
    /**
     * Set just before every unlock calls finish(); onPause, onStop and onDestroy use it to tell an
     * unlock from simply leaving the screen.
     */
    boolean finishing;
    Window window;
    /**
     * View the reveal animation starts from. A digit press and the simulated unlock set it, and it
     * must be set before unlockAndFinish runs on Lollipop or later.
     */
    View lastTouchedView;
    /**
     * Counts seconds of vibration during a held simulated scan; vibrateRunnable increments it and
     * nothing resets it.
     */
    int holdTicks = 0;
    // Lock screen background colour for well-known app packages
    public LinkedHashMap<String, Integer> appColors = new LinkedHashMap<String, Integer>() {
        {
            // applyLockColor reads this map only for ordinary app locks; a package missing from it
            // keeps the default toolbar colour.
            put("com.whatsapp", -13584316);
            put("com.facebook.katana", -12887656);
            put("com.facebook.orca", -16743169);
            put("com.viber.voip", -7381577);
            put("com.tencent.mm", -16723443);
            put("com.bsb.hike", -12733957);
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
            put("com.tinder", -957340);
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
        }
    };
    /**
     * Vibrates for 50 ms once a second while the simulated finger is held. The runnable reposts
     * itself every 1000 ms, so it keeps going until ACTION_UP or ACTION_CANCEL removes it from
     * handler.
     */
    Runnable vibrateRunnable = new Runnable() {

        @Override
        public void run() {
            vibrator.vibrate(50);
            holdTicks++;
            handler.postDelayed(this, 1000);
        }
    };
    OnClickListener pinClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // While inputLocked is set, a press is dropped entirely: no digit, no dot, no click
            // sound and no comparison.
            if (!inputLocked) {
                lastTouchedView = view;
                switch (view.getId()) {
                    case R.id.rl0:
                        pinInput += "0";
                        break;
                    case R.id.rl1:
                        pinInput += "1";
                        break;
                    case R.id.rl2:
                        pinInput += "2";
                        break;
                    case R.id.rl3:
                        pinInput += "3";
                        break;
                    case R.id.rl4:
                        pinInput += "4";
                        break;
                    case R.id.rl5:
                        pinInput += "5";
                        break;
                    case R.id.rl6:
                        pinInput += "6";
                        break;
                    case R.id.rl7:
                        pinInput += "7";
                        break;
                    case R.id.rl8:
                        pinInput += "8";
                        break;
                    case R.id.rl9:
                        pinInput += "9";
                        break;
                }

                // The click plays only once loading has finished and sound is enabled; the stream
                // id is kept so onDestroy can stop it.
                if (soundLoaded && soundEnabled)
                    streamId = soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

                // The digit is already appended, so a ninth key finds eight dots and addDot locks
                // input and reports a wrong PIN; checkPin still compares all nine digits
                // afterwards.
                addDot();
                checkPin();
            }
        }
    };
    /**
     * Count of wrong attempts made while the PIN pad is visible; when it reaches maxCaptureTries
     * (5), onPinFailed resets it to 0, cancels fingerprint listening and sends the user to the
     * home screen.
     */
    private int maxCaptureTries = 5;
    private int captureFailures = 0;
    /**
     * Loads the Android key store and generates an AES key under the alias finger_key for CBC with
     * PKCS7 padding, usable only after user authentication. Generating under an existing alias
     * replaces the stored key, so each call leaves a fresh key. Every failure is rethrown as a
     * RuntimeException, which onCreate catches to skip fingerprint setup.
     */
    protected void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // The Android key store must be loaded, with null parameters, before keys can be
            // generated in it or read from it.
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                     "finger_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }



    /**
     * Must run after initKeyStore, which sets keyStore. It builds a cipher with the same
     * AES/CBC/PKCS7 transformation and initialises it for encryption with the finger_key key. Any
     * failure returns false, and onCreate then leaves the PIN pad showing and starts no
     * fingerprint listening.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            return false;
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("finger_key",
                    null);
            // The key needs user authentication, so this cipher only becomes usable for encryption
            // once a fingerprint match authorises it through the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called from showWrongPin for every failure, whether from the PIN pad, the fingerprint sensor
     * or the simulated pad.
     */
    public void onPinFailed() {
        // Only failures made while the PIN pad is visible count toward maxCaptureTries;
        // fingerprint failures with the pad hidden go straight to the capture counter below.
        if (pinView.getVisibility()==View.VISIBLE){
            //here if pin view visible then if pin fails
            captureFailures++;
            //then increment failures and if failures greater than maxCaptureTries
            if(maxCaptureTries<=captureFailures){
                //throw toast and cancel auth
                Toast.makeText(getApplicationContext(),"Maximum Try Over",Toast.LENGTH_SHORT).show();
                captureFailures=0;
                if(fingerprintHelper!=null)
                fingerprintHelper.cancelAuthentication();
                // onBackPressed opens the home screen without finishing, so the lock stays in
                // place behind it.
                onBackPressed();
                return;
            }
        }


        // Example with maxTryCount 3: failures 1, 2 and 3 reach 3 and capture, failedTries becomes
        // -1, and the next capture needs four more failures (0, 1, 2, 3).
        failedTries++;
        if (failedTries == maxTryCount) {
            failedTries = -1;
            try {
                // isSelfie defaults to true, so a picture is taken unless the user has turned it
                // off; the delayed focus-and-shoot step below runs in either case.
                if (prefs.getBoolean("isSelfie", true)) {
                    // The stub supplies the preview surface, and the CameraPreview wrapping it is
                    // added to flMain and keeps the screen on.
                    View v = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
                    FrameLayout mainLayout = (FrameLayout) findViewById(R.id.flMain);
                    previewSurface = (SurfaceView) v.findViewById(R.id.KutCameraFragment);
                    previewView = new CameraPreview(this, previewSurface);
                    mainLayout.addView(previewView);
                    previewView.setKeepScreenOn(true);
                    // The camera is opened only once for this screen; later captures reuse it
                    // until the error callback or onDestroy releases it.
                    if (camera == null) {
                        int camerasNumber = Camera.getNumberOfCameras();
                        int camIndex;
                        // Camera index 1 is opened when the device reports two or more cameras,
                        // otherwise index 0.
                        if (camerasNumber >= 2) {
                            camIndex = 1;
                        } else {
                            camIndex = 0;
                        }
                        camera = Camera.open(camIndex);
                        // Picture-size selection is best effort; if it throws, the camera keeps
                        // its current parameters.
                        try {
                            Parameters params = camera.getParameters();
                            setBestPictureSize(params);
                        } catch (Exception e2) {

                        }
                        CameraInfo info = new CameraInfo();
                        Camera.getCameraInfo(camIndex, info);
                        // Configuration.orientation is 1 for portrait, so in portrait the later +1
                        // cancels the subtraction: a sensor orientation of 270 gives (270 - 1 +
                        // 360) % 360 = 269, then 270.
                        photoRotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360;
                        photoRotation++;
                        camera.startPreview();
                        // On a camera error the camera is released and set to null, so a later
                        // triggerAutoFocus throws and its caller's catch unmutes the stream
                        // instead.
                        camera.setErrorCallback(new Camera.ErrorCallback() {
                            public void onError(int error, Camera camera) {
                                try {
                                    previewView.setCamera(null);
                                    AppLockActivity.this.camera.release();
                                    AppLockActivity.this.camera = null;
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    if (camera != null) {
                        previewView.setCamera(camera);
                    }
                }
            } catch (Exception e) {
            }
            // Runs one second after the preview was started, then mutes the system stream and asks
            // for autofocus, whose callback takes the picture.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    try {
                        // The system stream is muted here only when muted is false;
                        // PhotoSaveTask.onPostExecute, or a catch block when no picture is taken,
                        // unmutes it again.
                        if (!muted) {
                            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                    } catch (Exception e) {

                    }

                    try {
                        triggerAutoFocus();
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
     * Builds the camera callbacks in chain order: triggerAutoFocus calls autoFocusCallback, which
     * calls takePicture, whose JPEG callback starts PhotoSaveTask.
     */
    public AppLockActivity() {
        emptyPictureCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
        autoFocusCallback = new Camera.AutoFocusCallback() {
            // The picture is taken whether focusing succeeded or not; the success flag is ignored.
            public void onAutoFocus(boolean success, Camera camera) {
                try {
                    // Only the third callback, the JPEG one, receives the image bytes; the shutter
                    // and raw callbacks do nothing.
                    camera.takePicture(shutterCallback, emptyPictureCallback, pictureCallback);
                } catch (Exception e) {
                    try {
                        if (!muted) ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    } catch (Exception ignored) {
                    }
                }

            }
        };
        shutterCallback = new Camera.ShutterCallback() {

            public void onShutter() {
            }
        };

        // Each JPEG is saved on the thread-pool executor, so encoding and writing stay off the
        // main thread and several saves can overlap.
        pictureCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                PhotoSaveTask saveTask = new PhotoSaveTask(AppLockActivity.this, data);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * Picks a picture size near the preview width and applies it to the camera. A width above 1000
     * gives a window of 200 px either side, e.g. 1080 gives 880 to 1280; a width of 1000 or less,
     * including 0 for a surface not yet laid out, gives 800 to 1200.
     */
    @SuppressLint("LongLogTag")
    private void setBestPictureSize(Camera.Parameters parameters) {
        int minWidth, maxWidth;
        if (previewSurface.getWidth() > 1000) {
            minWidth = previewSurface.getWidth() - 200;
            maxWidth = previewSurface.getWidth() + 200;
        } else {
            minWidth = 800;
            maxWidth = 1200;
        }

        boolean sizeFound = false;
        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            // Both window bounds are exclusive, and only landscape-shaped sizes (height below
            // width) qualify; the first match in the camera's list order wins.
            if (s.width > minWidth && s.width < maxWidth && s.height < s.width) {
                parameters.setPictureSize(s.width, s.height);
                sizeFound = true;
                break;
            }
        }

        // With no match, the last size in the supported list is used, whatever its dimensions.
        if (!sizeFound) {
            Camera.Size maxS = parameters.getSupportedPictureSizes().get(parameters.getSupportedPictureSizes().size() - 1);
            parameters.setPictureSize(maxS.width, maxS.height);
        }
        // The parameters object is only a copy, so nothing takes effect until it is passed back to
        // the camera here.
        camera.setParameters(parameters);

    }

    /**
     * Appends one animated dot for the digit just typed, up to eight dots. A key press when eight
     * already exist locks input, vibrates for 150 ms, shakes the dot row and reports a wrong PIN;
     * the shake's end listener then clears the PIN and the dots.
     */
    void addDot() {
        ImageView circle = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(dotSize, dotSize);
        lparams.setMargins(dotMargin, 2, dotMargin, 2);
        FrameLayout wrapper = new FrameLayout(getApplicationContext());
        wrapper.setLayoutParams(lparams);
        circle.setBackgroundResource(R.drawable.circle_shape);
        wrapper.addView(circle);
        if (dotsLayout.getChildCount() < 8) {
            dotsLayout.addView(wrapper);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert);

            circle.startAnimation(animation);
        } else {
            inputLocked = true;
            vibrator.vibrate(150);
            dotsLayout.startAnimation(shakeAnimation);
            showWrongPin();
        }
    }

    /**
     * Drops the last typed digit and fades out its dot, removing the view only when the fade ends.
     * With no dots, the index works out to -1, getChildAt returns null and the resulting exception
     * is swallowed, so delete on an empty pad does nothing.
     */
    void removeDot() {
        final FrameLayout lastDot;
        try {
            // The regex removes the final character; on an empty string nothing matches and
            // pinInput stays empty.
            pinInput = pinInput.replaceFirst(".$", "");
            // The dot of the removed digit, not the last child: a dot still fading out is not picked again.
            lastDot = (FrameLayout) dotsLayout.getChildAt(Math.min(pinInput.length(), dotsLayout.getChildCount() - 1));
            Animation animRemoveDot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);
            lastDot.getChildAt(0).startAnimation(animRemoveDot);
            animRemoveDot.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits for the end of the fade, so until then the dot row still holds
                    // the dot, which is why the index above follows pinInput's length.
                    dotsLayout.removeView(lastDot);
                }
            });
        } catch (Exception e) {
            // last view removed
        }
    }

    /**
     * Back never dismisses the lock: it starts the home screen in a new task and leaves this
     * activity running underneath.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Picks the lock colour for the current mode, applies it to the background and status bar, and
     * starts loading the locked app's name and icon.
     */
    private void applyLockColor() {
        // Remembered so onResume can notice when the screen is reused for a different locked
        // package and recolour it.
        currentPackage = fromAccess ? WindowChangeDetectingService.foregroundPackage : MyAppLockService.currentLockedPackage;
        // Locks opened from the main screen or a widget keep the default colour and title and load
        // no icon.
        if (!fromMain && !fromWidget) {
            if (wifiLock)
                toolbarColor = -10918169;
            else if (btLock)
                toolbarColor = -15301123;
            else if (recentApp)
                toolbarColor = -15301123;
            else {
                // A package missing from appColors leaves toolbarColor unchanged, which is the
                // resource default set in onCreate or the colour of a previous package.
                if (appColors.get(fromAccess ? WindowChangeDetectingService.foregroundPackage : MyAppLockService.currentLockedPackage) != null)
                    toolbarColor = appColors.get(fromAccess ? WindowChangeDetectingService.foregroundPackage : MyAppLockService.currentLockedPackage);
            }

            rootLayout.setBackgroundColor(toolbarColor);
            if (window != null)
                window.setStatusBarColor(toolbarColor);

            // The title and icon are looked up on the thread pool, and onPostExecute applies them
            // on the main thread.
            new AppIconLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }


    /**
     * Reads the mode from the intent, then builds the PIN pad and either real-fingerprint or
     * simulated-fingerprint unlocking, plus the optional fake cover, ads and sound.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra defaults to false, so a bare intent gives an ordinary app lock whose package
        // comes from MyAppLockService.
        fromMain = getIntent().getBooleanExtra("fromMain", false);
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        fromWidget = getIntent().getBooleanExtra("fromWidget", false);
        recentApp = getIntent().getBooleanExtra("isRecentApp", false);
        setContentView(R.layout.activity_lock);
        instance = this;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // The ad manager and ad list load only when hideAd is false; onLoaded relies on adManager
        // being set here.
        if (!prefs.getBoolean("hideAd", false)) {
            adManager = AppListManager.getInstance(this);
            new AdListLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Pictures go under the app's private files directory in a folder named sf.
        photoDirectory = getFilesDir().getAbsolutePath() + "/sf/";
        switchButton = (ImageButton) findViewById(R.id.btnChange);
        fingerImage = (ImageView) findViewById(R.id.ivFinger);
        pinView = findViewById(R.id.pinView);
        infoText = (TextView) findViewById(R.id.mTextInfo);
        rootLayout = (RelativeLayout) findViewById(R.id.rll_main);
        toolbarColor = getResources().getColor(R.color.toolbar_color);
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            window = getWindow();
            window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(toolbarColor);
        }

        // The colour is applied before the fake cover, so the cover's black status bar overrides
        // it and the swipe that hides the cover restores toolbarColor.
        applyLockColor();
        if (prefs.getBoolean("isFakeCover", false)) {
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                window = getWindow();
                window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(-16777216);
            }
            // The fake cover starts with the default title; AppIconLoadTask replaces it with the
            // locked app's name once it has been loaded.
            fakeCoverView = ((ViewStub) findViewById(R.id.stub1)).inflate();
            fakeTitleView = (TextView) fakeCoverView.findViewById(R.id.textView1);
            fakeTitleView.setText("Unfortunately, " + appTitle + " has stopped");
            final Button fakeButton = (Button) fakeCoverView.findViewById(R.id.button1);
            fakeButton.post(new Runnable() {

                public void run() {
                    // Measured after layout: 45% of the button's width, so a 400 px button needs a
                    // 180 px swipe to the right.
                    swipeThreshold = fakeButton.getWidth() * 45 / 100;
                }
            });
            fakeButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            swipeTriggered = false;
                            swipeDownX = (int) event.getX();
                            // If the width was not measured yet, or is under 50 px, the threshold
                            // falls back to 200 px.
                            if (swipeThreshold < 50)
                                swipeThreshold = 200;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            swipeCurrentX = (int) event.getX();

                            // Only a rightward move counts; once the threshold is reached, the
                            // cover is hidden and the status bar gets the lock colour back.
                            if (swipeCurrentX - swipeDownX >= swipeThreshold && !swipeTriggered) {
                                swipeTriggered = true;
                                fakeCoverView.setVisibility(View.GONE);
                                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                                    window = getWindow();
                                    window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor(toolbarColor);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // On release, any rightward move of 50 px or more counts as a swipe
                            // even below the threshold, so it neither shows the hint nor leaves
                            // the screen.
                            if (swipeCurrentX - swipeDownX >= 50)
                                swipeTriggered = true;
                            if (!swipeTriggered) {
                                // The first tap ever shows a hint and stores that it has been
                                // shown; every later tap opens the home screen.
                                if (prefs.getBoolean("isFirstFake", true)) {
                                    Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                                    prefsEditor.putBoolean("isFirstFake", false);
                                    prefsEditor.commit();
                                } else {
                                    onBackPressed();
                                }
                            }
                            break;
                    }
                    // Returning false leaves the button's own touch handling in place.
                    return false;
                }
            });
        }
        dotSize = (int) AppLockUtils.dpToPx(12, getApplicationContext());
        dotMargin = (int) AppLockUtils.dpToPx(5, getApplicationContext());
        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView7)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView8)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView9)).setTypeface(AppLockUtils.appTypeface);
        ((TextView) findViewById(R.id.textView0)).setTypeface(AppLockUtils.appTypeface);
        dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        soundEnabled = prefs.getBoolean("sound_flag", false);
        vibrateEnabled = prefs.getBoolean("vib_flag", true);
        // The click sound is prepared only when enabled, using the builder API on Lollipop and
        // later and the older constructor before that.
        if (soundEnabled) {
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                initSoundPoolApi21();
            } else {
                initSoundPoolLegacy();
            }
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });

            clickSoundId = soundPool.load(this, R.raw.click, 1);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Playback volume is the music stream's current level over its maximum, e.g. 6 of 15
            // gives 0.4 for both channels.
            float actualVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            clickVolume = actualVolume / maxVolume;
        }

        // The saved PIN, the number of failures before a capture (default 3) and the mute choice
        // (default true) are read once here and not reloaded while the screen lives.
        correctPin = prefs.getString("password", "176");
        maxTryCount = prefs.getInt("tryCount", 3);
        muted = prefs.getBoolean("isMute", true);
        // With hidePin set, the key backgrounds are removed so pressed keys show no visible
        // feedback.
        if (prefs.getBoolean("hidePin", false)) {
            findViewById(R.id.rl0).setBackgroundResource(0);
            findViewById(R.id.rl1).setBackgroundResource(0);
            findViewById(R.id.rl2).setBackgroundResource(0);
            findViewById(R.id.rl3).setBackgroundResource(0);
            findViewById(R.id.rl4).setBackgroundResource(0);
            findViewById(R.id.rl5).setBackgroundResource(0);
            findViewById(R.id.rl6).setBackgroundResource(0);
            findViewById(R.id.rl7).setBackgroundResource(0);
            findViewById(R.id.rl8).setBackgroundResource(0);
            findViewById(R.id.rl9).setBackgroundResource(0);
            findViewById(R.id.rlDelete).setBackgroundResource(0);
        }
        findViewById(R.id.rl0).setOnClickListener(pinClickListener);
        findViewById(R.id.rl1).setOnClickListener(pinClickListener);
        findViewById(R.id.rl2).setOnClickListener(pinClickListener);
        findViewById(R.id.rl3).setOnClickListener(pinClickListener);
        findViewById(R.id.rl4).setOnClickListener(pinClickListener);
        findViewById(R.id.rl5).setOnClickListener(pinClickListener);
        findViewById(R.id.rl6).setOnClickListener(pinClickListener);
        findViewById(R.id.rl7).setOnClickListener(pinClickListener);
        findViewById(R.id.rl8).setOnClickListener(pinClickListener);
        findViewById(R.id.rl9).setOnClickListener(pinClickListener);
        findViewById(R.id.rlDelete).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                removeDot();
            }
        });
        // A long press clears the whole PIN at once. Returning false lets the click that follows
        // run removeDot too, which finds no dots and does nothing.
        findViewById(R.id.rlDelete).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                pinInput = "";
                dotsLayout.removeAllViews();
                return false;
            }
        });
        // When the shake ends, the typed PIN and all dots are cleared and input is accepted again.
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                pinInput = "";
                dotsLayout.removeAllViews();
                inputLocked = false;
            }
        });
        // Tapping the gift button sets returningFromGift before leaving, so onStop keeps a
        // main-screen lock alive while the gift screen is shown.
        if (prefs.getBoolean("hideAd", false))
            findViewById(R.id.btnGift).setVisibility(View.GONE);
        else
            findViewById(R.id.btnGift).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    returningFromGift = true;
                    Intent intent = new Intent(getApplicationContext(), GiftActivity.class);
                    intent.putExtra("fromAccess", fromAccess);
                    intent.putExtra("fromPin", true);
                    startActivity(intent);
                }
            });
        // Without a saved isFinger choice, the default is whether LockLauncher reports fingerprint
        // support; the else branch offers the simulated pad instead.
        if (prefs.getBoolean("isFinger", LockLauncher.isFingerprintAvailable(this))) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (!fingerprintManager.isHardwareDetected()) {
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
            } else {
                // A secure keyguard and at least one enrolled finger are both needed; otherwise
                // only a hint is shown and the PIN pad stays.
                if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // A key-store failure leaves onCreate here; this is the last step, so only
                        // fingerprint setup is skipped.
                        initKeyStore();
                    }catch(RuntimeException ex){
                        return;
                    }

                    if (initCipher()) {
                        // If the cipher is initalized successfully, create
                        // a CryptoObject instance
                        cryptoObject = new FingerprintManager.CryptoObject(
                                cipher);
                        // The helper reports a match, an error or a failed match through the
                        // listener; onResume registers the same three handlers again after onStop
                        // cancelled listening.
                        fingerprintHelper = new FingerprintAuthCallback(this);
                        fingerprintHelper.startListening(fingerprintManager, cryptoObject, new FingerprintAuthCallback.FingerprintListener() {
                            @Override
                            public void onSuccess() {
                                onFingerprintPassed();
                            }

                            @Override
                            public void onError(String errorMessage) {

                                // A lockout is recognised by the error text containing "many
                                // attempts"; the screen then switches to the PIN pad and hides the
                                // switch button so the fingerprint view cannot be chosen again.
                                if (errorMessage != null && errorMessage.contains("many attempts")) {
                                    Toast.makeText(getApplicationContext(), "To many attempts Try again in 30s.", Toast.LENGTH_SHORT).show();
                                    if (pinView.getVisibility() == View.GONE) {
                                        switchButton.performClick();
                                        switchButton.setVisibility(View.GONE);
                                    }
                                }

                            }

                            @Override
                            public void onFailure() {
                                // A failed match vibrates for 150 ms and goes through
                                // showWrongPin, so it counts toward the intruder capture like a
                                // wrong PIN.
                                vibrator.vibrate(150);
                                showWrongPin();
                            }
                        });
                        // Fingerprint mode starts with the PIN pad hidden; the switch button
                        // toggles between the two with a fade-in and swaps its own icon.
                        pinView.setVisibility(View.GONE);
                        fingerImage.setVisibility(View.VISIBLE);
                        switchButton.setVisibility(View.VISIBLE);
                        infoText.setText("Use fingerprint to unlock");
                        switchButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (pinView.getVisibility() == View.VISIBLE) {
                                    pinView.setVisibility(View.GONE);
                                    fingerImage.setVisibility(View.VISIBLE);
                                    fingerImage.setAlpha(0.0f);
                                    fingerImage.animate().alpha(1.0f).setListener(null);
                                    switchButton.setAlpha(0.0f);
                                    switchButton.animate().alpha(1.0f);
                                    switchButton.setImageResource(R.drawable.keyboard);
                                    infoText.setAlpha(0.0f);
                                    infoText.animate().alpha(1.0f);
                                    infoText.setText("Use fingerprint to unlock");
                                } else {
                                    fingerImage.setVisibility(View.GONE);
                                    pinView.setVisibility(View.VISIBLE);
                                    pinView.setAlpha(0.0f);
                                    pinView.animate().alpha(1.0f).setListener(null);
                                    switchButton.setAlpha(0.0f);
                                    switchButton.animate().alpha(1.0f);
                                    switchButton.setImageResource(R.drawable.finger_small);
                                    infoText.setAlpha(0.0f);
                                    infoText.animate().alpha(1.0f);
                                    infoText.setText("Enter your PIN");
                                }
                            }
                        });
                    }

                }
            }
        } else {
            // With real fingerprint unlocking off, the isFakeOn preference shows a simulated
            // fingerprint pad that unlocks by a timed touch pattern.
            if (prefs.getBoolean("isFakeOn", false)) {
                View simulatorLayout = ((ViewStub) findViewById(R.id.stubSimulator)).inflate();
                final ImageView fingerView = (ImageView) simulatorLayout.findViewById(R.id.ivFingerSimulator);
                final ImageView scanLine = (ImageView) simulatorLayout.findViewById(R.id.iv_scan_line);
                scanAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scanning);
                // Simulated scanner: a first tap arms it, then a quick second press held for one to two seconds unlocks
                fingerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Example: a 100 ms tap arms the pad; pressing again within 500 ms of that
                        // release starts the scan line and, after one more second, the repeating
                        // vibration.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            fingerView.setImageResource(R.drawable.finger_pressed);
                            lastDownTime = lastPressTime = System.currentTimeMillis();
                            // A press more than 500 ms after the previous release disarms the pad,
                            // so the timed press must follow the arming tap quickly.
                            if (lastDownTime - lastReleaseTime > 500)
                                tapArmed = false;
                            if (tapArmed) {
                                scanLine.setVisibility(View.VISIBLE);
                                scanLine.startAnimation(scanAnimation);
                                // A new Handler is created for each armed press; ACTION_UP and
                                // ACTION_CANCEL remove vibrateRunnable from whichever handler was
                                // last set.
                                handler = new Handler();
                                handler.postDelayed(vibrateRunnable, 1000);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            fingerView.setImageResource(R.drawable.finger_pad);
                            if (handler != null)
                                handler.removeCallbacks(vibrateRunnable);
                            scanLine.clearAnimation();
                            scanLine.setVisibility(View.GONE);
                            lastReleaseTime = System.currentTimeMillis();
                            if (tapArmed) {
                                long currentTime = System.currentTimeMillis();
                                // The armed press must be held between 1000 and 2000 ms inclusive;
                                // for example, 1500 ms unlocks, while 800 ms or 2500 ms only
                                // disarms the pad.
                                if (currentTime - lastDownTime >= 1000 && currentTime - lastDownTime <= 2000) {
                                    quickUnlockFlag = true;
                                    tapArmed = false;
                                    lastTouchedView = fingerView;
                                    unlockAndFinish();
                                    return true;
                                } else {
                                    tapArmed = false;
                                }
                            } else {
                                // An unarmed release arms the pad for the next press, even if that
                                // press was long.
                                quickUnlockFlag = false;
                                tapArmed = true;
                            }
                            // Any release that does not unlock after a press longer than 1000 ms
                            // reports a wrong attempt, so a 2500 ms hold both disarms and counts
                            // as a failure.
                            if (lastReleaseTime - lastPressTime > 1000) {
                                vibrator.vibrate(150);
                                showWrongPin();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL && handler != null) {
                            // A cancelled press gets no release, so its vibration ends here.
                            handler.removeCallbacks(vibrateRunnable);
                        }
                        // Every event is consumed, so the pad view gets no other touch handling.
                        return true;
                    }
                });
                pinView.setVisibility(View.GONE);
                fingerView.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                infoText.setText("Use fingerprint to unlock");
                switchButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (pinView.getVisibility() == View.VISIBLE) {
                            pinView.setVisibility(View.GONE);
                            fingerView.setVisibility(View.VISIBLE);
                            fingerView.setAlpha(0.0f);
                            fingerView.animate().alpha(1.0f).setListener(null);
                            switchButton.setAlpha(0.0f);
                            switchButton.animate().alpha(1.0f);
                            switchButton.setImageResource(R.drawable.keyboard);
                            infoText.setAlpha(0.0f);
                            infoText.animate().alpha(1.0f);
                            infoText.setText("Use fingerprint to unlock");
                        } else {
                            fingerView.setVisibility(View.GONE);
                            pinView.setVisibility(View.VISIBLE);
                            pinView.setAlpha(0.0f);
                            pinView.animate().alpha(1.0f).setListener(null);
                            switchButton.setAlpha(0.0f);
                            switchButton.animate().alpha(1.0f);
                            switchButton.setImageResource(R.drawable.finger_small);
                            infoText.setAlpha(0.0f);
                            infoText.animate().alpha(1.0f);
                            infoText.setText("Enter your PIN");
                        }
                    }
                });
            }
        }

    }

    /**
     * The older constructor allows up to 10 simultaneous streams on the music stream type.
     */
    protected void initSoundPoolLegacy() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * On Lollipop and later the pool uses sonification attributes and allows up to 6 streams.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void initSoundPoolApi21() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(6).build();
    }

    /**
     * A failed ad load does nothing; the gallery keeps whatever AdListLoadTask gave it.
     */
    @Override
    public void onLoadFailed() {
    }

    /**
     * Compresses to JPEG at quality 40 and Base64-encodes the bytes with the DEFAULT flag, which
     * inserts line breaks; MailSendTask uses it for the image field.
     */
    String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Stores the intruder picture's path, time, app name and the locked package, and sets
     * showSelfie, which onDestroy checks after an unlock to start ShowSelfieService.
     */
    @Override
    public void onItemChosen(String filePath, String fileTime, String appName) {
        prefsEditor.putString("filePath", filePath);
        prefsEditor.putString("fileTime", fileTime);
        prefsEditor.putString("appName", appName);
        prefsEditor.putString("appPackage", currentPackage);
        prefsEditor.putBoolean("showSelfie", true);
        prefsEditor.commit();

    }

    /**
     * Clears the ad manager's stored history and inserts every received entry in list order, so
     * the store always mirrors the latest load.
     */
    @Override
    public void onLoaded(ArrayList<?> list) {
        adManager.clearHistory();
        for (AppEntry s : (ArrayList<AppEntry>) list) {
            adManager.insertHistory(s.title, s.subtitle, s.value, s.path, s.key, s.extra);
        }
    }

    /**
     * Looks up the lock's title and icon on a worker thread and applies them on the main thread,
     * also updating the fake cover's text.
     */
    private class AppIconLoadTask extends AsyncTask<Void, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Void... params) {
            Drawable icon = null;
            // Wi-Fi, Bluetooth and recent-task locks use fixed titles and bundled icons, checked
            // in that order; only an ordinary app lock asks PackageManager.
            if (wifiLock) {
                appTitle = "Wifi";
                icon = getResources().getDrawable(R.drawable.wifi);
            } else if (btLock) {
                appTitle = "Bluetooth";
                icon = getResources().getDrawable(R.drawable.bluetooth);
            } else if (recentApp) {
                appTitle = "Recent Task";
                icon = getResources().getDrawable(R.drawable.recent_app);
            } else {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(fromAccess ? WindowChangeDetectingService.foregroundPackage : MyAppLockService.currentLockedPackage, 0);
                    appTitle = "" + ai.loadLabel(getPackageManager());
                    icon = ai.loadIcon(getPackageManager());
                } catch (final NameNotFoundException e) {
                    ai = null;
                    icon = null;
                }

            }
            return icon;
        }

        @Override
        protected void onPostExecute(Drawable icon) {
            if (icon != null) {
                ((TextView) findViewById(R.id.tvAppName)).setText(appTitle);
                // When the fake cover exists, its text is updated with the real title, it is made
                // visible and the status bar is set to black.
                if (fakeTitleView != null) {
                    fakeTitleView.setText("Unfortunately, " + appTitle + " has stopped");
                    fakeCoverView.setVisibility(View.VISIBLE);
                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        window = getWindow();
                        window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(-16777216);
                    }
                }
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (VERSION.SDK_INT < 16) {
                    ((ImageView) findViewById(R.id.iv_appicon)).setBackgroundDrawable(icon);
                } else {
                    ((ImageView) findViewById(R.id.iv_appicon)).setBackground(icon);
                }
            }
            super.onPostExecute(icon);
        }
    }

    /**
     * Saves one captured picture, records it as an intruder entry and may mail it. A weak
     * reference lets the activity be collected meanwhile, and every step reads it again through
     * get().
     */
    private static class PhotoSaveTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<AppLockActivity> activityRef;
        byte[] photoData;

        PhotoSaveTask(AppLockActivity captureActivity, byte[] photo) {
            activityRef = new WeakReference<AppLockActivity>(captureActivity);
            photoData = photo;
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            if (activityRef.get() != null) {
                // The directory is created on first use, including any missing parents.
                File photoDir = new File(activityRef.get().photoDirectory);
                if (!photoDir.exists())
                    photoDir.mkdirs();
                // The file name is a year-month-day_hour-minute-second stamp on a 24-hour clock,
                // so two pictures taken within the same second get the same name.
                String imageTimeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());

                String photoPath = activityRef.get().photoDirectory + imageTimeStamp + ".jpg";
                // The bytes are decoded by AppLockUtils.decodeJpeg with the screen width and
                // height, then rotated by photoRotation.
                Bitmap photoBitmap = AppLockUtils.decodeJpeg(this.photoData, activityRef.get().screenWidth, activityRef.get().screenHeight);
                try {
                    // If rotation throws, the bitmap is saved as decoded.
                    photoBitmap = AppLockActivity.rotateBitmap(photoBitmap, activityRef.get().photoRotation);
                } catch (Exception e1) {

                }
                try {
                    FileOutputStream fileStream = new FileOutputStream(photoPath);
                    // The file is written as JPEG at quality 80, higher than the quality 40 used
                    // for mailing.
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileStream);
                    fileStream.close();
                    fileStream.flush();
                    // IntruderLoader records the file path, time stamp and title, with the
                    // activity as its listener.
                    IntruderLoader intruderLoader = new IntruderLoader(activityRef.get());
                    intruderLoader.setListener(activityRef.get());
                    // A lock opened from the main screen records the title App Lock instead of a
                    // locked app's name.
                    if (activityRef.get().fromMain)
                        activityRef.get().appTitle = "App Lock";
                    intruderLoader.saveIntruder(photoPath, imageTimeStamp, activityRef.get().appTitle);
                    // isNew is set after each saved picture.
                    activityRef.get().prefsEditor.putBoolean("isNew", true);
                    activityRef.get().prefsEditor.commit();
                    // Mailing needs the mailIntru preference (default true); the dedicated
                    // mailIdIntru address wins over regEmail, and an address must be longer than
                    // one character. Otherwise the bitmap is recycled here, while a mailed bitmap
                    // is left for MailSendTask.
                    if (activityRef.get().prefs.getBoolean("mailIntru", true) && photoBitmap != null)
                        if (activityRef.get().prefs.getString("mailIdIntru", "").length() > 1) {
                            new MailSendTask(activityRef, activityRef.get().prefs.getString("mailIdIntru", ""), photoBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (activityRef.get().prefs.getString("regEmail", "").length() > 1) {
                            new MailSendTask(activityRef, activityRef.get().prefs.getString("regEmail", ""), photoBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            photoBitmap.recycle();
                        }
                    else {
                        photoBitmap.recycle();
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        /**
         * Unmutes the system stream that onPinFailed muted, but only when muted is false, matching
         * the condition used there.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (activityRef.get() != null)
                if (!activityRef.get().muted)
                    try {
                        AudioManager audioManager = (AudioManager) activityRef.get().getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    } catch (Exception e) {
                    }
        }


        /**
         * Posts one intruder picture as a form to a fixed mail endpoint and returns the response
         * body, or null when the reference or bitmap is missing or the call fails.
         */
        private static class MailSendTask extends AsyncTask<Void, Void, String> {
            private Bitmap bitmap;
            WeakReference<AppLockActivity> activityRef;
            final String mailUrl = "https://www.photomail.example/gallerylock/photomail/send-mail.php";
            String recipient;

            MailSendTask(WeakReference<AppLockActivity> activity, String mailId, Bitmap mailBitmap) {
                activityRef = activity;
                bitmap = mailBitmap;
                recipient = mailId;
            }

            @Override
            protected String doInBackground(Void... params) {
                if (activityRef != null && bitmap != null) {
                    String result = null;
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Connect, write and read timeouts are all five minutes, allowing a slow
                    // upload of the large Base64 form field.
                    builder.connectTimeout(5, TimeUnit.MINUTES)
                            .writeTimeout(5, TimeUnit.MINUTES)
                            .readTimeout(5, TimeUnit.MINUTES);
                    OkHttpClient client = builder.build();
                    String image = activityRef.get().encodeToBase64(bitmap);
                    String name = activityRef.get().appTitle;
                    long currentTime = System.currentTimeMillis();
                    Date dateTime = new Date(currentTime);
                    // This stamp uses a 12-hour clock, unlike the 24-hour file-name stamp in
                    // PhotoSaveTask.
                    String date = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss", Locale.ENGLISH).format(dateTime);
                    // The form carries the Base64 image, the app title, the recipient, the date, a
                    // file name built from the date, and maxTryCount as numCounts.
                    RequestBody body = new FormBody.Builder()
                            .add("image", image)
                            .add("name", name)
                            .add("email", recipient)
                            .add("date", date)
                            .add("fileName", "applockv34_" + date + ".jpg")
                            .add("numCounts", "" + activityRef.get().maxTryCount)
                            .build();

                    Request request = new Request.Builder()
                            .url(mailUrl)
                            .post(body)
                            .header("Connection", "close")
                            .build();
                    try {
                        // An IOException leaves result null; the body is read fully into a string
                        // before returning.
                        Response response = client.newCall(request).execute();
                        result = response.body().string();


                    } catch (IOException ex) {
                    }
                    return result;
                } else {
                    return null;
                }
            }
        }

    }

    /**
     * Loads the stored ad list on a worker thread, then builds the ad gallery on the main thread
     * and starts the gift-ad fetch.
     */
    private static class AdListLoadTask extends AsyncTask<Void, Void, Void> {
        WeakReference<AppLockActivity> activityRef;

        AdListLoadTask(AppLockActivity activity) {
            activityRef = new WeakReference<AppLockActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (activityRef.get() != null)
                activityRef.get().appList = (ArrayList<AppEntry>) activityRef.get().adManager.getHistory(activityRef.get().getPackageManager());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (activityRef.get() != null) {
                Context context = activityRef.get().getApplicationContext();
                activityRef.get().galleryView = (Gallery) activityRef.get().findViewById(R.id.adGallery);
                // A blank entry is inserted at index 0, so real ads start at position 1 and the
                // gallery click handler ignores position 0.
                activityRef.get().appList.add(0, new AppEntry("", "", null, ""));
                activityRef.get().appAdapter = new AppsAdapter(context, activityRef.get().appList, new AppsAdapter.OnInstallClickListener() {
                    @Override
                    public void onInstallClick(int position) {
                        if (activityRef.get() != null) {
                            String url = activityRef.get().appList.get(position).subtitle;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityRef.get().startActivity(intent);
                            // For an accessibility-detected lock, the foreground package is added
                            // back to lockedPackages, lastLockedPackage is cleared and the lock
                            // screen finishes; otherwise it finishes only when MyAppLockService
                            // has a current package and a locked set.
                            if (activityRef.get().fromAccess) {
                                if (WindowChangeDetectingService.lockedPackages != null) {
                                    WindowChangeDetectingService.lockedPackages.add(WindowChangeDetectingService.foregroundPackage);
                                    WindowChangeDetectingService.lastLockedPackage = "";
                                    activityRef.get().finish();
                                }
                            } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null)
                                activityRef.get().finish();
                        }
                    }
                });
                activityRef.get().galleryView.setAdapter(activityRef.get().appAdapter);
                activityRef.get().galleryView.setOnItemClickListener(new Gallery.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Taps on the placeholder at position 0 are ignored; other taps behave
                        // like the install button.
                        if (position != 0 && activityRef.get() != null) {
                            String locationUrl = activityRef.get().appList.get(position).subtitle;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(locationUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityRef.get().startActivity(intent);
                            if (activityRef.get().fromAccess) {
                                if (WindowChangeDetectingService.lockedPackages != null) {
                                    WindowChangeDetectingService.lockedPackages.add(WindowChangeDetectingService.foregroundPackage);
                                    WindowChangeDetectingService.lastLockedPackage = "";
                                    activityRef.get().finish();
                                }
                            } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null) {
                                activityRef.get().finish();
                            }
                        }
                    }
                });
                // The gallery shakes after one second only when at least one real ad follows the
                // placeholder.
                if (activityRef.get().appList.size() > 1)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef.get() != null)
                                activityRef.get().galleryView.startAnimation(AnimationUtils.loadAnimation(activityRef.get().getApplicationContext(), R.anim.shake));

                        }
                    }, 1000);

                // Fetches gift ads with the activity passed as both arguments; the activity
                // implements AdLoadListener.
                new GiftAdsFetchTask(activityRef.get(), activityRef.get(), "gift_ads").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Throws when camera is null; both callers catch it and unmute the system stream.
     */
    public void triggerAutoFocus() {
        camera.autoFocus(autoFocusCallback);
    }

    /**
     * Rotates the whole bitmap about its origin with filtering, and createBitmap returns a new
     * bitmap sized to the rotated bounds.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shows the error text that fits the visible mode, fades the background and status bar from
     * toolbarColor to the error colour over 400 ms, restores both after 1200 ms, and counts the
     * failure.
     */
    private void showWrongPin() {
        infoText.setAlpha(0.0f);
        infoText.animate().alpha(1.0f);
        if (pinView.getVisibility() != View.VISIBLE)
            infoText.setText("Finger not matched. try another finger");
        else
            infoText.setText("Incorrect PIN");
        int colorFrom = toolbarColor;
        int colorTo = getResources().getColor(R.color.error);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(400);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rootLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                if (window != null)
                    window.setStatusBarColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
        // After 1200 ms the prompt for the current mode is restored and the colours fade back over
        // 400 ms; a visibility switch during the delay changes which prompt is shown.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    infoText.setAlpha(0.0f);
                    infoText.animate().alpha(1.0f);
                    if (pinView.getVisibility() != View.VISIBLE)
                        infoText.setText("Use fingerprint to unlock");
                    else
                        infoText.setText("Enter your PIN");
                    int colorFrom = toolbarColor;
                    int colorTo = getResources().getColor(R.color.error);
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
                    colorAnimation.setDuration(400);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            rootLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                            if (window != null)
                                window.setStatusBarColor((Integer) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.start();
                } catch (Exception e) {
                }
            }
        }, 1200);

        // Every path that reports a wrong attempt calls this method, so all of them count toward
        // the intruder capture and the five-failure exit.
        onPinFailed();
    }

    /**
     * Completes a fingerprint unlock: re-enables Wi-Fi or Bluetooth for those locks, then plays
     * the reveal from the bottom centre of the screen.
     */
    private void onFingerprintPassed() {
        try {
            if (wifiLock) {
                // The wifiDisabled or btDisabled flag is cleared before the radio is turned back
                // on; a failure there only shows a toast and the unlock goes on.
                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        rootLayout.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Example: on a 1080 x 1920 screen the circle is centred at (540, 1920).
                    int x = screenWidth / 2;
                    int y = screenHeight;
                    revealAnimate(rootLayout, x, y, screenWidth, screenHeight);
                } catch (Exception e) {
                    // If the reveal throws, the same bookkeeping happens directly: widget locks
                    // quick-unlock, ordinary locks remove their package from the service's locked
                    // set, then the activity finishes with a fade-out.
                    if (fromWidget)
                        quickUnlock();
                    else if (!wifiLock && !btLock) {
                        if (fromAccess)
                            WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.foregroundPackage);
                        else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null)
                            MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                    }
                    setResult(RESULT_OK);
                    finishing = true;
                    finish();
                    overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * Vibrates 50 ms per key when vibration is on and unlocks on an exact match; a non-matching
     * PIN does nothing here, the error only comes from the eight-dot overflow in addDot.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkPin() {
        if (vibrateEnabled)
            vibrator.vibrate(50);
        if (pinInput.equals(correctPin)) {
            unlockAndFinish();
        }
    }

    /**
     * Completes a PIN or simulated unlock: radio locks turn their radio back on, then Lollipop and
     * later play the reveal from lastTouchedView, while older versions finish at once.
     */
    private void unlockAndFinish() {
        try {
            if (wifiLock) {
                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
            revealFromTouch();
        else {
            // Before Lollipop the first matching case wins: widget, main screen, radio lock,
            // accessibility lock, then a MyAppLockService lock; if none matches, the screen stays
            // open.
            if (fromWidget) {
                quickUnlock();
                finishing = true;
                finish();
                return;
            }
            if (fromMain) {
                setResult(RESULT_OK);
                finishing = true;
                finish();
                return;
            }
            if (wifiLock || btLock) {
                finishing = true;
                finish();
                overridePendingTransition(0, R.anim.lock_fade_out);
                return;
            }
            if (fromAccess) {
                WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.foregroundPackage);
                finishing = true;
                finish();
                overridePendingTransition(0, R.anim.lock_fade_out);
                return;
            }
            if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                finishing = true;
                finish();
                overridePendingTransition(0, R.anim.lock_fade_out);
                return;
            }
        }
    }

    /**
     * Turns the lock off until re-enabled: it stores startApplock false and isQuickUnlocked true,
     * broadcasts the stop-service action and tells the widget to update.
     */
    private void quickUnlock() {
        prefsEditor.putBoolean("startApplock", false);
        prefsEditor.putBoolean("isQuickUnlocked", true);
        prefsEditor.commit();
        sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
        Intent quickIntent = new Intent("ACTION_WIDGET_UPDATE_ACTIVITY");
        quickIntent.putExtra("isQuickUnlocked", true);
        sendBroadcast(quickIntent);
    }

    /**
     * Plays the unlock reveal centred on the last touched key or pad, falling back to finishing
     * directly if that throws.
     */
    private void revealFromTouch() {

        lastTouchedView.post(new Runnable() {

            @Override
            public void run() {
                try {
                    int[] location = new int[2];
                    lastTouchedView.getLocationOnScreen(location);
                    // Half the width is added to both coordinates, so a 200 px key at (100, 1500)
                    // centres the circle at (200, 1600).
                    int x = location[0] + lastTouchedView.getWidth() / 2;
                    int y = location[1] + lastTouchedView.getWidth() / 2;
                    revealAnimate(lastTouchedView, x, y, screenWidth, screenHeight);
                } catch (Exception e) {
                    if (fromWidget)
                        quickUnlock();
                    else if (!fromMain && !wifiLock && !btLock) {
                        if (fromAccess)
                            WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.foregroundPackage);
                        else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null)
                            MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                    }
                    setResult(RESULT_OK);
                    finishing = true;
                    finish();
                    overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * Shrinks rootLayout by a circular reveal from a radius equal to the larger screen side down
     * to 0 over 700 ms, with overshoot, then hides it, removes the unlocked package from the right
     * locked set and finishes without a transition. For 1080 x 1920 the start radius is 1920.
     */
    private void revealAnimate(final View v, int x, int y, int width, int height) {
        if (window != null) {
            // The status bar is made fully transparent so it does not keep the lock colour while
            // the circle shrinks.
            window.setStatusBarColor(0);
        }
        float finalRadius = (float) Math.max(width, height);
        Animator anim = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, finalRadius, 0);

        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(700);
        v.setVisibility(View.VISIBLE);
        anim.start();
        anim.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Main-screen and radio locks only finish; widget locks quick-unlock; others
                // remove their package from the locked set of the service that raised them.
                rootLayout.setVisibility(View.GONE);
                if (fromWidget)
                    quickUnlock();
                else if (!fromMain && !wifiLock && !btLock) {
                    if (fromAccess) {
                        WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.foregroundPackage);
                    } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null) {
                        MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                    }
                }
                setResult(RESULT_OK);
                finishing = true;
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                // A cancelled reveal still unlocks and finishes. Here the accessibility path
                // removes the package without checking fromMain, wifiLock or btLock.
                rootLayout.setVisibility(View.GONE);
                if (fromWidget)
                    quickUnlock();
                else if (fromAccess) {
                    WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.foregroundPackage);
                } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null
                        && !wifiLock && !btLock) {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                }
                setResult(RESULT_OK);
                finishing = true;
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Hides the status and navigation bars in immersive mode, only for locks opened from the main
     * screen on KitKat or later.
     */
    private void hideSystemUi() {
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT && rootLayout != null && fromMain) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            rootLayout.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Releases the click sound and the camera; after an unlock it starts ShowSelfieService if a
     * recorded intruder set showSelfie, or clears showSelfie for a main-screen lock.
     */
    @Override
    protected void onDestroy() {
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.stop(streamId);
            soundPool.release();
        }
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            System.gc();
        } catch (Exception e) {

        }
        // The selfie service starts only after an unlock of an app lock; radio locks neither start
        // it nor clear the flag.
        if (finishing) {
            if (!btLock && !wifiLock && !fromMain) {
                if (prefs.getBoolean("showSelfie", false)) {
                    startService(new Intent(this, ShowSelfieService.class));
                }
            } else if (fromMain) {
                prefsEditor.putBoolean("showSelfie", false);
                prefsEditor.commit();
            }
        }
        instance = null;
        super.onDestroy();
    }

    /**
     * Leaving without unlocking clears WindowChangeDetectingService.lastLockedPackage, so the
     * service's record of the last locked package does not outlive the shown lock.
     */
    @Override
    protected void onPause() {
        if (!finishing && WindowChangeDetectingService.lastLockedPackage != null)
            WindowChangeDetectingService.lastLockedPackage = "";
        super.onPause();
    }

    /**
     * Restores the state the screen had on resume: clears the gift flag, hides system bars for
     * main-screen locks, recolours when a different package is now locked, and restarts
     * fingerprint listening.
     */
    @Override
    protected void onResume() {
        returningFromGift = false;
        overridePendingTransition(0, 0);
        hideSystemUi();
        if (currentPackage != null) {
            wifiLock = getIntent().getBooleanExtra("wifiLock", false);
            btLock = getIntent().getBooleanExtra("btLock", false);
            // A mismatch means the screen was brought back for another package, so its colour,
            // title and icon are loaded again.
            if (!currentPackage.equals(fromAccess ? WindowChangeDetectingService.foregroundPackage : MyAppLockService.currentLockedPackage))
                applyLockColor();
        }
        // Listening restarts 500 ms after resume with freshly prepared authentication, because
        // onStop cancels it every time the screen is hidden.
        if (fingerprintHelper != null && fingerprintHelper.listener != null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    fingerprintHelper.prepareAuthentication();
                    fingerprintHelper.startListening(fingerprintManager, cryptoObject, new FingerprintAuthCallback.FingerprintListener() {
                        @Override
                        public void onSuccess() {
                            onFingerprintPassed();
                        }

                        @Override
                        public void onError(String errorMessage) {

                            if (errorMessage != null && errorMessage.contains("many attempts")) {
                                Toast.makeText(getApplicationContext(), "To many attempts Try again in 30s.", Toast.LENGTH_SHORT).show();
                                if (pinView.getVisibility() == View.GONE) {
                                    switchButton.performClick();
                                    switchButton.setVisibility(View.GONE);
                                }
                            }

                        }

                        @Override
                        public void onFailure() {

                            vibrator.vibrate(150);
                            showWrongPin();
                        }
                    });
                    }
            }, 500);
        }
        super.onResume();
    }

    /**
     * Main-screen locks hidden without an unlock, and not by the gift screen, finish themselves
     * and the main activity; radio locks hidden without an unlock also finish; fingerprint
     * listening is always cancelled.
     */
    @Override
    protected void onStop() {
        if (!finishing && fromMain && !returningFromGift) {
            try {
                finish();
                if (MainActivity.instance != null)
                    MainActivity.instance.finish();
            } catch (Exception e) {
            }
        }
        if (fingerprintHelper != null && fingerprintHelper.listener != null) {
            fingerprintHelper.cancelAuthentication();
        }
        // A Wi-Fi or Bluetooth lock that is left without unlocking is closed rather than kept in
        // the background.
        if ((wifiLock || btLock) && !finishing)
            finish();
        super.onStop();
    }
}
