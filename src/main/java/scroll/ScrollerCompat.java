/*
 * Picks a concrete fling scroller for the running API level and gives callers one abstract
 * interface, so code that animates flings never branches on the platform version itself.
 */
package scroll;

import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

/**
 * Scrolling for PhotoView flings, backed by the best scroller of the running API level.
 */
public abstract class ScrollerCompat {

    /**
     * Checks run from oldest to newest. Below GINGERBREAD gives LegacyScroller, below
     * ICE_CREAM_SANDWICH gives GingerbreadScroller, and anything newer gives IcsScroller. On API
     * 10, for example, the second branch is taken.
     */
    public static ScrollerCompat getScroller(Context context) {
        if (VERSION.SDK_INT < VERSION_CODES.GINGERBREAD) {
            return new LegacyScroller(context);
        } else if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new GingerbreadScroller(context);
        } else {
            return new IcsScroller(context);
        }
    }

    public abstract boolean computeScrollOffset();

    public abstract void fling(int initialX, int initialY, int initialVelocityX, int initialVelocityY,
                               int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
