package fingerprint.applock;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show2(final Activity activity, final String msg) {
        final Context context = activity;
        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show();
    }
}
