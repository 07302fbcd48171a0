package com.deviceadmin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin behind "prevent force stop" in the settings.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
