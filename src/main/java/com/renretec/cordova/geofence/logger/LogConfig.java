/*
 * Logging settings fixed at build time through Builder: the log file's directory and name, a
 * formatter, an optional executor for file writes, and whether output also goes to the console.
 * ALog and FilePrinter read these getters on every message.
 */
package com.renretec.cordova.geofence.logger;

import com.renretec.cordova.geofence.logger.formatter.Formatter;
import com.renretec.cordova.geofence.logger.formatter.MessageFormatter;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class LogConfig {
    private final String filePath;
    private final String fileName;
    /**
     * Null unless set on the builder, in which case FilePrinter writes on the caller's thread.
     */
    private final ExecutorService backgroundExecutor;
    private final Formatter formatter;
    private final boolean debuggable;

    LogConfig(Builder builder) {
        this.filePath = builder.filePath;
        this.fileName = builder.fileName;
        this.debuggable = builder.debuggable;
        this.formatter = builder.formatter;
        this.backgroundExecutor = builder.backgroundExecutor;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static class Builder {
        /**
         * One MessageFormatter shared by every builder that sets no formatter.
         */
        private static final Formatter DEFAULT_FORMATTER = new MessageFormatter();
        private final String filePath;
        private final String fileName;
        private ExecutorService backgroundExecutor;
        private Formatter formatter = DEFAULT_FORMATTER;
        /**
         * Keeps messages off the Android log unless setDebuggable(true) is called.
         */
        private boolean debuggable = false;

        /**
         * Splits the file into directory and name; getParent returns null for a bare name such as
         * "app.log", and that null is stored as the path.
         */
        public Builder(File logFile) {
            filePath = logFile.getParent();
            fileName = logFile.getName();
        }

        public Builder formatter(Formatter formatter) {
            // A null argument replaces the default formatter rather than keeping it.
            this.formatter = formatter;
            return this;
        }

        public Builder backgroundExecutor(ExecutorService executorService) {
            this.backgroundExecutor = executorService;
            return this;
        }

        public Builder setDebuggable(boolean isDebuggable) {
            this.debuggable = isDebuggable;
            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
