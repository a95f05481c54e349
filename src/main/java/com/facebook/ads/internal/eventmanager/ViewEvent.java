package com.facebook.ads.internal.eventmanager;

import java.util.Map;

/**
 * Not immediate; relies on TrackedEvent defaults.
 */
public class ViewEvent extends TrackedEvent {

    public ViewEvent(String type, double sessionTime, String sessionId, Map<String, String> data) {
        super(type, sessionTime, sessionId, data);
    }
}
