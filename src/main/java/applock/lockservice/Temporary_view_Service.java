/*
 * Each start replaces any hint still on screen with a freshly inflated overlay anchored to the
 * bottom. The icon is shown only when the intent's showIcon extra is true, and a five-second timer
 * then calls stopSelf. onDestroy cancels the timer and removes the view, so every way out (the
 * timer, a failed addView, or the system stopping the service) ends in removeHint.
 */
package applock.lockservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wazirdevs.fingerprintlock.R;

/**
 * Short-lived hint drawn over a system settings screen, telling the user what to turn on for this
 * app (with the app icon when "showIcon" is set). It removes itself after a few seconds.
 */
public class Temporary_view_Service extends Service {

    /**
     * Set on each start; removeHint uses it only while hintView is non-null, which happens only
     * after a start has set it.
     */
    WindowManager windowManager;
    View hintView;
    /**
     * Created when the service is constructed, so its callbacks run on the main thread.
     */
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        removeHint();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        hintView = LayoutInflater.from(this).inflate(R.layout.temporary_view_hint, null);
        ((TextView) hintView.findViewById(R.id.tvTempHint)).setText(getString(R.string.temp_view_hint, getString(R.string.app_name)));
        // A null intent counts as showIcon false.
        hintView.findViewById(R.id.ivTempIcon).setVisibility(
                intent != null && intent.getBooleanExtra("showIcon", false) ? View.VISIBLE : View.GONE);
        // Not focusable and not touchable, so every touch passes through to the settings screen
        // below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        // Cancels the previous start's timer, so a new hint gets the full five seconds.
        handler.removeCallbacksAndMessages(null);
        try {
            windowManager.addView(hintView, params);
        } catch (Exception e) {
            // No overlay permission: nothing to show.
            hintView = null;
            stopSelf();
            return START_NOT_STICKY;
        }
        // After 5000 ms, stopSelf leads to onDestroy, which removes the hint.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 5000);
        return START_NOT_STICKY;
    }

    private void removeHint() {
        if (hintView != null) {
            windowManager.removeView(hintView);
            hintView = null;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        removeHint();
        super.onDestroy();
    }
}
