/*
 * Logging endpoint, which the adnw.logging.url system property overrides; the tests set that
 * property.
 */
package com.facebook.ads.internal.server;

public class ServerUrls {

    public static String getLoggingUrl() {
        return System.getProperty("adnw.logging.url", "https://www.facebook.com/adnw_logging/");
    }
}
