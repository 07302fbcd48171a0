/*
 * Checks the broadcast links between AppLockManager, which stores lock states, and the two lock
 * services, which each keep a static lockedPackages set. Each test changes a state through
 * updateLockState or addApp and sends a broadcast. It then idles the main looper so the receivers
 * run, and reads the services' sets or the stopped flag. A last test checks how the foreground
 * package is picked from usage events.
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
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppLockJoinsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listChangeAndStopReachRunningLockService() {
        // Marking the package before the service is created lets creation load it into
        // lockedPackages.
        AppLockManager manager = AppLockManager.getInstance(app);
        manager.updateLockState("com.joins.first", 1);
        ServiceController<MyAppLockService> controller = Robolectric.buildService(MyAppLockService.class).create();
        // The finally block destroys the service and sets both packages back to 0, even when an
        // assertion fails, so later tests start unlocked.
        try {
            assertTrue(MyAppLockService.lockedPackages.contains("com.joins.first"));
            assertFalse(shadowOf(controller.get()).isStoppedBySelf());

            // NewAppActivity, the widget, AppsFragment, the settings and the freeze alarm send this
            manager.updateLockState("com.joins.second", 1);
            app.sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_LIST));
            // Receivers run on the main looper, so the broadcast is delivered only by this idle.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MyAppLockService.lockedPackages.contains("com.joins.second"));

            // freeze, quick unlock, empty list and accessibility take-over send this
            app.sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        } finally {
            controller.destroy();
            manager.updateLockState("com.joins.first", 0);
            manager.updateLockState("com.joins.second", 0);
        }
    }

    @Test
    public void listChangeReachesAccessibilityService() {
        ServiceController<WindowChangeDetectingService> controller =
                Robolectric.buildService(WindowChangeDetectingService.class).create();
        controller.get().onServiceConnected();
        AppLockManager.getInstance(app).updateLockState("com.joins.access", 1);
        // AppsFragment sends this when it leaves with accessibility on
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_LOCK_LIST_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The accessibility service's own static set picks up the new state after the list-changed
        // broadcast.
        assertTrue(WindowChangeDetectingService.lockedPackages.contains("com.joins.access"));
        // and this when it leaves with nothing locked, or on quick unlock
        AppLockManager.getInstance(app).updateLockState("com.joins.access", 0);
        // After the state returns to 0, ACTION_STOP_SERVICE leaves the package out of that set.
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WindowChangeDetectingService.lockedPackages.contains("com.joins.access"));
        controller.destroy();
    }

    @Test
    public void lockStateRules() {
        AppLockManager manager = AppLockManager.getInstance(app);
        manager.updateLockState("com.joins.installer", 1);
        // addApp inserts once: a stored state (here uninstall protection) is kept
        manager.addApp("com.joins.installer", 0);
        assertTrue(manager.getLockedPackages().contains("com.joins.installer"));
        // A new package is inserted with the state given: 1 shows in getLockedPackages, 0 does
        // not.
        manager.addApp("com.joins.fresh", 1);
        manager.addApp("com.joins.unlocked", 0);
        assertTrue(manager.getLockedPackages().contains("com.joins.fresh"));
        assertFalse(manager.getLockedPackages().contains("com.joins.unlocked"));
        // A state of 0 removes a package whether it came from updateLockState or from addApp.
        manager.updateLockState("com.joins.installer", 0);
        manager.updateLockState("com.joins.fresh", 0);
        assertFalse(manager.getLockedPackages().contains("com.joins.installer"));
        assertFalse(manager.getLockedPackages().contains("com.joins.fresh"));
    }

    @Test
    public void foregroundPackageIsNewestMoveToForeground() {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // With no usage events the result is null.
        assertNull(AppLockUtils.getForegroundPackage(app));
        long now = System.currentTimeMillis();
        // Old app to front at -2000, new app at -1000, old app to back at -500. The newest
        // MOVE_TO_FOREGROUND belongs to com.new.app, and the later background event of the other
        // app does not change that.
        shadowOf(usm).addEvent("com.old.app", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("com.new.app", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("com.old.app", now - 500, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("com.new.app", AppLockUtils.getForegroundPackage(app));
        // The overload that takes the manager gives the same answer.
        assertEquals("com.new.app", AppLockUtils.getForegroundPackage(usm, app));
    }
}
