package com.renretec.cordova.geofence.logger.util;

import com.renretec.cordova.geofence.logger.LogMessage;

import java.text.DateFormat;
import java.util.Formatter;

public class StringUtil {

	/**
	 * Formats the log messages following the given format.
	 * 
	 * <p>
	 * The format arguments are, in order: the formatted timestamp, the log level, the tag and the message.
	 * 
	 * @param format  the format
	 * @param dateFormat  the format used for the timestamp
	 * @param logMessage  the message to format
	 * @return  the formatted message
	 */
	public static String format(String format, DateFormat dateFormat, LogMessage logMessage) {
		StringBuilder str = new StringBuilder();
		// The Formatter writes into str, so str holds the finished text once format returns.
		Formatter fmt = new Formatter(str);
		// Exactly four arguments are passed, so a format that refers to a fifth argument throws
		// instead of printing it.
		fmt.format(format,
			dateFormat.format(logMessage.getTimestamp()), logMessage.getLogLevel(),
			logMessage.getTag(), logMessage.getMessage());
		
		return str.toString();
	}
}
