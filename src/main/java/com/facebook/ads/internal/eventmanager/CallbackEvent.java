/*
 * An event whose data comes from an EventCallback on every getData call instead of being stored at
 * construction, so the map reflects the callback at the time it is read.
 */
package com.facebook.ads.internal.eventmanager;

import com.facebook.ads.internal.util.EventCallback;

import java.util.Map;

public class CallbackEvent extends TrackedEvent {

    private final EventCallback callback;

    public CallbackEvent(String type, double sessionTime, String sessionId, EventCallback callback) {
        super(type, sessionTime, sessionId, null);
        this.callback = callback;
    }

    @Override
    public Map<String, String> getData() {
        return callback.getData();
    }
}
