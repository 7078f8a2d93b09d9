/*
 * Forwards a message to the Android log at the priority matching its level.
 */
package com.renretec.cordova.geofence.logger.printer;

import android.util.Log;

public class ConsolePrinter implements Printer {

    @Override
    public void println(int logType, String tag, String message) {
        switch (logType) {
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            // Log.DEBUG, Log.ASSERT and any unknown value all print at debug level.
            default:
                Log.d(tag, message);
                break;
        }
    }
}
