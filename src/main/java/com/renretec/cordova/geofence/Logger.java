package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.renretec.cordova.geofence.logger.ALog;
import com.renretec.cordova.geofence.logger.LogConfig;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every log line of the plugin goes through here to ALog: the console when the app is debuggable,
 * and always the log file in the app's files folder.
 */
public class Logger {
    static final String TAG = "GeofencePlugin";
    static final String LOG_FILE_NAME = "geofence.log";
    // One writer thread keeps the file's lines in the order they were logged.
    private static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static File logFile;

    public Logger(Context context) {
        File file = new File(context.getFilesDir(), LOG_FILE_NAME);
        // ALog is set up once per log file, which in an app means once per process.
        synchronized (Logger.class) {
            if (!file.equals(logFile)) {
                boolean debuggable =
                        (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                ALog.init(new LogConfig.Builder(file)
                        .setDebuggable(debuggable)
                        .backgroundExecutor(FILE_EXECUTOR)
                        .build());
                logFile = file;
            }
        }
    }

    public void log(int priority, String message) {
        ALog.logMessage(priority, TAG, message);
    }

    public void log(String message, Exception e) {
        ALog.logMessage(Log.ERROR, TAG, message + ": " + e.getMessage() + "\n" + Log.getStackTraceString(e));
    }
}
