/*
 * Lets the user create an unlock secret, either a PIN of up to eight digits or a drawn pattern,
 * each entered twice. The choice screen (buttonsView) opens PIN or pattern mode. In PIN mode,
 * digit taps build enteredPassword and the dot row, and OK either keeps the first entry in
 * firstEntry or compares the second against it. A drawn pattern is hashed off the main thread and
 * parked in the activity's own intent under EXTRA_PATTERN until the second drawing is compared
 * with it. A confirmed PIN goes to default preferences with "isPin" true, and a confirmed pattern
 * goes to PasswordStore with "isPin" false. Opened from settings, the screen returns RESULT_OK;
 * otherwise it moves on to SetEmailActivity.
 */
package fingerprint.applock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import applock.lockpattern.LockPatternView;
import applock.lockpattern.PatternUtils;
import applock.master.AppLockUtils;

import lockpattern.core.BackgroundTask;
import lockpattern.core.prefs.PasswordStore;

import com.wazirdevs.fingerprintlock.R;

import java.util.Arrays;
import java.util.List;

/**
 * Implements OnClickListener only for the two mode buttons; digit, OK and delete buttons get their
 * own listeners in onCreate.
 */
public class StartSetActivity extends AppCompatActivity implements View.OnClickListener {


    private static final String TAG = StartSetActivity.class.getName();
    /**
     * Intent extra holding the hash of the first drawn pattern while it waits for confirmation.
     */
    public static final String EXTRA_PATTERN = TAG + ".PATTERN";
    FrameLayout targetLayout;
    View buttonsView;
    Animation fadeOutAnimation, fadeInAnimation;
    LockPatternView patternView;
    TextView infoText;
    View pinView;
    /**
     * Pixel sizes derived in onCreate from 12 dp and 5 dp, so they are zero until onCreate has
     * run.
     */
    int dotSize, dotMargin;
    Vibrator vibrator;
    SharedPreferences preferences;
    /**
     * One editor reused for every commit here; PIN and pattern saves both write "isPin" through
     * it.
     */
    SharedPreferences.Editor preferencesEditor;
    /**
     * True when started with the "fromSettings" extra. Back then works on the choice screen, and a
     * finished setup returns RESULT_OK instead of opening SetEmailActivity.
     */
    boolean fromSettings;
    /**
     * Which input was opened from the choice screen; onBackPressed uses it to pick the view to
     * fade out.
     */
    private boolean pinMode;
    private LinearLayout dotsLayout;
    int toolbarColor, toolbarColorDark;
    /**
     * Fewest cells accepted in a drawn pattern; shorter drawings are rejected before any hashing.
     */
    private int minPatternSize = 4;
    /**
     * True while the PIN/pattern buttons are shown and false once a mode is opened; back handling
     * branches on it.
     */
    private boolean showingChoices = true;
    /**
     * Digits typed in the current round, as text; emptied after each OK, mismatch or overflow.
     */
    String enteredPassword = "";
    /**
     * First PIN entry waiting for its confirmation, or null while the first entry is still being
     * typed.
     */
    String firstEntry = null;
    /**
     * Sends finished drawings to handlePattern. The start and clear hooks cancel a pending
     * resetPatternRunnable, so a timed clear cannot wipe a pattern the user has begun again.
     */
    private final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            patternView.removeCallbacks(resetPatternRunnable);
            // Drops the Wrong colouring left from a rejected attempt as soon as a new drawing
            // starts.
            patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

        }

        @Override
        public void onPatternCleared() {
            patternView.removeCallbacks(resetPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            handlePattern(pattern);
        }

    };
    /**
     * Three cases. A drawing with too few cells is rejected on the spot. With EXTRA_PATTERN
     * present, the drawing is the confirmation and its hash is compared with the stored one.
     * Otherwise it is the first drawing and its hash is stored. Hashing runs on the thread pool
     * through BackgroundTask with progressView, and each result is handled in onPostExecute on the
     * main thread.
     */
    private void handlePattern(final List<LockPatternView.Cell> cells) {
        // Example: with minPatternSize 4, a three-cell drawing turns Wrong and shows the plural
        // message for 4 dots. resetPatternRunnable then clears it after 1000 ms.
        if (cells.size() < minPatternSize) {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            infoText.setText(getResources().getQuantityString(R.plurals.alp_42447968_pmsg_connect_x_dots,
                    minPatternSize, minPatternSize));
            infoText.animate().alpha(1);
            patternView.postDelayed(resetPatternRunnable, 1000);
        } else if (getIntent().hasExtra(EXTRA_PATTERN)) {
            progressTask = new BackgroundTask<Void, Void, Object>(this, progressView) {

                @Override
                protected Object doInBackground(Void... params) {
                    // Compare the hash of the pattern tried with the one saved
                    char[] pattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);

                    // Compares char by char; if the extra is gone, the null array never equals the
                    // new hash.
                    return Arrays.equals(pattern, PatternUtils.patternToHash(cells).toCharArray());
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    // On a match, the hash already in the intent is the one saved, since it equals
                    // the new one.
                    if ((Boolean) result) {
                        infoText.startAnimation(fadeInAnimation);
                        infoText.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                        char[] pattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
                        // The pattern is saved with "isPin" false, so WifiReceiver and other
                        // readers of that flag start the pattern lock rather than the PIN lock.
                        PasswordStore.savePattern(StartSetActivity.this, pattern);
                        preferencesEditor.putBoolean("isPin", false);
                        preferencesEditor.commit();
                        // First-run setup continues to SetEmailActivity, while a settings launch
                        // just reports RESULT_OK; both paths close this screen.
                        if (!fromSettings)
                            startActivity(new Intent(getApplicationContext(), SetEmailActivity.class));
                        else setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        vibrator.vibrate(100);
                        infoText.startAnimation(fadeInAnimation);
                        infoText.setText("Pattern not matched!!");
                        // Removing the stored first hash sends the next drawing back through the
                        // first-entry branch, so a mismatch restarts the two-step setup.
                        getIntent().removeExtra(EXTRA_PATTERN);
                        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        patternView.postDelayed(resetPatternRunnable, 1000);
                    }
                }
            };
            progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Calculate and store the hash of the candidate pattern
            progressTask = new BackgroundTask<Void, Void, Object>(this, progressView) {

                @Override
                protected Object doInBackground(Void... params) {

                    // Returned as a char[] so it can go straight into the intent extra and later
                    // be compared with Arrays.equals.
                    return PatternUtils.patternToHash(cells).toCharArray();
                }

                @Override
                protected void onPostExecute(final Object result) {
                    super.onPostExecute(result);
                    // The hash is stored and the prompt changed only after 400 ms, so the drawn
                    // pattern stays on screen briefly before being cleared for the confirmation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Wait a little while before firing the fade animation.
                            getIntent().putExtra(EXTRA_PATTERN, (char[]) result);
                            infoText.startAnimation(fadeInAnimation);

                            infoText.setText("Confirm Pattern");
                            patternView.clearPattern();
                        }
                    }, 400);
                }

            };
            progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Most recently started hashing task; each new drawing replaces the reference.
     */
    private BackgroundTask<Void, Void, Object> progressTask;
    private View progressView;
    /**
     * Runs after a rejected drawing. It clears the grid, cancels any other queued reset through
     * the listener's clear hook, and restores the drawing prompt.
     */
    final Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            patternListener.onPatternCleared();
            infoText.startAnimation(fadeInAnimation);
            infoText.setText("Draw Pattern");

        }
    };
    /**
     * Each digit button appends its digit to enteredPassword. addDot then either draws the
     * matching dot or, past eight digits, discards the whole entry.
     */
    View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl1:
                    enteredPassword += "1";
                    break;
                case R.id.rl2:
                    enteredPassword += "2";
                    break;
                case R.id.rl3:
                    enteredPassword += "3";
                    break;
                case R.id.rl4:
                    enteredPassword += "4";
                    break;
                case R.id.rl5:
                    enteredPassword += "5";
                    break;
                case R.id.rl6:
                    enteredPassword += "6";
                    break;
                case R.id.rl7:
                    enteredPassword += "7";
                    break;
                case R.id.rl8:
                    enteredPassword += "8";
                    break;
                case R.id.rl9:
                    enteredPassword += "9";
                    break;
                case R.id.rl0:
                    enteredPassword += "0";
                    break;
            }
            addDot();
        }
    };

    /**
     * Only raises the shared AppLockUtils.signatureMismatch flag; nothing in this class reads it
     * back.
     */
    private void markTampered(){
        AppLockUtils.signatureMismatch = true;
    }


    /**
     * Compares the first signing signature of the installed package, as a string, with
     * AppLockUtils.getAppSignature(). A difference, or the package not being found, raises the
     * mismatch flag; a match leaves the flag unchanged.
     */
    public void checkSignature() {
        String pkgName = this.getPackageName();
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if(!pInfo.signatures[0].toCharsString().equals(AppLockUtils.getAppSignature())){
                markTampered();
            }
        } catch (PackageManager.NameNotFoundException e1) {
            markTampered();
        }
    }

    /**
     * Builds one dot for the digit just typed: a circle inside a FrameLayout sized dotSize, with
     * dotMargin on each side. The row holds at most eight dots. The tap that would add a ninth
     * instead vibrates, clears the entry, firstEntry and all dots, and shows a message that
     * reverts to the PIN prompt after 1500 ms.
     */
    void addDot() {
        ImageView imageView = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(dotMargin, 2, dotMargin, 2);
        final FrameLayout frameLayout = new FrameLayout(getApplicationContext());
        frameLayout.setLayoutParams(params);
        imageView.setBackgroundResource(R.drawable.circle_shape);
        frameLayout.addView(imageView);
        // Example: after eight digits the row has 8 children. A ninth tap reaches the else branch
        // with enteredPassword already nine characters long, and that entry is then discarded.
        if (dotsLayout.getChildCount() < 8) {
            dotsLayout.addView(frameLayout);
            imageView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert));
        } else {
            // While confirming, an entry longer than eight digits cannot equal the first PIN,
            // which was capped at eight, so it is reported as a mismatch.
            if (firstEntry != null)
                infoText.setText("Wrong Match");
            else
                infoText.setText("Password too long. Max 8 digits allowed.");

            infoText.startAnimation(fadeInAnimation);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoText.setText("Create a PIN");
                    infoText.startAnimation(fadeInAnimation);
                }
            }, 1500);
            vibrator.vibrate(100);
            firstEntry = null;
            enteredPassword = "";
            dotsLayout.removeAllViews();
        }
    }

    /**
     * Deletes the last typed digit and fades out its dot. The dot view is removed only when the
     * fade animation ends.
     */
    void removeDot() {
        try {
            // The pattern .$ matches the final character; on an empty string nothing changes.
            enteredPassword = enteredPassword.replaceFirst(".$", "");
            // Emptying the entry also drops any held first PIN, so the next OK starts the two-step
            // entry again.
            if (enteredPassword.length() == 0)
                firstEntry = null;
            // The dot of the removed digit, not the last child: a dot still fading out is not picked again.
            final FrameLayout frameLayout = (FrameLayout) dotsLayout.getChildAt(enteredPassword.length());
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);
            // When no child exists at that index, getChildAt yields null and this call throws; the
            // catch below swallows it, which covers deleting with nothing typed.
            frameLayout.getChildAt(0).startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dotsLayout.removeView(frameLayout);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            // No dot left to remove
        }
    }
    /**
     * On the choice screen, back only works when opened from settings, so first-run setup cannot
     * be left this way. Inside a mode, it fades that mode's view out; when the fade ends, the
     * choice buttons return and showingChoices is set again.
     */
    @Override
    public void onBackPressed() {
        if (showingChoices) {
            if (fromSettings) {
                super.onBackPressed();
            }
        } else {
            infoText.animate().alpha(0);
            if (pinMode)
                pinView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        buttonsView.setVisibility(View.VISIBLE);
                        buttonsView.startAnimation(fadeInAnimation);
                        showingChoices = true;
                        pinView.setVisibility(View.GONE);
                    }
                });
            else {
                // Forgets a pending first pattern, so reopening pattern mode starts from the first
                // drawing.
                getIntent().removeExtra(EXTRA_PATTERN);
                // This listener stays attached to the view's animator. onClick clears it with
                // setListener(null) before fading the view back in; otherwise this end callback
                // would hide the view again.
                patternView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        buttonsView.setVisibility(View.VISIBLE);
                        buttonsView.startAnimation(fadeInAnimation);
                        showingChoices = true;
                        patternView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Opens pattern or PIN mode after a 200 ms delay. It hides the choice buttons and the other
     * input, and sets pinMode and showingChoices to match.
     */
    @Override
    public void onClick(final View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (view.getId()) {
                    case R.id.btnPattern:
                        buttonsView.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.animate().alpha(1);
                        infoText.setText("Draw Pattern");
                        pinView.setVisibility(View.GONE);
                        patternView.setVisibility(View.VISIBLE);
                        patternView.animate().alpha(1).setListener(null);
                        pinMode = false;
                        showingChoices = false;
                        break;
                    case R.id.btnPin:
                        buttonsView.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.animate().alpha(1);
                        patternView.setVisibility(View.GONE);
                        pinView.setVisibility(View.VISIBLE);
                        pinView.animate().alpha(1).setListener(null);
                        infoText.setText("Create a PIN");
                        pinMode = true;
                        showingChoices = false;
                        break;
                }
            }
        }, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_set);
        // Read first because the save paths, back handling and the information text all depend on
        // it.
        fromSettings = getIntent().getBooleanExtra("fromSettings", false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();
        findViewById(R.id.btnPin).setOnClickListener(this);
        findViewById(R.id.btnPattern).setOnClickListener(this);
        // Colours come from the preference keys "colorCode" and "colorDark", falling back to the
        // app's toolbar colours.
        toolbarColor = preferences.getInt("colorCode", getResources().getColor(R.color.toolbar_color));
        toolbarColorDark = preferences.getInt("colorDark", getResources().getColor(R.color.toolbar_color_dark));
        findViewById(R.id.llMain).setBackgroundColor(toolbarColor);
        // Setting the status bar colour needs API 21; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(toolbarColorDark);
        }
        PasswordStore.setStorePattern(this, true);
        pinView = findViewById(R.id.pinView);
        patternView = (LockPatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        targetLayout = (FrameLayout) findViewById(R.id.flTarget);
        buttonsView = findViewById(R.id.llButtons);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.start_fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        infoText = (TextView) findViewById(R.id.mTextInfo);
        progressView = findViewById(R.id.alp_42447968_view_group_progress_bar);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        findViewById(R.id.rl1).setOnClickListener(digitClickListener);
        findViewById(R.id.rl2).setOnClickListener(digitClickListener);
        findViewById(R.id.rl3).setOnClickListener(digitClickListener);
        findViewById(R.id.rl4).setOnClickListener(digitClickListener);
        findViewById(R.id.rl5).setOnClickListener(digitClickListener);
        findViewById(R.id.rl6).setOnClickListener(digitClickListener);
        findViewById(R.id.rl7).setOnClickListener(digitClickListener);
        findViewById(R.id.rl8).setOnClickListener(digitClickListener);
        findViewById(R.id.rl9).setOnClickListener(digitClickListener);
        findViewById(R.id.rl0).setOnClickListener(digitClickListener);
        // OK drives the PIN's two steps. With no first entry, it moves the typed digits into
        // firstEntry and clears the row for confirmation; with one, it compares the two. With
        // nothing typed, it only vibrates and shows a toast.
        findViewById(R.id.rlOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enteredPassword.length() > 0) {
                    if (firstEntry != null) {
                        // Example: a first entry of "1234" confirmed with "1234" saves "password"
                        // = "1234" with "isPin" true. Confirming with "1243" clears both entries
                        // and restarts.
                        if (enteredPassword.equals("" + firstEntry)) {
                            infoText.setText("PIN Saved");
                            preferencesEditor.putString("password", enteredPassword);
                            preferencesEditor.putBoolean("isPin", true);
                            preferencesEditor.commit();
                            if (!fromSettings)
                                startActivity(new Intent(getApplicationContext(),SetEmailActivity.class));
                            else setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            vibrator.vibrate(100);
                            firstEntry = null;
                            enteredPassword = "";
                            infoText.startAnimation(fadeInAnimation);
                            // The mismatch message below is shown at once and replaced by the PIN
                            // prompt 1500 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    infoText.setText("Create a PIN");
                                    infoText.startAnimation(fadeInAnimation);
                                }
                            }, 1500);
                            infoText.setText("Wrong Match");

                            dotsLayout.removeAllViews();
                        }
                    } else {
                        firstEntry = enteredPassword;

                        infoText.startAnimation(fadeInAnimation);
                        infoText.setText("Confirm PIN");
                        enteredPassword = "";
                        dotsLayout.removeAllViews();
                    }
                } else {
                    vibrator.vibrate(100);
                    Toast.makeText(getApplicationContext(), "Please Enter Password First", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDot();
            }
        });
        checkSignature();
        dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);
        // Dots are 12 dp wide with 5 dp side margins, converted to pixels for
        // LinearLayout.LayoutParams.
        dotSize = (int) AppLockUtils.dpToPx(12f, getApplicationContext());
        dotMargin = (int) AppLockUtils.dpToPx(5f, getApplicationContext());

        // Without "isFingerAvailable", the screen asks for a backup method; with it, first-run
        // setup records "isFinger" true. From settings, the information text is hidden in either
        // case.
        if(!getIntent().getBooleanExtra("isFingerAvailable", false)){
            TextView tv = (TextView)findViewById(R.id.tvInformation);
            tv.setText("Please select a backup option to move ahead.");
        }else{
            if(!fromSettings){
                preferencesEditor.putBoolean("isFinger", true);
                preferencesEditor.commit();
            }
        }
        if(fromSettings){
            findViewById(R.id.tvInformation).setVisibility(View.GONE);
        }
    }
}
