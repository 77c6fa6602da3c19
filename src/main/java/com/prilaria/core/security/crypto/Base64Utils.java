/*
 * Helper that turns bytes into a single-line Base64 string using Android's Base64.
 */
package com.prilaria.core.security.crypto;

import android.util.Base64;

public final class Base64Utils {
    /** Base64 without line breaks. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
