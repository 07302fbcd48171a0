package applock.lockservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;

import applock.lockpattern.LockPatternActivity;
import applock.master.AppLockActivity;
import applock.master.MyAppLockService;

/**
 * Static launchers for the pin, pattern and fingerprint lock screens.
 */
public class LockLauncher {

    /**
     * Pattern lock extras.
     *
     * @param fromAccess true marks the intent with "fromAccess", false with "isFromLock".
     */
    private static void putLockExtras(Intent intent, SharedPreferences sp,
                                       String pack, boolean fromAccess) {
        intent.putExtra("packName", pack);
        // Exactly one origin extra is set. The receiver can tell the two launch paths apart by
        // which key is present.
        if (fromAccess) {
            intent.putExtra("fromAccess", true);
        } else {
            intent.putExtra("isFromLock", true);
        }
        intent.putExtra("isStealthMode", sp.getBoolean("stealthMode", false));
        // NEW_TASK is required to start an activity from a non-activity context such as a service.
        // It is added, so a CLEAR_TOP set by the caller stays.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Pin lock extras.
     * Used by {@link #startLock}.
     */
    private static void putAccessExtras(Intent intent, String pack,
                                         SharedPreferences sp, boolean forceLockApp) {
        intent.putExtra("packName", pack);
        if (forceLockApp) {
            intent.putExtra("fromAccess", true);
            intent.putExtra("isStealthMode", sp.getBoolean("stealthMode", false));
            intent.putExtra("isFromLock", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Adds the wifi / bluetooth trigger flags.
     */
    private static void putLockTypeExtras(Intent intent, boolean isWifiLock, boolean isBtLock) {
        // Keys are added only when true, so their absence means false.
        if (isWifiLock) {
            intent.putExtra("wifiLock", true);
        }
        if (isBtLock) {
            intent.putExtra("btLock", true);
        }
    }

    /**
     * Launch pin lock screen.
     * <p>
     * Overlay permission + isFinger + !skipFingerprint + !forceLockApp + not system UI → FingerContextActivity.
     * Otherwise with overlay permission → PinLockService.
     * No overlay permission → full-screen AppLockActivity.
     */
    public static void startLock(String pack, SharedPreferences sp, Context ctx,
                                  boolean forceLockApp,
                                  boolean isWifiLock, boolean isBtLock) {
        // This is a substring match, so any package name containing the system UI name counts.
        // pack must not be null.
        boolean isSysUi = pack.contains("com.android.systemui");
        if (hasOverlayPermission(ctx)) {
            // The default fingerprint check runs only when the earlier conditions pass, and only
            // matters while "isFinger" is unset. System UI never gets the fingerprint screen.
            if (!MyAppLockService.skipFingerprint && !forceLockApp && sp.getBoolean("isFinger", isFingerprintAvailable(ctx)) && !isSysUi) {
                Intent fingerContext = new Intent(ctx, FingerContextActivity.class);
                fingerContext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Passing false adds only the package name and NEW_TASK to CLEAR_TOP. The stealth
                // and origin extras are not set on the fingerprint screen.
                putAccessExtras(fingerContext, pack, sp, false);
                putLockTypeExtras(fingerContext, isWifiLock, isBtLock);
                // This is always false here, because this branch requires a non-system-UI package.
                fingerContext.putExtra("isRecentApp", isSysUi);
                ctx.startActivity(fingerContext);
            } else {
                Intent pinLockIntent = new Intent(ctx, PinLockService.class);
                // When forceLockApp is true, the service also gets fromAccess, isFromLock, the
                // stealth mode and NO_ANIMATION. Otherwise it gets only the package name.
                putAccessExtras(pinLockIntent, pack, sp, forceLockApp);
                putLockTypeExtras(pinLockIntent, isWifiLock, isBtLock);
                pinLockIntent.putExtra("isRecentApp", isSysUi);
                ctx.startService(pinLockIntent);
            }
        } else {
            // Without overlay permission, a full-screen activity is the only way to cover the
            // locked app.
            Intent activityIntent = new Intent(ctx, AppLockActivity.class);
            putAccessExtras(activityIntent, pack, sp, forceLockApp);
            putLockTypeExtras(activityIntent, isWifiLock, isBtLock);
            activityIntent.putExtra("isRecentApp", isSysUi);
            ctx.startActivity(activityIntent);
        }
    }

    /**
     * True when the app can draw overlays (or on API < 23, always true).
     */
    public static boolean hasOverlayPermission(Context ctx) {
        // Before API 23 the overlay permission is granted at install. canDrawOverlays only exists
        // from API 23, so the short-circuit also guards that call.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
    }

    /**
     * Opens the fingerprint screen marked as launched from a broadcast.
     */
    public static void startFingerprintFromBroadcast(Context ctx) {
        Intent intent = new Intent(ctx, FingerContextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromBroadCast", true);
        ctx.startActivity(intent);
    }

    /**
     * Launch pattern lock screen.
     */
    public static void startPatternLock(String pack, SharedPreferences sp, Context ctx,
                                         boolean forceLockApp,
                                         boolean calledFromWifiReceiver, boolean calledFromBtReceiver) {
        // Same routing as startLock
        boolean isSystemUi = pack.contains("com.android.systemui");
        if (hasOverlayPermission(ctx)) {
            // These are the same conditions as in startLock, with the same short-circuit order.
            if (!MyAppLockService.skipFingerprint &&!forceLockApp 
				&& sp.getBoolean("isFinger", isFingerprintAvailable(ctx)) && !isSystemUi) {
                // Every pattern route carries the COMPARE_PATTERN action, including the
                // fingerprint screen.
                Intent fingerContext = new Intent(PatternLockService.COMPARE_PATTERN, null,
                        ctx, FingerContextActivity.class);
                fingerContext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                putLockExtras(fingerContext, sp, pack, false);
                putLockTypeExtras(fingerContext, calledFromWifiReceiver, calledFromBtReceiver);
                fingerContext.putExtra("isRecentApp", isSystemUi);
                ctx.startActivity(fingerContext);
            } else {
                Intent patternLockIntent = new Intent(PatternLockService.COMPARE_PATTERN, null,
                        ctx, PatternLockService.class);
                // forceLockApp decides the origin extra here. A forced lock is marked "fromAccess"
                // and a normal lock "isFromLock".
                putLockExtras(patternLockIntent, sp, pack, forceLockApp);
                putLockTypeExtras(patternLockIntent, calledFromWifiReceiver, calledFromBtReceiver);
                patternLockIntent.putExtra("isRecentApp", isSystemUi);
                ctx.startService(patternLockIntent);
            }
        } else {
            Intent activityIntent = new Intent(PatternLockService.COMPARE_PATTERN, null,
                    ctx, LockPatternActivity.class);
            putLockExtras(activityIntent, sp, pack, forceLockApp);
            putLockTypeExtras(activityIntent, calledFromWifiReceiver, calledFromBtReceiver);
            activityIntent.putExtra("isRecentApp", isSystemUi);
            ctx.startActivity(activityIntent);
        }
    }


    /**
     * True when device has a fingerprint sensor AND at least one enrolled print.
     */
    public static boolean isFingerprintAvailable(Context ctx) {
        boolean result = false;
        // Any exception, including a missing fingerprint service, leaves the result false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fm = (FingerprintManager)
                        ctx.getSystemService(Context.FINGERPRINT_SERVICE);
                // A sensor with no enrolled prints counts as unavailable.
                if (fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
                    result = true;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
