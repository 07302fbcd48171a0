/*
 * Asks whether to lock the app whose package name arrives in the "packName" extra. The screen
 * names that app, or "(unknown)" when the package is not installed, and says that a PIN or a
 * Pattern will be needed, based on the "isPin" preference. Lock stores the new state through
 * AppLockManager and then informs the running lock path. If "isAccess" is true, the package goes
 * straight into WindowChangeDetectingService's static collection; otherwise ACTION_RELOAD_LIST is
 * broadcast. Cancel closes the screen, and the lifecycle overrides turn off transition animations.
 */
package fingerprint.applock;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import applock.master.AppLockManager;
import applock.master.AppLockUtils;
import applock.master.WindowChangeDetectingService;

import com.wazirdevs.fingerprintlock.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NewAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_app);

        // @TargetApi does not stop the class from running on older devices; this runtime check
        // keeps setStatusBarColor, which needs Lollipop, from being called below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        final String packName = getIntent().getStringExtra("packName");

        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // A missing package throws NameNotFoundException, which leaves applicationInfo null,
            // so the label falls back to "(unknown)".
            applicationInfo = packageManager.getApplicationInfo(packName, 0);

        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        ((TextView) findViewById(R.id.tvAppName)).setText("Lock " + applicationName + "?");
        ((TextView) findViewById(R.id.tvMessage)).setText("opening this app will require your App Lock " + (prefs.getBoolean("isPin", false) ? "PIN" : "Pattern"));


        findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.rlLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The stored lock state is written before the branch, so both notification paths
                // below see it.
                AppLockManager.getInstance(getApplicationContext()).updateLockState(packName, 1);

                if (prefs.getBoolean("isAccess", false)) {

                    // A null collection means nothing is held in memory there, so only the stored
                    // state changes.
                    if (WindowChangeDetectingService.lockedPackages != null) {
                        WindowChangeDetectingService.lockedPackages.add(packName);
                    }
                } else {

                    // Otherwise the other lock path is told through a broadcast on ACTION_RELOAD_LIST.
                    Intent intent = new Intent(AppLockUtils.ACTION_RELOAD_LIST);
                    sendBroadcast(intent);
                }

                finish();
            }
        });

    }


    @Override
    protected void onDestroy() {
        // The same zero-animation override runs in onPause, onResume and onDestroy, so the
        // dialog-like screen appears and disappears without a transition.
        overridePendingTransition(0, 0);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onResume() {

        overridePendingTransition(0, 0);
        super.onResume();

    }
}
