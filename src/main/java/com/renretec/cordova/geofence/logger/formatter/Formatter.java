/*
 * Contract for turning a log message of type T into text, exposing its pattern and date format.
 */
package com.renretec.cordova.geofence.logger.formatter;

import java.text.DateFormat;

public interface Formatter<T> {
    String getMessageFormat();

    DateFormat getDateFormat();

    String format(T logMessage);
}
