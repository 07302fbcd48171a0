/*
 * Runs one pattern session whose mode is fixed at start: the create action asks for a pattern
 * twice and returns or stores its hash, and any other action checks a drawing against a stored
 * hash. LockPatternView reports each finished drawing to patternListener, which sends it to
 * createPattern or comparePattern. Wrong input goes through showWrong, which schedules
 * resetPatternRunnable to clear the grid after one second. A correct unlock applies side effects
 * chosen by the intent extras, such as turning a radio back on or releasing a package from a lock
 * service's set, then finishes with RESULT_OK; too many wrong tries send the user home instead.
 */
package applock.lockpattern;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.wazirdevs.fingerprintlock.R;

import applock.lockservice.PatternLockService;
import applock.master.AppLockUtils;
import applock.master.MyAppLockService;
import applock.master.WindowChangeDetectingService;

import lockpattern.core.prefs.LockSettings;
import lockpattern.core.prefs.PasswordStore;

import java.util.Arrays;
import java.util.List;

/**
 * Full-screen pattern lock: creates a pattern ({@link #ACTION_CREATE_PATTERN}) or compares one with
 * the stored pattern ({@link #verifyPatternAction}) where the overlay PatternLockService cannot be drawn.
 */
public class LockPatternActivity extends AppCompatActivity {

    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".CREATE_PATTERN";

    /**
     * Any action other than ACTION_CREATE_PATTERN already puts the activity in verify mode, so
     * this value only names that case for callers.
     */
    public static final String verifyPatternAction = PatternLockService.COMPARE_PATTERN;

    /**
     * Shorter drawings are rejected without touching firstPattern; for example three dots show the
     * plural "connect 4 dots" message.
     */
    private static final int MIN_PATTERN_SIZE = 4;

    SharedPreferences prefs;
    LockPatternView patternView;
    TextView infoText;
    /**
     * All read once in onCreate from intent extras, each defaulting to false.
     */
    boolean createMode, fromMain, fromWidget, fromAccess, wifiLock, btLock;
    String lockedPackage;
    // Hash of the first drawing of a new pattern, waiting for confirmation.
    String firstPattern;
    /**
     * tryCount counts wrong attempts in this instance only, so a recreated activity starts again
     * at zero.
     */
    int tryCount, maxRetries;

    private final Runnable resetPatternRunnable = new Runnable() {
        public void run() {
            patternView.clearPattern();
            // Picks the prompt for the current stage: unlock in verify mode, draw while no first
            // pattern is held, confirm once one is.
            infoText.setText(!createMode ? R.string.lockpattern_draw_unlock
                    : firstPattern == null ? R.string.lockpattern_draw : R.string.lockpattern_confirm);
        }
    };

    private final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancelling the pending reset keeps a drawing started within the one-second delay
            // from being wiped mid-stroke, and Correct replaces the red Wrong colour.
            patternView.removeCallbacks(resetPatternRunnable);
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
            // LockPatternView calls this only after the finger lifts with at least one dot drawn.
            if (createMode) {
                createPattern(pattern);
            } else {
                comparePattern(pattern);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        createMode = ACTION_CREATE_PATTERN.equals(intent.getAction());
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromWidget = intent.getBooleanExtra("fromWidget", false);
        fromAccess = intent.getBooleanExtra("fromAccess", false);
        wifiLock = intent.getBooleanExtra("wifiLock", false);
        btLock = intent.getBooleanExtra("btLock", false);
        lockedPackage = intent.getStringExtra("packName");
        // comparePattern sends the user home once tryCount reaches this value.
        maxRetries = LockSettings.getMaxRetries(this);

        infoText = (TextView) findViewById(R.id.alp_42447968_textview_info);
        infoText.setText(createMode ? R.string.lockpattern_draw : R.string.lockpattern_draw_unlock);
        patternView = (LockPatternView) findViewById(R.id.alp_42447968_view_lock_pattern);
        // Stealth applies only when verifying, so the path always stays visible while a new
        // pattern is being created.
        patternView.setInStealthMode(!createMode && intent.getBooleanExtra("isStealthMode", false));
        patternView.setOnPatternListener(patternListener);
    }

    private void createPattern(List<LockPatternView.Cell> pattern) {
        // The hash is taken before the length check but used only for drawings of at least four
        // dots.
        String hash = PatternUtils.patternToHash(pattern);
        if (pattern.size() < MIN_PATTERN_SIZE) {
            showWrong(getResources().getQuantityString(R.plurals.alp_42447968_pmsg_connect_x_dots,
                    MIN_PATTERN_SIZE, MIN_PATTERN_SIZE));
        } else if (firstPattern == null) {
            // The first valid drawing is kept only as its hash, and the grid is cleared for the
            // confirming drawing.
            firstPattern = hash;
            patternView.clearPattern();
            infoText.setText(R.string.lockpattern_confirm);
        } else if (firstPattern.equals(hash)) {
            Intent result = new Intent();
            // The confirmed pattern goes to PasswordStore when isStorePattern is set, otherwise
            // back to the caller as a char array under PatternLockService.PATTERN.
            if (PasswordStore.isStorePattern(this)) {
                PasswordStore.savePattern(this, hash.toCharArray());
            } else {
                result.putExtra(PatternLockService.PATTERN, hash.toCharArray());
            }
            setResult(RESULT_OK, result);
            finish();
        } else {
            // A mismatch discards the first drawing, so the user starts over and the reset
            // runnable shows the draw prompt again.
            firstPattern = null;
            showWrong(getString(R.string.lockpattern_not_matched));
        }
    }

    private void comparePattern(List<LockPatternView.Cell> pattern) {
        // A pattern passed by the caller wins over the one in PasswordStore; with neither, every
        // drawing counts as wrong.
        char[] storedPattern = getIntent().getCharArrayExtra(PatternLockService.PATTERN);
        if (storedPattern == null) {
            storedPattern = PasswordStore.getPattern(this);
        }
        if (storedPattern != null && Arrays.equals(storedPattern, PatternUtils.patternToHash(pattern).toCharArray())) {
            unlock();
        } else if (++tryCount >= maxRetries) {
            Toast.makeText(getApplicationContext(), R.string.lockpattern_max_tries, Toast.LENGTH_SHORT).show();
            goHome();
            finish();
        } else {
            showWrong(getString(R.string.lockpattern_wrong));
        }
    }

    private void showWrong(String message) {
        infoText.setText(message);
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        // Posted on the view so the listener's removeCallbacks on the same view can cancel it.
        patternView.postDelayed(resetPatternRunnable, 1000);
    }

    // What PatternLockService and AppLockActivity do on a right code, for the same extras.
    private void unlock() {
        try {
            if (wifiLock) {
                // commit writes synchronously, so the flag is cleared before the radio is turned
                // on and the activity finishes.
                prefs.edit().putBoolean("wifiDisabled", false).commit();
                ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefs.edit().putBoolean("btDisabled", false).commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            // Any exception from the radio call only shows a toast naming the radio; the unlock
            // itself still goes ahead.
            Toast.makeText(getApplicationContext(), getString(R.string.lockpattern_radio_failed,
                    wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        if (fromWidget) {
            // A widget unlock turns the lock off, records the quick unlock and tells the service
            // and the widget through broadcasts.
            prefs.edit().putBoolean("startApplock", false).putBoolean("isQuickUnlocked", true).commit();
            sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
            Intent quickIntent = new Intent("ACTION_WIDGET_UPDATE_ACTIVITY");
            quickIntent.putExtra("isQuickUnlocked", true);
            sendBroadcast(quickIntent);
        } else if (!fromMain && !wifiLock && !btLock) {
            // Main-screen and radio unlocks release no package; otherwise fromAccess removes
            // lockedPackage from WindowChangeDetectingService's set, and else MyAppLockService's
            // current package is removed when both its fields are set.
            if (fromAccess) {
                WindowChangeDetectingService.lockedPackages.remove(lockedPackage);
            } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    private void goHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    // A covered Wi-Fi/Bluetooth lock screen closes, as in AppLockActivity.
    @Override
    protected void onStop() {
        // Only radio lock screens close when hidden, and the isFinishing check keeps finish from
        // being called a second time.
        if ((wifiLock || btLock) && !isFinishing())
            finish();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back only leaves creation; in verify mode it goes home and this screen stays in place
        // instead of closing.
        if (createMode) {
            super.onBackPressed();
        } else {
            goHome();
        }
    }
}
