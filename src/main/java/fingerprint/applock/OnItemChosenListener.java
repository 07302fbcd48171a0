package fingerprint.applock;

public interface OnItemChosenListener {
	public void onItemChosen(String appName, String appLink, String appIcon);
}
