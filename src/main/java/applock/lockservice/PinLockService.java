/*
 * Runs the PIN lock as a started service that shows a full-screen system dialog over the locked
 * app. onCreate inflates the layout, starts loading ads and adds a portrait-holding overlay. The
 * first onStartCommand shows the dialog, reads the intent and preferences into fields, and builds
 * the PIN pad, plus either the fingerprint reader or a simulated pad. Each digit goes through
 * addDot and checkPin: a match runs unlock, which re-enables WiFi or Bluetooth and animates into
 * release. Misses go through showWrongPin and onPinFailed, which count failures, send the user
 * home and capture an intruder photo. Every exit ends in finishService, and onDestroy undoes each
 * registration and hardware claim.
 */
package applock.lockservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wazirdevs.fingerprintlock.R;

import applist.fragment.adapter.AppsAdapter;

import applock.master.AppLockUtils;
import applock.master.CameraPreview;
import applock.master.MyAppLockService;
import applock.master.WindowChangeDetectingService;

import fingerprint.applock.AdLoadListener;
import fingerprint.applock.AppEntry;
import fingerprint.applock.AppListManager;
import fingerprint.applock.GiftActivity;
import fingerprint.applock.GiftAdsFetchTask;
import fingerprint.applock.IntruderLoader;
import fingerprint.applock.OnItemChosenListener;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * PIN lock drawn over the locked app as a full-screen overlay: the PIN twin of
 * {@link PatternLockService}, with the PIN pad and rules of AppLockActivity.
 */
public class PinLockService extends Service implements FingerprintCallbacks.FingerprintListener, OnItemChosenListener, AdLoadListener {

    /**
     * Key ids in digit order: a key's index here is the digit it types, so the array must stay
     * ordered 0 to 9.
     */
    private static final int[] KEYS = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4,
            R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
    /**
     * Label ids in the same digit order as KEYS; they are used only to set the typeface.
     */
    private static final int[] LABELS = {R.id.textView0, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
            R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8, R.id.textView9};
    /**
     * Misses while the PIN pad is visible after which onPinFailed stops and sends the user home.
     */
    private static final int MAX_CAPTURE_TRIES = 5;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    WindowManager windowManager;
    Vibrator vibrator;
    View rootView, pinView, fakeCoverView, lastTouchedView;
    ImageView overlayView, fingerImage;
    RelativeLayout mainLayout;
    LinearLayout dotsLayout;
    TextView infoText, crashText;
    ImageButton switchButton;
    Dialog lockDialog;
    DialogController dialogController;
    FingerprintAuthenticator fingerprintAuthenticator;
    Animation shakeAnimation;
    SoundPool soundPool;
    Camera camera;
    CameraPreview cameraPreview;
    SurfaceView cameraSurface;
    Handler handler = new Handler();
    AppListManager adHelper;
    ArrayList<AppEntry> adItems;
    /**
     * pinInput holds the digits typed so far; appTitle starts as a default and is overwritten by
     * applyBackgroundColor's background task.
     */
    String lockedPackage, correctPin, selfieDir, pinInput = "", appTitle = "App Lock";
    boolean fromAccess, fromMain, fromWidget, wifiLock, btLock, recentApp;
    /**
     * started guards against a second start; finished marks a real unlock for onDestroy;
     * inputLocked blocks keys while the shake plays; tapPending arms the simulator's second press.
     */
    boolean started, finished, destroyed, inputLocked, swipedFake, tapPending, soundEnabled, vibrateEnabled, soundLoaded, muted;
    /**
     * fingerprintEnabled starts true and is cleared by onFailed; fingerprintReady throttles
     * re-listening in onError.
     */
    boolean fingerprintEnabled = true, fingerprintStarted, fingerprintReady = true;
    /**
     * wrongAttemptCount counts toward maxTryCount for the intruder photo; captureFailures counts
     * toward MAX_CAPTURE_TRIES.
     */
    int toolbarColor, maxTryCount, wrongAttemptCount, captureFailures, cameraRotation, screenWidth, screenHeight;
    int dotSize, dotMargin, soundId, soundStreamId, touchStartX, touchCurrentX, swipeThreshold;
    float soundVolume;
    /**
     * Wall-clock millis of the simulator pad's last press and last release.
     */
    long pressTime, touchUpTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Inflated with no parent because it becomes the dialog content in showLockScreen; every
        // later view lookup goes through it.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_lock, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Ads start loading here, before the first start command, so the gallery can fill while
        // the lock is being built.
        if (!prefs.getBoolean("hideAd", false)) {
            adHelper = AppListManager.getInstance(this);
            loadAds();
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // An invisible system overlay holds the screen in portrait while the lock shows.
        try {
            overlayView = new ImageView(this);
            WindowManager.LayoutParams overlayParams = PatternLockService.createOverlayParams();
            overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            windowManager.addView(overlayView, overlayParams);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start that carries an intent builds the screen. Later starts return
        // without touching the running lock, since the receivers and dialog exist once.
        if (started || intent == null) {
            return START_NOT_STICKY;
        }
        started = true;
        // Cleared again in onDestroy, so the flag is true exactly while this lock is alive.
        MyAppLockService.serviceRunning = true;
        showLockScreen();
        initFromIntent(intent);
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Screen-off sends the user home, so the lock is not left sitting over the app when the
        // screen comes back.
        screenOffFilter.setPriority(1000);
        registerReceiver(screenOffReceiver, screenOffFilter);
        return super.onStartCommand(intent, flags, startId);
    }

    void showLockScreen() {
        // A service has no activity window, so the dialog uses the TYPE_PHONE system window type
        // to draw above other apps.
        lockDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        lockDialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so back and outside touches cannot dismiss it; only finishService does.
        lockDialog.setCancelable(false);
        lockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        lockDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        lockDialog.setContentView(rootView);
        lockDialog.getWindow().setGravity(Gravity.CENTER);
        lockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Every key event, back included, sends the user home instead of passing through;
        // returning true consumes it.
        lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                goHome();
                return true;
            }
        });
        lockDialog.show();
        dialogController = new DialogController(getApplicationContext());
        // The home key goes home after a delay, while the recent-apps key closes the lock at once;
        // both first finish the foreground helper activity.
        dialogController.setCallbacks(new DialogController.DialogCallbacks() {
            @Override
            public void onHomeRequested() {
                FingerContextActivity.close();
                goHome();
            }

            @Override
            public void onCloseRequested() {
                FingerContextActivity.close();
                finishService();
            }
        });
        dialogController.startWatching();
        // Focus on the content view makes key events reach the dialog's key listener.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    void initFromIntent(Intent intent) {
        recentApp = intent.getBooleanExtra("isRecentApp", false);
        fromAccess = intent.getBooleanExtra("fromAccess", false);
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromWidget = intent.getBooleanExtra("fromWidget", false);
        wifiLock = intent.getBooleanExtra("wifiLock", false);
        btLock = intent.getBooleanExtra("btLock", false);
        // WiFi and Bluetooth locks get fixed package names, so lockedPackage is not null for them
        // and the colour, icon and fake-cover branch below runs.
        lockedPackage = wifiLock ? "com.wifi" : btLock ? "com.bt" : intent.getStringExtra("packName");
        selfieDir = getFilesDir().getAbsolutePath() + "/sf/";
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        vibrateEnabled = prefs.getBoolean("vib_flag", true);
        soundEnabled = prefs.getBoolean("sound_flag", false);
        // Wrong attempts before an intruder photo, 3 unless set.
        maxTryCount = prefs.getInt("tryCount", 3);
        muted = prefs.getBoolean("isMute", true);
        // Compared as a plain string in checkPin after each digit.
        correctPin = prefs.getString("password", "176");

        mainLayout = rootView.findViewById(R.id.rll_main);
        pinView = rootView.findViewById(R.id.pinView);
        infoText = rootView.findViewById(R.id.mTextInfo);
        switchButton = rootView.findViewById(R.id.btnChange);
        fingerImage = rootView.findViewById(R.id.ivFinger);
        dotsLayout = rootView.findViewById(R.id.ll_dots);
        toolbarColor = ContextCompat.getColor(this, R.color.toolbar_color);
        mainLayout.setBackgroundColor(toolbarColor);
        // With no package, only a widget start keeps the app icon view; other starts hide it.
        if (lockedPackage != null) {
            if (!fromWidget) {
                applyBackgroundColor();
            }
            if (prefs.getBoolean("isFakeCover", false)) {
                showFakeCover();
            }
        } else if (!fromWidget) {
            rootView.findViewById(R.id.iv_appicon).setVisibility(View.GONE);
        }
        setupPinPad();

        if (soundEnabled) {
            // SoundPool.Builder with sonification attributes on Lollipop and later; the older
            // constructor on the music stream below that.
            soundPool = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
                    : new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            // Taps play the click only after loading completes, so taps before that are silent
            // rather than failing.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
            soundId = soundPool.load(this, R.raw.click, 1);
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Volume is the music stream's share of its maximum, e.g. level 6 of 15 gives 0.4,
            // used for both channels in play.
            soundVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // Fingerprint runs unless this is a recent-apps lock not started from accessibility; the
        // preference defaults to whether a sensor with enrolled prints exists.
        if ((!recentApp || fromAccess) && prefs.getBoolean("isFinger", LockLauncher.isFingerprintAvailable(this))) {
            // onFailed, called at once when the sensor cannot be used, clears fingerprintEnabled.
            fingerprintAuthenticator = FingerprintAuthenticator.create(this, this);
            fingerprintAuthenticator.startListening();
            // Read right after startListening, because onFailed has already run inside it when the
            // sensor cannot be used.
            if (fingerprintEnabled) {
                fingerprintStarted = true;
                showFingerPad(fingerImage);
            }
        } else if (prefs.getBoolean("isFakeOn", false)) {
            showFingerPad(inflateSimulator());
        }
    }

    private void applyBackgroundColor() {
        if (wifiLock) {
            // Fixed colours for WiFi locks and for Bluetooth or recent-apps locks; other packages
            // take a colour cached in PatternLockService.appColors, or keep the toolbar colour.
            toolbarColor = -10918169;
        } else if (btLock || recentApp) {
            toolbarColor = -15301123;
        } else if (PatternLockService.appColors.get(lockedPackage) != null) {
            toolbarColor = PatternLockService.appColors.get(lockedPackage);
        }
        mainLayout.setBackgroundColor(toolbarColor);
        // Label and icon load off the main thread; appTitle is written there and read in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                if (wifiLock) {
                    appTitle = "Wifi";
                    return ContextCompat.getDrawable(getApplicationContext(), R.drawable.wifi);
                } else if (btLock) {
                    appTitle = "Bluetooth";
                    return ContextCompat.getDrawable(getApplicationContext(), R.drawable.bluetooth);
                } else if (recentApp) {
                    appTitle = "Recent Task";
                    return ContextCompat.getDrawable(getApplicationContext(), R.drawable.recent_app);
                }
                try {
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(lockedPackage, 0);
                    appTitle = applicationInfo.loadLabel(getPackageManager()) + "";
                    return applicationInfo.loadIcon(getPackageManager());
                } catch (PackageManager.NameNotFoundException ignored) {
                    // An unknown package gives no drawable, so title, icon and crash text keep
                    // their defaults.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    // The fake cover was built in initFromIntent before this task ended, so its
                    // text first shows the default title; it is rewritten here with the real name
                    // and the cover is made visible.
                    if (crashText != null) {
                        crashText.setText("Unfortunately, " + appTitle + " has stopped");
                        fakeCoverView.setVisibility(View.VISIBLE);
                    }
                    ((TextView) rootView.findViewById(R.id.tvAppName)).setText(appTitle);
                    rootView.findViewById(R.id.iv_appicon).setBackground(drawable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Fake crash cover: swiping right across the button reveals the lock screen.
    private void showFakeCover() {
        fakeCoverView = ((ViewStub) rootView.findViewById(R.id.stub1)).inflate();
        crashText = fakeCoverView.findViewById(R.id.textView1);
        crashText.setText("Unfortunately, " + appTitle + " has stopped");
        final Button fakeButton = fakeCoverView.findViewById(R.id.button1);
        fakeButton.post(new Runnable() {
            @Override
            public void run() {
                // Width exists only after layout, hence the post; 45 percent of it, e.g. a 400 px
                // button gives 180 px.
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
                        // If the post has not run yet or the button is narrow, any threshold under
                        // 50 px becomes 200 px.
                        if (swipeThreshold < 50) {
                            swipeThreshold = 200;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchCurrentX = (int) motionEvent.getX();
                        // The first move past the threshold hides the cover, once per touch.
                        if (touchCurrentX - touchStartX >= swipeThreshold && !swipedFake) {
                            swipedFake = true;
                            fakeCoverView.setVisibility(View.GONE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release 50 px or more to the right counts as a swipe, even below the
                        // threshold, so it does not go home; the cover is not hidden by this.
                        if (touchCurrentX - touchStartX >= 50) {
                            swipedFake = true;
                        }
                        if (!swipedFake) {
                            // The first plain tap ever shows a hint and stores that it was shown;
                            // later plain taps go home.
                            if (prefs.getBoolean("isFirstFake", true)) {
                                Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                                prefsEditor.putBoolean("isFirstFake", false);
                                prefsEditor.commit();
                            } else {
                                goHome();
                            }
                        }
                        break;
                }
                // Returning false leaves the button's own touch handling in place.
                return false;
            }
        });
    }

    private void setupPinPad() {
        // Dots are 12 dp wide with 5 dp side margins, converted to pixels once.
        dotSize = (int) AppLockUtils.dpToPx(12, getApplicationContext());
        dotMargin = (int) AppLockUtils.dpToPx(5, getApplicationContext());
        boolean hidePin = prefs.getBoolean("hidePin", false);
        for (int i = 0; i < KEYS.length; i++) {
            final String digit = String.valueOf(i);
            View key = rootView.findViewById(KEYS[i]);
            if (hidePin) {
                key.setBackgroundResource(0);
            }
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // inputLocked is set when the dots overflow and cleared when the shake ends.
                    if (!inputLocked) {
                        lastTouchedView = view;
                        // The digit is appended before addDot and checkPin, so the comparison
                        // already includes it.
                        pinInput += digit;
                        if (soundLoaded && soundEnabled) {
                            soundStreamId = soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1.0f);
                        }
                        addDot();
                        checkPin();
                    }
                }
            });
            ((TextView) rootView.findViewById(LABELS[i])).setTypeface(AppLockUtils.appTypeface);
        }
        View delete = rootView.findViewById(R.id.rlDelete);
        if (hidePin) {
            delete.setBackgroundResource(0);
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDot();
            }
        });
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false lets the click that follows also fire; removeDot then finds no
                // dots and returns early.
                pinInput = "";
                dotsLayout.removeAllViews();
                return false;
            }
        });
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The shake's end is what clears an overflowed entry and reopens the keys.
                pinInput = "";
                dotsLayout.removeAllViews();
                inputLocked = false;
            }
        });
        View giftButton = rootView.findViewById(R.id.btnGift);
        if (prefs.getBoolean("hideAd", false)) {
            giftButton.setVisibility(View.GONE);
        } else {
            giftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), GiftActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("fromAccess", fromAccess);
                    intent.putExtra("fromPin", true);
                    startActivity(intent);
                    // The gift screen opens over the lock, so the lock steps aside while the
                    // package stays locked.
                    leaveLocked();
                }
            });
        }
    }

    // Up to 8 dots; a 9th digit counts as a wrong PIN.
    void addDot() {
        if (dotsLayout.getChildCount() < 8) {
            ImageView circle = new ImageView(getApplicationContext());
            circle.setBackgroundResource(R.drawable.circle_shape);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(dotSize, dotSize);
            lparams.setMargins(dotMargin, 2, dotMargin, 2);
            FrameLayout wrapper = new FrameLayout(getApplicationContext());
            wrapper.setLayoutParams(lparams);
            wrapper.addView(circle);
            dotsLayout.addView(wrapper);
            circle.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert));
        } else {
            // The extra digit stays in pinInput until the shake ends; the keys are blocked until
            // then.
            inputLocked = true;
            vibrator.vibrate(150L);
            dotsLayout.startAnimation(shakeAnimation);
            showWrongPin();
        }
    }

    void removeDot() {
        if (dotsLayout.getChildCount() == 0) {
            return;
        }
        // The regex removes the last character; an empty string is left unchanged.
        pinInput = pinInput.replaceFirst(".$", "");
        // The dot of the removed digit, not the last child: a dot still fading out is not picked again.
        final View lastDot = dotsLayout.getChildAt(Math.min(pinInput.length(), dotsLayout.getChildCount() - 1));
        Animation animRemoveDot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);
        animRemoveDot.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A dot leaves the layout only when its fade ends, so the child count can briefly
                // exceed pinInput's length.
                dotsLayout.removeView(lastDot);
            }
        });
        ((FrameLayout) lastDot).getChildAt(0).startAnimation(animRemoveDot);
    }

    void checkPin() {
        if (vibrateEnabled) {
            // Short buzz on every digit when vibration is on.
            vibrator.vibrate(50L);
        }
        // Checked after every digit, so the PIN unlocks as soon as its last digit is typed, with
        // no submit key.
        if (pinInput.equals(correctPin)) {
            unlock(lastTouchedView);
        }
    }

    // Shows the fingerprint (or simulator) pad instead of the PIN pad; the switch button swaps them.
    private void showFingerPad(final View pad) {
        pinView.setVisibility(View.GONE);
        pad.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.VISIBLE);
        infoText.setText("Use fingerprint to unlock");
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible PIN pad means this tap goes to the finger pad, and the reverse; the
                // icon shows the pad one can switch back to.
                boolean toFinger = pinView.getVisibility() == View.VISIBLE;
                View shown = toFinger ? pad : pinView;
                (toFinger ? pinView : pad).setVisibility(View.GONE);
                shown.setVisibility(View.VISIBLE);
                shown.setAlpha(0);
                shown.animate().alpha(1.0f).setListener(null);
                switchButton.setAlpha(0);
                switchButton.animate().alpha(1.0f);
                switchButton.setImageResource(toFinger ? R.drawable.keyboard : R.drawable.finger_small);
                showInfo(toFinger ? "Use fingerprint to unlock" : "Enter your PIN");
            }
        });
    }

    // Simulated fingerprint pad: a tap followed within 0.5 s by a press held 0.8-1.6 s unlocks.
    private View inflateSimulator() {
        View view = ((ViewStub) rootView.findViewById(R.id.stubSimulator)).inflate();
        final ImageView fingerSimulator = view.findViewById(R.id.ivFingerSimulator);
        final ImageView scanLine = view.findViewById(R.id.iv_scan_line);
        final Animation scanAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scanning);
        fingerSimulator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    fingerSimulator.setImageResource(R.drawable.finger_pressed);
                    pressTime = System.currentTimeMillis();
                    // More than 500 ms since the last release drops an armed tap, so the held
                    // press must follow quickly.
                    if (pressTime - touchUpTime > 500) {
                        tapPending = false;
                    }
                    // On an armed press, the scan line animates and vibration starts after 800 ms,
                    // then repeats every second through vibrateRunnable.
                    if (tapPending) {
                        scanLine.setVisibility(View.VISIBLE);
                        scanLine.startAnimation(scanAnimation);
                        handler.postDelayed(vibrateRunnable, 800);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    fingerSimulator.setImageResource(R.drawable.finger_pad);
                    handler.removeCallbacks(vibrateRunnable);
                    scanLine.clearAnimation();
                    scanLine.setVisibility(View.GONE);
                    touchUpTime = System.currentTimeMillis();
                    if (tapPending) {
                        tapPending = false;
                        // The armed press must be held 800 to 1600 ms: e.g. 1200 ms unlocks, while
                        // 700 or 1700 ms does not.
                        if (touchUpTime - pressTime >= 800 && touchUpTime - pressTime <= 1600) {
                            unlock(fingerSimulator);
                            return true;
                        }
                    } else {
                        // An unarmed release only arms the next press.
                        tapPending = true;
                    }
                    // A release held over 1000 ms that did not unlock counts as a wrong finger,
                    // e.g. a first press of 1100 ms or an armed press of 1700 ms.
                    if (touchUpTime - pressTime > 1000) {
                        vibrator.vibrate(150L);
                        showWrongPin();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled press gets no release, so its vibration ends here.
                    handler.removeCallbacks(vibrateRunnable);
                }
                // Consumes every event, so the image gets no other touch handling.
                return true;
            }
        });
        return view;
    }

    /**
     * Reposts itself every second until removed on release, on cancel, or by onDestroy clearing
     * the handler.
     */
    Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            vibrator.vibrate(50L);
            handler.postDelayed(this, 1000);
        }
    };

    private void showInfo(String text) {
        // Fades the message in from transparent each time it changes.
        infoText.setAlpha(0);
        infoText.animate().alpha(1.0f);
        infoText.setText(text);
    }

    private void animateBackground(int startColor, int endColor) {
        // ArgbEvaluator blends each colour channel separately over 400 ms.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(400);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mainLayout.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    void showWrongPin() {
        // The message depends on which pad is showing: a hidden PIN pad means a fingerprint or
        // simulator miss.
        showInfo(pinView.getVisibility() != View.VISIBLE ? "Finger not matched. try another finger" : "Incorrect PIN");
        animateBackground(toolbarColor, ContextCompat.getColor(this, R.color.error));
        // After 1.2 s, the prompt and the normal colour come back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInfo(pinView.getVisibility() != View.VISIBLE ? "Use fingerprint to unlock" : "Enter your PIN");
                animateBackground(ContextCompat.getColor(getApplicationContext(), R.color.error), toolbarColor);
            }
        }, 1200);
        onPinFailed();
    }

    void onPinFailed() {
        // captureFailures is only raised while the PIN pad is visible. The fifth such miss stops
        // fingerprint listening, resets the count and goes home without reaching the photo
        // counter.
        if (pinView.getVisibility() == View.VISIBLE && ++captureFailures >= MAX_CAPTURE_TRIES) {
            Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_SHORT).show();
            captureFailures = 0;
            if (fingerprintAuthenticator != null) {
                fingerprintAuthenticator.stopListening();
            }
            goHome();
            return;
        }
        // Set to -1 after a photo, so with maxTryCount 3 the photo comes on the 3rd miss and again
        // 4 misses later. A count of 0 or less never triggers.
        if (++wrongAttemptCount == maxTryCount) {
            wrongAttemptCount = -1;
            takeIntruderPhoto();
        }
    }

    void takeIntruderPhoto() {
        try {
            // Selfies are on unless the isSelfie preference turns them off.
            if (prefs.getBoolean("isSelfie", true)) {
                View view = ((ViewStub) rootView.findViewById(R.id.viewStub1)).inflate();
                cameraSurface = view.findViewById(R.id.KutCameraFragment);
                cameraPreview = new CameraPreview(this, cameraSurface);
                ((FrameLayout) rootView.findViewById(R.id.flMain)).addView(cameraPreview);
                cameraPreview.setKeepScreenOn(true);
                if (camera == null) {
                    // Camera id 1 when there are at least two cameras, otherwise id 0.
                    int cameraId = Camera.getNumberOfCameras() >= 2 ? 1 : 0;
                    camera = Camera.open(cameraId);
                    try {
                        configurePictureSize(camera.getParameters());
                    } catch (Exception ignored) {
                    }
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    // Configuration orientation is 1 for portrait or 2 for landscape, e.g. sensor
                    // 270 in portrait gives (270-1+360)%360+1 = 270. The result goes to
                    // rotateBitmap.
                    cameraRotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360 + 1;
                    camera.startPreview();
                    // On a camera error the camera is dropped, so a later photo attempt opens a
                    // fresh one.
                    camera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera c) {
                            try {
                                cameraPreview.setCamera(null);
                                camera.release();
                                camera = null;
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
                cameraPreview.setCamera(camera);
            }
        } catch (Exception ignored) {
        }
        // The 1 s delay lets the preview run before autofocus and capture.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // When the isMute preference is off, the system stream is muted for the
                    // capture; it is unmuted by the photo task, or by one of the catch blocks
                    // below if capture fails.
                    if (!muted) {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    }
                } catch (Exception ignored) {
                }
                try {
                    // The picture is taken only once autofocus reports back, whether or not focus
                    // succeeded.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera c) {
                            try {
                                c.takePicture(shutterCallback, null, pictureCallback);
                            } catch (Exception e) {
                                try {
                                    if (!muted) ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // No photo is taken, so no photo task unmutes the stream: it is done here.
                    try {
                        if (!muted) ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 1000);
    }

    private void configurePictureSize(Camera.Parameters parameters) {
        // Starts from the last listed size. It takes the first landscape-shaped size within 200 px
        // of a surface wider than 1000 px, or between 800 and 1200 px otherwise; e.g. a 1080 px
        // surface accepts widths 881 to 1279.
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size chosen = sizes.get(sizes.size() - 1);
        int width = cameraSurface.getWidth();
        for (Camera.Size size : sizes) {
            if (size.width > (width > 1000 ? width - 200 : 800) && size.width < (width > 1000 ? width + 200 : 1200)
                    && size.height < size.width) {
                chosen = size;
                break;
            }
        }
        parameters.setPictureSize(chosen.width, chosen.height);
        camera.setParameters(parameters);
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera c) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // File work runs in the background; the name is a second-resolution timestamp
                    // under the files directory's sf folder.
                    new File(selfieDir).mkdirs();
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                    String imageFileName = selfieDir + timeStamp + ".jpg";
                    // Decoded scaled to the screen size before rotation.
                    Bitmap photo = AppLockUtils.decodeJpeg(data, screenWidth, screenHeight);
                    try {
                        // If rotation fails, the unrotated bitmap is saved.
                        photo = PatternLockService.rotateBitmap(photo, cameraRotation);
                    } catch (Exception ignored) {
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(imageFileName);
                        photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                        IntruderLoader loader = new IntruderLoader(getApplicationContext());
                        loader.setListener(PinLockService.this);
                        // Locks started from the main screen are recorded under the default title.
                        if (fromMain) {
                            appTitle = "App Lock";
                        }
                        loader.saveIntruder(imageFileName, timeStamp, appTitle);
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.commit();
                        // Uses mailIdIntru when it has two or more characters, else regEmail. Mail
                        // goes out only when mailIntru, on unless set, is on and that address has
                        // two or more characters.
                        String email = prefs.getString("mailIdIntru", "").length() > 1
                                ? prefs.getString("mailIdIntru", "") : prefs.getString("regEmail", "");
                        if (prefs.getBoolean("mailIntru", true) && email.length() > 1) {
                            sendPhotoMail(email, photo);
                        }
                        // Recycled only after both the file and the mail have used it.
                        photo.recycle();
                    } catch (Exception ignored) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    // Runs on the main thread after the file and mail work has finished.
                    try {
                        if (!muted) {
                            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    // Runs on a background thread.
    void sendPhotoMail(String email, Bitmap photo) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The mail copy is recompressed at quality 40 and sent Base64-encoded as a form field.
        photo.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        // Twelve-hour hh here, unlike the 24-hour HH in the saved file name.
        String date = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss", Locale.ENGLISH).format(new Date());
        RequestBody body = new FormBody.Builder()
                .add("image", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT))
                .add("name", appTitle)
                .add("email", email)
                .add("date", date)
                .add("fileName", "applockv34_" + date + ".jpg")
                .add("numCounts", "" + maxTryCount)
                .build();
        Request request = new Request.Builder()
                .url("https://www.photomail.example/gallerylock/photomail/send-mail.php")
                .post(body)
                .header("Connection", "close")
                .build();
        // Blocking call with 5-minute timeouts; the response is closed unread, and an IOException
        // goes to the caller's catch.
        new OkHttpClient.Builder().connectTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES).build().newCall(request).execute().close();
    }

    // Turns the locked radio back on, then shrinks the lock in a circle around the given view
    // (or the bottom centre) and releases the package.
    void unlock(final View from) {
        FingerContextActivity.close();
        try {
            // The disabled flag is cleared before the radio is switched on; if switching fails, a
            // toast shows and the unlock still goes ahead.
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
        // Before Lollipop there is no circular reveal, so release runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            release();
            return;
        }
        // Posted, so the reveal is created only once the layout is attached and laid out.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a view, the circle closes on the bottom centre of the screen.
                    int cx = screenWidth / 2;
                    int cy = screenHeight;
                    if (from != null) {
                        int[] location = new int[2];
                        from.getLocationOnScreen(location);
                        cx = location[0] + from.getWidth() / 2;
                        cy = location[1] + from.getWidth() / 2;
                    }
                    // The radius shrinks from the larger screen side to 0, e.g. 1920 on a
                    // 1080x1920 screen.
                    Animator anim = ViewAnimationUtils.createCircularReveal(mainLayout, cx, cy, Math.max(screenWidth, screenHeight), 0);
                    anim.setInterpolator(new OvershootInterpolator());
                    anim.setDuration(700L);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            release();
                        }
                    });
                    anim.start();
                } catch (Exception e) {
                    release();
                }
            }
        });
    }

    // Lets the package through, as PatternLockService does.
    void release() {
        mainLayout.setVisibility(View.GONE);
        // A widget unlock turns the whole lock off: it stops the service and tells the widget
        // about the quick unlock.
        if (fromWidget) {
            prefsEditor.putBoolean("startApplock", false);
            prefsEditor.putBoolean("isQuickUnlocked", true);
            prefsEditor.commit();
            sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
            Intent broadcastIntent = new Intent("ACTION_WIDGET_UPDATE_ACTIVITY");
            broadcastIntent.putExtra("isQuickUnlocked", true);
            sendBroadcast(broadcastIntent);
        } else if (fromAccess) {
            // Accessibility-started locks release the package in WindowChangeDetectingService's
            // set.
            WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
        } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null && !wifiLock && !btLock) {
            MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
        }
        // Set before finishService, so onDestroy knows this end was an unlock.
        finished = true;
        finishService();
    }

    void loadAds() {
        new AsyncTask<Void, Void, ArrayList<AppEntry>>() {
            @Override
            protected ArrayList<AppEntry> doInBackground(Void... params) {
                return (ArrayList<AppEntry>) adHelper.getHistory(getPackageManager());
            }

            @Override
            protected void onPostExecute(ArrayList<AppEntry> items) {
                adItems = items;
                // A blank entry at position 0, so gallery positions match adItems and clicks on
                // position 0 are ignored.
                adItems.add(0, new AppEntry("", "", null, ""));
                final Gallery adGallery = rootView.findViewById(R.id.adGallery);
                adGallery.setAdapter(new AppsAdapter(getApplicationContext(), adItems, new AppsAdapter.OnInstallClickListener() {
                    @Override
                    public void onInstallClick(int position) {
                        openStoreLink(position);
                    }
                }));
                adGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position != 0) {
                            openStoreLink(position);
                        }
                    }
                });
                // Shakes the gallery after 1 s only when there is at least one real ad.
                if (adItems.size() > 1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adGallery.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                        }
                    }, 1000);
                }
                // Fetches fresh ads; onLoaded stores them as history for the next lock.
                new GiftAdsFetchTask(getApplicationContext(), PinLockService.this, "gift_ads").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void openStoreLink(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An entry's subtitle is used as the store link.
        intent.setData(Uri.parse(adItems.get(position).subtitle));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        leaveLocked();
    }

    // Steps aside for another screen while the package stays locked.
    void leaveLocked() {
        if (fromAccess) {
            if (WindowChangeDetectingService.lockedPackages != null) {
                // Adds the current foreground package back to lockedPackages and blanks
                // lastLockedPackage before closing the lock.
                WindowChangeDetectingService.lockedPackages.add(WindowChangeDetectingService.foregroundPackage);
                WindowChangeDetectingService.lastLockedPackage = "";
                finishService();
            }
        } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null) {
            finishService();
        }
    }

    @Override
    public void onLoaded(ArrayList<?> adList) {
        // Replaces the whole stored history with the fetched list; a null list leaves it
        // unchanged.
        if (adList != null && adHelper != null) {
            adHelper.clearHistory();
            for (AppEntry item : (ArrayList<AppEntry>) adList) {
                adHelper.insertHistory(item.title, item.subtitle, item.value, item.path, item.key, item.extra);
            }
        }
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onItemChosen(String filePath, String fileTime, String appName) {
        // Stored for ShowSelfieService, which onDestroy starts after an unlock when showSelfie is
        // set.
        prefsEditor.putString("filePath", filePath);
        prefsEditor.putString("fileTime", fileTime);
        prefsEditor.putString("appName", appName);
        prefsEditor.putString("appPackage", lockedPackage);
        prefsEditor.putBoolean("showSelfie", true);
        prefsEditor.commit();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onFailed() {
        // initFromIntent reads this right after startListening to decide whether to show the
        // finger pad.
        fingerprintEnabled = false;
    }

    @Override
    public void onAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        // A null view makes the circle close on the bottom centre.
        unlock(null);
    }

    @Override
    public void onError(int error, String msg) {
        // Any code other than SENSOR_ERROR is a rejected finger and counts as a wrong attempt.
        if (error != FingerprintAuthenticator.SENSOR_ERROR) {
            vibrator.vibrate(150L);
            showWrongPin();
        } else if (msg != null && msg.contains("many attempts")) {
            Toast.makeText(getApplicationContext(), "To many attempts Try again in 30s.", Toast.LENGTH_SHORT).show();
            if (pinView.getVisibility() == View.GONE) {
                switchButton.performClick();
                switchButton.setVisibility(View.GONE);
            }
        } else if (fingerprintReady && !destroyed && FingerContextActivity.instance != null) {
            // Another sensor error: listen again from the foreground activity, at most every 100 ms.
            fingerprintReady = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintReady = true;
                }
            }, 100);
            fingerprintAuthenticator = FingerprintAuthenticator.create(FingerContextActivity.instance, this);
            fingerprintAuthenticator.startListening();
        }
    }

    BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
            // After the keyguard is dismissed, a running fingerprint lock restarts the helper
            // activity through LockLauncher and listens again.
            if (fingerprintStarted && fingerprintEnabled && keyguardManager.isKeyguardSecure()
                    && LockLauncher.isFingerprintAvailable(getApplicationContext())) {
                LockLauncher.startFingerprintFromBroadcast(getApplicationContext());
                fingerprintAuthenticator = FingerprintAuthenticator.create(getApplicationContext(), PinLockService.this);
                fingerprintAuthenticator.startListening();
            }
        }
    };

    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off always sends the user home, which then closes the lock.
            goHome();
        }
    };

    void goHome() {
        FingerContextActivity.close();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        // Dismissed a moment later, so the locked app is not seen before home shows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removed by onDestroy's handler clear if the service ends before it runs.
                finishService();
            }
        }, 1000);
    }

    public void finishService() {
        FingerContextActivity.close();
        // Checked first, so calling this more than once is harmless to the dialog.
        if (lockDialog != null && lockDialog.isShowing()) {
            lockDialog.dismiss();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // onError checks this flag, so no re-listening starts during or after teardown.
        destroyed = true;
        MyAppLockService.serviceRunning = false;
        FingerContextActivity.close();
        // Drops every pending callback: the vibration loop, the delayed finish, the ad shake and
        // the message reset.
        handler.removeCallbacksAndMessages(null);
        if (fingerprintAuthenticator != null) {
            fingerprintAuthenticator.stopListening();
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
        } catch (Exception ignored) {
        }
        // Only after an unlock: app locks start the selfie service if a selfie is pending, while
        // main-screen unlocks clear the flag.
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
            // Registration errors are swallowed; if stopWatching or dismiss throws first, the
            // receivers below stay registered.
            dialogController.stopWatching();
            if (lockDialog.isShowing()) {
                lockDialog.dismiss();
            }
            unregisterReceiver(userPresentReceiver);
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ignored) {
        }
        try {
            // Removes the portrait-holding overlay that was added in onCreate.
            windowManager.removeView(overlayView);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
