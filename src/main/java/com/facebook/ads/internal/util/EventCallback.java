/*
 * Supplies an event's data map on demand; CallbackEvent calls it on each getData.
 */
package com.facebook.ads.internal.util;

import java.util.Map;

public interface EventCallback {
    Map<String, String> getData();
}
