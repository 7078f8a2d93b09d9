/*
 * Single-method sink that ALog sends each message to, given a level, tag and text.
 */
package com.renretec.cordova.geofence.logger.printer;

public interface Printer {

    void println(int logType, String tag, String message);
}
