/*
 * Builds a LogMessage from a numeric level, tag and text, converting the level through
 * LogLevel.getLevelName and stamping the current time.
 */
package com.renretec.cordova.geofence.logger;

import java.util.Date;

public class MessageFactory {

    public static LogMessage createLogMessage(int logType, String tag, String message) {
        LogMessage logMessage = new LogMessage();
        logMessage.setLogLevel(LogLevel.getLevelName(logType));
        logMessage.setTag(tag);
        logMessage.setMessage(message);
        // Taken when this runs; with a background executor that is when FilePrinter's task runs,
        // not when ALog.logMessage was called.
        logMessage.setTimestamp(new Date());

        return logMessage;
    }

}
