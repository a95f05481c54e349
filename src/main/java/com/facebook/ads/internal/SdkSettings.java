/*
 * Returns constant delays in milliseconds, 1000 and 60000, and ignores the Context argument.
 */
package com.facebook.ads.internal;

import android.content.Context;

public class SdkSettings {

    public static long getImmediateUploadDelay(Context context) {
        return 1000L;
    }

    public static long getUploadDelay(Context context) {
        return 60L * 1000L;
    }
}
