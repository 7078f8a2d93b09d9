/*
 * Static helpers shared by the geofence Robolectric tests. They build GeoNotification,
 * Notification and Location values and inject transitions into ReceiveTransitionsReceiver as a
 * broadcast shaped like a Play services geofencing event. They then poll until the plugin's
 * asynchronous work shows up. Each poll idles the main looper so queued main-thread work runs, and
 * the log file written by Logger serves as the signal that background steps have finished.
 */
package com.renretec.cordova.geofence;

import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.mockito.MockedStatic;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Builds what Play services delivers, and waits for the plugin's background work (tests and example). */
final class GeofenceTestSupport {
    /**
     * The Robolectric application is the Context for every helper, so the files and preferences
     * read here are the ones the code under test writes.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only id, centre and radius are set; every other field keeps its GeoNotification default.
     */
    static GeoNotification circle(String id, double latitude, double longitude, float radius) {
        GeoNotification geoNotification = new GeoNotification();
        geoNotification.id = id;
        geoNotification.latitude = latitude;
        geoNotification.longitude = longitude;
        geoNotification.radius = radius;
        return geoNotification;
    }

    /**
     * The text is derived from the title: notification(7, "Welcome", once) gets the text "Welcome
     * text", which tests then check on the posted notification.
     */
    static Notification notification(int id, String title, Notification.Frequency frequency) {
        Notification notification = new Notification();
        notification.id = id;
        notification.title = title;
        notification.text = title + " text";
        notification.frequency = frequency;
        return notification;
    }

    /**
     * "fused" is only the provider name stored on the Location; no real provider is used.
     */
    static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** A transition as Play services delivers it to the receiver, with the extras fromIntent reads. */
    static void deliver(int transition, String id, Location triggering) {
        // A real Geofence is built and serialized because the geofence-list extra carries
        // serialized SafeParcelable byte arrays; the cast is needed because the builder returns
        // the Geofence interface.
        Geofence geofence = new Geofence.Builder().setRequestId(id)
                .setCircularRegion(triggering.getLatitude(), triggering.getLongitude(), 100)
                .setTransitionTypes(transition).setLoiteringDelay(1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        // The keys are those of a Play services geofencing event. A gms_error_code of -1 means no
        // error; unknownGeofenceAndErrorEventsAreSkipped sends 1000 instead to reach the error
        // path.
        context().sendBroadcast(new Intent(context(), ReceiveTransitionsReceiver.class)
                .putExtra("gms_error_code", -1)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", triggering));
        // Idling the main looper runs the receiver now. Work it hands to other threads may still
        // be running when deliver returns, which is why callers wait with await or awaitLog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A DWELL whose current location, asked of Play services, is the given fix. */
    static void dwell(String id, Location fix) throws InterruptedException {
        // Play services is replaced just for this delivery: getCurrentLocation on the mocked
        // client completes at once with fix.
        FusedLocationProviderClient client = mock(FusedLocationProviderClient.class);
        when(client.getCurrentLocation(anyInt(), any())).thenReturn(Tasks.forResult(fix));
        // The static mock lasts only for the try block; once the block ends, calls to
        // LocationServices reach the real class again.
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
            services.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class)))
                    .thenReturn(client);
            deliver(Geofence.GEOFENCE_TRANSITION_DWELL, id, fix);
        }
        // This waits for the line the plugin logs after reading the current location, which shows
        // that DWELL handling received the mocked fix.
        awaitLog("Current location lat:" + fix.getLatitude());
    }

    /**
     * Polls up to 100 rounds with a 50 ms sleep each, about 5 seconds in all, idling the main
     * looper before every check; on timeout it fails with the given description.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * A missing log file reads as empty text, so awaitLog keeps polling until the first line is
     * written; an I/O error becomes an AssertionError and fails the test.
     */
    static String logText() {
        try {
            File file = new File(context().getFilesDir(), Logger.LOG_FILE_NAME);
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This matches a substring, so "RECORDED: ENTER g1" also matches inside "NOT RECORDED: ENTER
     * g1"; callers that need to tell them apart must check separately.
     */
    static void awaitLog(String text) throws InterruptedException {
        await(() -> logText().contains(text), "log line " + text);
    }

    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private GeofenceTestSupport() {
    }
}
