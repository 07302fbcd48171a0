package lockpattern.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Pattern lock settings, in the app's preferences.
 */
public class LockSettings {

    public static final int DEFAULT_MAX_RETRIES = 5;

    private static final String MAX_RETRIES = "lockpattern.max_retries";
    private static final String STEALTH_MODE = "lockpattern.stealth_mode";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Wrong patterns allowed before the lock screen gives up.
     */
    public static int getMaxRetries(Context context) {
        return checkMaxRetries(context, prefs(context).getInt(MAX_RETRIES, DEFAULT_MAX_RETRIES));
    }

    /**
     * The given limit, or the default where it is below 1.
     */
    public static int checkMaxRetries(Context context, int maxRetries) {
        return maxRetries >= 1 ? maxRetries : DEFAULT_MAX_RETRIES;
    }

    public static boolean isStealthMode(Context context) {
        return prefs(context).getBoolean(STEALTH_MODE, false);
    }

    public static void setStealthMode(Context context, boolean stealthMode) {
        prefs(context).edit().putBoolean(STEALTH_MODE, stealthMode).commit();
    }
}
