/*
 * A GridLayoutManager that adds nothing; its constructor passes span count, orientation and
 * reverse flag straight through.
 */
package com.prilaria.disco.merchant.ui.storesettings;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class FullyGridLayoutManager extends GridLayoutManager {
    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
