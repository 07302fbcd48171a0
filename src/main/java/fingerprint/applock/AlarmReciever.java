package fingerprint.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import applock.master.AppLockUtils;
import applock.master.MyAppLockService;

/**
 * Ends a freeze when ApplockSettingActivity's alarm fires, and restarts the lock service when it
 * asks for a restart ("finger.unstoppable.service") while locking should run.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if ("finger.unstoppable.service".equals(intent.getAction())) {
            if (prefs.getBoolean("startApplock", false) && !prefs.getBoolean("isFrozen", false)
                    && !prefs.getBoolean("isQuickUnlocked", false) && !prefs.getBoolean("isAccess", false)) {
                context.startService(new Intent(context, MyAppLockService.class));
            }
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFrozen", false);
        editor.putBoolean("startApplock", true);
        editor.commit();
        if (!prefs.getBoolean("isAccess", false)) {
            context.startService(new Intent(context, MyAppLockService.class));
            context.sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_LIST));
        }
    }
}
