/*
 * Robolectric tests for reporting geofence visits to a server. Credentials stored in
 * geofence_prefs point the plugin at a MockWebServer, a transition is delivered, and the recorded
 * requests and stored preferences are checked. One test covers a 401 answered by a refresh-token
 * grant and a resend with the same body. The other covers a visit queued under pending_visits
 * while the server is unreachable and sent on a later event.
 */
package com.renretec.cordova.geofence;

import static com.renretec.cordova.geofence.GeofenceTestSupport.await;
import static com.renretec.cordova.geofence.GeofenceTestSupport.awaitLog;
import static com.renretec.cordova.geofence.GeofenceTestSupport.circle;
import static com.renretec.cordova.geofence.GeofenceTestSupport.deliver;
import static com.renretec.cordova.geofence.GeofenceTestSupport.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VisitReportsTest {
    private final Context context = GeofenceTestSupport.context();
    /**
     * This is the file from which the plugin reads api_credentials and into which it writes
     * pending_visits.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE);
    private final MockWebServer server = new MockWebServer();

    /**
     * Shuts the server down after each test, whether or not it was started.
     */
    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Both URLs point at url, and the access token is one the first test's server refuses; the
     * refresh token and client fields feed the grant. It also registers the geofence "shop" at (2,
     * 2) with radius 80 so that deliveries for it are handled.
     */
    private void storeCredentials(String url) {
        prefs.edit().putString("api_credentials", "{\"apiUrl\":\"" + url + "\",\"platformUrl\":\"" + url
                + "\",\"accessToken\":\"expired\",\"refreshToken\":\"r1\",\"clientId\":\"app\",\"clientSecret\":\"s3\"}")
                .commit();
        new GeoNotificationManager(context, new Logger(context)).addGeoNotifications(List.of(circle("shop", 2, 2, 80)));
    }

    /**
     * readUtf8 consumes the recorded body buffer, so each request's body can be parsed only once.
     */
    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void unauthorizedVisitRefreshesTokensAndIsResentWithItsTime() throws Exception {
        // Responses are served in order: 401 for the first visit, a grant with new tokens, then
        // 200 for the resent visit.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"a2\",\"refresh_token\":\"r2\"}"));
        server.enqueue(new MockResponse().setResponseCode(200));
        server.start();
        storeCredentials(server.url("/").toString());

        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "shop", location(2, 2));
        awaitLog("sendVisitEvent ENTER response code: 200");

        // Requests are taken in the order they arrived: the visit, the token grant, and the
        // resend.
        RecordedRequest first = server.takeRequest();
        RecordedRequest token = server.takeRequest();
        RecordedRequest resent = server.takeRequest();
        assertEquals("/app/customer/visit", first.getPath());
        assertEquals("Bearer expired", first.getHeader("Authorization"));
        assertEquals("/oauth/v2/token", token.getPath());
        JsonObject grant = body(token);
        assertEquals("refresh_token", grant.get("grant_type").getAsString());
        assertEquals("r1", grant.get("refresh_token").getAsString());
        assertEquals("app", grant.get("client_id").getAsString());
        assertEquals("Bearer a2", resent.getHeader("Authorization"));
        JsonObject visit = body(first);
        // The resent body equals the first one, so the retry keeps the visit's content, including
        // its time.
        assertEquals(visit, body(resent));
        assertEquals("ENTER", visit.get("visit_type").getAsString());
        assertEquals("shop", visit.getAsJsonArray("geofences").get(0).getAsString());

        // The new tokens replace the old ones in the stored JSON while other fields such as
        // clientSecret are kept.
        String stored = prefs.getString("api_credentials", "");
        assertTrue(stored, stored.contains("\"accessToken\":\"a2\"") && stored.contains("\"refreshToken\":\"r2\"")
                && stored.contains("\"clientSecret\":\"s3\""));
        // A successful refresh also sets cnq_tokens_updated in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cnq_tokens_updated", false));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void failedVisitIsQueuedAndResentOnTheNextRun() throws Exception {
        // Starting and then shutting down a server leaves a port with nothing listening, so the
        // first visit cannot connect; the port is kept so the real server can start there later.
        MockWebServer down = new MockWebServer();
        down.start();
        int port = down.getPort();
        String url = down.url("/").toString();
        down.shutdown();
        storeCredentials(url);

        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "shop", location(2, 2));
        // The failed visit is saved in a JSON array under pending_visits; with the "[]" default,
        // contains stays false until the visit is saved.
        await(() -> prefs.getString("pending_visits", "[]").contains("ENTER"), "queued visit");
        String queued = prefs.getString("pending_visits", "");

        server.enqueue(new MockResponse().setResponseCode(200));
        server.start(port);
        // An EXIT for an id that was never stored is enough to send the queue, and waiting for
        // "[]" shows the entry was sent and removed.
        deliver(Geofence.GEOFENCE_TRANSITION_EXIT, "elsewhere", location(0, 0));
        await(() -> prefs.getString("pending_visits", "").equals("[]"), "emptied queue");

        RecordedRequest resent = server.takeRequest();
        assertEquals("/app/customer/visit", resent.getPath());
        // The resent body equals the first queued entry, so the queue holds the visit exactly as
        // it is sent.
        assertEquals(JsonParser.parseString(queued).getAsJsonArray().get(0), body(resent));
    }
}
