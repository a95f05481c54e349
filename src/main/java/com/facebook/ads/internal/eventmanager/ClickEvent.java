/*
 * A tracked event whose only override makes isImmediate true; data is kept as passed.
 */
package com.facebook.ads.internal.eventmanager;

import java.util.Map;

public class ClickEvent extends TrackedEvent {

    public ClickEvent(String type, double sessionTime, String sessionId, Map<String, String> data) {
        super(type, sessionTime, sessionId, data);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }
}
