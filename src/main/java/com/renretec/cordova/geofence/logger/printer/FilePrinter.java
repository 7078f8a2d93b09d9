/*
 * Appends each formatted log line to the configured file, either directly or as a task on the
 * config's executor. Each write builds a LogMessage, formats it with the config's formatter, opens
 * the file for appending, writes one line and closes it.
 */
package com.renretec.cordova.geofence.logger.printer;

import com.renretec.cordova.geofence.logger.LogConfig;
import com.renretec.cordova.geofence.logger.LogMessage;
import com.renretec.cordova.geofence.logger.MessageFactory;
import com.renretec.cordova.geofence.logger.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FilePrinter implements Printer {
    private LogConfig logConfig;

    public FilePrinter(LogConfig logConfig) {
        this.logConfig = logConfig;
    }

    @Override
    public void println(final int logType, final String tag, final String message) {
        // With no executor the write finishes before println returns.
        if (logConfig.getBackgroundExecutor() != null) {
            runInBackground(() -> writeLog(logType, tag, message));
        } else {
            writeLog(logType, tag, message);
        }
    }

    public void writeLog(int logType, String tag, String message) {
        LogMessage logMessage = MessageFactory.createLogMessage(logType, tag, message);
        String messageString = logConfig.getFormatter().format(logMessage);

        // The file is opened for each message, so no handle stays open between calls.
        File file = FileUtil.getFile(logConfig.getFilePath(), logConfig.getFileName());
        FileWriter writer = null;

        try {
            // true selects append mode, so existing lines are kept.
            writer = new FileWriter(file, true);
            writer.append(messageString);
            writer.append(System.getProperty("line.separator"));
        } catch (IOException e) {
            // Write failures are printed and swallowed; the caller never learns the line was lost.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // flush and close run even after a failed append, and a failure here is also
                    // only printed.
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void runInBackground(Runnable runnable) {
        // Returns without running the task when no executor is set; println checks this first, so
        // that path is not reached from there.
        if (logConfig.getBackgroundExecutor() == null) return;

        logConfig.getBackgroundExecutor().execute(() -> {
            // Catching here keeps a failing write, such as a formatter exception, from escaping
            // into the executor's thread.
            try {
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
