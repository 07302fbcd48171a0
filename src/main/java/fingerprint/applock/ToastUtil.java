/*
 * Shows text as a long toast; a null message displays as "null".
 */
package fingerprint.applock;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {

    public static void show(final Activity activity, final String msg) {
        Toast.makeText(activity, "" + msg, Toast.LENGTH_LONG).show();
    }
}
