/*
 * Callback reporting a chosen item's path, time and app name.
 */
package fingerprint.applock;

public interface OnItemChosenListener {
	public void onItemChosen(String path, String time, String appName);
}
