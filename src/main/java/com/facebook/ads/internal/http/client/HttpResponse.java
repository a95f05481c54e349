/*
 * An immutable pair of HTTP status code and body text, built by HttpClient after it reads the
 * whole response.
 */
package com.facebook.ads.internal.http.client;

public class HttpResponse {

    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBodyAsString() {
        return body;
    }
}
