/*
 * Accumulates a URL-encoded form body in UTF-8; HttpClient posts the result of toString unchanged.
 */
package com.facebook.ads.internal.http.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestParams {

    private final StringBuilder form = new StringBuilder();

    public void put(String name, String value) {
        // The separator goes only between pairs: put("a","1") then put("b","x y") yields
        // a=1&b=x+y.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return form.toString();
    }
}
