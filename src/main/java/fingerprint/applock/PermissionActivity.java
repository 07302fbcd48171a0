/*
 * Holds the user on a screen that leads to the settings page for a permission the lock needs, and
 * closes it once that permission is granted. The settings button waits 200 ms, then opens
 * usage-access settings and starts Temporary_view_Service with "showIcon" set. If that settings
 * screen cannot be opened, it opens accessibility settings instead and starts the service without
 * the extra. Each path sets its own pending flag. When the user comes back, onResume checks the
 * matching permission and finishes only if it has been granted.
 */
package fingerprint.applock;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import applock.lockservice.Temporary_view_Service;
import applock.master.AppLockUtils;
import applock.master.RateDialogHelper;

import com.wazirdevs.fingerprintlock.R;

public class PermissionActivity extends AppCompatActivity {


    /**
     * At most one of these flags is true, since the fallback path clears usageAccessPending before
     * it sets accessibilityPending.
     */
    boolean accessibilityPending;
    boolean usageAccessPending;

    /**
     * The empty body disables back, so this screen closes only from onResume after a permission is
     * granted.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {

                    // Both settings screens use this request code. The return is detected in
                    // onResume, not through a result callback.
                    private int requestCode = 654;

                    @Override
                    public void run() {
                        try {
                            // The flag is set before the settings screen starts, so onResume
                            // already sees it when the user returns.
                            usageAccessPending = true;
                            Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(i, requestCode);
                            Intent intent = new Intent(getApplicationContext(), Temporary_view_Service.class);
                            intent.putExtra("showIcon", true);
                            startService(intent);
                        } catch (ActivityNotFoundException | SecurityException e) {
                            usageAccessPending = false;
                            accessibilityPending = true;
                            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(i, requestCode);
                            startService(new Intent(getApplicationContext(), Temporary_view_Service.class));

                        }
                    }
                }, 200);


            }

        });

    }

    @Override
    protected void onResume() {

        // On the first resume neither flag is set, so nothing is checked; a permission that is
        // still missing keeps the screen open.
        if (usageAccessPending) {
            if (RateDialogHelper.hasUsageStatsAccess(getApplicationContext())) {

                finish();
            }
        } else if (accessibilityPending) {

            if (AppLockUtils.isAccessibilityEnabled(getApplicationContext())) {

                finish();
            }
        }


        super.onResume();

    }


}
