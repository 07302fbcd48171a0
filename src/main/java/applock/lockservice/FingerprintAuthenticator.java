/*
 * Wraps FingerprintManager authentication around a CancellationSignal. startListening checks
 * sensor availability and permission, then authenticates and reports onStart; otherwise it reports
 * onFailed synchronously, before it returns. stopListening cancels and reports onStop. The signal
 * field is the listening state: it is non-null from a successful start until stop, and
 * onAuthenticationError drops errors while it is null. A match forwards the crypto object. A
 * rejected finger and a sensor error both reach onError, told apart by the code.
 */
package applock.lockservice;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;

/**
 * Listens to the fingerprint sensor (API 23+) and reports to a
 * {@link FingerprintCallbacks.FingerprintListener}: onError with {@link #SENSOR_ERROR} for the
 * sensor's errors, with any other code for a finger that does not match.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    /**
     * Code given to onError for errors from the sensor itself; listeners compare against it to
     * tell these apart from a finger that was read but rejected.
     */
    public static final int SENSOR_ERROR = 566;
    /**
     * Code given to onError for a finger that was read but did not match; listeners treat any code
     * other than SENSOR_ERROR this way.
     */
    public static final int NOT_MATCHED = 0;

    private final Context context;
    private final FingerprintCallbacks.FingerprintListener listener;
    private CancellationSignal cancellationSignal;

    private FingerprintAuthenticator(Context context, FingerprintCallbacks.FingerprintListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static FingerprintAuthenticator create(Context context, FingerprintCallbacks.FingerprintListener listener) {
        return new FingerprintAuthenticator(context, listener);
    }

    /**
     * True when the device has a sensor and at least one enrolled print.
     */
    public boolean isAvailable(Context ctx) {
        return LockLauncher.isFingerprintAvailable(ctx);
    }

    /**
     * Starts listening, or reports onFailed when there is no sensor, no enrolled print or no
     * permission.
     */
    public void startListening() {
        // Callers that read state right after this call see onFailed's effects already, because it
        // runs before the return.
        if (!isAvailable(context) || ContextCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            listener.onFailed();
            return;
        }
        cancellationSignal = new CancellationSignal();
        ((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE))
                .authenticate(null, cancellationSignal, 0, this, null);
        listener.onStart();
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // Cleared first, so the cancel error that follows is not reported as a sensor error.
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
            listener.onStop();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onAuthenticated(result.getCryptoObject());
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onError(NOT_MATCHED, "Finger not matched");
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (cancellationSignal == null) {
            return;
        }
        // Timed and permanent lockout both become one fixed message containing "many attempts",
        // which PinLockService.onError matches to switch to the PIN pad.
        boolean lockout = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
        listener.onError(SENSOR_ERROR, lockout ? "Too many attempts. Try again later." : String.valueOf(errString));
    }
}
