/*
 * Declares the listener contract that fingerprint authentication code uses to report start, stop,
 * failure, success and errors.
 */
package applock.lockservice;

import android.hardware.fingerprint.FingerprintManager;

public class FingerprintCallbacks {
    public interface FingerprintListener {
        void onStart();
        void onStop();
        void onFailed();
        void onAuthenticated(FingerprintManager.CryptoObject crypto);
        void onError(int error, String msg);
    }
}
