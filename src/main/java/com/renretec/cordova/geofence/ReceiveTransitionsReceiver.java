package com.renretec.cordova.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.renretec.cordova.geofence.GeoNotification.EventType;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that Play services delivers for the geofences that
 * GeoNotificationManager registered.
 */
public class ReceiveTransitionsReceiver extends BroadcastReceiver {

    public interface OnLocationFoundListener {
        void onLocationFound(Location location);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger logger = new Logger(context);
        TransitionsReceiverUtil.sendPendingVisitEvents(context, logger);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            logger.log(Log.ERROR, "Geofencing event error: "
                    + (event == null ? "no event" : event.getErrorCode()));
            return;
        }
        int transition = event.getGeofenceTransition();
        logger.log(Log.DEBUG, "Geofence transition: " + TransitionsReceiverUtil.getTransitionType(transition));

        GeoNotificationManager manager = new GeoNotificationManager(context, logger);
        GeoNotificationNotifier notifier = new GeoNotificationNotifier(context);
        for (Geofence geofence : event.getTriggeringGeofences()) {
            GeoNotification geoNotification = manager.getGeoNotification(geofence.getRequestId());
            if (geoNotification == null) {
                logger.log(Log.WARN, "Geofence not stored: " + geofence.getRequestId());
                continue;
            }
            TransitionsReceiverUtil.logGeofenceEvent(geoNotification, transition, logger);
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                    && !geoNotification.isUserInside && !geoNotification.isPolygonal()) {
                TransitionsReceiverUtil.onConfirmedTransitionEvent(context, manager, notifier,
                        geoNotification, EventType.ENTER, logger);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && geoNotification.isUserInside) {
                TransitionsReceiverUtil.onConfirmedTransitionEvent(context, manager, notifier,
                        geoNotification, EventType.LEAVE, logger);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                TransitionsReceiverUtil.requestCurrentLocation(context,
                        location -> TransitionsReceiverUtil.onDwellLocationReceived(context, manager,
                                notifier, geoNotification, location, logger), logger);
            }
        }
    }
}
