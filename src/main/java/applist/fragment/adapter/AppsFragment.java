/*
 * Shows the lockable app list in a RecyclerView through AppListAdapter and turns taps on single
 * items or whole groups into lock-state changes. Each change flips AppItem.locked in memory and
 * passes 1 (locked) or 0 (unlocked) to AppLockManager.updateLockState. The rank-10 group and list
 * positions 1 and 2 also write the wifiLock and btLock preferences. onCreate must run before
 * onCreateView because it sets prefs and activity. When stopped, the fragment uses preference
 * flags and the set of locked packages to start MyAppLockService or broadcast reload, change or
 * stop actions.
 */
package applist.fragment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import applock.master.AppLockManager;
import applock.master.AppLockUtils;
import applock.master.MyAppLockService;

import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.AdLoadListener;
import fingerprint.applock.AppEntry;
import fingerprint.applock.AppListManager;
import fingerprint.applock.MainActivity;
import fingerprint.applock.NativeAppListFetchTask;

import java.util.ArrayList;

public class AppsFragment extends Fragment
    implements AppListAdapter.OnSelectionListener, AppListAdapter.OnItemClickListener,AdLoadListener {

    /**
     * Set each time onCreate runs, so it points at the most recently created instance.
     */
    public static AppsFragment instance;
    /**
     * Created in onCreateView, so refreshList may only be called after that.
     */
    public AppListAdapter adapter;
    Activity activity;
    SharedPreferences prefs;
    /**
     * Set only when ads are shown; otherwise it stays null and is passed to the adapter as null.
     */
    AppListManager adManager;
    SharedPreferences.Editor prefsEditor;
    /**
     * Replaced by the stored hideAd preference in onCreateView.
     */
    boolean hideAds = true;
    private AppLockManager lockManager;

    public void refreshList() {
        adapter.reloadApps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        // prefs is assigned in onCreate, which runs before this method.
        hideAds = prefs.getBoolean("hideAd",false);
        // One editor is reused for every later preference write in this fragment.
        prefsEditor = prefs.edit();
        RecyclerView rv = (RecyclerView)inflater.inflate(R.layout.fragment_applist, container, false);

        if(!hideAds) {
            adManager = AppListManager.getInstance(activity.getApplicationContext());
        }

        adapter = new AppListAdapter(getActivity(), hideAds, adManager);
        rv.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        adapter.setOnSelectionListener(this);
        adapter.setOnGroupToggleListener(new AppListAdapter.OnGroupToggleListener() {
            @Override
            public void onGroupToggle(View view, int rank, ArrayList<AppItem> items) {
                int lockedCount = 0;
                for (AppItem item : items) {
                    lockedCount = item.locked ? lockedCount + 1 : lockedCount;
                }
                // Unlock the whole group if every item is locked, otherwise lock all of it
                boolean isAllLocked = lockedCount == items.size();
                // Example: a group of 3 with 2 locked gives 2 != 3, so all three are locked. An
                // empty group counts as all locked (0 == 0) and takes the unlock branch.
                if(isAllLocked) {
                    for(final AppItem app : items) {
                        app.locked = false;
                        // Each update is queued on AsyncTask's default executor, off the UI
                        // thread, one task per item.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                lockManager.updateLockState(app.packageName,0);
                            }
                        });
                    }
                    // For the rank-10 group, the wifiLock and btLock preferences follow the
                    // group's new state.
                    if(rank == 10) {
                        prefsEditor.putBoolean("wifiLock",false);
                        prefsEditor.putBoolean("btLock",false);
                        prefsEditor.commit();
                    }
                }
                else
                {
                    for(final AppItem item : items) {
                        item.locked = true;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                lockManager.updateLockState(item.packageName, 1);
                            }
                        });
                    }
                    if(rank == 10) {
                        prefsEditor.putBoolean("wifiLock",true);
                        prefsEditor.putBoolean("btLock",true);
                        prefsEditor.commit();
                    }
                }

                // Redraws from the in-memory flags, which may run before the queued lock-manager
                // writes finish.
                adapter.updateList();
            }
        });
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        lockManager = AppLockManager.getInstance(getActivity());
        // The package installer and system UI are never locked
        if(Build.VERSION.SDK_INT >= 23)
            lockManager.addApp("com.google.android.packageinstaller", 0);
        else
            lockManager.addApp("com.android.packageinstaller", 0);
        lockManager.addApp("com.android.systemui", 0);

        return rv;
    }

    @Override
    public void onItemClick(View view, final int position) {
        AppItem item = adapter.getItem(position);
        final ImageView icon = (ImageView)view.findViewById(R.id.applist_item_image);
        // Entries without a package ignore taps.
        if(item.hasPackage()) {
            // Flipped before the animation starts, so onAnimationEnd reads the final state when it
            // picks the icon.
            item.locked = !item.locked;
            final AppItem app = item;

            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_lock_unlock);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    icon.setBackgroundResource(app.locked ? R.drawable.lock: R.drawable.unlock);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            icon.startAnimation(animation);

            // Position 1 maps to wifiLock and position 2 to btLock, so those rows must stay at
            // these adapter positions.
            if (position == 1 || position == 2) {
                switch (position) {
                    case 1:
                        prefsEditor.putBoolean("wifiLock", item.locked);
                        break;
                    case 2:
                        prefsEditor.putBoolean("btLock", item.locked);
                        break;
                }
                prefsEditor.commit();
            }

            final int newValue = item.locked ? 1 : 0;
            // Unlike the group toggle, this call runs on the calling thread.
            lockManager.updateLockState(app.packageName, newValue);
        }
    }

    @Override
    public void onLoaded(ArrayList<?> ads) {
        // The fetch task is expected to deliver AppEntry objects; the stored list is replaced, not
        // appended to.
        ArrayList<AppEntry> apps = (ArrayList<AppEntry>)ads;
        // adManager is non-null here because loadAds starts the fetch only when ads are not
        // hidden.
        adManager.clearAppList();
        for(AppEntry app : apps)
            adManager.insertAppListItem(app.title , app.subtitle, app.path, app.value);
    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onAdStateChanged(boolean hasAds) {

    }

    @Override
    public void loadAds()
    {
        // The loading indicator is hidden whether or not ads are fetched, and
        // MainActivity.instance must already be set.
        MainActivity.instance.setLoadingVisibility(View.GONE);
        if(!hideAds) {
            // Runs on the thread pool so it does not wait behind serially queued AsyncTasks.
            new NativeAppListFetchTask(MainActivity.instance, this, "applock_applist_ads").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        activity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // If onCreateView never ran, lockManager is null and the fragment treats nothing as
        // locked.
        final boolean isLocked = lockManager != null && lockManager.getLockedPackages().size() > 0;
        // While isFrozen is set, no preference is written and nothing is broadcast. Only super.onStop()
        // runs.
        if(!prefs.getBoolean("isFrozen",false))
        {
            // A quick unlock stops the lock service and clears startApplock, as the else branch
            // below shows.
            if(!prefs.getBoolean("isQuickUnlocked",false))
            {
                if(isLocked) {
                    prefsEditor.putBoolean("startApplock", true);
                    prefsEditor.commit();
                    boolean accessibilityOn = true;
                    // If the check throws, accessibilityOn stays true and the access-enabled path is
                    // taken.
                    try {
                        accessibilityOn = AppLockUtils.isAccessibilityEnabled(activity);
                    } catch (Exception e) {}
                    // With isAccess unset, the fragment starts MyAppLockService and asks it to
                    // reload the list.
                    if (!prefs.getBoolean("isAccess", false)) {
                        activity.startService(new Intent(activity, MyAppLockService.class));
                        Intent intent = new Intent(AppLockUtils.ACTION_RELOAD_LIST);
                        activity.sendBroadcast(intent);
                    } else if (!accessibilityOn) {
                        // isAccess is set but accessibility is now off: the flag is cleared and
                        // the service started instead.
                        prefsEditor.putBoolean("isAccess", false);
                        prefsEditor.commit();
                        activity.startService(new Intent(activity, MyAppLockService.class));
                    } else {
                        // Accessibility access is recorded and active, so only a list-changed
                        // broadcast is sent.
                        Intent intent = new Intent(AppLockUtils.ACTION_LOCK_LIST_CHANGED);
                        activity.sendBroadcast(intent);
                    }
                }
                else
                {
                    // With no locked packages, the fragment turns off startApplock and broadcasts
                    // the stop action.
                    prefsEditor.putBoolean("startApplock",false);
                    prefsEditor.commit();
                    Intent intent = new Intent(AppLockUtils.ACTION_STOP_SERVICE);
                    activity.sendBroadcast(intent);
                }

            }
            else
            {
                prefsEditor.putBoolean("startApplock",false);
                prefsEditor.commit();
                Intent intent = new Intent(AppLockUtils.ACTION_STOP_SERVICE);
                activity.sendBroadcast(intent);
            }
        }
        super.onStop();
    }
}
