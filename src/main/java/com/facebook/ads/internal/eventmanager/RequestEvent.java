/*
 * A tracked event whose data is a fresh map built from the caller's data, then the request
 * details, then a gdid entry.
 */
package com.facebook.ads.internal.eventmanager;

import java.util.HashMap;
import java.util.Map;

public class RequestEvent extends TrackedEvent {

    public RequestEvent(String type, double sessionTime, String sessionId, Map<String, String> data, String gdid,
            RequestDetails details) {
        super(type, sessionTime, sessionId, requestData(data, gdid, details));
    }

    private static Map<String, String> requestData(Map<String, String> data, String gdid, RequestDetails details) {
        Map<String, String> result = new HashMap<>();
        if (data != null) {
            result.putAll(data);
        }
        if (details != null) {
            result.putAll(details);
        }
        // Added last and on every call, so it overrides a same-named key from either map and is
        // present even when null.
        result.put("gdid", gdid);
        return result;
    }
}
