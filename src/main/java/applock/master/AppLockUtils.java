/*
 * Holds the broadcast action strings the lock services listen for, process-wide mutable flags and
 * typefaces, and stateless helpers. The helpers cover whether a package is installed, call and
 * screen state, and which package is in front (usage events from API 21, running processes before
 * that). They also report whether WindowChangeDetectingService is an enabled accessibility
 * service, and do dp, screen-size and JPEG sampling arithmetic.
 */
package applock.master;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Broadcast actions, shared flags and small device helpers.
 */
public class AppLockUtils {

    /**
     * MyAppLockService reloads its locked set on this (sent after it is started or the list changed).
     */
    public static final String ACTION_RELOAD_LIST = "fingerprint.applock.RELOAD_LIST";
    public static final String ACTION_RELOAD_SETTINGS = "fingerprint.applock.RELOAD_SETTINGS";
    /**
     * Stops MyAppLockService (frozen, quick unlock, nothing locked, accessibility took over).
     */
    public static final String ACTION_STOP_SERVICE = "fingerprint.applock.STOP_SERVICE";
    public static final String ACTION_UNLOCK_PACKAGE = "fingerprint.applock.UNLOCK_PACKAGE";
    /**
     * WindowChangeDetectingService reloads its locked set on this.
     */
    public static final String ACTION_LOCK_LIST_CHANGED = "fingerprint.applock.LOCK_LIST_CHANGED";

    // No font file ships with the app, so system typefaces are used.
    public static Typeface typeface = Typeface.SANS_SERIF;
    public static Typeface appTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * Plain static fields shared by the whole process, false until other code sets them.
     */
    public static boolean billingAvailable, adsRemoved, signatureMismatch;

    public static boolean isAppInstalled(String packageName, PackageManager pm) {
        try {
            // Flags 0 asks for no extra package data; only whether the lookup succeeds matters.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInCall(TelephonyManager tm) {
        // Both ringing and off-hook count as being in a call.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static boolean isScreenOn(PowerManager pm) {
        // isInteractive exists from API 20; older releases use isScreenOn.
        return Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn();
    }

    public static String getForegroundPackage(Context context) {
        return getForegroundPackage((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE), context);
    }

    /**
     * The package of the newest move-to-foreground event of the last minute, or null; before API 21
     * the foreground process.
     */
    public static String getForegroundPackage(UsageStatsManager usm, Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // The first foreground process wins, and pkgList[0] is the first package running
                // in it.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return info.pkgList[0];
                }
            }
            return null;
        }
        long now = System.currentTimeMillis();
        // The window covers the last minute; the end is one past now so that events stamped at now
        // are included.
        UsageEvents events = usm.queryEvents(now - 60000, now + 1);
        // A single Event object is refilled for every event instead of allocating one each time.
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Events come oldest first, so the last match is the newest. If no app moved to the
            // front within the minute, the result is null even though some app is showing.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }

    public static boolean isAccessibilityEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is a colon-separated list of flattened component names; a null setting means
        // none is enabled.
        return services != null && services.contains(
                new ComponentName(context, WindowChangeDetectingService.class).flattenToString());
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Scales a text size (sp) designed for a 360dp wide screen to this screen's width.
     */
    public static float scaleTextSize(int size, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The screen width in dp is divided by 360. For example, 1080 px at density 3 is 360 dp,
        // so 14 stays 14; 1440 px at density 3.5 is about 411 dp, giving 14 × 1440 / 1260 = 16.
        return size * dm.widthPixels / (360f * dm.density);
    }

    /**
     * Decodes a JPEG, halving the sample size while the picture stays at least width x height.
     */
    public static Bitmap decodeJpeg(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Example: a 4000 x 3000 picture with a 1000 x 750 target goes 1 → 2 → 4 and stops, since
        // 4000 / 8 = 500 is under 1000; the decoded result is 1000 x 750.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static int getScreenWidth(WindowManager wm) {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(WindowManager wm) {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static String getDialogText() {
        return "A new version of App Lock is available. Update now to get the latest features and fixes.";
    }

    /**
     * The release signature is not known here; this fixed value stands for it.
     */
    public static String getAppSignature() {
        return "release-signature-unknown";
    }
}
