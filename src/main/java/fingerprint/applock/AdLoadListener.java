/*
 * Callback receiving either a loaded ad list or a failure signal.
 */
package fingerprint.applock;

import java.util.ArrayList;

public interface AdLoadListener {

    public void onLoaded(ArrayList<?> ads);

    public void onLoadFailed();

}
