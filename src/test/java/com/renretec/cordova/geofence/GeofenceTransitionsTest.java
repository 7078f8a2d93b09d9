/*
 * Robolectric tests for geofence transition handling. Each test builds a GeoNotificationManager
 * over the shared application context and registers geofences. It then delivers transitions
 * through GeofenceTestSupport and checks the inside flag, posted notifications and the plugin's
 * log file. Frequency rules are exercised by calling TransitionsReceiverUtil directly with a
 * stored last-shown stamp. The logger tests check line format, ordering, exception stacks, and
 * that MessageFormatter keeps each thread's timestamp apart.
 */
package com.renretec.cordova.geofence;

import static com.renretec.cordova.geofence.GeofenceTestSupport.awaitLog;
import static com.renretec.cordova.geofence.GeofenceTestSupport.circle;
import static com.renretec.cordova.geofence.GeofenceTestSupport.deliver;
import static com.renretec.cordova.geofence.GeofenceTestSupport.location;
import static com.renretec.cordova.geofence.GeofenceTestSupport.logText;
import static com.renretec.cordova.geofence.GeofenceTestSupport.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.renretec.cordova.geofence.logger.LogMessage;
import com.renretec.cordova.geofence.logger.MessageFactory;
import com.renretec.cordova.geofence.logger.formatter.MessageFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsTest {
    /**
     * Regex for the bracketed timestamp at the start of each log line: yyyy-MM-dd HH:mm:ss.SSS, a
     * closing bracket and one space.
     */
    private static final String LINE = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] ";
    /**
     * Each test instance gets its own Logger and manager, but all of them share one application
     * context.
     */
    private final Context CONTEXT = GeofenceTestSupport.context();
    private final Logger logger = new Logger(CONTEXT);
    private final GeoNotificationManager manager = new GeoNotificationManager(CONTEXT, logger);
    private final NotificationManager notifications =
            (NotificationManager) CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads back isUserInside from the stored GeoNotification, so it reflects what the receiver
     * saved for that id.
     */
    private boolean inside(String id) {
        return manager.getGeoNotification(id).isUserInside;
    }

    /**
     * Counts every notification posted so far, through Robolectric's shadow of
     * NotificationManager.
     */
    private int posted() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    @Test
    public void enterAndExitAreRecordedAndOnceNotifiesOnlyOnce() throws Exception {
        GeoNotification home = circle("g1", 51.5, -0.12, 100);
        home.notificationEnter = notification(7, "Welcome", Notification.Frequency.once);
        manager.addGeoNotifications(List.of(home));
        Location there = location(51.5, -0.12);

        // On the first ENTER the user was outside, so the event is recorded, isUserInside becomes
        // true, and the once notification is posted with its title and derived text.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "g1", there);
        awaitLog("DEBUG GeofencePlugin: RECORDED: ENTER g1");
        assertTrue(inside("g1"));
        assertEquals(1, posted());
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(shown).getContentTitle());
        assertEquals("Welcome text", shadowOf(shown).getContentText());

        // A second ENTER while already inside is logged as NOT RECORDED and changes nothing.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "g1", there);
        awaitLog("NOT RECORDED: ENTER g1");
        // This EXIT follows an ENTER, so it is recorded and clears the flag. The extra check that
        // no "NOT RECORDED: EXIT g1" line exists is needed because the awaited text would also
        // match inside that line.
        deliver(Geofence.GEOFENCE_TRANSITION_EXIT, "g1", there);
        awaitLog("RECORDED: EXIT g1");
        assertFalse(inside("g1"));
        assertFalse(logText().contains("NOT RECORDED: EXIT g1"));

        // Re-entering is recorded again, so the test waits on the inside flag, but the once
        // frequency keeps the posted count at 1.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "g1", there);
        GeofenceTestSupport.await(() -> inside("g1"), "second ENTER");
        assertEquals(1, posted());
    }

    @Test
    public void unknownGeofenceAndErrorEventsAreSkipped() throws Exception {
        // An id with no stored GeoNotification is only logged.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "nowhere", location(1, 1));
        awaitLog("Geofence not stored: nowhere");
        // A broadcast carrying only an error code is logged as an error and posts nothing.
        CONTEXT.sendBroadcast(new android.content.Intent(CONTEXT, ReceiveTransitionsReceiver.class)
                .putExtra("gms_error_code", 1000));
        awaitLog("Geofencing event error: 1000");
        assertEquals(0, posted());
    }

    @Test
    public void dwellFixInsidePolygonFiresEnterAndOutsideNothing() throws Exception {
        // DWELL handling asks for the current location, so fine location permission is granted
        // first.
        shadowOf((Application) CONTEXT).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoNotification square = new GeoNotification();
        square.id = "p1";
        // The square has corners from (10, 10) to (11, 11). p2 is a JSON copy of it, so both share
        // the polygon and enter notification and differ only in id.
        square.vertices = Arrays.asList(new double[] {10, 10}, new double[] {10, 11},
                new double[] {11, 11}, new double[] {11, 10});
        square.notificationEnter = notification(8, "In the square", Notification.Frequency.unlimited);
        GeoNotification outsideSquare = Gson.get().fromJson(Gson.get().toJson(square), GeoNotification.class);
        outsideSquare.id = "p2";
        manager.addGeoNotifications(List.of(square, outsideSquare));

        // The fix (10.5, 11.5) lies outside the square because 11.5 is greater than 11, so the
        // DWELL for p2 records nothing.
        GeofenceTestSupport.dwell("p2", location(10.5, 11.5));
        assertFalse(inside("p2"));
        // The fix (10.5, 10.5) lies inside, so the DWELL for p1 becomes an ENTER: the flag is set
        // and the unlimited notification is posted once. p2 stays outside because its DWELL was
        // never delivered with this fix.
        GeofenceTestSupport.dwell("p1", location(10.5, 10.5));
        GeofenceTestSupport.await(() -> inside("p1"), "ENTER from dwell");
        assertEquals(1, posted());
        assertFalse(inside("p2"));
    }

    @Test
    public void frequencyRules() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        Calendar yearAgoSameWeek = Calendar.getInstance();
        yearAgoSameWeek.add(Calendar.WEEK_OF_YEAR, -52);
        String today = day.format(new Date());

        // A null stamp means never shown: disabled still blocks, and once allows. Any stored stamp
        // blocks once, however old it is.
        assertEquals(false, notifies(Notification.Frequency.disabled, null));
        assertEquals(true, notifies(Notification.Frequency.once, null));
        assertEquals(false, notifies(Notification.Frequency.once, "2001-01-01"));
        // daily, weekly and monthly each block when the notification was last shown today.
        // yearAgoSameWeek is 52 weeks back and lastYear is the same month a year back, so these
        // checks also require that a matching week or month number in an earlier year counts as a
        // different period.
        assertEquals(false, notifies(Notification.Frequency.daily, today));
        assertEquals(true, notifies(Notification.Frequency.daily, day.format(yesterday.getTime())));
        assertEquals(false, notifies(Notification.Frequency.weekly, today));
        assertEquals(true, notifies(Notification.Frequency.weekly, day.format(yearAgoSameWeek.getTime())));
        // An unparseable stamp lets the notification through.
        assertEquals(true, notifies(Notification.Frequency.weekly, "not a date"));
        assertEquals(false, notifies(Notification.Frequency.monthly, today));
        assertEquals(true, notifies(Notification.Frequency.monthly, day.format(lastYear.getTime())));
        assertEquals(true, notifies(Notification.Frequency.unlimited, today));

        // isTheSameWeek is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method sameWeek = TransitionsReceiverUtil.class.getDeclaredMethod("isTheSameWeek", Date.class, Date.class);
        sameWeek.setAccessible(true);
        Calendar newYearsEve = Calendar.getInstance();
        newYearsEve.set(2025, Calendar.DECEMBER, 31);
        Calendar newYear = Calendar.getInstance();
        newYear.set(2026, Calendar.JANUARY, 2);
        Calendar nextNewYear = Calendar.getInstance();
        nextNewYear.set(2027, Calendar.JANUARY, 1);
        // The last day of a year and the second day of the next year count as the same week. That
        // second day and the first day of the following year do not, even though both fall in the
        // first days of a year.
        assertEquals(true, sameWeek.invoke(null, newYearsEve.getTime(), newYear.getTime()));
        assertEquals(false, sameWeek.invoke(null, newYear.getTime(), nextNewYear.getTime()));
    }

    /** A confirmed LEAVE with the exit notification's last stamp; true when it was shown. */
    private boolean notifies(Notification.Frequency frequency, String lastShown) {
        // The id includes the frequency and stamp, so each call registers its own geofence. A
        // notification id of posted() + 100 differs from ids already used, so a new post adds to
        // the count instead of replacing an earlier one.
        GeoNotification geofence = circle("f-" + frequency + lastShown, 0, 0, 10);
        geofence.notificationExit = notification(posted() + 100, "Bye", frequency);
        manager.addGeoNotifications(List.of(geofence));
        // The stamp is stored under "<id>_exit" in geofence_prefs. Passing null removes the key,
        // which is how the never-shown case is set up.
        CONTEXT.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE).edit()
                .putString(geofence.id + "_exit", lastShown).commit();
        int before = posted();
        // Calling the confirmed-transition step directly skips the broadcast, so the posted count
        // can be compared as soon as it returns.
        TransitionsReceiverUtil.onConfirmedTransitionEvent(CONTEXT, manager,
                new GeoNotificationNotifier(CONTEXT), geofence, GeoNotification.EventType.LEAVE, logger);
        return posted() > before;
    }

    @Test
    public void transitionLinesReachTheLogFileInOrder() throws Exception {
        manager.addGeoNotifications(List.of(circle("g5", 1, 1, 50)));
        // No credentials are stored, so sending the visit fails with the awaited error. That error
        // is the last of the four lines, and (?s) lets the surrounding .* span other lines while
        // the four must appear consecutively and in this order.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "g5", location(1, 1));
        awaitLog("sendVisitEvent: API credentials not found.");
        String log = logText();
        assertTrue(log, log.matches("(?s).*" + LINE + "DEBUG GeofencePlugin: Geofence transition: ENTER\n"
                + LINE + "DEBUG GeofencePlugin: RECORDED: ENTER g5\n"
                + LINE + "DEBUG GeofencePlugin: sendVisitEventToServer ENTER g5\n"
                + LINE + "ERROR GeofencePlugin: sendVisitEvent: API credentials not found.\n.*"));
    }

    @Test
    public void logErrorFormCarriesTheExceptionAndItsStack() throws Exception {
        // The two-argument form writes an ERROR line with the text and the exception's message,
        // followed by the exception's class and stack frames on the next lines.
        logger.log("getApiCredentials exception", new IllegalStateException("bad json"));
        awaitLog("java.lang.IllegalStateException: bad json\n\tat ");
        assertTrue(logText().matches("(?s).*" + LINE
                + "ERROR GeofencePlugin: getApiCredentials exception: bad json\njava.lang.IllegalStateException.*"));
    }

    @Test
    public void linesFormattedOnSeveralThreadsKeepTheirOwnTimes() throws Exception {
        // All four threads share one formatter; any state it shared between threads would show up
        // as a line carrying another thread's time.
        MessageFormatter formatter = new MessageFormatter();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> sameTimes = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // The timestamps are t times 40,000,000,000 ms (about 463 days) plus t times 3,723,001
            // ms (1 h 2 min 3 s 1 ms) apart, so every field of the formatted time, down to the
            // milliseconds, differs between threads.
            Date date = new Date(1_000_000_000_000L + t * 40_000_000_000L + t * 3_723_001L);
            // The expected text is formatted on the test thread before the worker is submitted,
            // with a formatter no worker uses.
            String expected = "[" + time.format(date) + "] DEBUG GeofencePlugin: line";
            sameTimes.add(threads.submit(() -> {
                LogMessage message = MessageFactory.createLogMessage(Log.DEBUG, Logger.TAG, "line");
                message.setTimestamp(date);
                for (int i = 0; i < 5000; i++) {
                    // Any one of the 5000 lines that differs makes this thread's future false.
                    if (!formatter.format(message).equals(expected)) return false;
                }
                return true;
            }));
        }
        // get waits for each worker and rethrows any exception it threw.
        for (Future<Boolean> sameTime : sameTimes) assertTrue(sameTime.get());
        threads.shutdown();
    }
}
