/*
 * Returns a new plain HttpClient on every call; the Context argument is unused.
 */
package com.facebook.ads.internal.util;

import android.content.Context;

import com.facebook.ads.internal.http.client.HttpClient;

public class HttpClientFactory {

    public static HttpClient create(Context context) {
        return new HttpClient();
    }
}
