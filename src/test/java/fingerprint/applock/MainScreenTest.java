/*
 * Covers MainActivity's start-up lock flow and its app list under Robolectric. With no lock saved
 * it sends the user to setup; with a PIN or pattern saved it asks for it through
 * startActivityForResult, and the result decides whether the screen stays. The list tests install
 * fake launcher apps, pass the lock through openUnlocked and tap rows and headers to see what
 * AppLockManager and the lock preferences store. Lock states kept by AppLockManager carry over
 * between tests, so unlockAll clears them around each one; the last two tests check what leaving
 * the screen starts or stops.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import applist.fragment.adapter.AppListAdapter;
import applist.fragment.adapter.AppsFragment;

import applock.lockpattern.LockPatternActivity;
import applock.master.AppLockActivity;
import applock.master.AppLockManager;
import applock.master.AppLockUtils;
import applock.master.MyAppLockService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The main screen's app list, and its own lock (setup and unlock as MainActivity starts them). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit builds a new instance for each test, so these are fetched after Robolectric has set up
     * that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AppLockManager manager = AppLockManager.getInstance(app);

    @Before
    @After
    public void unlockAll() {
        // Running before and after each test sets every locked package to state 0, the unlocked
        // state, so no test inherits locks.
        for (String pkg : manager.getLockedPackages()) manager.updateLockState(pkg, 0);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 polls of 10 ms, idling the looper each time; the final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Installs the package and registers it as answering the MAIN/LAUNCHER intent, with a label
     * from nonLocalizedLabel so no resources are needed.
     */
    private void install(String pkg, String label) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private ActivityController<MainActivity> openUnlocked() {
        // hideAd keeps ad rows out of the list so row positions are fixed.
        prefs.edit().putBoolean("isPasswordSet", true).putBoolean("isPin", true).putBoolean("hideAd", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult lock = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The lock screen MainActivity asked for is answered with RESULT_OK, as if the PIN had
        // been entered.
        shadowOf(controller.get()).receiveResult(lock.intent, Activity.RESULT_OK, null);
        return controller;
    }

    private static void tap(RecyclerView list, int position) {
        // Idling first lets the RecyclerView lay out and bind rows;
        // findViewHolderForAdapterPosition gives null for a row not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void firstRunOpensSetupAndLeavingItUnsetClosesTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent setup = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StartSetActivity.class.getName(), setup.getComponent().getClassName());
        // Read with default true, so the assertion proves the extra was sent as false.
        assertFalse(setup.getBooleanExtra("isFingerAvailable", true));
        // Only setup was started; no lock screen is asked for.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Back from setup with no lock saved
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void setLockIsAskedForPinThenPattern() {
        prefs.edit().putBoolean("isPasswordSet", true).putBoolean("isPin", true).commit();
        MainActivity pinMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult pin = shadowOf(pinMain).getNextStartedActivityForResult();
        assertEquals(AppLockActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertTrue(pin.intent.getBooleanExtra("fromMain", false));
        // A cancelled lock closes the screen
        shadowOf(pinMain).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pinMain.isFinishing());

        // stealthMode is passed on to the pattern screen as isStealthMode.
        prefs.edit().putBoolean("isPin", false).putBoolean("stealthMode", true).commit();
        MainActivity patternMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult pattern = shadowOf(patternMain).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.class.getName(), pattern.intent.getComponent().getClassName());
        assertEquals(LockPatternActivity.verifyPatternAction, pattern.intent.getAction());
        assertTrue(pattern.intent.getBooleanExtra("fromMain", false));
        assertTrue(pattern.intent.getBooleanExtra("isStealthMode", false));
        shadowOf(patternMain).receiveResult(pattern.intent, Activity.RESULT_OK, null);
        // An OK result keeps the main screen open.
        assertFalse(patternMain.isFinishing());
    }

    @Test
    public void rowTapStoresItsLockAndHeaderTogglesTheGroup() throws Exception {
        install("com.test.alpha", "Alpha");
        install("com.test.beta", "Beta");
        // beta is locked before the list is built, so it is placed ahead of alpha.
        manager.updateLockState("com.test.beta", 1);
        openUnlocked();
        final AppListAdapter adapter = AppsFragment.instance.adapter;
        RecyclerView list = (RecyclerView) AppsFragment.instance.getView();

        // Group 10 with Wi-Fi and Bluetooth, then the apps: locked ones first
        assertEquals(10, adapter.getItem(0).rank);
        assertEquals("com.wifi", adapter.getItem(1).packageName);
        assertEquals("com.bt", adapter.getItem(2).packageName);
        // Row 3 carries no package: it is the apps group's header.
        assertFalse(adapter.getItem(3).hasPackage());
        assertEquals("com.test.beta", adapter.getItem(4).packageName);
        assertTrue(adapter.getItem(4).locked);
        assertEquals("com.test.alpha", adapter.getItem(5).packageName);
        assertFalse(adapter.getItem(5).locked);
        assertEquals(6, adapter.getItemCount());

        // Tapping an unlocked app row locks it in AppLockManager.
        tap(list, 5);
        assertTrue(manager.getLockedPackages().contains("com.test.alpha"));
        // Row 1 is Wi-Fi, whose lock is the wifiLock preference rather than an AppLockManager
        // entry; Bluetooth stays off.
        tap(list, 1);
        assertTrue(prefs.getBoolean("wifiLock", false));
        assertFalse(prefs.getBoolean("btLock", false));

        // Both apps locked: the header unlocks the whole group
        tap(list, 3);
        // Group toggles finish asynchronously, so the locked set is polled.
        waitFor(() -> !manager.getLockedPackages().contains("com.test.alpha")
                && !manager.getLockedPackages().contains("com.test.beta"));
        // The adapter's row is updated as well as the manager.
        assertFalse(adapter.getItem(4).locked);
        // Not all locked: the header locks all of them
        tap(list, 3);
        waitFor(() -> manager.getLockedPackages().contains("com.test.alpha")
                && manager.getLockedPackages().contains("com.test.beta"));

        // Group 10's header locks Wi-Fi and Bluetooth together
        tap(list, 0);
        // wifiLock was already on, so the header turns both on rather than flipping each one.
        assertTrue(prefs.getBoolean("wifiLock", false));
        assertTrue(prefs.getBoolean("btLock", false));
    }

    @Test
    public void leavingStartsTheEngineWhenSomethingIsLocked() {
        ActivityController<MainActivity> controller = openUnlocked();
        // A lock added after the screen opened still counts when it stops.
        manager.updateLockState("com.test.gamma", 1);
        controller.pause().stop();

        // The service start is recorded on the application's shadow.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyAppLockService.class.getName(), service.getComponent().getClassName());
        assertTrue(prefs.getBoolean("startApplock", false));
    }

    @Test
    public void leavingWithNothingLockedSendsTheStop() {
        ActivityController<MainActivity> controller = openUnlocked();
        // Nothing is locked here, since unlockAll ran before the test.
        controller.pause().stop();

        assertNull(shadowOf(app).getNextStartedService());
        // Read with default true, so false proves it was written.
        assertFalse(prefs.getBoolean("startApplock", true));
        boolean stopSent = false;
        // Any broadcast sent during the test with the stop action counts.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            stopSent |= AppLockUtils.ACTION_STOP_SERVICE.equals(sent.getAction());
        assertTrue(stopSent);
    }
}
