/*
 * Turns geofence transitions into visit reports and user notifications. A one-off current location
 * is fetched so a dwell event can be checked against the geofence shape. A confirmed enter or
 * leave is reported to the server, recorded as presence, and then shown as a notification if its
 * frequency rule allows it. The last notification date for each geofence is kept as a "yyyy-MM-dd"
 * string in "geofence_prefs" under the keys id + "_enter" and id + "_exit". showNotification
 * writes these dates and the frequency check reads them. Failed visit posts are queued through
 * VisitsUtil, and a 401 triggers a token refresh and a resend.
 */
package com.renretec.cordova.geofence;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.renretec.cordova.geofence.GeoNotification.EventType;
import com.renretec.cordova.geofence.api.ConiqApi;
import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TransitionsReceiverUtil {
    /**
     * ENTER gets a "NOT " prefix when the user is already inside or the geofence is polygonal, and
     * EXIT gets it when the user is not inside. Any other code, such as DWELL, logs nothing. For
     * example, ENTER on id "a" with the user outside and a non-polygonal fence logs "RECORDED:
     * ENTER a".
     */
    static void logGeofenceEvent(GeoNotification geoNotification, int eventType, Logger logger){
        String eventTypeName = "";
        String prefix = "";
        if (eventType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            eventTypeName = "ENTER ";
            prefix = geoNotification.isUserInside || geoNotification.isPolygonal() ? "NOT " : "";
        } else if (eventType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            eventTypeName = "EXIT ";
            prefix = !geoNotification.isUserInside ? "NOT " : "";
        } else {
            return;
        }

        eventTypeName = eventTypeName.concat(geoNotification.id);
        logger.log(Log.DEBUG, prefix.concat("RECORDED: ").concat(eventTypeName));
    }

    static void requestCurrentLocation(Context context,
        ReceiveTransitionsReceiver.OnLocationFoundListener onLocationFoundListener, Logger logger) {
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);

        // The request goes ahead if either fine or coarse permission is granted. Only when both
        // are missing does it log and return, and the listener is then never called.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            logger.log(Log.ERROR, "requestCurrentLocation: Permissions NOT granted.");
            return;
        }
        // Passes no cancellation token. A null location and a failed task are only logged, so in
        // both cases the listener receives no callback.
        locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    if (location == null){
                        logger.log(Log.DEBUG, "Current location == null");
                        return;
                    }
                    logger.log(Log.DEBUG,"Current location lat:" + location.getLatitude() + " lng:" + location.getLongitude());
                    if (onLocationFoundListener != null) {
                        onLocationFoundListener.onLocationFound(location);
                    }
                })
                .addOnFailureListener(exception ->
                        logger.log(Log.DEBUG,"getCurrentLocation " + exception.getMessage()));
    }

    static void onDwellLocationReceived(Context context,
        GeoNotificationManager geoNotificationManager, GeoNotificationNotifier notifier,
        GeoNotification geoNotification, Location location, Logger logger)
    {
        // Only a change of state confirms a transition: a user marked outside whose location lies
        // in the geofence becomes ENTER, and a user marked inside whose location lies outside
        // becomes LEAVE. A location that agrees with the stored state does nothing.
        if (!geoNotification.isUserInside && geoNotification.containsLocation(location, logger)){
            onConfirmedTransitionEvent(context, geoNotificationManager, notifier,
                    geoNotification, EventType.ENTER, logger);
        } else if (geoNotification.isUserInside && !geoNotification.containsLocation(location, logger)){
            onConfirmedTransitionEvent(context, geoNotificationManager, notifier,
                    geoNotification, EventType.LEAVE, logger);
        }
    }

    static void onConfirmedTransitionEvent(Context context,
        GeoNotificationManager geoNotificationManager, GeoNotificationNotifier notifier,
        GeoNotification geoNotification, EventType eventType, Logger logger)
    {
        // The server report is asynchronous and starts first. Presence is stored next, and the
        // notification is shown last.
        sendVisitEventToServer(context, eventType.name(), geoNotification.id, logger);
        geoNotificationManager.setPresenceInGeofence(geoNotification.id, eventType == EventType.ENTER,false);
        showNotification(context, notifier, geoNotification, eventType, logger);
    }

    private static void showNotification(Context context, GeoNotificationNotifier notifier,
         GeoNotification geoNotification, EventType eventType, Logger logger)
    {
        SharedPreferences prefs = context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE);
        // Formats in the default time zone. The string must use the same pattern as
        // isFrequencyAllowingNewNotification, because the daily and once checks compare the stored
        // strings directly.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(new Date());

        boolean shouldShowNotification = isFrequencyAllowingNewNotification(prefs, geoNotification, eventType, logger);
        // Used only for the debug log. It is "" when the matching notification is missing.
        Object frequency = eventType == EventType.ENTER ?
                (geoNotification.notificationEnter != null ? geoNotification.notificationEnter.frequency : "") :
                (geoNotification.notificationExit != null ? geoNotification.notificationExit.frequency : "");
        logger.log(Log.DEBUG,"frequency: " + frequency + " shouldShowNotification: " + shouldShowNotification);

        switch (eventType) {
            case ENTER:
                if (geoNotification.notificationEnter != null && shouldShowNotification) {
                    notifier.notify(geoNotification.notificationEnter,"enter", logger);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The date is written only after a notification is actually posted, so a
                    // suppressed or missing notification leaves the frequency window unchanged.
                    // commit writes synchronously.
                    editor.putString(geoNotification.id + "_enter", today);
                    editor.commit();
                }
                break;
            case LEAVE:
                if (geoNotification.notificationExit != null && shouldShowNotification) {
                    notifier.notify(geoNotification.notificationExit,"exit", logger);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(geoNotification.id + "_exit", today);
                    editor.commit();
                }
                break;
        }
    }

    /**
     * Decides from the stored last date and the notification's frequency. It returns true when the
     * matching notification is missing, but showNotification then skips it anyway because of its
     * own null check. For example, with daily and a stored date equal to today the result is
     * false, and with once it is true only while no date has ever been stored.
     */
    private static boolean isFrequencyAllowingNewNotification(SharedPreferences prefs,
              GeoNotification geoNotification, EventType eventType, Logger logger)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(new Date());
        String lastNotificationDate = "";
        Notification.Frequency frequency = Notification.Frequency.unlimited;

        switch (eventType) {
            case ENTER:
                if (geoNotification.notificationEnter == null){
                    return true;
                }
                lastNotificationDate = prefs.getString(geoNotification.id + "_enter", "");
                frequency = geoNotification.notificationEnter.frequency;
                break;
            case LEAVE:
                if (geoNotification.notificationExit == null){
                    return true;
                }
                lastNotificationDate = prefs.getString(geoNotification.id + "_exit", "");
                frequency = geoNotification.notificationExit.frequency;
                break;
        }
        
        logger.log(Log.DEBUG,"lastNotificationDate: " + lastNotificationDate + ", today: " + today);

        switch (frequency) {
            case disabled:
                return false;
            case daily:
                // Allows at most one notification per calendar day in the default time zone.
                return lastNotificationDate.isEmpty() || !lastNotificationDate.equals(today);
            case weekly:
                if (lastNotificationDate.isEmpty()) {
                    return true;
                }
                // A stored date that cannot be parsed counts as allowing a notification. The same
                // holds for the monthly case.
                try {
                    Date d1 = formatter.parse(lastNotificationDate);
                    Date d2 = formatter.parse(today);
                    return !isTheSameWeek(d1, d2);
                } catch (Exception e) {
                    return true;
                }
            case monthly:
                if (lastNotificationDate.isEmpty()) {
                    return true;
                }
                try {
                    Date d1 = formatter.parse(lastNotificationDate);
                    Date d2 = formatter.parse(today);
                    return !isTheSameMonth(d1, d2);
                } catch (Exception e) {
                    return true;
                }
            case once:
                // Once a date is stored for this geofence and event, this notification is never
                // shown again until the preference is cleared.
                return lastNotificationDate.isEmpty();
            case unlimited:
            default:
                return true;
        }
    }

    /**
     * Equal week numbers alone could match dates a year apart, and the seven-day bound rules that
     * out. Week numbering follows the default locale's calendar, including its first day of the
     * week.
     */
    private static boolean isTheSameWeek(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR) &&
               areWithinSevenDays(d1, d2);
    }

    // True when the dates are less than seven full days apart, so the hour a daylight-saving
    // fall-back adds between two midnights of one week still counts as the same week
    private static boolean areWithinSevenDays(Date date1, Date date2) {
        long time1 = date1.getTime();
        long time2 = date2.getTime();
        long differenceInMillis = Math.abs(time2 - time1);
        return differenceInMillis < 7 * 24 * 60 * 60 * 1000L;
    }

    /**
     * Compares the year as well as the month, so the same month in different years counts as
     * different.
     */
    private static boolean isTheSameMonth(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        int month1 = c1.get(Calendar.MONTH);
        int month2 = c2.get(Calendar.MONTH);
        int year1 = c1.get(Calendar.YEAR);
        int year2 = c2.get(Calendar.YEAR);
        return month1 == month2 && year1 == year2;
    }

    private static void sendVisitEventToServer(Context context, String visitType,
        String geofenceId, Logger logger)
    {
        sendVisitEventToServer(context, visitType, geofenceId, null, logger);
    }

    /**
     * A null visitDate means a new visit stamped with the current time, to the second, with a
     * numeric UTC offset. Retries pass finalVisitDate, so a resent or queued event keeps its
     * original time.
     */
    private static void sendVisitEventToServer(Context context, String visitType,
                String geofenceId, String visitDate, Logger logger)
    {
        logger.log(Log.DEBUG, "sendVisitEventToServer "
                + visitType + " " + geofenceId);

        // Without stored credentials the event is dropped rather than queued.
        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);
        if (apiCredentials == null){
            logger.log(Log.ERROR, "sendVisitEvent: API credentials not found.");
            return;
        }

        try {
            if(visitDate == null) {
                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                visitDate = df.format(date);
            }
            List<String> geofenceList = Arrays.asList(geofenceId);
            // A copy of visitDate is needed because the anonymous callback can only capture
            // effectively final locals.
            String finalVisitDate = visitDate;
            new ConiqApi(apiCredentials).sendVisitEvent(visitType,
                    visitDate, geofenceList, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    logger.log(Log.DEBUG, "sendVisitEvent "
                            + visitType + " response code: " + response.code());
                    // On 401 the whole method runs again after the token refresh, which reloads
                    // the credentials from preferences. Other non-success codes are only logged
                    // and are neither retried nor queued.
                    if(response.code() == 401) {
                        TokensUtil.refreshAccessToken(context, () -> sendVisitEventToServer(context,
                                visitType, geofenceId, finalVisitDate, logger), logger);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    logger.log(Log.ERROR, "sendVisitEvent "
                            + visitType + " failed " + t.getMessage());
                    // A transport failure queues the same type, date and geofence list for a later
                    // resend.
                    PostVisitRequest visitRequest = new PostVisitRequest(
                            visitType, finalVisitDate, geofenceList);
                    VisitsUtil.storePendingVisitRequest(context, visitRequest, logger);
                }
            });
        } catch (IllegalArgumentException e) {
            logger.log(Log.ERROR, "sendVisitEventToServer exception: " + e.getMessage());
        }
    }

    /**
     * Maps a transition code to a name for logging. Any code other than the three listed becomes
     * "UNKNOWN".
     */
    static String getTransitionType(int transition){
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_DWELL: return "DWELL";
            case Geofence.GEOFENCE_TRANSITION_ENTER: return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT: return "EXIT";
            default: return "UNKNOWN";
        }
    }
}
