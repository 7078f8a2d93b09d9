/*
 * Runs the geofence code under Robolectric against the visit stub server and prints the results.
 * It writes the API credentials into the same "geofence_prefs" file that GeoNotificationManager
 * uses. It stores a circle and a polygon and delivers an ENTER for the circle. After granting fine
 * location, it delivers a DWELL for the polygon. It waits on the log text between steps, because
 * the visit calls complete in the background. Finally it prints the log file, the posted
 * notifications, the stored presence flags and the stored credentials.
 */
package com.renretec.cordova.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.location.Geofence;

import example.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Example, not a test: does the host's part for the geofence part under Robolectric, with
 * stubs/visit_server.py as the server, and prints what happened. It writes the API credentials
 * (with an access token the stub never issued), stores a circle and a polygon through
 * GeoNotificationManager, then delivers to ReceiveTransitionsReceiver an ENTER for the circle and a
 * DWELL for the polygon, as Play services would. Inputs (system properties):
 * circle=lat,lng,radius; polygon=lat,lng;lat,lng;...; dwell=lat,lng (the current location).
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {

    /**
     * Splits on commas and parses each part, so "51.5,-0.12,150" gives {51.5, -0.12, 150.0}. A
     * part that is not a number throws NumberFormatException.
     */
    private static double[] numbers(String text) {
        return Arrays.stream(text.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    @Test
    public void run() throws Exception {
        // The values are latitude, longitude and radius in metres, the unit that GeoNotification
        // compares against the result of Location.distanceBetween.
        double[] circleInput = numbers(System.getProperty("circle", "51.5007,-0.1246,150"));
        // Vertices are separated by ";" and each vertex is "lat,lng". The default has four
        // vertices, so the polygon counts as polygonal, which needs at least three.
        String[] polygonInput = System.getProperty("polygon",
                "51.5028,-0.1203;51.5028,-0.1189;51.5038,-0.1189;51.5038,-0.1203").split(";");
        // The default dwell point (51.5033, -0.1196) lies between the default polygon's latitudes
        // 51.5028 and 51.5038 and its longitudes -0.1203 and -0.1189.
        double[] dwell = numbers(System.getProperty("dwell", "51.5033,-0.1196"));
        Context context = GeofenceTestSupport.context();

        // The client id and secret given to the stub match those written into the credentials
        // below.
        try (StubServer stub = new StubServer("visit_server.py", "example-app", "example-secret")) {
            // commit writes synchronously, so the receiver reads these credentials when the first
            // transition arrives. Both URLs point at the stub's root.
            context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE).edit()
                    .putString("api_credentials", "{\"apiUrl\":\"" + stub.url("") + "\",\"platformUrl\":\""
                            + stub.url("") + "\",\"accessToken\":\"never-issued\",\"refreshToken\":\"example-refresh\","
                            + "\"clientId\":\"example-app\",\"clientSecret\":\"example-secret\"}")
                    .commit();
            GeoNotification circle = GeofenceTestSupport.circle("example-circle",
                    circleInput[0], circleInput[1], (float) circleInput[2]);
            circle.notificationEnter = GeofenceTestSupport.notification(1, "Welcome to the circle",
                    Notification.Frequency.daily);
            // Latitude, longitude and radius stay 0 here. GeoNotificationManager.toGeofence
            // derives the registered circle from the vertices.
            GeoNotification polygon = new GeoNotification();
            polygon.id = "example-polygon";
            polygon.vertices = new ArrayList<>();
            for (String vertex : polygonInput) {
                polygon.vertices.add(numbers(vertex));
            }
            polygon.notificationEnter = GeofenceTestSupport.notification(2, "Inside the polygon",
                    Notification.Frequency.unlimited);
            GeoNotificationManager manager = new GeoNotificationManager(context, new Logger(context));
            manager.addGeoNotifications(List.of(circle, polygon));

            // The ENTER comes at the circle's centre. A circle that is not yet marked inside is
            // handled as a confirmed ENTER by the receiver.
            GeofenceTestSupport.deliver(Geofence.GEOFENCE_TRANSITION_ENTER, circle.id,
                    GeofenceTestSupport.location(circleInput[0], circleInput[1]));
            GeofenceTestSupport.awaitLog("sendVisitEvent ENTER response code: 200");

            // Fine location is granted only now, just before the DWELL, whose handling asks for
            // the current location.
            shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            GeofenceTestSupport.dwell(polygon.id, GeofenceTestSupport.location(dwell[0], dwell[1]));
            // The stored copy is read back, because the local polygon object is not updated. Only
            // when it is marked inside does the example wait for that log text with a following
            // line, plus 300 ms, before reading the log.
            if (manager.getGeoNotification(polygon.id).isUserInside) {
                GeofenceTestSupport.awaitLog("sendVisitEvent ENTER response code: 200\n[");
                Thread.sleep(300);
            }

            System.out.println("== Log file\n" + GeofenceTestSupport.logText());
            NotificationManager notifications =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            System.out.println("== Notifications posted");
            for (android.app.Notification shown : shadowOf(notifications).getAllNotifications()) {
                System.out.println(shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
            }
            System.out.println("== Presence flags");
            // The flags printed are the stored ones from the manager, not the fields of the local
            // objects.
            for (GeoNotification geofence : List.of(circle, polygon)) {
                System.out.println(geofence.id + " inside: " + manager.getGeoNotification(geofence.id).isUserInside);
            }
            System.out.println("== Stored credentials\n"
                    + context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE).getString("api_credentials", ""));
        }
    }
}
