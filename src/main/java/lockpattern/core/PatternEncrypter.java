package lockpattern.core;

import android.content.Context;

import applock.lockpattern.LockPatternView;

import java.util.List;

/**
 * Turns a stored pattern back into its dots, for a pattern kept encrypted instead of hashed.
 */
public interface PatternEncrypter {

    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
