/*
 * Static logging front end: init stores a LogConfig and creates a console and a file printer, and
 * logMessage then sends each message to the file and, when debuggable, also to the Android log.
 * Until init has run, each logMessage call is silently dropped.
 */
package com.renretec.cordova.geofence.logger;

import com.renretec.cordova.geofence.logger.printer.ConsolePrinter;
import com.renretec.cordova.geofence.logger.printer.FilePrinter;
import com.renretec.cordova.geofence.logger.printer.Printer;

public class ALog {
    private static LogConfig sLogConfig;
    private static Printer sConsolePrinter;
    private static Printer sFilePrinter;

    public static void init(LogConfig logConfig) {
        sLogConfig = logConfig;
        sConsolePrinter = new ConsolePrinter();
        // Calling init again replaces all three fields, so later messages go to the new
        // configuration's file.
        sFilePrinter = new FilePrinter(logConfig);
    }

    public static void logMessage(final int logLevel, final String tag, final String message) {
        if (!isInitialized()) return;

        if (sLogConfig.isDebuggable()) {
            sConsolePrinter.println(logLevel, tag, message);
        }
        sFilePrinter.println(logLevel, tag, message);
    }

    public static boolean isInitialized() {
        return !(sLogConfig == null ||
                sFilePrinter == null ||
                sConsolePrinter == null
        );
    }
}
