/*
 * Fetches a JSON app list from a remote endpoint in the background and reports it to an
 * AdLoadListener. The constructor checks connectivity and fails right away when offline; otherwise
 * doInBackground makes a blocking OkHttp GET through fetch, and onPostExecute hands the body to
 * parseResponse on the UI thread. parseResponse builds AppEntry objects, skips this app's own
 * link, and calls the listener exactly once with either the list or a failure.
 */
package fingerprint.applock;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListFetchTask extends AsyncTask {

    AdLoadListener listener;
    Activity activity;
    /**
     * Replaced with a fresh list on every parse, so each onLoaded call gets only that response's
     * entries.
     */
    private ArrayList<AppEntry> ads = new ArrayList<>();
    private String url = "http://www.appvendor.example/ads/ad_getlist.php?tableName=";
    JSONArray apps = null;

    public AppListFetchTask(Activity activity, AdLoadListener listener, String tableName) {
        this.activity = activity;
        this.listener = listener;
        // The check runs inside the constructor, so an offline failure reaches the listener before
        // the caller has even executed the task, and the listener must be usable by then; in that
        // case the table name is not appended to url.
        if (!isNetworkAvailable()) {
            this.listener.onLoadFailed();
        } else {
            url += tableName;
        }
    }

    private boolean isNetworkAvailable() {

        try {
            ConnectivityManager cm = (ConnectivityManager) activity
                    .getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }

            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    protected String fetch(Void... params) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        String response = null;
        try {
            // Any IOException leaves response null, which parseResponse reports as a failure.
            response = client.newCall(request).execute().body().string();
        } catch (IOException e) {
        }

        return response;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetch();
    }

    @Override
    protected void onPostExecute(Object response) {
        parseResponse((String) response);
    }

    // parsing response
    protected void parseResponse(String response) {
        ads = new ArrayList<>();

        if (response == null) {
            listener.onLoadFailed();
        } else {

            try {
                JSONObject jsonObj = new JSONObject(response);

                int success = jsonObj.getInt("success");
                if (success == 1) {
                    apps = jsonObj.getJSONArray("apps");

                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject c = apps.getJSONObject(i);

                        // Every item must carry all four keys; one missing key throws
                        // JSONException and fails the whole batch, including entries already
                        // collected.
                        String imageUrl = c.getString("imageurl");
                        String name = c.getString("name");
                        String link = c.getString("link");
                        String desc = c.getString("desc");

                        // skip this app's own entry
                        if (!link.contains(activity.getPackageName())) {
                            AppEntry ad = new AppEntry(name, imageUrl, link, desc);

                            ads.add(ad);
                        }
                    }

                    // An empty array, or one holding only this app's own entry, ends as a failure
                    // rather than an empty success.
                    if (ads.size() > 0) {
                        listener.onLoaded(ads);
                    } else {
                        listener.onLoadFailed();
                    }

                } else {
                    listener.onLoadFailed();
                }

            } catch (JSONException e) {
                listener.onLoadFailed();
            } catch (Exception e) {
                listener.onLoadFailed();
            }
            super.onPostExecute(response);
        }
    }
}
