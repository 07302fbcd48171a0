/*
 * GingerbreadScroller whose computeScrollOffset calls the OverScroller directly, with no
 * pending-flush step.
 */
package scroll;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IcsScroller extends GingerbreadScroller {

    public IcsScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
