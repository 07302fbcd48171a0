package lockpattern.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The stored pattern (its hash) and how it is kept, in the app's preferences.
 */
public class PasswordStore {

    private static final String PATTERN = "lockpattern.pattern";
    private static final String STORE_PATTERN = "lockpattern.store_pattern";
    private static final String ENCRYPTER_CLASS = "lockpattern.encrypter_class";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void savePattern(Context context, char[] pattern) {
        prefs(context).edit().putString(PATTERN, new String(pattern)).commit();
    }

    public static char[] getPattern(Context context) {
        String pattern = prefs(context).getString(PATTERN, null);
        return pattern == null ? null : pattern.toCharArray();
    }

    /**
     * Whether a newly created pattern is saved here (else it is handed back to the caller).
     */
    public static void setStorePattern(Context context, boolean storePattern) {
        prefs(context).edit().putBoolean(STORE_PATTERN, storePattern).commit();
    }

    public static boolean isStorePattern(Context context) {
        return prefs(context).getBoolean(STORE_PATTERN, false);
    }

    public static char[] getEncrypterClass(Context context) {
        String encrypterClass = prefs(context).getString(ENCRYPTER_CLASS, null);
        return encrypterClass == null ? null : encrypterClass.toCharArray();
    }
}
