/*
 * Formats seconds to three decimals in the US locale; for example, 12.3456 becomes 12.346.
 */
package com.facebook.ads.internal.util;

import java.util.Locale;

public class TimeUtils {

    public static String formatTimestamp(double seconds) {
        return String.format(Locale.US, "%.3f", seconds);
    }
}
