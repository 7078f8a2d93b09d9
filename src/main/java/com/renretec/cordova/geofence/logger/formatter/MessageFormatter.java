package com.renretec.cordova.geofence.logger.formatter;

import com.renretec.cordova.geofence.logger.LogMessage;
import com.renretec.cordova.geofence.logger.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MessageFormatter implements Formatter<LogMessage> {
    /**
     * Four placeholders, filled by StringUtil.format.
     */
    private static final String DEFAULT_MESSAGE_FORMAT = "[%s] %s %s: %s";
    /**
     * Static, so every MessageFormatter shares this one pattern; getDateFormat hands out a copy,
     * since a SimpleDateFormat can't format on several threads at once. Milliseconds are padded to
     * three digits.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public String getMessageFormat() {
        return DEFAULT_MESSAGE_FORMAT;
    }

    @Override
    public DateFormat getDateFormat() {
        return (DateFormat) DEFAULT_DATE_FORMAT.clone();
    }

    @Override
    public String format(LogMessage logMessage) {
        return StringUtil.format(getMessageFormat(), getDateFormat(), logMessage);
    }
}
