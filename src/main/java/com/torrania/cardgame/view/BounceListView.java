/*
 * Extends ListView so vertical overscroll can reach about 20 density-independent pixels past
 * either end of the list. Every constructor stores the context and computes bounceDistance.
 * overScrollBy then replaces the supplied vertical limit with that distance and leaves the
 * horizontal limit unchanged.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BounceListView extends ListView {
    private Context context;
    private int bounceDistance;

    public BounceListView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
        initBounce();
    }

    public BounceListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initBounce();
    }

    public BounceListView(Context context) {
        super(context);
        this.context = context;
        initBounce();
    }

    private void initBounce() {
        // The cast truncates: density 2.0 gives 40 pixels, while density 1.33 gives 26.6, stored
        // as 26.
        bounceDistance = (int) (20.0f * this.context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, bounceDistance, isTouchEvent);
    }
}
