/*
 * Bridges FingerprintManager authentication to a FingerprintListener. startListening stores the
 * listener, creates a fresh CancellationSignal and starts authenticating, and the system callbacks
 * forward success, failure and errors to that listener. cancelAuthentication marks the attempt as
 * cancelled before cancelling, so the error the cancel itself produces is not reported.
 */
package applock.master;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Callback used in fingerprint authentication
 */
@TargetApi(23)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    /**
     * True only between cancelAuthentication and the next startListening or prepareAuthentication.
     */
    private boolean cancelled;

    public FingerprintAuthCallback(Context context){

    }

    public interface FingerprintListener{
        public void onSuccess();
        public void onFailure();
        public void onError(String errMsg);
    }

    public FingerprintListener listener;

    public void cancelAuthentication(){
        // Nulling the signal afterwards makes a second call do nothing.
        if(cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, FingerprintListener listener) {
        this.listener = listener;
        // A new signal for each attempt, because a cancelled CancellationSignal stays cancelled.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal,0, this, null);
    }

    /**
     * Prepare before authentication
     */
    public void prepareAuthentication(){
        // Resets the signal and flag as startListening does, without setting a listener or
        // starting authentication.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // An error ends the attempt. The listener hears of it unless it follows our own cancel.
        // listener must have been set by startListening.
        if (!cancelled) {
            listener.onError("" + errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected fingerprint; unlike onAuthenticationError, authentication keeps running after
        // this.
        listener.onFailure();
    }
}
