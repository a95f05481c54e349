/*
 * A tracked event with no overrides, so it is not immediate and keeps data as given.
 */
package com.facebook.ads.internal.eventmanager;

import java.util.Map;

public class InteractionEvent extends TrackedEvent {

    public InteractionEvent(String type, double sessionTime, String sessionId, Map<String, String> data) {
        super(type, sessionTime, sessionId, data);
    }
}
