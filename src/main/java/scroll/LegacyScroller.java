/*
 * ScrollerCompat backed by a plain android.widget.Scroller, which has no overscroll. Flings stop
 * at the min and max bounds, and the stop, step and position calls pass straight through to the
 * scroller.
 */
package scroll;

import android.content.Context;
import android.widget.Scroller;

public class LegacyScroller extends ScrollerCompat {
    private final Scroller scroller;

    public LegacyScroller(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public void fling(int initialX, int initialY, int initialVelocityX, int initialVelocityY,
                      int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // overX and overY are dropped because Scroller.fling takes only bounds, so the fling never
        // travels past them.
        scroller.fling(
                initialX, initialY,
                initialVelocityX, initialVelocityY,
                minX, maxX, minY, maxY
        );
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean computeScrollOffset() {
        // Advances the scroll and returns true while it is still running, false once it has
        // finished.
        return scroller.computeScrollOffset();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }
}
