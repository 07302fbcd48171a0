package fingerprint.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Offers to lock a newly installed app (not an update) while "instaLock" is on.
 */
public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instaLock", true)) {
            return;
        }
        Intent newApp = new Intent(context, NewAppActivity.class);
        newApp.putExtra("packName", intent.getData().getSchemeSpecificPart());
        newApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newApp);
    }
}
