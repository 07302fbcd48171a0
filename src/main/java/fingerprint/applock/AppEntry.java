/*
 * Plain mutable holder for one list row: title, value, subtitle and path, plus optional key and
 * extra strings.
 */
package fingerprint.applock;

public class AppEntry {
    public String title;
    public String value;
    public String subtitle;
    public String path;
    public String key;
    public String extra;
    public AppEntry(String title, String value, String subtitle, String path) {
        this.title = title;
        this.value = value;
        this.subtitle = subtitle;
        this.path = path;
    }
    /**
     * Takes its arguments in a different order from the first constructor. The four-argument form
     * leaves key and extra null.
     */
    public AppEntry(String title, String key, String path, String extra, String value, String subtitle) {
        this.title = title;
        this.value = value;
        this.key = key;
        this.path = path;
        this.extra = extra;
        this.subtitle = subtitle;
    }
}
