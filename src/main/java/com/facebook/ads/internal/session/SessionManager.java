/*
 * Process-wide session state: startSession records the current epoch seconds and a random UUID;
 * before the first call, the getters return 0.0 and null.
 */
package com.facebook.ads.internal.session;

import java.util.UUID;

public class SessionManager {

    private static double sessionTime;
    private static String sessionId;

    public static void startSession() {
        sessionTime = System.currentTimeMillis() / 1000.0;
        sessionId = UUID.randomUUID().toString();
    }

    public static double getSessionTime() {
        return sessionTime;
    }

    public static String getSessionId() {
        return sessionId;
    }
}
