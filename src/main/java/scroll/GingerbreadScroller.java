/*
 * ScrollerCompat backed by an OverScroller. Fling, stop and position calls pass straight through,
 * including the overscroll distances. computeScrollOffset first runs an extra computation when
 * needsFlush is set, then returns the scroller's own result.
 */
package scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class GingerbreadScroller extends ScrollerCompat {
    /**
     * Protected so IcsScroller can call the OverScroller directly.
     */
    protected final OverScroller scroller;

    private boolean needsFlush = false;

    public GingerbreadScroller(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public void fling(int initialX, int initialY, int initialVelocityX, int initialVelocityY,
                      int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // overX and overY let the fling travel that far past the min and max bounds before
        // settling back.
        scroller.fling(
                initialX, initialY,
                initialVelocityX, initialVelocityY,
                minX, maxX, minY, maxY,
                overX, overY
        );
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean computeScrollOffset() {
        // Runs one extra computation first while a flush is pending
        if (needsFlush) {
            scroller.computeScrollOffset();
            needsFlush = false;
        }
        // True while the fling is still moving, false once it has finished.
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
