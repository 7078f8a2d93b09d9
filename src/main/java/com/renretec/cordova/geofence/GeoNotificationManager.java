/*
 * Stores each geofence as JSON under "geofence_" plus its id in the "geofence_prefs" preferences,
 * and registers it with the Play services geofencing client. addGeoNotifications writes all
 * entries and then registers them with one PendingIntent aimed at ReceiveTransitionsReceiver. The
 * receiver later reads them back through getGeoNotification and updates the isUserInside flag
 * through setPresenceInGeofence. Polygons are registered as a circle that covers all their
 * vertices.
 */
package com.renretec.cordova.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Keeps the app's geofences as JSON in "geofence_prefs" and registers them with Play services,
 * which then delivers their transitions to ReceiveTransitionsReceiver.
 */
public class GeoNotificationManager {
    /**
     * Key of one stored geofence, for example "geofence_example-circle".
     */
    private static final String KEY_PREFIX = "geofence_";
    /**
     * A DWELL is reported only after 60 000 ms, that is 60 seconds, inside the registered circle.
     */
    private static final int LOITERING_DELAY_MS = 60000;
    private final Context context;
    private final Logger logger;
    private final SharedPreferences prefs;

    public GeoNotificationManager(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
        this.prefs = context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE);
    }

    public void addGeoNotifications(List<GeoNotification> geoNotifications) {
        SharedPreferences.Editor editor = prefs.edit();
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        for (GeoNotification geoNotification : geoNotifications) {
            // A geofence whose id is already stored is overwritten, including its isUserInside
            // flag.
            editor.putString(KEY_PREFIX + geoNotification.id, Gson.get().toJson(geoNotification));
            request.addGeofence(toGeofence(geoNotification));
        }
        // The entries are committed before registration, so they are already stored when the
        // receiver looks them up by request id.
        editor.commit();

        // Request code 0 with the same Intent gives the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT keeps it current. It is mutable because Play services adds the event
        // data to it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReceiveTransitionsReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Registration is asynchronous and its outcome is only logged. The stored entries stay
        // even when it fails.
        LocationServices.getGeofencingClient(context).addGeofences(request.build(), pendingIntent)
                .addOnSuccessListener(result ->
                        logger.log(Log.DEBUG, "Geofences registered: " + geoNotifications.size()))
                .addOnFailureListener(e ->
                        logger.log(Log.ERROR, "Geofences not registered: " + e.getMessage()));
    }

    /**
     * Returns null for an unknown id. Each call decodes a fresh object, so changes to it are lost
     * unless they are written back.
     */
    public GeoNotification getGeoNotification(String id) {
        String json = prefs.getString(KEY_PREFIX + id, null);
        return json == null ? null : Gson.get().fromJson(json, GeoNotification.class);
    }

    /**
     * Stores whether the user is inside the geofence; commit writes at once, else in the
     * background.
     */
    public void setPresenceInGeofence(String id, boolean isInside, boolean commit) {
        // Presence for an id that is not stored is ignored.
        GeoNotification geoNotification = getGeoNotification(id);
        if (geoNotification == null) {
            return;
        }
        geoNotification.isUserInside = isInside;
        SharedPreferences.Editor editor =
                prefs.edit().putString(KEY_PREFIX + id, Gson.get().toJson(geoNotification));
        if (commit) {
            editor.commit();
        } else {
            // apply writes to memory at once and to disk in the background.
            editor.apply();
        }
    }

    /**
     * A polygon is registered as the circle around its vertices' centre that holds them all, with
     * DWELL, since ENTER is not recorded for polygons.
     */
    private static Geofence toGeofence(GeoNotification geoNotification) {
        double latitude = geoNotification.latitude;
        double longitude = geoNotification.longitude;
        float radius = geoNotification.radius;
        int transitions = geoNotification.transitionType;
        if (geoNotification.isPolygonal()) {
            // The centre is the mean of the vertices. The default example square
            // (51.5028,-0.1203), (51.5028,-0.1189), (51.5038,-0.1189), (51.5038,-0.1203) gives
            // (51.5033, -0.1196).
            latitude = 0;
            longitude = 0;
            for (double[] vertex : geoNotification.vertices) {
                latitude += vertex[0] / geoNotification.vertices.size();
                longitude += vertex[1] / geoNotification.vertices.size();
            }
            float[] distance = new float[1];
            for (double[] vertex : geoNotification.vertices) {
                Location.distanceBetween(latitude, longitude, vertex[0], vertex[1], distance);
                // The radius becomes the larger of the stored radius (0 for a polygon built
                // without one) and the distance to the farthest vertex. All vertices therefore lie
                // inside the circle.
                radius = Math.max(radius, distance[0]);
            }
            transitions |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
        // The request id is the geofence id, which the receiver uses to look up the stored entry.
        return new Geofence.Builder()
                .setRequestId(geoNotification.id)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(LOITERING_DELAY_MS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }
}
