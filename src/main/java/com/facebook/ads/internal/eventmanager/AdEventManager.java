/*
 * Stores ad and analytics events in a local database and feeds them to an EventUploader. Creating
 * the singleton in getInstance starts a session, and that session's time and id are stamped on
 * every event. Each log method wraps its arguments in a typed event. dispatchEvent inserts it and,
 * on success, asks the uploader for an immediate or delayed flush, chosen by the event. The
 * uploader calls back getPayload to build the JSON body from stored tokens and events,
 * handleResponse to delete events the server acknowledged, and onQueueDrained to clean up the
 * tables once no upload is waiting.
 */
package com.facebook.ads.internal.eventmanager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.internal.database.DatabaseCallback;
import com.facebook.ads.internal.database.EventDatabase;
import com.facebook.ads.internal.database.EventsTable;
import com.facebook.ads.internal.database.TokensTable;
import com.facebook.ads.internal.session.SessionManager;
import com.facebook.ads.internal.util.EventCallback;
import com.facebook.ads.internal.util.TimeUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UploadCallback so the uploader pulls its data from this class's database rather than
 * being handed events directly.
 */
public class AdEventManager implements EventUploader.UploadCallback {

    private static final String TAG = "AdEventManager";
    private final EventUploader uploader;
    private final EventDatabase database;

    private static AdEventManager instance;
    /**
     * Session time and id are captured once, when the singleton is first created, and are reused
     * for every event it logs afterwards.
     */
    private static double sessionStartTime;
    private static String sessionId;

    private AdEventManager(Context context) {
        database = new EventDatabase(context);
        uploader = new EventUploader(context, this);
        // A non-immediate upload is requested at construction, so events already in the database
        // get sent even if nothing new is logged.
        uploader.requestUpload(false);
    }

    public static AdEventManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used for both the lock and the singleton, so the instance
            // never holds on to a shorter-lived context.
            context = context.getApplicationContext();
            synchronized (context) {
                if (instance == null) {
                    instance = new AdEventManager(context);
                    SessionManager.startSession();
                    sessionStartTime = SessionManager.getSessionTime();
                    sessionId = SessionManager.getSessionId();

                }
            }
        }

        return instance;
    }

    public void logEvent(String type, Map<String, String> data) {
        // A null or empty type drops the event silently; the same guard appears in most log
        // methods, but not in logEventWithCallback or logRequestEvent.
        if (TextUtils.isEmpty(type)) {
            return;
        }
        dispatchEvent(new GenericEvent(type, sessionStartTime, sessionId, data));
    }

    public void logAdEvent(String type, Map<String, String> data) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        dispatchEvent(new AdEvent(type, sessionStartTime, sessionId, data));
    }

    public void logError(String message) {
        Log.e(TAG, "AdEventManager error: " + message);
    }

    public void logEventWithCallback(String type, EventCallback callback) {
        dispatchEvent(new CallbackEvent(type, sessionStartTime, sessionId, callback));
    }

    public void logRequestEvent(String type, Map<String, String> data, String gdid, RequestDetails details) {
        dispatchEvent(new RequestEvent(type, sessionStartTime, sessionId, data, gdid, details));
    }

    public void logImpression(String type, Map<String, String> data) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        dispatchEvent(new ImpressionEvent(type, sessionStartTime, sessionId, data));
    }

    public void logClick(String type, Map<String, String> data) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        dispatchEvent(new ClickEvent(type, sessionStartTime, sessionId, data));
    }

    public void logInteraction(String type, Map<String, String> data) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        dispatchEvent(new InteractionEvent(type, sessionStartTime, sessionId, data));
    }

    public void logViewEvent(String type, Map<String, String> data) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        dispatchEvent(new ViewEvent(type, sessionStartTime, sessionId, data));
    }

    /**
     * The upload is only requested from onSuccess, so an event that fails to insert never triggers
     * a flush; insert errors are logged unless the event is a SilentEvent.
     */
    private void dispatchEvent(final TrackedEvent event) {
        database.insertEvent(event, new DatabaseCallback<String>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                if (!(event instanceof SilentEvent)) {
                    logError(errorMessage);
                }
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                uploader.requestUpload(event.isImmediate());
            }
        });
    }

    @Override
    public JSONObject getPayload() {
        JSONObject result = null;
        Cursor tokens = null;
        Cursor events = null;

        try {
            tokens = database.getTokens();
            events = database.getEvents();

            // Returns null when either table is empty, for example 3 tokens and 0 events; the
            // uploader treats null as nothing to send and resets its retry state.
            if (tokens.getCount() <= 0 || events.getCount() <= 0) {
                return result;
            }

            result = new JSONObject();
            result.put("tokens", tokensToJson(tokens));
            result.put("events", eventsToJson(events));
        } catch (JSONException e) {
            result = null;
        } finally {
            // Both cursors are closed in finally, which also covers the early return for empty
            // tables.
            if (tokens != null) {
                tokens.close();
            }
            if (events != null) {
                events.close();
            }
        }

        return result;
    }

    @Override
    public boolean handleResponse(JSONArray response) {
        // Codes 1 and 2000-2999 delete the event, and 1000-1999 keeps it and makes the result
        // false, so the uploader schedules a retry. Any other code keeps the event without forcing
        // a retry, and malformed entries are skipped. Example: [{id:a,code:1},{id:b,code:1500}]
        // deletes a and returns false.
        boolean dataRemoved = true;

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject object = response.getJSONObject(i);
                String id = object.getString("id");
                int statusCode = object.getInt("code");

                if (statusCode == 1 || (statusCode >= 2000 && statusCode < 3000)) {
                    database.deleteEvent(id);
                } else if (statusCode >= 1000 && statusCode < 2000) {
                    // 1000-1999: the event stays stored and the upload is retried
                    dataRemoved = false;
                }
            } catch (JSONException e) {
            }
        }
        return dataRemoved;
    }

    @Override
    public void onQueueDrained() {
        // Called by the uploader only after its retry state is reset and no further upload task is
        // waiting.
        database.cleanupEvents();
        database.cleanupTokens();
    }

    private JSONObject tokensToJson(Cursor tokens) throws JSONException {
        JSONObject result = new JSONObject();

        while (tokens.moveToNext()) {
            // Builds an object keyed by token id; if an id repeats, JSONObject.put keeps the last
            // token.
            result.put(tokens.getString(TokensTable.ID.index), tokens.getString(TokensTable.TOKEN.index));
        }

        return result;
    }

    private JSONArray eventsToJson(Cursor events) throws JSONException {
        JSONArray result = new JSONArray();

        while (events.moveToNext()) {
            JSONObject event = new JSONObject();
            event.put("id", events.getString(EventsTable.ID.index));
            event.put("token_id", events.getString(EventsTable.TOKEN_ID.index));
            event.put("type", events.getString(EventsTable.TYPE.index));
            event.put("time", TimeUtils.formatTimestamp(events.getDouble(EventsTable.TIME.index)));
            event.put("session_time", TimeUtils.formatTimestamp(events.getDouble(EventsTable.SESSION_TIME.index)));
            event.put("session_id", events.getString(EventsTable.SESSION_ID.index));

            String json = events.getString(EventsTable.DATA.index);
            // A null data column becomes an empty object, so every event in the payload has a data
            // field.
            event.put("data", (json != null) ? new JSONObject(json) : new JSONObject());

            result.put(event);
        }

        return result;
    }
}
