/*
 * Handles the geofence broadcasts from Play services. Each broadcast first resends the visits
 * queued in pending_visits, then reads the GeofencingEvent. For each triggering geofence it loads
 * the stored entry through GeoNotificationManager and passes confirmed transitions to
 * TransitionsReceiverUtil. A DWELL is checked only after the current location is known.
 */
package com.renretec.cordova.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.renretec.cordova.geofence.GeoNotification.EventType;
import com.renretec.cordova.geofence.api.ConiqApi;
import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the geofence transitions that Play services delivers for the geofences that
 * GeoNotificationManager registered.
 */
public class ReceiveTransitionsReceiver extends BroadcastReceiver {

    /**
     * Callback with the current location; the DWELL branch passes one to
     * TransitionsReceiverUtil.requestCurrentLocation.
     */
    public interface OnLocationFoundListener {
        void onLocationFound(Location location);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger logger = new Logger(context);
        // The queue is retried on every broadcast, even one whose event turns out to be broken.
        sendPendingVisitEvents(context, logger);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            logger.log(Log.ERROR, "Geofencing event error: "
                    + (event == null ? "no event" : event.getErrorCode()));
            return;
        }
        // One transition type applies to all the geofences in this event.
        int transition = event.getGeofenceTransition();
        logger.log(Log.DEBUG, "Geofence transition: " + TransitionsReceiverUtil.getTransitionType(transition));

        GeoNotificationManager manager = new GeoNotificationManager(context, logger);
        GeoNotificationNotifier notifier = new GeoNotificationNotifier(context);
        for (Geofence geofence : event.getTriggeringGeofences()) {
            GeoNotification geoNotification = manager.getGeoNotification(geofence.getRequestId());
            // A geofence that Play services still reports but that is no longer stored is only
            // logged.
            if (geoNotification == null) {
                logger.log(Log.WARN, "Geofence not stored: " + geofence.getRequestId());
                continue;
            }
            TransitionsReceiverUtil.logGeofenceEvent(geoNotification, transition, logger);
            // ENTER counts only for circles not already marked inside. A polygon's registered
            // circle is larger than the polygon, so entering the circle does not yet mean entering
            // the polygon.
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

    /**
     * Resends the visits queued in pending_visits; each is removed once the server accepts it.
     */
    private static void sendPendingVisitEvents(Context context, Logger logger) {
        List<PostVisitRequest> pending = VisitsUtil.getPendingVisitRequests(context, logger);
        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);
        // Nothing is sent when the queue is empty or no credentials are stored.
        if (pending.isEmpty() || apiCredentials == null) {
            return;
        }
        ConiqApi api;
        try {
            api = new ConiqApi(apiCredentials);
        } catch (IllegalArgumentException e) {
            logger.log(Log.ERROR, "sendPendingVisitEvents exception: " + e.getMessage());
            return;
        }
        // Each request is sent asynchronously, so the callbacks may run after onReceive has
        // returned.
        for (PostVisitRequest request : pending) {
            api.sendVisitEvent(request, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    logger.log(Log.DEBUG, "sendPendingVisitEvent "
                            + request.getVisitType() + " response code: " + response.code());
                    // Only a 2xx response removes the request. Other codes and failed calls leave
                    // it queued for the next broadcast.
                    if (response.isSuccessful()) {
                        VisitsUtil.removePendingVisitRequest(context, request, logger);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    logger.log(Log.ERROR, "sendPendingVisitEvent failed " + t.getMessage());
                }
            });
        }
    }
}
