package applock.master;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.a.z;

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
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        z.b_2 builder = new z.b_2(this);

        builder.b(-2).a(R.drawable.ic_transparent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.a(false);
        }

        try {
            builder.b(true);
            // The same notification id is used in both attempts, so the retry replaces rather than
            // adds a notification.
            startForeground(11259186, builder.a());
        } catch (Exception e) {
            // Retry with title, text and a content intent.
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            builder.a("App Lock");
            builder.b("Your apps are protected");
            builder.a(System.currentTimeMillis());
            builder.a(pi);
            builder.b(true);
            startForeground(11259186, builder.a());
        }

        // Leave the foreground and stop right away.
        stopForeground(true);
        stopSelf();

        // If the process is killed, the service is not restarted. launch must be called again.
        return START_NOT_STICKY;
    }
}
