package lockpattern.core;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

/**
 * An AsyncTask that shows a progress view while it runs.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final View progressView;

    public BackgroundTask(Context context, View progressView) {
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        hideProgress();
    }

    @Override
    protected void onCancelled() {
        hideProgress();
    }

    private void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}
