/*
 * Shows intruder records in a RecyclerView, in the reverse of the order IntruderLoader returns
 * them, with an empty-state layout when the list is empty. A one-time "isNew" preference is read
 * and reset in onCreate; while it is set, the empty view is suppressed and the adapter is told.
 * The static instance exposes the activity, including removeItem, to other code. On each pause, a
 * one-shot timer checks call state, the foreground package and the screen 500 ms later, and may
 * finish this activity along with any open MainActivity and ApplockSettingActivity.
 */
package applock.master;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import applist.fragment.adapter.IntruderAdapter;
import applist.fragment.adapter.IntruderItem;

import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.ApplockSettingActivity;
import fingerprint.applock.IntruderLoader;
import fingerprint.applock.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class IntruderActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Set in onCreate and never cleared here, so it holds the most recently created instance.
     */
    public static IntruderActivity instance;

    private RecyclerView recyclerView;
    private IntruderAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<IntruderItem> intruders;
    LinearLayout emptyLayout;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	
	/**
	 * True only on the first open after the "isNew" preference was set. It suppresses the empty
	 * view and is passed to the adapter.
	 */
	boolean isNew = false;

    /**
     * position must be in range of the list. The adapter is told the same position
     * after the list has shrunk.
     */
    public void removeItem(int position) {
        intruders.remove(position);
        adapter.notifyItemRemoved(position);
        updateEmptyView();
    }

    public void updateEmptyView() {
        // When isNew is true, an empty list leaves emptyLayout with whatever visibility the layout
        // file gave it.
        if (intruders.size() < 1) {
			if(!isNew)
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder);
        instance = this;

	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
        SharedPreferences.Editor ed = sp.edit();
		
		// The flag is read once and reset with a synchronous commit, so only this onCreate sees it
		// as true.
		if(sp.getBoolean("isNew", false)){
		isNew = true;
		ed.putBoolean("isNew", false);
		ed.commit();
		}

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyLayout = (LinearLayout) findViewById(R.id.llDemo);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        IntruderLoader intruderLoader = new IntruderLoader(getApplicationContext());
        intruders = intruderLoader.getIntruders();
        // The reversal works in place on the same list the adapter receives. Loader order A, B, C
        // is shown as C, B, A, and removeItem positions match that displayed order.
        Collections.reverse(intruders);

        adapter = new IntruderAdapter(getApplicationContext(), intruders, isNew);
        recyclerView.setAdapter(adapter);

        // This must run after intruders is assigned, because it dereferences the list.
        updateEmptyView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.intruder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), IntruderSettingActivity.class));
            return true;
        } else if (id == android.R.id.home) {
            // Home goes through onBackPressed, then falls through to super, whose result is
            // returned.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // getSystemService may return null here. In that case no check is scheduled, and the
        // activity stays open in the background.
        if (telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    try {
                        // Finishes when a call is active or another package is in front. Any
                        // exception from these checks is swallowed, which leaves only the screen
                        // check below able to finish the activity.
                        if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            try {
                                if (ApplockSettingActivity.instance != null) {
                                    ApplockSettingActivity.instance.finish();
                                }
                                if (MainActivity.instance != null) {
                                    MainActivity.instance.finish();
                                }
                            } catch (Exception e) {
                            }
                            finish();
                        }
                    } catch (Exception e) {
                    }
                    // This check is independent of the one above, so a screen that is off closes
                    // the screens even when this app is still in front.
                    if (!AppLockUtils.isScreenOn(powerManager)) {
                        try {
                            if (ApplockSettingActivity.instance != null) {
                                ApplockSettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                        } catch (Exception e) {
                        }
                        finish();
                    }
                    // The task runs once, and cancel ends the timer thread so that repeated pauses
                    // do not leave threads behind.
                    timer.cancel();
                }
            };

            // The task runs once, 500 ms after the pause, on the timer's background thread rather
            // than the main thread.
            timer.schedule(timerTask, 500);
        }
        super.onPause();

    }
}
