/*
 * Turns the launcher's installed apps, two preference-backed device rows and an optional set of ad
 * entries into one flat list of AppItem rows for a RecyclerView. reloadApps rebuilds that list
 * through buildList and then tells the selection listener whether the last row is an ad; the first
 * rebuild happens when the adapter is attached. Each row's view type is read back from the item
 * itself: rows with a package or the ad flag use the item layout, and every other row uses the
 * header layout. A tap is routed by row kind to the store, the group toggle listener or the item
 * click listener, always looked up by the holder's current adapter position.
 */
package applist.fragment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import applock.master.AppLockManager;

import com.bumptech.glide.Glide;
import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.AppListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * The main screen's list: a header per group, the Wi-Fi and Bluetooth rows (group 10), the
 * launchable apps (sorted by AppItem.compareTo) and, unless ads are hidden, the vendor's ad rows.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    public interface OnSelectionListener {
        void onAdStateChanged(boolean hasAds);

        void loadAds();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnGroupToggleListener {
        void onGroupToggle(View view, int rank, ArrayList<AppItem> items);
    }

    /**
     * These are the view types getItemViewType returns and onCreateViewHolder maps to the header
     * and item layouts.
     */
    private static final int TYPE_HEADER = 0, TYPE_APP = 1;
    /**
     * Both the apps header and every app row carry this rank; the device group uses 10 and the ads
     * header 0.
     */
    private static final int RANK_APPS = 5;

    private Activity activity;
    /**
     * Overwritten from the "hideAd" preference on every reloadApps, where this field's current
     * value only serves as the lookup's default.
     */
    private boolean hideAds;
    /**
     * May be null, in which case buildList adds no ad rows.
     */
    private AppListManager adManager;
    private PackageManager packageManager;
    /**
     * Replaced as a whole by reloadApps, so positions passed to listeners refer to the latest
     * build.
     */
    private ArrayList<AppItem> items = new ArrayList<>();
    private OnSelectionListener selectionListener;
    private OnItemClickListener itemClickListener;
    private OnGroupToggleListener groupToggleListener;

    /**
     * One holder class serves both layouts; for header rows onBindViewHolder only touches label.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, lockImage;
        TextView label;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.applist_item_icon);
            lockImage = (ImageView) view.findViewById(R.id.applist_item_image);
            label = (TextView) view.findViewById(R.id.applist_item_label);
        }
    }

    public AppListAdapter(Activity activity, boolean hideAds, AppListManager adManager) {
        this.activity = activity;
        this.hideAds = hideAds;
        this.adManager = adManager;
        packageManager = activity.getPackageManager();
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        selectionListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnGroupToggleListener(OnGroupToggleListener listener) {
        groupToggleListener = listener;
    }

    public AppItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Builds the rows again; ads follow the current "hideAd" preference, so a purchase removes them.
     */
    public void reloadApps() {
        hideAds = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("hideAd", hideAds);
        items = buildList();
        notifyDataSetChanged();
        if (selectionListener != null) {
            // The list always holds at least the device header, its two rows and the apps header,
            // so the last index is valid; the last row is an ad only when buildList appended ad
            // rows, which tells the listener whether ads are showing.
            selectionListener.onAdStateChanged(items.get(items.size() - 1).isAd);
            // Ads are requested on every reload, after the ad state has been reported.
            selectionListener.loadAds();
        }
    }

    /**
     * The first build waits for the list view, so the listeners AppsFragment sets are in place.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        reloadApps();
    }

    public void updateList() {
        // Redraws from the current rows without rebuilding them, for example after a row's locked
        // flag was changed through getItem.
        notifyDataSetChanged();
    }

    private ArrayList<AppItem> buildList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Lock state for real apps comes from AppLockManager's set, while the two device rows read
        // "wifiLock" and "btLock" from preferences.
        HashSet<String> locked = AppLockManager.getInstance(activity).getLockedPackages();
        ArrayList<AppItem> list = new ArrayList<>();

        // Group 10 keeps Wi-Fi and Bluetooth at rows 1 and 2, where AppsFragment looks for them.
        list.add(new AppItem(activity.getString(R.string.main_group_device), 10));
        list.add(deviceItem(R.string.main_wifi, "com.wifi", R.drawable.wifi, prefs.getBoolean("wifiLock", false)));
        list.add(deviceItem(R.string.main_bluetooth, "com.bt", R.drawable.bluetooth, prefs.getBoolean("btLock", false)));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HashSet<String> seen = new HashSet<>();
        ArrayList<AppItem> apps = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            // This app's own package is left out, and seen.add returns false for a package already
            // listed, so an app with two launcher activities gets a single row, taken from the
            // first activity returned.
            if (pkg.equals(activity.getPackageName()) || !seen.add(pkg))
                continue;
            AppItem app = new AppItem(info.loadLabel(packageManager).toString(), info.activityInfo, RANK_APPS);
            app.locked = locked.contains(pkg);
            apps.add(app);
        }
        // Only the app rows are sorted; headers and device rows keep their fixed places around
        // them.
        Collections.sort(apps);
        list.add(new AppItem(activity.getString(R.string.main_group_apps), RANK_APPS));
        list.addAll(apps);

        // Ad rows always go last, which reloadApps relies on when it checks the final row.
        if (!hideAds && adManager != null) {
            ArrayList<AppItem> ads = (ArrayList<AppItem>) adManager.getAppList(packageManager);
            // An empty ad list adds no ads header either, so no header appears without rows under
            // it.
            if (ads.size() > 0) {
                list.add(new AppItem(activity.getString(R.string.main_group_ads), 0));
                list.addAll(ads);
            }
        }
        return list;
    }

    /**
     * Builds a row from a bare PackageItemInfo holding only the given package name, with its icon
     * taken from resources and its lock flag passed in from preferences rather than from
     * AppLockManager.
     */
    private AppItem deviceItem(int labelRes, String pkg, int iconRes, boolean isLocked) {
        PackageItemInfo info = new PackageItemInfo();
        info.packageName = pkg;
        AppItem item = new AppItem(activity.getString(labelRes), info, 10);
        item.setIconResource(activity, iconRes);
        item.locked = isLocked;
        return item;
    }

    @Override
    public int getItemViewType(int position) {
        AppItem item = items.get(position);
        // Ads are tested separately because they are app-style rows whatever their package; rows
        // that are neither are headers.
        return item.hasPackage() || item.isAd ? TYPE_APP : TYPE_HEADER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.main_applist_header : R.layout.main_applist_item;
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION is returned while the holder is being removed or the data changed
                // and was not yet laid out, so such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                AppItem item = items.get(position);
                if (item.isAd) {
                    // The ad row's subtitle is its store link.
                    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(item.subtitle));
                    // NEW_TASK lets the store open as its own task, outside this app's back stack.
                    store.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(store);
                } else if (!item.hasPackage()) {
                    if (groupToggleListener != null)
                        groupToggleListener.onGroupToggle(v, item.rank, groupOf(position));
                } else if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    /**
     * The app rows under the header at headerPosition.
     */
    private ArrayList<AppItem> groupOf(int headerPosition) {
        ArrayList<AppItem> group = new ArrayList<>();
        // Stops at the end or at the first row without a package, so for the device header at 0 it
        // collects the Wi-Fi and Bluetooth rows at 1 and 2 and stops at the apps header at 3.
        for (int i = headerPosition + 1; i < items.size() && items.get(i).hasPackage(); i++) {
            group.add(items.get(i));
        }
        return group;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppItem item = items.get(position);
        if (item.isAd) {
            holder.label.setText(item.label);
            // Ad icons load from their URL through Glide; the lock image is made INVISIBLE rather
            // than GONE, so it still takes its space and the row keeps the app row's shape.
            Glide.with(activity).load(item.iconUrl).into(holder.icon);
            holder.lockImage.setVisibility(View.INVISIBLE);
        } else if (item.hasPackage()) {
            // App rows take label and icon through the item from the package manager, and the lock
            // image shows lock or unlock by item.locked.
            holder.label.setText(item.getLabel(packageManager));
            holder.icon.setImageDrawable(item.getIcon(packageManager));
            holder.lockImage.setVisibility(View.VISIBLE);
            holder.lockImage.setBackgroundResource(item.locked ? R.drawable.lock : R.drawable.unlock);
        } else {
            // Header rows only set their text.
            holder.label.setText(item.label);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
