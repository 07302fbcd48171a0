/*
 * Each start reads the intruder photo path, capture time and app name from default shared
 * preferences, clears the showSelfie flag, and shows them in a dialog drawn as a phone-type
 * overlay window, replacing any dialog still open. One button opens IntruderActivity in a new task
 * and the other only closes the dialog. Every dismissal calls stopSelf with the start id that
 * built that dialog, so the service ends once its latest dialog is gone.
 */
package applock.lockservice;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wazirdevs.fingerprintlock.R;

import applock.master.IntruderActivity;

/**
 * Shows the owner, over whatever is in front, the intruder photo stored by onItemChosen
 * (filePath, fileTime, appName), and clears showSelfie.
 */
public class ShowSelfieService extends Service {
    /**
     * Dialog built by the latest start, kept so that a later start or onDestroy can dismiss it.
     */
    Dialog selfieDialog;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the flag is already false in storage before the dialog
        // is built.
        prefs.edit().putBoolean("showSelfie", false).commit();

        // Only one dialog is shown at a time, so the previous one is dismissed before a new one is
        // built.
        if (selfieDialog != null && selfieDialog.isShowing())
            selfieDialog.dismiss();
        selfieDialog = new Dialog(this, R.style.CustomDialogTheme);
        selfieDialog.setContentView(R.layout.intruder_selfie_dialog);
        // An overlay window type lets the dialog appear from a service, above other apps, with no
        // activity behind it.
        selfieDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);

        Glide.with(getApplicationContext()).load(prefs.getString("filePath", "")).into((ImageView) selfieDialog.findViewById(R.id.ivIntruSelfie));
        ((TextView) selfieDialog.findViewById(R.id.tvIntruSelfieApp)).setText("This guy tried to break in your " + prefs.getString("appName", "") + ". we caught him.");
        ((TextView) selfieDialog.findViewById(R.id.tvIntruSelfieTime)).setText(prefs.getString("fileTime", ""));
        selfieDialog.findViewById(R.id.btnIntruSelfieAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent listIntent = new Intent(getApplicationContext(), IntruderActivity.class);
                // Starting an activity from a non-activity context needs a new task.
                listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(listIntent);
                selfieDialog.dismiss();
            }
        });
        selfieDialog.findViewById(R.id.btnIntruSelfieClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfieDialog.dismiss();
            }
        });
        selfieDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // a dialog replaced by a newer start leaves the service running
                stopSelf(startId);
            }
        });
        selfieDialog.show();
        // If the process is killed, the service is not restarted, so no dialog reappears on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the window so it does not outlive the service.
        if (selfieDialog != null && selfieDialog.isShowing())
            selfieDialog.dismiss();
        super.onDestroy();
    }
}
