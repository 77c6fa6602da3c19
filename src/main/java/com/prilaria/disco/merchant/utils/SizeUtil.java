/*
 * Converts dp to px using the system display density, with no Context needed.
 */
package com.prilaria.disco.merchant.utils;

import android.content.res.Resources;

public final class SizeUtil {
    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
