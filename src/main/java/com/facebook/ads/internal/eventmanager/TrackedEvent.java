/*
 * Base of the stored event types: values are fixed at construction, including the wall-clock time,
 * plus an isImmediate hook that subclasses override.
 */
package com.facebook.ads.internal.eventmanager;

import java.util.Map;

public abstract class TrackedEvent {

    private final String type;
    private final double time;
    private final double sessionTime;
    private final String sessionId;
    private final Map<String, String> data;

    public TrackedEvent(String type, double sessionTime, String sessionId, Map<String, String> data) {
        this.type = type;
        // Epoch seconds with a millisecond fraction; for example, 12345 ms gives 12.345.
        this.time = System.currentTimeMillis() / 1000.0;
        this.sessionTime = sessionTime;
        this.sessionId = sessionId;
        // Stored by reference, so later changes to the caller's map show through getData.
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public double getTime() {
        return time;
    }

    public double getSessionTime() {
        return sessionTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public boolean isImmediate() {
        return false;
    }
}
