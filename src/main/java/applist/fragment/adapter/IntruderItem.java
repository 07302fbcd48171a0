/*
 * Immutable value that IntruderAdapter reads to fill a row and to pass path, time and app name to
 * ViewSelfieActivity.
 */
package applist.fragment.adapter;

/**
 * One intruder record: the photo's file path, when it was taken and the app it tried to open.
 */
public class IntruderItem {
    public final String path;
    public final String time;
    public final String appName;

    public IntruderItem(String path, String time, String appName) {
        this.path = path;
        this.time = time;
        this.appName = appName;
    }
}
