/*
 * Watches Wi-Fi and Bluetooth state broadcasts so that turning either radio on requires passing
 * the app's lock. When "wifiLock" or "btLock" is on and neither "isFrozen" nor "isQuickUnlocked"
 * is set, a radio that comes on is switched back off. Once it is seen off, a PIN or pattern lock
 * is started through LockLauncher. The "wifiDisabled" and "btDisabled" flags gate the switch-off
 * and read as true when absent.
 */
package fingerprint.applock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import applock.lockservice.LockLauncher;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive, so the delayed runnables that call startLockFor use the context of
     * the latest broadcast.
     */
    private Context context;

    /**
     * Picks the lock kind from "isPin", the flag StartSetActivity writes when a PIN or pattern is
     * saved. Only "com.wifi" counts as Wi-Fi; any other type string is treated as Bluetooth.
     */
    private void startLockFor(SharedPreferences prefs, String type) {
        boolean isWifi = false;
        boolean isBt = false;
        if (type.equals("com.wifi")) {
            isWifi = true;
        } else {
            isBt = true;
        }
        if (prefs.getBoolean("isPin", false)) {
            LockLauncher.startLock(type, prefs, context, false, isWifi, isBt);
        } else {
            LockLauncher.startPatternLock(type, prefs, context, false, isWifi, isBt);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        final SharedPreferences.Editor editor = prefs.edit();
        boolean wifiLockEnabled = prefs.getBoolean("wifiLock", false);
        boolean btLockEnabled = prefs.getBoolean("btLock", false);

        if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (wifiLockEnabled && !prefs.getBoolean("isFrozen", false) && !prefs.getBoolean("isQuickUnlocked", false)) {
                int extraWifiState =
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_UNKNOWN);
                // Wi-Fi being off is recorded only after WifiManager confirms it, not from the
                // broadcast extra alone.
                if (extraWifiState == WifiManager.WIFI_STATE_DISABLED) {
                    final WifiManager wifimanager = (WifiManager) this.context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    if (!wifimanager.isWifiEnabled()) {
                        editor.putBoolean("wifiDisabled", true);
                        editor.commit();
                    }
                } else if (extraWifiState == WifiManager.WIFI_STATE_ENABLED) {
                    final WifiManager wifimanager = (WifiManager) this.context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // An absent flag reads as true, so Wi-Fi is also switched off when no flag has
                    // been stored yet.
                    if (prefs.getBoolean("wifiDisabled", true)) {
                        wifimanager.setWifiEnabled(false);
                        // Two checks on one Handler bound to the current thread. At 500 ms, if
                        // Wi-Fi is off, the lock starts and the 1000 ms check is cancelled; if it
                        // is still on, the 1000 ms check starts the lock once it is off. Example:
                        // off at 300 ms gives one lock at 500 ms; off at 800 ms gives one lock at
                        // 1000 ms.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!wifimanager.isWifiEnabled()) {
                                    startLockFor(prefs, "com.wifi");
                                }
                            }
                        }, 1000);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!wifimanager.isWifiEnabled()) {
                                    // The lock is up: the 1000 ms check is not needed.
                                    handler.removeCallbacksAndMessages(null);
                                    startLockFor(prefs, "com.wifi");
                                }
                            }
                        }, 500);
                    }
                }
            }
        } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (btLockEnabled && !prefs.getBoolean("isFrozen", false) && !prefs.getBoolean("isQuickUnlocked", false)) {
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (btState) {
                    // "btDisabled" is set while Bluetooth is on and read at the next TURNING_ON
                    // broadcast.
                    case BluetoothAdapter.STATE_ON:
                        editor.putBoolean("btDisabled", true);
                        editor.commit();
                        break;
                    // Switch-off is requested only when the flag holds, and it reads as true if
                    // absent. The 1000 ms check runs either way and starts the lock whenever the
                    // adapter is not enabled by then.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (prefs.getBoolean("btDisabled", true)) {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    startLockFor(prefs, "com.bt");
                                }
                            }
                        }, 1000);
                        break;
                }
            }
        }
    }

}
