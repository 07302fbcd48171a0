/*
 * Shows one intruder photo with its capture time and app name, taken from intent extras, in a
 * zoomable PhotoView loaded by Glide; once the image loads, its pixel size is shown. Deleting
 * removes the record, the image file and the matching row in IntruderActivity's list. When the
 * screen stops, a one-shot check runs 500 ms later and closes this screen and IntruderActivity if
 * a call is active, another app is in front or the screen is off.
 */
package applock.master;

import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.customphotoview.PhotoView;
import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.IntruderLoader;
import fingerprint.applock.MyApp;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ViewSelfieActivity extends android.support.v7.app.AppCompatActivity {

    String imagePath;
    int position;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        final String time = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        imagePath = getIntent().getStringExtra("path");
        // Index of this photo in IntruderActivity's list; delete passes it to removeItem, and it
        // defaults to 0 when the extra is absent.
        position = getIntent().getIntExtra("pos", 0);
        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText(time);
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setText("This guy is trying to break in your " + appName + ". we caught him.");

        PhotoView ivImage = (PhotoView) findViewById(R.id.ivImage);
        // Returning false from both callbacks lets Glide still put the result into ivImage. A
        // 640×480 image gives the size label "[640x480]".
        Glide.with(this).load(imagePath).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                try {
                    TextView tvSize = (TextView) findViewById(R.id.tvSize);
                    tvSize.setText("[" + Integer.toString(resource.getIntrinsicWidth()) + "x" + Integer.toString(resource.getIntrinsicHeight()) + "]");
                } catch (Exception ignore) {

                }
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(ivImage);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.view_selfie, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                MyApp.getInstance().showAd(getApplicationContext());
                break;
            case R.id.action_delete:
                // Order: stored record, then the file on disk, then the visible list row;
                // IntruderActivity.instance is used here without a null check.
                new IntruderLoader(getApplicationContext()).removeRecord(imagePath);
                new File(imagePath).delete();
                IntruderActivity.instance.removeItem(position);
                MyApp.getInstance().showAd(getApplicationContext());
                finish();
                break;
            default:
                break;
        }
        // The super result is returned even after home or delete was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // The check is scheduled only when the telephony service is available.
        if (telephonyManager != null) {
            // Closes the screens when a call comes in, another app is in front or the screen goes off.
            final Timer timer = new Timer();
            TimerTask checker = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Any exception in the call or foreground check is swallowed, and the
                        // screen-off check below still runs.
                        if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            try {
                                if (IntruderActivity.instance != null) {
                                    IntruderActivity.instance.finish();
                                }
                            } catch (Exception ignore) {

                            }
                            finish();
                        }
                    } catch (Exception ignore) {

                    }
                    // Screen off closes both screens even when the check above did not.
                    if (!AppLockUtils.isScreenOn(powerManager)) {

                        try {
                            if (IntruderActivity.instance != null) {
                                IntruderActivity.instance.finish();
                            }
                        } catch (Exception ignore) {

                        }
                        finish();
                    }
                    // Cancelling ends the timer's thread after its single run.
                    timer.cancel();
                }
            };

            timer.schedule(checker, 500);
        }
        super.onStop();
    }
}
