/*
 * A plain mutable holder with a getter and a setter per field. Nothing is set at construction, so
 * each field, including the timestamp, stays null until its setter runs.
 */
package com.renretec.cordova.geofence.logger;

import java.util.Date;

/**
 * One log line before formatting: level name, tag, message and the time it was created.
 */
public class LogMessage {
    /**
     * Holds the level as a name string, not as the int Log priority.
     */
    private String logLevel;
    private String tag;
    private String message;
    private Date timestamp;

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
