/*
 * Posts a URL-encoded form and returns the status with the body read as UTF-8.
 */
package com.facebook.ads.internal.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {

    public HttpResponse post(String url, RequestParams params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written before getInputStream is called, because that call sends
            // the request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException on statuses of 400 and above, so only non-error
            // replies become an HttpResponse.
            try (InputStream in = connection.getInputStream()) {
                return new HttpResponse(connection.getResponseCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
