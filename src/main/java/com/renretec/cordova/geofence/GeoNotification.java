package com.renretec.cordova.geofence;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A geofence as the app gives it: a circle, or a polygon whose vertices are [latitude, longitude]
 * pairs, with its notifications and whether the user is marked inside it.
 */
public class GeoNotification {
    public enum EventType { ENTER, LEAVE }

    @Expose
    public String id;

    @Expose
    public double latitude;

    @Expose
    public double longitude;

    @Expose
    public float radius;

    @Expose
    public List<double[]> vertices;

    @Expose
    public int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;

    @Expose
    public Notification notificationEnter;

    @Expose
    public Notification notificationExit;

    @Expose
    public boolean isUserInside;

    public boolean isPolygonal() {
        return vertices != null && vertices.size() >= 3;
    }

    /**
     * A circle holds the location by its distance from the centre, a polygon by its vertices
     * (ray casting on latitude and longitude).
     */
    public boolean containsLocation(Location location, Logger logger) {
        boolean inside = false;
        if (isPolygonal()) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
                double[] a = vertices.get(i);
                double[] b = vertices.get(j);
                if ((a[0] > lat) != (b[0] > lat)
                        && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                    inside = !inside;
                }
            }
        } else {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude,
                    location.getLatitude(), location.getLongitude(), distance);
            inside = distance[0] <= radius;
        }
        logger.log(Log.DEBUG, "Location " + (inside ? "inside " : "outside ") + id);
        return inside;
    }
}
