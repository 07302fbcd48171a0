/*
 * Puts the service into the foreground with a minimal-priority, transparent-icon notification,
 * then removes it and stops, all inside one onStartCommand call. launch is the entry point.
 * onStartCommand first tries a bare notification. If startForeground throws, it rebuilds the
 * notification with a title, text and a tap target that opens MainActivity, then stops.
 */
package applock.master;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.MainActivity;

/**
 * Service that briefly enters the foreground with a transparent-icon notification
 * and then stops itself.
 */
public class HelperService extends Service {

    /** Starts this service. */
    public static void launch(Context context) {
        context.startService(new Intent(context, HelperService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through startService, as launch does.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(R.drawable.ic_transparent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }

        try {
            builder.setOngoing(true);
            // The fallback reuses this id, so at most one notification under it is shown.
            startForeground(11259186, builder.build());
        } catch (Exception e) {
            // Retry with title, text and a content intent.
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            builder.setContentTitle("App Lock");
            builder.setContentText("Your apps are protected");
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pi);
            builder.setOngoing(true);
            startForeground(11259186, builder.build());
        }

        // Leave the foreground and stop right away.
        stopForeground(true);
        stopSelf();

        // If the process is killed, the system does not recreate the service without a new start
        // request.
        return START_NOT_STICKY;
    }
}
