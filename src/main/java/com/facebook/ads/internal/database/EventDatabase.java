/*
 * Persists tracked events in a local SQLite file and links each event to a token row holding the
 * app's package name. insertEvent makes sure that token row exists, inserts the event under a
 * fresh UUID, and reports either the id or the SQL error to the callback. The readers return raw
 * cursors whose column order matches the EventsTable and TokensTable enums. cleanupEvents drops
 * events older than a day by their time column, and cleanupTokens deletes tokens that no event
 * refers to.
 */
package com.facebook.ads.internal.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.ads.internal.eventmanager.TrackedEvent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class EventDatabase extends SQLiteOpenHelper {

    /**
     * One day in seconds, 86400, in the same epoch-second unit that event times are stored in.
     */
    private static final double EVENT_LIFETIME_SECONDS = 24 * 60 * 60;
    private final String token;

    public EventDatabase(Context context) {
        super(context, "ads_events.db", null, 1);
        token = context.getPackageName();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tokens (id INTEGER PRIMARY KEY, token TEXT UNIQUE)");
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, token_id INTEGER, type TEXT, time REAL, "
                + "session_time REAL, session_id TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertEvent(TrackedEvent event, DatabaseCallback<String> callback) {
        String id = UUID.randomUUID().toString();
        Map<String, String> data = event.getData();

        try {
            SQLiteDatabase db = getWritableDatabase();
            // The token column is UNIQUE, so after the first event this inserts nothing, and the
            // subquery below finds the existing id.
            db.execSQL("INSERT OR IGNORE INTO tokens (token) VALUES (?)", new Object[] {token});
            // Values follow the table's column order; data is stored as JSON text, or as NULL when
            // the event has none.
            db.execSQL("INSERT INTO events VALUES (?, (SELECT id FROM tokens WHERE token = ?), ?, ?, ?, ?, ?)",
                    new Object[] {id, token, event.getType(), event.getTime(), event.getSessionTime(),
                            event.getSessionId(), (data != null) ? new JSONObject(data).toString() : null});
        } catch (SQLException e) {
            callback.onError(0, e.getMessage());
            return;
        }
        callback.onSuccess(id);
    }

    public Cursor getTokens() {
        return getReadableDatabase().rawQuery("SELECT * FROM tokens", null);
    }

    public Cursor getEvents() {
        return getReadableDatabase().rawQuery("SELECT * FROM events", null);
    }

    public void deleteEvent(String id) {
        getWritableDatabase().delete("events", "id = ?", new String[] {id});
    }

    public void cleanupTokens() {
        getWritableDatabase().execSQL("DELETE FROM tokens WHERE id NOT IN (SELECT token_id FROM events)");
    }

    public void cleanupEvents() {
        // Cutoff in epoch seconds: at now = 100000.0 it is 13600.0, so any event logged more than
        // 86400 s ago is deleted.
        double oldest = System.currentTimeMillis() / 1000.0 - EVENT_LIFETIME_SECONDS;
        getWritableDatabase().execSQL("DELETE FROM events WHERE time < ?", new Object[] {oldest});
    }
}
