package com.prilaria.disco.merchant.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtil {
    /** Opens the dialer with the number filled in. */
    public static void dial(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
