/*
 * Follows a lock from detection to release for both engines. MyAppLockService's poll and
 * WindowChangeDetectingService's window events each start a lock screen for the locked PKG, and
 * AppLockActivity with the right PIN lets it through. setUp stores PIN 1234 with isPin on and
 * locks PKG; tearDown unlocks it and destroys any engine that poll built. poll runs one pass of a
 * fresh engine with its timer cancelled. type opens AppLockActivity on a lock intent, presses
 * digits and idles one second so the outcome settles.
 */
package applock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import applock.lockpattern.LockPatternActivity;
import applock.lockservice.PatternLockService;
import applock.lockservice.ShowSelfieService;

import com.wazirdevs.fingerprintlock.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Both lock engines (usage stats and accessibility) start the lock screen; AppLockActivity lets the app through. */
@RunWith(RobolectricTestRunner.class)
public class LockEngineTest {

    private static final String PKG = "com.example.engine";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by poll so that tearDown can destroy the engine it built.
     */
    private ServiceController<MyAppLockService> engine;

    @Before
    public void setUp() {
        prefs.edit().putBoolean("hideAd", true).putBoolean("isPin", true).putString("password", "1234").commit();
        AppLockManager.getInstance(app).updateLockState(PKG, 1);
    }

    @After
    public void tearDown() {
        AppLockManager.getInstance(app).updateLockState(PKG, 0);
        if (engine != null) engine.destroy();
    }

    /** Puts PKG in front and runs one poll of a fresh usage-stats engine; returns the lock screen started. */
    private Intent poll() {
        engine = Robolectric.buildService(MyAppLockService.class).create();
        // Cancelling the timer stops the engine from polling on its own, so pollTask runs once, by
        // hand, on the next lines.
        engine.get().timer.cancel();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The event is 100 ms old and the only one, so PKG reads as the app in front.
        shadowOf(usm).addEvent(PKG, System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        engine.get().pollTask.run();
        return shadowOf(app).getNextStartedActivity();
    }

    private ActivityController<AppLockActivity> type(Intent lock, String digits) {
        ActivityController<AppLockActivity> controller = Robolectric.buildActivity(AppLockActivity.class, lock).setup();
        int[] keys = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
        // keys is indexed by digit, so c - '0' picks the key for c.
        for (char c : digits.toCharArray()) controller.get().findViewById(keys[c - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return controller;
    }

    @Test
    public void usageStatsPollStartsPinLockAndRightPinReleasesThePackage() {
        Intent lock = poll();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(PKG, lock.getStringExtra("packName"));
        assertEquals(PKG, MyAppLockService.currentLockedPackage);

        // Nine digits make the entry wrong: the activity stays open and PKG stays locked.
        AppLockActivity wrong = type(lock, "987654321").get();
        assertEquals("Incorrect PIN", ((TextView) wrong.findViewById(R.id.mTextInfo)).getText().toString());
        assertFalse(wrong.isFinishing());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));

        // Wrong tries had saved an intruder's photo: it is shown once the app is let through
        prefs.edit().putBoolean("showSelfie", true).commit();
        ActivityController<AppLockActivity> right = type(lock, "1234");
        assertTrue(right.get().isFinishing());
        assertFalse(MyAppLockService.lockedPackages.contains(PKG));
        // Started services are cleared, so the next one read is the one the destroy below starts.
        shadowOf(app).clearStartedServices();
        right.destroy();
        // Destroying the finished activity with showSelfie set starts ShowSelfieService.
        assertEquals(ShowSelfieService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void usageStatsPollStartsPatternLockWhenNoPin() {
        // With isPin false the poll starts LockPatternActivity with the COMPARE_PATTERN action
        // instead.
        prefs.edit().putBoolean("isPin", false).commit();
        Intent lock = poll();
        assertEquals(LockPatternActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(PatternLockService.COMPARE_PATTERN, lock.getAction());
        assertEquals(PKG, lock.getStringExtra("packName"));
    }

    private Intent windowEvent(WindowChangeDetectingService service, String pkg) {
        // The event carries the package and goes straight to the service. The return is the next
        // started activity, or null when none was started.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void windowEventLocksOtherAppsUnlessFrozenOrQuickUnlocked() {
        ServiceController<WindowChangeDetectingService> controller =
                Robolectric.buildService(WindowChangeDetectingService.class).create();
        WindowChangeDetectingService service = controller.get();
        service.onServiceConnected();
        // The app's own package is not locked here, and isFrozen and then isQuickUnlocked each
        // keep PKG from locking.
        assertNull(windowEvent(service, app.getPackageName()));
        prefs.edit().putBoolean("isFrozen", true).commit();
        assertNull(windowEvent(service, PKG));
        prefs.edit().putBoolean("isFrozen", false).putBoolean("isQuickUnlocked", true).commit();
        assertNull(windowEvent(service, PKG));
        prefs.edit().putBoolean("isQuickUnlocked", false).commit();

        // With both flags off the event starts AppLockActivity marked fromAccess and records PKG
        // as foregroundPackage; a repeat event for PKG starts nothing.
        Intent lock = windowEvent(service, PKG);
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromAccess", false));
        assertEquals(PKG, WindowChangeDetectingService.foregroundPackage);
        assertNull(windowEvent(service, PKG));

        // The right PIN removes PKG from the accessibility service's list, so its next event does
        // not lock.
        type(lock, "1234");
        assertFalse(WindowChangeDetectingService.lockedPackages.contains(PKG));
        // com.example.home is registered to answer the home intent, so its window is the one that
        // later restores the list.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        assertNull(windowEvent(service, PKG));

        // Relock "Immediately": reaching home restores the list, so the app asks again
        prefs.edit().putBoolean("immediately", true).commit();
        assertNull(windowEvent(service, "com.example.home"));
        assertEquals(AppLockActivity.class.getName(), windowEvent(service, PKG).getComponent().getClassName());
        controller.destroy();
    }
}
