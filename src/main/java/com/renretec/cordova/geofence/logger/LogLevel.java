/*
 * Maps an android.util.Log priority constant to its upper-case name, e.g. Log.WARN to "WARN".
 */
package com.renretec.cordova.geofence.logger;

import android.util.Log;

/**
 * Names of the android.util.Log priorities.
 */
public class LogLevel {

    public static String getLevelName(int logLevel) {
        switch (logLevel) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            // Any int outside the six Log priorities, such as 0, gets "UNKNOWN" instead of an
            // exception.
            default:
                return "UNKNOWN";
        }
    }
}
