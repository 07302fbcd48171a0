/*
 * Tests the fingerprint trial, the fake cover trial and its use on the lock screen, and the swap
 * of launcher aliases for the disguised icon. A parent screen starts a trial on click. trial()
 * then builds the started activity from that intent, runs the test's steps on it and hands its
 * result code back to the parent, as the system would. Touches are made-up MotionEvents sent
 * straight to a view at y=10. Two checks rely on wall-clock time or a Timer thread, so they sleep
 * the test thread.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import applock.master.AppLockActivity;
import applock.master.MyAppLockService;

import com.wazirdevs.fingerprintlock.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The fingerprint simulator, the fake cover and the disguised icon. */
@RunWith(RobolectricTestRunner.class)
public class TrialsAndDisguiseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        prefs.edit().putBoolean("hideAd", true).commit();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Event and down times are both 0 and meta state is 0; only the action and x change between
     * calls.
     */
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** A short tap on the scanner, then a press held for holdMillis (the trial reads the wall clock). */
    private static void tapThenHold(View finger, long holdMillis) throws InterruptedException {
        touch(finger, MotionEvent.ACTION_DOWN, 10);
        touch(finger, MotionEvent.ACTION_UP, 10);
        touch(finger, MotionEvent.ACTION_DOWN, 10);
        // The looper does not run during the sleep; only the wall clock moves.
        Thread.sleep(holdMillis);
        touch(finger, MotionEvent.ACTION_UP, 10);
    }

    /** Starts the trial the given screen asked for, runs it, and hands its result back. */
    private static Activity trial(Activity from, Class<? extends Activity> trialClass, TrialRun run) throws Exception {
        // Takes the parent's next started activity and fails unless it is the expected trial
        // class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(trialClass.getName(), intent.getComponent().getClassName());
        Activity trial = Robolectric.buildActivity(trialClass, intent).setup().get();
        idle(100);
        run.run(trial);
        // The parent receives the trial's result code with no data intent.
        shadowOf(from).receiveResult(intent, shadowOf(trial).getResultCode(), null);
        return trial;
    }

    interface TrialRun {
        void run(Activity trial) throws Exception;
    }

    @Test
    public void fingerprintTrialPassesOnlyForAHoldOf800To1600Ms() throws Exception {
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        settings.findViewById(R.id.rlFingerPrank).performClick();
        // Holds of 300 ms and 2000 ms leave the trial open. The 1200 ms hold closes it with
        // RESULT_OK and sets isFakeOn.
        Activity trial = trial(settings, FingerPrintTrialActivity.class, t -> {
            View finger = t.findViewById(R.id.ivFinger);
            tapThenHold(finger, 300);
            assertFalse(t.isFinishing());
            tapThenHold(finger, 2000);
            assertFalse(t.isFinishing());
            tapThenHold(finger, 1200);
        });
        assertTrue(trial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());
        assertTrue(prefs.getBoolean("isFakeOn", false));
    }

    @Test
    public void cancelledHoldStopsTheTrialsVibration() {
        FingerPrintTrialActivity trial = Robolectric.buildActivity(FingerPrintTrialActivity.class).setup().get();
        View finger = trial.findViewById(R.id.ivFinger);
        touch(finger, MotionEvent.ACTION_DOWN, 10);
        touch(finger, MotionEvent.ACTION_UP, 10);
        touch(finger, MotionEvent.ACTION_DOWN, 10);
        // After a tap and a press held for 900 ms, the trial has vibrated once. The cancel must
        // stop any further vibration, so the count is still 1 three seconds later.
        idle(900);
        assertEquals(1, trial.vibrationCount);
        touch(finger, MotionEvent.ACTION_CANCEL, 10);
        idle(3000);
        assertEquals(1, trial.vibrationCount);
    }

    @Test
    public void fakeCoverTrialSetsTheCoverAndTheLockOpensBehindIt() throws Exception {
        FakeCoverActivity cover = Robolectric.buildActivity(FakeCoverActivity.class).setup().get();
        cover.findViewById(R.id.flIcon1).performClick();
        trial(cover, FakeCoverTrialActivity.class, t -> {
            View button = t.findViewById(R.id.button1);
            // A down at x=0, then a move and up at x=2000, swipe the button across. The dialog's
            // OK then sets isFakeCover.
            touch(button, MotionEvent.ACTION_DOWN, 0);
            touch(button, MotionEvent.ACTION_MOVE, 2000);
            touch(button, MotionEvent.ACTION_UP, 2000);
            ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        });
        assertTrue(prefs.getBoolean("isFakeCover", false));

        // The lock screen is opened for the same package that
        // MyAppLockService.currentLockedPackage names.
        MyAppLockService.currentLockedPackage = "com.example.covered";
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class).putExtra("packName", "com.example.covered")).setup().get();
        idle(100);
        View ok = lock.findViewById(R.id.button1);
        // The cover is the grandparent of its button. It starts visible, and the same swipe hides
        // it without closing the lock screen.
        View fake = (View) ok.getParent().getParent();
        assertEquals(View.VISIBLE, fake.getVisibility());
        touch(ok, MotionEvent.ACTION_DOWN, 0);
        touch(ok, MotionEvent.ACTION_MOVE, 2000);
        assertEquals(View.GONE, fake.getVisibility());
        assertFalse(lock.isFinishing());
    }

    /**
     * Reads the enabled state of an activity alias by its class name in this package.
     */
    private int state(String alias) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, alias));
    }

    @Test
    public void choosingAnIconEnablesItsAliasAndDisablesTheOldOne() {
        ReplaceAppIconActivity activity = Robolectric.buildActivity(ReplaceAppIconActivity.class).setup().get();
        // flIcon2 turns SplashActivity off and CalendarActivity on. flIcon4 then turns
        // CalendarActivity off and WeatherActivity on, so the alias chosen before is disabled
        // again.
        activity.findViewById(R.id.flIcon2).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("fingerprint.applock.SplashActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("fingerprint.applock.CalendarActivity"));
        activity.findViewById(R.id.flIcon4).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("fingerprint.applock.CalendarActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("fingerprint.applock.WeatherActivity"));
    }

    @Test
    public void iconScreenClosesWhenTheScreenGoesOffWithNoForegroundApp() throws Exception {
        ActivityController<ReplaceAppIconActivity> controller = Robolectric.buildActivity(ReplaceAppIconActivity.class).setup();
        // The screen is set non-interactive before the stop, so the check made after the stop sees
        // the screen off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        controller.pause().stop();
        // The check runs on a Timer thread one second after the stop.
        for (int i = 0; i < 150 && !controller.get().isFinishing(); i++)
            Thread.sleep(20);
        // The loop above polls up to 150 times at 20 ms, about three seconds, which leaves room
        // past the Timer's one-second delay. This fails if the screen never closed.
        assertTrue(controller.get().isFinishing());
    }
}
