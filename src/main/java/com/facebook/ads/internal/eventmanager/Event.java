/*
 * Marker type with no methods, used as the bound on EventListener's event parameter.
 */
package com.facebook.ads.internal.eventmanager;

public interface Event {
}
