/*
 * Robolectric tests that drive AdEventManager against an in-process HTTP server, which records
 * each posted payload and answers every event id with a code chosen by event type. Before each
 * test, the manager's static instance field is nulled and the shared records are cleared. The
 * tests check the payload built from stored events, the dropping of untyped events, error logging,
 * the one-day purge on drain, which server codes keep an event for retry, and that events are kept
 * while offline.
 */
package com.facebook.ads.internal.eventmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.ads.internal.SdkSettings;
import com.facebook.ads.internal.session.SessionManager;
import com.facebook.ads.internal.util.TimeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdEventManagerTest {

    /**
     * Static and thread-safe because the server handler fills these on the server's own thread
     * while the JUnit thread reads them.
     */
    private static final List<JSONObject> payloads = new CopyOnWriteArrayList<>();
    /**
     * Response code per event type for the handler; types that are absent get 1.
     */
    private static final Map<String, Integer> codes = new ConcurrentHashMap<>();

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 takes any free port; publishing it through the property makes
        // ServerUrls.getLoggingUrl return this server's address, and this runs before any test
        // creates a manager.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AdEventManagerTest::answer);
        server.start();
        System.setProperty("adnw.logging.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Treats the whole body after payload= as one URL-encoded JSON object; a body that is
            // not valid JSON gets a 400 answer with no body.
            JSONObject payload = new JSONObject(URLDecoder.decode(form.substring("payload=".length()), UTF_8));
            payloads.add(payload);
            JSONArray answer = new JSONArray();
            JSONArray events = payload.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                // Echoes each event id with a code: with codes set to {click=2500}, a click
                // answers 2500 and an impression answers 1.
                answer.put(new JSONObject().put("id", event.getString("id"))
                        .put("code", codes.getOrDefault(event.getString("type"), 1)));
            }
            byte[] body = answer.toString().getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    @Before
    public void resetManager() throws Exception {
        // Nulls the static singleton field by reflection; each test below expects getInstance to
        // give a manager with an empty store.
        Field instance = AdEventManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        payloads.clear();
        codes.clear();
    }

    /**
     * Logs one event through each logging method, then checks that getPayload has a single token
     * and that each type's data is right.
     */
    @Test
    public void storesEachLoggedEvent() throws Exception {
        AdEventManager manager = AdEventManager.getInstance(context);
        Map<String, String> data = Map.of("placement", "feed");
        RequestDetails details = new RequestDetails();
        details.put("width", "320");
        manager.logEvent("generic", data);
        manager.logAdEvent("ad", null);
        manager.logImpression("impression", data);
        manager.logClick("click", data);
        manager.logInteraction("interaction", data);
        manager.logViewEvent("view", data);
        // The lambda is the EventCallback; its map is expected to appear as that event's data.
        manager.logEventWithCallback("callback", () -> Map.of("from", "callback"));
        manager.logRequestEvent("request", data, "gdid-1", details);

        JSONObject payload = manager.getPayload();
        JSONObject tokens = payload.getJSONObject("tokens");
        assertEquals(1, tokens.length());
        JSONArray events = payload.getJSONArray("events");
        Map<String, JSONObject> byType = new HashMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            byType.put(event.getString("type"), event);
            // Each event's token_id is a key of the tokens object, whose value is the package name
            // that EventDatabase stores.
            assertEquals(context.getPackageName(), tokens.getString(event.getString("token_id")));
            assertEquals(SessionManager.getSessionId(), event.getString("session_id"));
            assertEquals(TimeUtils.formatTimestamp(SessionManager.getSessionTime()), event.getString("session_time"));
            // Event times are set at construction, after the session began, so they are expected
            // to be no earlier than session_time.
            assertTrue(event.getDouble("time") >= event.getDouble("session_time"));
        }
        assertEquals(Set.of("generic", "ad", "impression", "click", "interaction", "view", "callback", "request"),
                byType.keySet());
        assertEquals("feed", byType.get("click").getJSONObject("data").getString("placement"));
        // A null data map is expected to come out as an empty JSON object rather than be absent.
        assertEquals(0, byType.get("ad").getJSONObject("data").length());
        assertEquals("callback", byType.get("callback").getJSONObject("data").getString("from"));
        // Request data is expected to hold the caller's map, the details and gdid, merged the way
        // RequestEvent merges them.
        JSONObject request = byType.get("request").getJSONObject("data");
        assertEquals("gdid-1", request.getString("gdid"));
        assertEquals("320", request.getString("width"));
        assertEquals("feed", request.getString("placement"));
    }

    @Test
    public void ignoresEventsWithoutType() {
        AdEventManager manager = AdEventManager.getInstance(context);
        // Empty and null types are all expected to be dropped, so getPayload returns null for the
        // empty store.
        manager.logEvent("", null);
        manager.logAdEvent(null, null);
        manager.logImpression("", null);
        manager.logClick("", null);
        manager.logInteraction("", null);
        manager.logViewEvent("", null);

        assertNull(manager.getPayload());
    }

    @Test
    public void logsErrorsToTheAndroidLog() {
        AdEventManager.getInstance(context).logError("disk full");

        assertEquals("AdEventManager error: disk full", ShadowLog.getLogsForTag("AdEventManager").get(0).msg);
    }

    @Test
    public void drainingDropsEventsOlderThanADay() throws Exception {
        AdEventManager manager = AdEventManager.getInstance(context);
        manager.logEvent("old", null);
        // Opens the same ads_events.db file that EventDatabase uses, so a row can be edited
        // directly.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("ads_events.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Moves the time back 90000 s, which is 3600 s past the 86400 s lifetime, so the row falls
        // before the cleanupEvents cutoff while the new event does not.
        db.execSQL("UPDATE events SET time = time - 25 * 60 * 60");
        db.close();
        manager.logEvent("new", null);

        manager.onQueueDrained();

        assertEquals(List.of("new"), types(manager.getPayload()));
    }

    @Test
    public void uploadsEventsAndRetriesThoseTheServerKeeps() throws Exception {
        // Impression gets the default 1; since only view is expected to stay stored after the
        // first post, 1500 means keep for retry, while 1 and 2500 mean remove.
        codes.put("click", 2500);
        codes.put("view", 1500);
        AdEventManager manager = AdEventManager.getInstance(context);
        manager.logImpression("impression", null);
        manager.logClick("click", null);
        manager.logViewEvent("view", null);

        // All three events are expected in one post under a single token, whether or not they are
        // immediate.
        waitFor(() -> payloads.size() == 1 && types(manager.getPayload()).equals(List.of("view")));
        assertEquals(List.of("impression", "click", "view"), types(payloads.get(0)));
        assertEquals(1, payloads.get(0).getJSONObject("tokens").length());

        // With the codes cleared, the stored view answers 1 on its retry, and the store is
        // expected to empty after exactly one more post.
        codes.clear();
        waitFor(() -> manager.getPayload() == null);
        assertEquals(2, payloads.size());
        assertEquals(List.of("view"), types(payloads.get(1)));
    }

    @Test
    public void keepsEventsWhileOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdEventManager manager = AdEventManager.getInstance(context);
        manager.logClick("click", null);

        // Runs past the 1000 ms immediate delay, then waits until a further task is scheduled on
        // the main looper, and expects nothing to have been posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertTrue(payloads.isEmpty());
        assertEquals(List.of("click"), types(manager.getPayload()));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Advancing by the 60000 ms upload delay is expected to run the rescheduled upload now
        // that the network is back.
        shadowOf(Looper.getMainLooper()).idleFor(SdkSettings.getUploadDelay(context), TimeUnit.MILLISECONDS);
        waitFor(() -> manager.getPayload() == null);
        assertEquals(List.of("click"), types(payloads.get(0)));
    }

    private static List<String> types(JSONObject payload) {
        List<String> types = new ArrayList<>();
        if (payload != null) {
            JSONArray events = payload.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                types.add(events.optJSONObject(i).optString("type"));
            }
        }
        return types;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each running the main-looper tasks due within 100 ms of fake time and
        // then sleeping 50 ms of real time so the server thread can progress; that gives about 10
        // s before the final assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
