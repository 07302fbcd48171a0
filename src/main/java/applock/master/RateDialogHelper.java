/*
 * Offers two static helpers: a check whether this app holds usage-stats access, and an update
 * prompt dialog. showRateDialog inflates a custom layout and fills the title, body and button from
 * defaults or caller strings. Each button press or cancel is logged to Firebase Analytics under
 * one event name before the store page opens or the dialog closes. dismissRateDialog has an empty
 * body.
 */
package applock.master;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.wazirdevs.fingerprintlock.R;

/**
 * Here you can check functions that AppLock offers like:<br>
 * Showing an update dialog<br>
 * Checking usage stats access permission<br>
 */
@TargetApi(21)
public class RateDialogHelper {

    /**
     * Method to check if usage stats is enabled<br>
     * 
     * @param context
     * @return false {@code if not enabled}
     */
    @TargetApi(19)
    public static boolean hasUsageStatsAccess(Context context) {
        // Devices before Lollipop have no usage-stats permission to grant, so they count as having
        // access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all give false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());

        return mode == AppOpsManager.MODE_ALLOWED;

    }

    public static void dismissRateDialog(final Activity activity){
    }

    public static void showRateDialog(final Activity activity, String... dialogInfos) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.rate_dialog, null);

        String dialogText = AppLockUtils.getDialogText();
        String packageName = "fingerprint.applock";

        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // One Bundle is shared by all three handlers of this dialog; each handler adds its own key
        // before logging.
        final Bundle bundleInfo = new Bundle();

        String buttonText = "UPDATE";
        String title = "Update";

        // When given, dialogInfos is read in order: button text, body text, store package name,
        // title. What is not given keeps the default above.
        if(dialogInfos != null && dialogInfos.length > 2){
            buttonText = dialogInfos[0];
            dialogText = dialogInfos[1];
            packageName = dialogInfos[2];
            if (dialogInfos.length > 3)
                title = dialogInfos[3];
        }

        TextView tvRate = (TextView) view.findViewById(R.id.tvRate);
        TextView tvTitle = (TextView) view.findViewById(R.id.textView1);
        TextView tv_dialogText = (TextView) view.findViewById(R.id.tv_dialogText);
        tvTitle.setText(title);
        tvRate.setText(buttonText);
        tv_dialogText.setText(dialogText);

        dialog.setContentView(view);
        // packageName is reassigned above, so the click listener captures this final copy instead.
        final String finalPackageName = packageName;
        view.findViewById(R.id.rlRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bundleInfo.putString("positiveClicked", "true");
                mFirebaseAnalytics.logEvent("UpdateFromDialog", bundleInfo);
                // Tries the market: scheme first; if no app handles it, ActivityNotFoundException
                // switches to the web store page for the same package.
                Uri uri = Uri.parse("market://details?id=" + finalPackageName);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + finalPackageName)));
                }

                dialog.dismiss();
            }
        });
        view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The negative press is told apart from the positive one by its key, since both
                // log the same event name.
                bundleInfo.putString("negativeClicked", "false");
                mFirebaseAnalytics.logEvent("UpdateFromDialog", bundleInfo);
                dialog.dismiss();
            }
        });

        // Fires on back press or an outside touch; dismiss() from the buttons does not call it, so
        // each way of closing logs one event.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bundleInfo.putString("cancelDialog", "cancelled");
                mFirebaseAnalytics.logEvent("UpdateFromDialog", bundleInfo);
            }
        });

        dialog.show();
    }

}
