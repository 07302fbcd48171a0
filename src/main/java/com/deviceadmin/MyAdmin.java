package com.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Device admin behind "prevent force stop" in the settings.
 */
public class MyAdmin extends DeviceAdminReceiver {

    /**
     * Removed from the system settings: the settings row shows it off again.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("uninstall", false).commit();
    }
}
