/*
 * Watches window-state changes as an accessibility service and launches a PIN or pattern lock
 * screen when a package in the locked set comes to the foreground. lockedPackages and
 * lastLockedPackage are static. lastLockedPackage holds the package last locked, so further events
 * from it do not relaunch the lock. Returning to the home screen clears that marker, and so does
 * reloadLockedPackages. ScreenOffReceiver reloads the set on screen off and on the app's
 * list-changed and stop broadcasts. onServiceConnected must run before events are handled, since
 * it creates prefs and prefsEditor.
 */
package applock.master;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.HashSet;

import applock.lockservice.LockLauncher;

public class WindowChangeDetectingService extends AccessibilityService {

    /**
     * Public static, so it is one set for the process; reloadLockedPackages replaces it rather
     * than editing it.
     */
    public static HashSet<String> lockedPackages = new HashSet<String>();
    public static String lastLockedPackage = "";
    /**
     * Set each time a lock is launched; this class never reads it.
     */
    public static String foregroundPackage;

    private SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    ScreenOffReceiver screenOffReceiver;
    /**
     * Cached from the "enableToast" preference in onServiceConnected, and turned off together with
     * that preference once the toast is shown.
     */
    private boolean toastEnabled;

    /**
     * Clearing lastLockedPackage along with the reload means the next event from any locked
     * package launches the lock again.
     */
    public void reloadLockedPackages(){
        lockedPackages = AppLockManager.getInstance(getApplicationContext()).getLockedPackages();
        lastLockedPackage = "";
    }

    Handler handler = new Handler();

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadLockedPackages();
        }
    };

    /**
     * Set when home is reached with "immediately" off; cleared only when the toast fires below.
     */
    boolean homePending;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Concatenating with "" turns a null package name into "null" instead of throwing.
            String packageName = "" + event.getPackageName();

            if(!packageName.equals(getPackageName())){//if change happened in other app
                // except frozen/QL packages
                if(prefs.getBoolean("isFrozen", false) || prefs.getBoolean("isQuickUnlocked", false))
                    return;

                // Detect the recents screen
                if (packageName.equals("com.android.systemui")) {
                    // A locked system UI package triggers a lock only for these recents classes,
                    // and any system UI window then returns without further checks. If system UI
                    // is not locked, the marker is cleared and processing falls through to the
                    // home check.
                    if (lockedPackages.contains(packageName)) {
                        String className = String.valueOf(event
                                .getClassName());
                        if (className != null
                                && (className
                                        .equals("com.android.internal.policy.impl.RecentApplicationsDialog")
                                        || className
                                                .equals("com.android.systemui.recent.RecentsActivity") || className
                                            .equals("com.android.systemui.recents.RecentsActivity"))) {
                            // Example: two recents events in a row lock once, since the second
                            // finds lastLockedPackage already equal to the system UI package.
                            if (!lastLockedPackage.equals(packageName)) {
                                foregroundPackage = packageName;
                                lastLockedPackage = packageName;
                                if(prefs.getBoolean("isPin", false))
                                    LockLauncher.startLock(packageName, prefs, getApplicationContext(), true, false, false);
                                else LockLauncher.startPatternLock(packageName, prefs, getApplicationContext(), true, false, false);
                            }
                        }
                        return;
                    } else {
                        lastLockedPackage = "";
                    }
                }

                if (lockedPackages.contains(packageName)) {
                    // Opening a locked app fires several window events; only the first launches
                    // the lock until the marker is cleared.
                    if (!lastLockedPackage.equals(packageName)) {
                        foregroundPackage = packageName;
                        lastLockedPackage = packageName;

                        if(prefs.getBoolean("isPin", false))
                            LockLauncher.startLock(packageName, prefs, getApplicationContext(), true, false, false);
                        else LockLauncher.startPatternLock(packageName, prefs, getApplicationContext(), true, false, false);
                    }
                } else {
                    if(toastEnabled) {
                    try {
                        AppLockManager lockManager = AppLockManager.getInstance(getApplicationContext());

                        // Fires when home was reached earlier without an immediate reload and now
                        // a package appears that is in the manager's current list but not in the
                        // static set. The toast is then disabled and the preference persisted, so
                        // later connections read false. The message goes to toastHandler, which
                        // shows the toast on the main thread.
                        if (homePending && lockManager.getLockedPackages().contains(packageName)) {
                            homePending = false;
                            toastEnabled = false;
                            prefsEditor.putBoolean("enableToast", false);
                            prefsEditor.commit();

                            toastHandler.obtainMessage(0, "").sendToTarget();
                        }
                    } catch (Exception e){}
                    }

                    Intent myIntent = new Intent(Intent.ACTION_MAIN);
                    myIntent.addCategory(Intent.CATEGORY_HOME);
                    // Resolves the default home activity on every such event, so a changed
                    // launcher is still recognised.
                    ActivityInfo homeInfo = getPackageManager().resolveActivity(myIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
                    String homePackage = homeInfo.packageName;

                    if (packageName.equals(homePackage)) {
                        if (prefs.getBoolean("immediately", false)) {

                            // Facebook: reload after a short delay
                            if(lastLockedPackage != null && lastLockedPackage.equals("com.facebook.katana"))
                                handler.postDelayed(refreshRunnable, 100);
                            else
                                reloadLockedPackages();
                        } else {
                            // Without "immediately", the set is not reloaded here; it waits for a
                            // ScreenOffReceiver broadcast, and homePending arms the one-time
                            // toast.
                            homePending = true;
                        }

                        // Leaving for home clears the marker, so reopening the last locked app
                        // asks again.
                        lastLockedPackage = "";
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if(getApplicationContext() != null) {
            // without accessibility access, fall back to MyAppLockService
            if(!AppLockUtils.isAccessibilityEnabled(getApplicationContext())){
                // prefs is still null if onServiceConnected never ran.
                if(prefs != null){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isAccess", false);
                    editor.commit();
                }
                startService(new Intent(getApplicationContext(), MyAppLockService.class));
            }

            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is ignored here.
            try {
                unregisterReceiver(screenOffReceiver);
            } catch (Exception se) {
            }

            super.onDestroy();
        }
    }

    @Override
    public void onInterrupt() {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onServiceConnected() {

        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // "isAccess" records that this service is connected; onDestroy sets it false once access
        // is gone.
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isAccess", true);
        prefsEditor.commit();

        reloadLockedPackages();
        // The removal lasts only until reloadLockedPackages next replaces the set.
        lockedPackages.remove("com.android.settings");
        // broadcast service state
        sendBroadcast(new Intent(AppLockUtils.ACTION_LOCK_LIST_CHANGED));

        // Stops the fallback service, so only this service launches locks while access is on.
        stopService(new Intent(getApplicationContext(), MyAppLockService.class));

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(AppLockUtils.ACTION_LOCK_LIST_CHANGED);
        filter.addAction(AppLockUtils.ACTION_STOP_SERVICE);
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, filter);

        toastEnabled = prefs.getBoolean("enableToast", true);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * Bound to the main looper so the Toast is created on the UI thread whichever thread sends the
     * message; the message text is ignored.
     */
    Handler toastHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message inputMessage) {
            Toast.makeText(WindowChangeDetectingService.this, "The App will be locked at device screen off", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registered in onServiceConnected and unregistered in onDestroy.
     */
    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action reloads the list, which also clears lastLockedPackage, so every locked
            // app asks again.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                reloadLockedPackages();
            } else if(action.equals(AppLockUtils.ACTION_LOCK_LIST_CHANGED) || action.equals(AppLockUtils.ACTION_STOP_SERVICE)){
                reloadLockedPackages();
            }
        }
    }
}
