/*
 * Keeps one static reference to the live instance so the lock services can finish it through
 * close(). onCreate sets that reference. onDestroy clears it only if it still points at this
 * activity, so a newer instance is not lost. Unless started with the fromBroadCast flag, onCreate
 * copies its own intent and sends it to PatternLockService when the action is COMPARE_PATTERN, or
 * to PinLockService otherwise.
 */
package applock.lockservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * See-through activity kept open while an overlay lock listens for a fingerprint, so that the
 * sensor has a foreground activity. It hands its own intent on to the lock service.
 */
public class FingerContextActivity extends Activity {

    public static FingerContextActivity instance;

    /**
     * Finishes the open instance, if any.
     */
    public static void close() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the service starts, so a lock service started from here already finds the
        // instance for close() and for re-listening.
        instance = this;
        // Started from a broadcast it only gives the sensor its foreground activity again.
        if (!getIntent().getBooleanExtra("fromBroadCast", false)) {
            Intent lockIntent = new Intent(getIntent());
            lockIntent.setClass(this, PatternLockService.COMPARE_PATTERN.equals(getIntent().getAction())
                    ? PatternLockService.class : PinLockService.class);
            startService(lockIntent);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
