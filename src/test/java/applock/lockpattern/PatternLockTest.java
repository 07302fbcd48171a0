/*
 * Drives pattern creation and pattern checking end to end under Robolectric. It dispatches real
 * touch events to LockPatternView, then asserts on the displayed text, the display mode, the
 * stored hash and the activity result. The helpers cells and draw share one dot numbering, 0 to 8
 * row by row, so dot d is row d / 3 and column d % 3. Every draw ends by idling the main looper,
 * and the tests idle longer so timed resets of the view and info text run before the next attempt.
 * The unlock tests seed a stored hash and the static MyAppLockService lists through lockPackage.
 * They then read those lists back to see whether PKG was let through.
 */
package applock.lockpattern;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.wazirdevs.fingerprintlock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import applock.lockservice.PatternLockService;
import applock.master.MyAppLockService;
import fingerprint.applock.IntruderTest;
import fingerprint.applock.SetEmailActivity;
import fingerprint.applock.StartSetActivity;
import lockpattern.core.prefs.LockSettings;
import lockpattern.core.prefs.PasswordStore;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pattern lock: setup (StartSetActivity, LockPatternActivity), unlock through LockPatternActivity
 * and the overlay PatternLockService. Patterns are drawn by touch; dots are numbered 0-8 row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    /**
     * The locked app in every unlock test; lockPackage puts it both in lockedPackages and in
     * currentLockedPackage.
     */
    private static final String PKG = "com.example.locked";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Tests seed and read flags such as isPin, tryCount and wifiDisabled through these default
        // shared preferences.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Background tasks (hashing, comparing) run inline; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Uses the same row-by-row numbering as draw: dot 5 becomes row 1, column 2, and dot 7 becomes
     * row 2, column 1.
     */
    private static List<LockPatternView.Cell> cells(int... dots) {
        List<LockPatternView.Cell> cells = new ArrayList<>();
        for (int dot : dots) {
            cells.add(new LockPatternView.Cell(dot / 3, dot % 3));
        }
        return cells;
    }

    /**
     * Advances the paused main looper's clock by millis and runs everything due by then; idle(0)
     * only runs tasks that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Touches down on the first dot, moves over the others and lifts the finger. */
    private static void draw(LockPatternView view, int... dots) {
        // Each cell is a third of the padded content area, so a 300-pixel-wide view with no
        // padding gives w of 100.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        // With a zero size every touch would land on the view's edge, so an unlaid-out view is
        // reported here instead of silently drawing nothing.
        assertTrue("pattern view laid out", w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length; i++) {
            // Touches sit at cell centres: with w and h of 100 and no padding, dot 5 lands at x
            // 250, y 150.
            x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * w;
            y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * h;
            // All events share down time t and step by one millisecond, so the view reads them as
            // one continuous gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event reuses the last dot's coordinates, so the gesture ends on the final dot.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + dots.length, MotionEvent.ACTION_UP, x, y, 0));
        // Results of the inline background work come back through the main looper, so they reach
        // the UI only after this idle.
        idle(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setupThroughStartSetActivity() {
        // An installed app has a signing certificate; StartSetActivity's tamper check reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("00")};
        // setup runs create, start and resume, so the layout exists before the button is clicked;
        // the 300 ms idle comes before the pattern view is looked up.
        StartSetActivity activity = Robolectric.buildActivity(StartSetActivity.class).setup().get();
        activity.findViewById(R.id.btnPattern).performClick();
        idle(300);
        LockPatternView view = activity.findViewById(R.id.patternView);

        // Three dots fall short of the four-dot minimum named in the plural message, so the view
        // shows Wrong.
        draw(view, 0, 1, 2);
        assertEquals(LockPatternView.DisplayMode.Wrong, view.getDisplayMode());
        assertEquals(activity.getResources().getQuantityString(R.plurals.alp_42447968_pmsg_connect_x_dots, 4, 4),
                text(activity, R.id.mTextInfo));
        // The 1100 ms wait lets the wrong state clear before the next gesture.
        idle(1100);

        // A valid four-dot pattern moves the screen to the confirm step once the 500 ms idle has
        // run.
        draw(view, 0, 1, 2, 5);
        idle(500);
        assertEquals("Confirm Pattern", text(activity, R.id.mTextInfo));
        // This confirmation ends on 4 instead of 5, so it is rejected and no EXTRA_PATTERN is put
        // on the intent.
        draw(view, 0, 1, 2, 4);
        assertEquals("Pattern not matched!!", text(activity, R.id.mTextInfo));
        assertFalse(activity.getIntent().hasExtra(StartSetActivity.EXTRA_PATTERN));
        idle(1100);

        // The same pattern drawn twice completes setup. The stored pattern equals the hash of
        // those cells, isPin is false, and the activity finishes after starting SetEmailActivity.
        draw(view, 0, 1, 2, 5);
        idle(500);
        draw(view, 0, 1, 2, 5);
        // getPattern returns a char array, so the expected hash string is compared as chars.
        assertArrayEquals(PatternUtils.patternToHash(cells(0, 1, 2, 5)).toCharArray(), PasswordStore.getPattern(app));
        assertFalse(prefs.getBoolean("isPin", true));
        assertTrue(activity.isFinishing());
        assertEquals(SetEmailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createPatternInLockPatternActivity() {
        // Pattern storing is enabled before creation, and the final assertion reads the created
        // pattern back from PasswordStore.
        PasswordStore.setStorePattern(app, true);
        LockPatternActivity activity = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.ACTION_CREATE_PATTERN)).setup().get();
        LockPatternView view = activity.findViewById(R.id.alp_42447968_view_lock_pattern);
        int info = R.id.alp_42447968_textview_info;

        // A line from 0 to 2 passes over 1: three dots, still too short.
        draw(view, 0, 2);
        assertEquals(cells(0, 1, 2), view.getPattern());
        assertEquals(LockPatternView.DisplayMode.Wrong, view.getDisplayMode());
        idle(1100);

        // Dots 2 and 8 share a column, so this gesture also passes over 5 and yields 0, 1, 2, 5,
        // 8. Five dots are enough to reach the confirm step.
        draw(view, 0, 2, 8);
        assertEquals("Confirm Pattern", text(activity, info));
        // A different confirmation shows the mismatch text; after 1100 ms the screen returns to
        // the first step.
        draw(view, 0, 1, 2, 4);
        assertEquals("Pattern not matched!!", text(activity, info));
        idle(1100);
        assertEquals("Draw Pattern", text(activity, info));

        // The first gesture is drawn again, and the confirmation spells out every dot including
        // the in-between ones, so the two match.
        draw(view, 0, 2, 8);
        draw(view, 0, 1, 2, 5, 8);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored hash is that of all five cells, the in-between dots included.
        assertArrayEquals(PatternUtils.patternToHash(cells(0, 1, 2, 5, 8)).toCharArray(), PasswordStore.getPattern(app));
    }

    /**
     * Opens LockPatternActivity in verify mode for PKG with one boolean extra, which picks the
     * caller the unlock behaves as.
     */
    private LockPatternActivity compare(String extra, boolean value) {
        Intent intent = new Intent(LockPatternActivity.verifyPatternAction).putExtra("packName", PKG).putExtra(extra, value);
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    /**
     * Stores the hash of 0-3-6-7 and replaces lockedPackages with a fresh set holding only PKG, so
     * edits made by earlier runs do not carry over.
     */
    private void lockPackage() {
        PasswordStore.savePattern(app, PatternUtils.patternToHash(cells(0, 3, 6, 7)).toCharArray());
        MyAppLockService.lockedPackages = new HashSet<>(Arrays.asList(PKG));
        MyAppLockService.currentLockedPackage = PKG;
    }

    @Test
    public void compareRightPatternUnlocksPerExtras() {
        lockPackage();
        // wifiDisabled is set first so that the wifiLock case can be seen clearing it and turning
        // Wi-Fi on.
        prefs.edit().putBoolean("wifiDisabled", true).commit();
        // Each pass opens a fresh activity, draws the stored 0-3-6-7, and expects a finish with
        // RESULT_OK.
        for (String extra : new String[]{"fromMain", "fromWidget", "wifiLock", "isFromLock"}) {
            LockPatternActivity activity = compare(extra, true);
            draw((LockPatternView) activity.findViewById(R.id.alp_42447968_view_lock_pattern), 0, 3, 6, 7);
            assertTrue(extra, activity.isFinishing());
            assertEquals(extra, Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // Only the locked-app case lets that app through.
            assertEquals(extra, !extra.equals("isFromLock"), MyAppLockService.lockedPackages.contains(PKG));
        }
        // These checks read the combined effect of the four cases: quick unlock set, startApplock
        // cleared, wifiDisabled cleared and Wi-Fi on.
        assertTrue(prefs.getBoolean("isQuickUnlocked", false));
        assertFalse(prefs.getBoolean("startApplock", true));
        assertFalse(prefs.getBoolean("wifiDisabled", true));
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        // WifiReceiver starts the Wi-Fi lock twice: the covered screen closes
        ActivityController<LockPatternActivity> covered = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.verifyPatternAction).putExtra("wifiLock", true)).setup();
        // Pausing and stopping the covered activity is enough for it to finish itself.
        covered.pause().stop();
        assertTrue(covered.get().isFinishing());
    }

    @Test
    public void compareWrongPatternUntilRetriesRunOut() {
        lockPackage();
        LockPatternActivity activity = compare("isFromLock", true);
        LockPatternView view = activity.findViewById(R.id.alp_42447968_view_lock_pattern);
        // The loop draws maxRetries minus one wrong patterns while the activity stays open. With a
        // limit of 5, that is four draws here and the fifth below.
        int maxRetries = LockSettings.getMaxRetries(app);
        for (int i = 1; i < maxRetries; i++) {
            draw(view, 0, 1, 2, 5);
            assertEquals(LockPatternView.DisplayMode.Wrong, view.getDisplayMode());
            assertEquals("Wrong pattern. try again", text(activity, R.id.alp_42447968_textview_info));
            assertFalse(activity.isFinishing());
            // The wrong state must clear before the next draw.
            idle(1100);
        }
        // The last allowed wrong draw finishes the activity and goes home, and PKG stays locked.
        draw(view, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
    }

    @Test
    public void overlayServiceCountsWrongAndUnlocksPackage() {
        lockPackage();
        // The first wrong pattern reaches tryCount; with no selfie the system sound ends unmuted.
        prefs.edit().putBoolean("hideAd", true).putBoolean("isFinger", false).putBoolean("isSelfie", false)
                .putBoolean("isMute", false).putInt("tryCount", 1).commit();
        // A one-element array lets the anonymous receiver write back the retry count it is handed.
        final int[] retryCount = {0};
        // The handler is on the main looper, so results arrive only when the test idles.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                retryCount[0] = resultData.getInt(PatternLockService.RETRY_COUNT);
            }
        };
        Intent intent = new Intent(PatternLockService.COMPARE_PATTERN).putExtra("packName", PKG)
                .putExtra("isFromLock", true).putExtra(PatternLockService.RESULT_RECEIVER, receiver);
        // The 100 ms idle lets the service show its dialog, which the test then takes as the
        // latest dialog.
        PatternLockService service = Robolectric.buildService(PatternLockService.class, intent).create().startCommand(0, 1).get();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LockPatternView view = dialog.findViewById(R.id.alp_42447968_view_lock_pattern);

        draw(view, 0, 1, 2, 5);
        assertEquals(LockPatternView.DisplayMode.Wrong, view.getDisplayMode());
        assertEquals("Wrong pattern. try again",
                ((TextView) dialog.findViewById(R.id.alp_42447968_textview_info)).getText().toString());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
        // Two seconds covers what the wrong attempt schedules; only then is the system stream
        // checked as unmuted.
        idle(2000);
        assertFalse(((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_SYSTEM));

        // The right pattern after one wrong attempt reports a retry count of 2, removes PKG from
        // lockedPackages and dismisses the dialog.
        draw(view, 0, 3, 6, 7);
        idle(1000);
        assertEquals(2, retryCount[0]);
        assertFalse(MyAppLockService.lockedPackages.contains(PKG));
        assertFalse(dialog.isShowing());

        // The Wi-Fi lock's pattern lets no app through
        MyAppLockService.lockedPackages.add(PKG);
        Robolectric.buildService(PatternLockService.class, new Intent(PatternLockService.COMPARE_PATTERN)
                .putExtra("packName", "com.wifi").putExtra("wifiLock", true)).create().startCommand(0, 1);
        idle(100);
        draw(ShadowDialog.getLatestDialog().findViewById(R.id.alp_42447968_view_lock_pattern), 0, 3, 6, 7);
        idle(1000);
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
    }

    @Test
    @Config(shadows = IntruderTest.FocusingCamera.class)
    public void overlayServiceMailsTheIntruderOverHttps() throws Exception {
        // The server is started before any send can happen; its outbox directory is where the test
        // looks for the message.
        StandInServer.start();
        lockPackage();
        // With tryCount 1 the single wrong draw below counts, and mailIdIntru gives the address
        // that must appear in the mail.
        prefs.edit().putBoolean("hideAd", true).putBoolean("isFinger", false).putInt("tryCount", 1)
                .putString("mailIdIntru", "pattern.owner@example.com").commit();
        Robolectric.buildService(PatternLockService.class, new Intent(PatternLockService.COMPARE_PATTERN)
                .putExtra("packName", PKG).putExtra("isFromLock", true)).create().startCommand(0, 1);
        idle(100);
        draw(ShadowDialog.getLatestDialog().findViewById(R.id.alp_42447968_view_lock_pattern), 0, 1, 2, 5);
        idle(1500);
        String mail = null;
        // Real sleeps let work on other threads progress, and looper idles deliver whatever they
        // post back. There are at most 250 rounds, about five seconds of sleep.
        for (int i = 0; i < 250 && mail == null; i++) {
            Thread.sleep(20);
            idle(50);
            File[] sent = StandInServer.outboxDir().listFiles();
            // listFiles returns null when the directory does not exist, so an empty array is used
            // instead.
            for (File file : sent == null ? new File[0] : sent) {
                // Only .txt files are read, and a message counts only if it names the owner
                // address in a to line.
                String text = file.getName().endsWith(".txt") ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
                if (text.contains("to: pattern.owner@example.com"))
                    mail = text;
            }
        }
        // Passing mail as the message prints the text that was found, or null, when the scheme is
        // not https.
        assertTrue(mail, mail != null && mail.contains("scheme: https"));
    }
}
