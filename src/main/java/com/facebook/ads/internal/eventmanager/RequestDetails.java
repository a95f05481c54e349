/*
 * A string-to-string map type; RequestEvent merges its entries into the event data.
 */
package com.facebook.ads.internal.eventmanager;

import java.util.HashMap;

public class RequestDetails extends HashMap<String, String> {
}
