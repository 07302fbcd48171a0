/*
 * Runs as a foreground service that checks the foreground app every 250 ms while the screen is on,
 * and shows a PIN or pattern lock screen when that app is in the static lockedPackages set. After
 * a lock screen is shown, lockPending waits for the user to reach the home launcher. Then the set
 * is either reloaded at once or a one-time toast is queued, depending on the "immediately"
 * setting. Broadcasts can reload the list or the settings, stop the service, or drop one package
 * from the set until the next reload. onDestroy sends a restart broadcast unless shutdownService
 * ran first.
 */
package applock.master;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.wazirdevs.fingerprintlock.R;

import applock.lockservice.LockLauncher;

import fingerprint.applock.MainActivity;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MyAppLockService extends Service {

    public boolean active = true;

    BroadcastReceiver receiver;
    ActivityManager activityManager;
    PowerManager powerManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Timer timer;
    TimerTask pollTask;
    boolean toastEnabled;

    /**
     * Static flags shared with other classes; of these, only lockDisabled is written here, reset
     * to false in onCreate.
     */
    public static boolean lockDisabled, skipFingerprint, serviceRunning;
    /**
     * Packages currently guarded. A broadcast can remove an entry, which keeps that app unlocked
     * until reloadLockedPackages replaces the whole set from AppLockManager.
     */
    public static HashSet<String> lockedPackages;

    public static String currentLockedPackage;

    /**
     * Set once a lock screen has been launched, and cleared the next time the home launcher is
     * seen in front.
     */
    private static boolean lockPending;
    String launcherPackage;

    /**
     * listLoaded is set to false on every screen-on tick, so the screen-off branch reloads the
     * list only once per screen-off period.
     */
    private boolean immediateLock, pinMode, listLoaded;

    boolean stopRequested;
    /**
     * Set when the user returns home after a lock without the immediate setting, and consumed by
     * the toast check in the poll loop.
     */
    boolean toastPending = false;

    UsageStatsManager usageStatsManager;

    /**
     * Unlocks by removal from the set, so later ticks skip this package; a null or absent name
     * leaves the set unchanged.
     */
    private void unlockPackage(String packName) {
        try {
            lockedPackages.remove(packName);
        } catch (ConcurrentModificationException ignore) {

        }
    }

    /**
     * First tries a bare notification with a transparent icon and no timestamp; if startForeground
     * throws, it retries with a title, text and a tap intent for MainActivity.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setSmallIcon(R.drawable.ic_transparent);
        if(Build.VERSION.SDK_INT >= 17){
            builder.setShowWhen(false);
        }
        try {
            builder.setOngoing(true);
            startForeground(11259186, builder.build());
        } catch (Exception e) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            PendingIntent pendIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
            builder.setContentTitle("App Lock");
            builder.setContentText("Your apps are protected");
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendIntent);
            builder.setOngoing(true);
            startForeground(11259186, builder.build());
        }
    }

    /**
     * Below API 25 HelperService is also launched right after the foreground notification is
     * posted.
     */
    private void initForeground() {

        startForegroundNotification();
        if (Build.VERSION.SDK_INT < 25) {
            HelperService.launch(this);
        }
    }

    /**
     * stopRequested is set before stopping so that onDestroy skips the restart broadcast;
     * unregistering twice throws IllegalArgumentException, which is ignored.
     */
    private void shutdownService() {
        stopRequested = true;
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {

        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An empty list stops the whole service. listLoaded becomes true even if the reload threw.
     */
    public void reloadLockedPackages() {
        try {
            lockedPackages = AppLockManager.getInstance(getApplicationContext()).getLockedPackages();
            if (lockedPackages.size() == 0) {
                shutdownService();
            }
        } catch (ConcurrentModificationException ignore) {

        }
        listLoaded = true;
    }

    @Override
    public void onCreate() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        toastEnabled = prefs.getBoolean("enableToast", true);
        activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= 22) {
            usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
        }

        initForeground();

        // Resolves the default home activity; its package tells the poll loop when the user has
        // left an app for the home screen.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo defaultLauncher = getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultLauncher != null) {
            launcherPackage = defaultLauncher.activityInfo.packageName;
        } else {
            launcherPackage = "com.galaxy.launchers6";
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action maps to one handler; settings are re-read into the same fields that
                // onCreate fills.
                if (intent.getAction().equals(AppLockUtils.ACTION_RELOAD_LIST)) {
                    reloadLockedPackages();
                } else if (intent.getAction().equals(AppLockUtils.ACTION_RELOAD_SETTINGS)) {
                    if (prefs != null) {
                        immediateLock = prefs.getBoolean("immediately", false);
                        pinMode = prefs.getBoolean("isPin", false);
                    }
                } else if (intent.getAction().equals(AppLockUtils.ACTION_STOP_SERVICE)) {
                    shutdownService();
                } else if (intent.getAction().equals(AppLockUtils.ACTION_UNLOCK_PACKAGE)) {
                    unlockPackage(intent.getStringExtra("packName"));
                }
            }
        };
        IntentFilter filter = new IntentFilter(AppLockUtils.ACTION_RELOAD_LIST);
        filter.addAction(AppLockUtils.ACTION_RELOAD_SETTINGS);
        filter.addAction(AppLockUtils.ACTION_STOP_SERVICE);
        filter.addAction(AppLockUtils.ACTION_UNLOCK_PACKAGE);

        // Registered before the first reload, so a shutdown triggered by an empty list can
        // unregister it.
        registerReceiver(receiver, filter);

        reloadLockedPackages();

        immediateLock = prefs.getBoolean("immediately", false);
        pinMode = prefs.getBoolean("isPin", false);
        lockDisabled = false;

        // When "isAccess" is true, the service stops itself right after setup.
        if(prefs.getBoolean("isAccess", false)){
            shutdownService();
        }

        // Polls the foreground app; while the screen is off the locked list is reloaded once.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // Everything below runs on the Timer thread, not the main thread.
                if (AppLockUtils.isScreenOn(powerManager)) {
                    listLoaded = false;
                    String topPackage = "";
                    try {
                        topPackage = AppLockUtils.getForegroundPackage(usageStatsManager,getApplicationContext());

                    } catch (Exception ignored) {

                    }

                    // A null package skips this tick.
                    if (topPackage != null) {

                        // The app's own package is ignored, so its lock screen does not trigger
                        // another lock.
                        if (!topPackage.equals(getPackageName())) {

                            boolean isHome = topPackage.equals(launcherPackage);

                            // Example: the user opens locked app A, the lock screen starts and
                            // lockPending is true. Once the launcher is in front, immediate mode
                            // reloads the set, putting A back if it was unlocked; otherwise
                            // toastPending is set.
                            if (lockPending && isHome) {
                                if (immediateLock) {
                                    reloadLockedPackages();
                                } else {
                                    toastPending = true;
                                }
                                lockPending = false;
                            } else if (!isHome) {
                                try {
                                    // While the package stays in front and in the set, the lock
                                    // screen is started again on every tick.
                                    if (lockedPackages.contains(topPackage)) {
                                        currentLockedPackage = topPackage;
                                        if (pinMode) {
                                            LockLauncher.startLock(topPackage, prefs, getApplicationContext(), false ,false, false);
                                        } else {
                                            LockLauncher.startPatternLock(topPackage, prefs, getApplicationContext(), false ,false, false);
                                        }
                                        lockPending = true;
                                    } else {
                                        // Shows the toast only if a pending toast exists and the
                                        // app in front is in the stored list but was unlocked
                                        // locally. The toast is then turned off for good by saving
                                        // "enableToast" as false.
                                        if (toastEnabled) {
                                            try {
                                                AppLockManager appLockManager = AppLockManager.getInstance(getApplicationContext());

                                                if (toastPending) {
                                                    if (appLockManager.getLockedPackages().contains(topPackage)) {
                                                        toastPending = false;
                                                        toastEnabled = false;
                                                        prefsEditor.putBoolean("enableToast", false);
                                                        prefsEditor.commit();
                                                        // The toast is posted to the main-looper handler
                                                        // because this code runs on the Timer thread.
                                                        toastHandler.obtainMessage(0, "").sendToTarget();
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                } catch (ConcurrentModificationException ignore) {

                                }
                            }
                        }
                    }
                } else if (!listLoaded) {
                    // Screen off: restores every locked package once, so apps unlocked earlier are
                    // locked again.
                    reloadLockedPackages();
                }

            }
        };

        timer = new Timer();

        // The first run comes after 250 ms, then one every 250 ms.
        timer.schedule(pollTask, 250, 250);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            timer.cancel();
            pollTask.cancel();
            // Already gone when shutdownService ran; then this throws and is ignored.
            unregisterReceiver(receiver);
        } catch (Exception ignore) {

        }

        // Asks for a restart unless the service stopped itself.
        if (!stopRequested) {
            Intent intent = new Intent("finger.unstoppable.service");
            sendBroadcast(intent);
        }
    }

    /**
     * Bound to the main looper so the Toast can be shown from messages sent by the timer thread.
     */
    Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(MyAppLockService.this, "The App will be locked at device screen off", Toast.LENGTH_SHORT).show();
        }
    };


}
