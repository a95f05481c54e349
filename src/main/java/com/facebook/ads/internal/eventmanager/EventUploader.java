/*
 * Schedules and sends uploads of the callback's payload, retrying failures. requestUpload posts
 * flushTask on a main-looper handler after a short (immediate) or normal delay. flushTask starts a
 * background task on a one-thread executor unless one is already waiting, and that task calls
 * upload. upload checks connectivity, pulls the payload, posts it, and gives the response back to
 * the callback. inFlight, attempts and retryDelayMs are shared between the main thread and the
 * worker and drive coalescing and retry backoff.
 */
package com.facebook.ads.internal.eventmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.facebook.ads.internal.SdkSettings;
import com.facebook.ads.internal.http.client.HttpClient;
import com.facebook.ads.internal.http.client.HttpResponse;
import com.facebook.ads.internal.http.client.RequestParams;
import com.facebook.ads.internal.server.ServerUrls;
import com.facebook.ads.internal.util.HttpClientFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventUploader {

    private static final String serverUrl = ServerUrls.getLoggingUrl();
    private static final String LOG_TAG = "EventUploader";

    private final ThreadPoolExecutor executor;
    private final ConnectivityManager connectivityManager;
    private final HttpClient httpClient;
    private final Handler handler;
    private final UploadCallback callback;
    private final long immediateDelayMs;
    private final long uploadDelayMs;

    /**
     * True from requestUpload until flushTask runs, so it coalesces non-immediate requests into
     * one pending flush.
     */
    private volatile boolean inFlight;
    private int attempts;
    private long retryDelayMs;

    public EventUploader(Context context, UploadCallback callback) {
        this.callback = callback;
        // One thread with an unbounded queue, so uploads run one at a time in submission order.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        httpClient = HttpClientFactory.create(context);
        handler = new Handler(Looper.getMainLooper());
        immediateDelayMs = SdkSettings.getImmediateUploadDelay(context);
        uploadDelayMs = SdkSettings.getUploadDelay(context);
    }

    public void requestUpload(boolean immediate) {
        // A non-immediate request is dropped while a flush is pending; an immediate one replaces
        // the pending flush with the shorter delay, and removeCallbacks keeps at most one
        // flushTask posted.
        if (!immediate && inFlight) {
            return;
        }

        inFlight = true;
        handler.removeCallbacks(flushTask);
        postFlush(immediate ? immediateDelayMs : uploadDelayMs);
    }

    private void scheduleRetry() {
        // attempts is incremented before each upload. The first failure sets a 2000 ms sleep and
        // the second 4000 ms. The third failure resets the state and falls back to a normal
        // delayed request.
        if (attempts >= 3) {
            resetRetryState();
            requestUpload(false);
            return;
        }

        retryDelayMs = (attempts == 1)
                ? 2L * 1000L
                : retryDelayMs * 2;

        requestUpload(true);
    }

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Cleared before work starts, so a request arriving during the upload can schedule
            // another flush.
            inFlight = false;
            // getQueue excludes the running task, so at most one task runs and one waits.
            if (executor.getQueue().isEmpty()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        attempts++;
                        if (retryDelayMs > 0L) {
                            try {
                                // The backoff is a sleep on the worker thread, added to the
                                // handler delay that came before it.
                                Thread.sleep(retryDelayMs);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        upload();
                        return null;
                    }
                }.executeOnExecutor(executor);
            }
        }
    };

    private void postFlush(long delayMs) {
        handler.postDelayed(flushTask, delayMs);
    }

    @WorkerThread
    private void upload() {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                // Offline, the flush is reposted after the normal delay, and attempts keeps the
                // count already added for this run.
                postFlush(uploadDelayMs);
                return;
            }

            JSONObject payload = callback.getPayload();

            // if there's nothing in the tables so no payload, ignore - no error
            if (payload == null) {
                resetRetryState();
                return;
            }

            RequestParams params = new RequestParams();
            params.put("payload", payload.toString());

            HttpResponse response = httpClient.post(serverUrl, params);
            String responseBody = (response != null) ? response.getBodyAsString() : null;
            // Success needs a non-empty body, HTTP 200 and handleResponse returning true; anything
            // else, and any exception such as an unparseable body, leads to scheduleRetry.
            if (TextUtils.isEmpty(responseBody) || response.getStatusCode() != 200 || !callback.handleResponse(new JSONArray(responseBody))) {
                // upload error, retry
                scheduleRetry();
            } else {
                // upload successful, reset
                resetRetryState();
            }
        } catch (Exception e) {
            // exception, retry
            scheduleRetry();
        }
    }

    private void resetRetryState() {
        attempts = 0;
        retryDelayMs = 0L;
        // onQueueDrained runs only when no other upload task is waiting in the executor.
        if (executor.getQueue().size() == 0) {
            callback.onQueueDrained();
        }
    }

    /**
     * getPayload returns null when there is nothing to send, and handleResponse returns false to
     * request a retry.
     */
    interface UploadCallback {
        JSONObject getPayload();

        boolean handleResponse(JSONArray response);

        void onQueueDrained();
    }
}
