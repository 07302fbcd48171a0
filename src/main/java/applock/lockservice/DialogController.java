/*
 * Turns the system's close-dialogs broadcast into lock callbacks by reading its "reason" extra:
 * "homekey" calls onHomeRequested, "recentapps" calls onCloseRequested, and any other reason is
 * dropped. The watching flag makes startWatching and stopWatching idempotent, so a second start or
 * stop does nothing. Callbacks may be set before or after watching begins.
 */
package applock.lockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system's close-dialogs broadcast while a lock overlay shows: the home key asks for
 * home, the recent-apps key asks to close the overlay.
 */
public class DialogController {

    public interface DialogCallbacks {
        void onHomeRequested();

        void onCloseRequested();
    }

    private final Context context;
    private DialogCallbacks callbacks;
    private boolean watching;

    private final BroadcastReceiver closeDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Both checks come first: broadcasts that arrive before setCallbacks, or that carry no
            // reason, end here, so neither equals call can run on null.
            if (callbacks == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                callbacks.onHomeRequested();
            } else if (reason.equals("recentapps")) {
                callbacks.onCloseRequested();
            }
        }
    };

    public DialogController(Context context) {
        this.context = context;
    }

    public void setCallbacks(DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void startWatching() {
        if (!watching) {
            context.registerReceiver(closeDialogsReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            watching = true;
        }
    }

    public void stopWatching() {
        if (watching) {
            context.unregisterReceiver(closeDialogsReceiver);
            watching = false;
        }
    }
}
