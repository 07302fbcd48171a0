/*
 * Models one row of the app list: an installed package backed by a PackageItemInfo, a titled entry
 * with no package, or an ad entry carrying subtitle, description and icon URL. Label and icon are
 * loaded from the PackageManager on first request and cached in fields. Items sort by rank, lock
 * state and label, and are equal by package name when they have one, otherwise by label.
 */
package applist.fragment.adapter;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppItem implements Comparable {
    public final String packageName;
    public final int rank;
    /**
     * New items start locked until a caller clears the flag.
     */
    public boolean locked = true;
    public String label;
    public boolean isAd;

    public String subtitle;
    public String description;
    public String iconUrl;

    /**
     * Null for the name-only and ad constructors, so getIcon returns null for them unless
     * setIconResource stored a drawable first.
     */
    private final PackageItemInfo packageInfo;
    private Drawable iconDrawable;

    public AppItem(String name, int rank) {
        this.label = name;
        this.packageInfo = null;
        // Empty package name makes hasPackage false, so equality and hashing fall back to the
        // label.
        this.packageName = "";
        this.rank = rank;
    }

    public AppItem(String name, PackageItemInfo info, int rank) {
        this.label = name;
        this.packageInfo = info;
        this.packageName = info.packageName;
        this.rank = rank;
    }

    public AppItem(boolean isAd, String title, String subTitle, String description, String iconUrl) {
        this.label = title;
        this.isAd = isAd;
        this.description = description;
        this.iconUrl = iconUrl;
        this.subtitle = subTitle;
        this.packageInfo = null;
        // A null package name also makes hasPackage false; the rank is fixed at 0.
        this.packageName = null;
        this.rank = 0;
    }

    // Higher rank first, then locked before unlocked (except in group 10), then by label
    public int compareByRank(AppItem other) {
        if (rank != other.rank) {
            // Example: ranks 10 and 5 give 5 - 10 = -5, so the rank-10 item sorts first.
            return other.rank - rank;
        } else if (other.rank != 10 && locked != other.locked) {
            return locked ? -1 : 1;
        } else {

            // A missing label makes the two items tie rather than order them.
            if (label == null || other.label == null)
                return 0;

            // Case is ignored: "Calendar" sorts before "camera" because 'l' comes before 'm'.
            return label.compareToIgnoreCase(other.label);
        }
    }

    public Drawable getIcon(PackageManager packageManager) {
        if (iconDrawable == null) {
            if (packageInfo == null)
                return null;

            // Loaded once; later calls return the cached drawable.
            iconDrawable = packageInfo.loadIcon(packageManager);
        }

        return iconDrawable;
    }

    public void setIconResource(Context context, int resId) {
        // Replaces the cached drawable, so getIcon returns it even when there is no package info.
        iconDrawable = context.getResources().getDrawable(resId);
    }

    public boolean hasPackage() {
        return packageName != null && packageName.length() > 0;
    }

    public String getLabel(PackageManager packageManager) {
        if (label == null)
            label = (String) packageInfo.loadLabel(packageManager);

        return label;
    }

    @Override
    public int compareTo(Object another) {
        return compareByRank((AppItem) another);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof AppItem))
            return false;

        AppItem otherItem = (AppItem) o;
        // An item with a package never equals one without, even if their labels match.
        if (hasPackage() != otherItem.hasPackage())
            return false;

        return !hasPackage() ? label != null && label.equals(otherItem.label)
                : packageName != null && packageName.equals(otherItem.packageName);
    }

    @Override
    public int hashCode() {
        // Each branch hashes the same field that equals compares, with distinct prefixes, so equal
        // items get equal hashes.
        return hasPackage() ? ("bypkgname" + packageName).hashCode()
                : ("bytitle" + label).hashCode();
    }
}
