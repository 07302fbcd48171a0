/*
 * Turns a drawn pattern into the string LockPatternActivity stores and compares, so two drawings
 * match only when they visit the same dots in the same order.
 */
package applock.lockpattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternUtils {

    /**
     * The pattern's hash: SHA-1 of its dots' indexes (row * 3 + column), in hex.
     */
    public static String patternToHash(List<LockPatternView.Cell> pattern) {
        // One byte per dot in drawing order, so the same dots drawn in reverse give a different
        // hash.
        byte[] indexes = new byte[pattern.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = (byte) (pattern.get(i).row * 3 + pattern.get(i).column);
        }
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(indexes)) {
                // Two lowercase hex digits per byte turn the 20-byte digest into 40 characters.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no exception handling.
            throw new RuntimeException(e);
        }
    }
}
