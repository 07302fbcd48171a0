/*
 * Triggers the app's receivers, widget, lock screen and overlay service from outside the UI, the
 * way the system would. setUp stores the PIN 1234 with isPin and hideAd set, so every lock screen
 * opened here can be passed by enterPin typing 1, 2, 3, 4. Results are read from the default
 * preferences and from ShadowApplication's queues of started services and activities. Reading an
 * entry takes it off the queue, so a later null means nothing more was started.
 */
package fingerprint.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import applock.lockservice.Temporary_view_Service;
import applock.master.AppLockActivity;
import applock.master.AppLockManager;
import applock.master.AppLockUtils;
import applock.master.MyAppLockService;

import com.wazirdevs.fingerprintlock.R;
import com.widget.MyWidgetProvider;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemHooksTest {

    /**
     * Assigned again in setUp for each test.
     */
    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // "1234" is the PIN that enterPin types on every lock screen.
        prefs.edit().putBoolean("hideAd", true).putBoolean("isPin", true).putString("password", "1234").commit();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started-service intent and reports whether it targets MyAppLockService. A
     * start of any other service is used up too and yields false.
     */
    private boolean startedEngine() {
        Intent next = shadowApp.getNextStartedService();
        return next != null && next.getComponent().getClassName().equals(MyAppLockService.class.getName());
    }

    /** Lock screen of the given intent, the PIN typed in, its reveal animation run out. */
    private void enterPin(Intent lockIntent) {
        // Built from the intent the code under test started, so extras such as wifiLock or
        // fromWidget reach the lock screen.
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        for (int id : new int[]{R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4}) {
            activity.findViewById(id).performClick();
        }
        // Two seconds let the reveal animation run out, so the unlock has taken effect before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void alarmEndsFreezeAndStartsEngine() {
        prefs.edit().putBoolean("isFrozen", true).putBoolean("startApplock", false).commit();

        // The alarm ApplockSettingActivity.freezeUntil sets, fired.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sets an alarm with the same PendingIntent shape and fires it at once. idle() then
        // delivers the broadcast it sends.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                PendingIntent.getBroadcast(app, 1, new Intent(app, AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT));
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        idle();

        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertTrue(startedEngine());
        // The last broadcast the app sent must be ACTION_RELOAD_LIST.
        assertEquals(AppLockUtils.ACTION_RELOAD_LIST,
                shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1).getAction());

        // In accessibility mode the freeze ends but the accessibility engine does the locking.
        prefs.edit().putBoolean("isFrozen", true).putBoolean("isAccess", true).commit();
        // onReceive is called directly. With isAccess true, isFrozen is still cleared but no
        // service is started.
        new AlarmReciever().onReceive(app, new Intent(app, AlarmReciever.class));
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void killedEngineIsRestartedOnlyWhenItShouldRun() {
        AppLockManager.getInstance(app).updateLockState("com.example.locked", 1);
        prefs.edit().putBoolean("startApplock", true).commit();

        // The engine is destroyed by the system: its restart broadcast brings it back.
        Robolectric.buildService(MyAppLockService.class).create().destroy();
        // idle() delivers the broadcast sent on destroy. With startApplock true and no blocking
        // flag set, the engine is started again.
        idle();
        assertTrue(startedEngine());

        // Each flag on its own must block the restart. It is set, the restart action is sent, no
        // service may start, and it is cleared again so the checks do not hide each other.
        String[] blockers = {"isFrozen", "isQuickUnlocked", "isAccess"};
        for (String blocker : blockers) {
            prefs.edit().putBoolean(blocker, true).commit();
            app.sendBroadcast(new Intent("finger.unstoppable.service"));
            idle();
            assertNull(blocker, shadowApp.getNextStartedService());
            prefs.edit().putBoolean(blocker, false).commit();
        }
        // With no blocking flag but startApplock false, the broadcast still starts nothing.
        prefs.edit().putBoolean("startApplock", false).commit();
        app.sendBroadcast(new Intent("finger.unstoppable.service"));
        idle();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void installedAppIsOfferedAndLockReachesRunningEngine() {
        AppLockManager.getInstance(app).updateLockState("com.example.locked", 1);
        ServiceController<MyAppLockService> engine = Robolectric.buildService(MyAppLockService.class).create();

        // Robolectric registers manifest receivers by action only, so a broadcast with a package
        // Uri matches none: the broadcast is handed to the receiver directly, as the system does.
        assertTrue(shadowApp.hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED)));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh"));
        // EXTRA_REPLACING goes on a copy, so added itself stays a fresh install for the later
        // calls.
        new PackageAddedReceiver().onReceive(app, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        assertNull("an update is not offered", shadowApp.getNextStartedActivity());

        new PackageAddedReceiver().onReceive(app, added);
        Intent offer = shadowApp.getNextStartedActivity();
        assertEquals(NewAppActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("com.example.fresh", offer.getStringExtra("packName"));

        NewAppActivity activity = Robolectric.buildActivity(NewAppActivity.class, offer).setup().get();
        // Locking from the offer writes the package to the lock manager and to the running
        // engine's static lockedPackages set, and the offer screen closes.
        activity.findViewById(R.id.rlLock).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(AppLockManager.getInstance(app).getLockedPackages().contains("com.example.fresh"));
        assertTrue(MyAppLockService.lockedPackages.contains("com.example.fresh"));
        engine.destroy();

        // With instaLock false, a fresh install opens no offer.
        prefs.edit().putBoolean("instaLock", false).commit();
        new PackageAddedReceiver().onReceive(app, added);
        assertNull("lock new apps is off", shadowApp.getNextStartedActivity());
    }

    @Test
    public void wifiTurnedOnWithWifiLockAsksForCode() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        prefs.edit().putBoolean("wifiLock", true).commit();

        // With WiFi on and wifiLock set, the enabled-state broadcast must, within one second, turn
        // WiFi off and start AppLockActivity with wifiLock true. The correct PIN then turns it
        // back on.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(wifi.isWifiEnabled());
        Intent lock = shadowApp.getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("wifiLock", false));

        enterPin(lock);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void widgetTapAsksForCodeThenTapAgainResumesLocking() {
        prefs.edit().putBoolean("startApplock", true).commit();
        // The first tap only asks for the PIN; the quick-unlock state stays unchanged until the
        // code is entered.
        Intent tap = new Intent(app, MyWidgetProvider.class).setAction("ACTION_WIDGET_UPDATE_WIDGET");

        app.sendBroadcast(tap);
        idle();
        Intent lock = shadowApp.getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromWidget", false));
        assertFalse("nothing changes before the code", prefs.getBoolean("isQuickUnlocked", false));

        // The correct PIN reached from the widget sets isQuickUnlocked and clears startApplock.
        enterPin(lock);
        assertTrue(prefs.getBoolean("isQuickUnlocked", false));
        assertFalse(prefs.getBoolean("startApplock", true));

        // Earlier started services are cleared so that startedEngine sees only what the second tap
        // starts.
        shadowApp.clearStartedServices();
        // A second tap while quick-unlocked reverses both flags and starts the engine without
        // asking for the PIN.
        app.sendBroadcast(tap);
        idle();
        assertFalse(prefs.getBoolean("isQuickUnlocked", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertTrue(startedEngine());
    }

    @Test
    public void settingsHintShowsOverSettingsThenRemovesItself() {
        // Overlay drawing is allowed so the service can add its view; the last view in the window
        // manager is taken as the hint.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<Temporary_view_Service> hint = Robolectric.buildService(Temporary_view_Service.class,
                new Intent(app, Temporary_view_Service.class).putExtra("showIcon", true)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(hint.get().getSystemService(Context.WINDOW_SERVICE));
        View shown = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ivTempIcon).getVisibility());

        // After six seconds the service has stopped itself, and destroying it must also take its
        // view out of the window manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(hint.get()).isStoppedBySelf());
        hint.destroy();
        assertFalse(windows.getViews().contains(shown));
    }
}
