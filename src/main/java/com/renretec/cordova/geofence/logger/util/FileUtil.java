package com.renretec.cordova.geofence.logger.util;

import java.io.File;

public class FileUtil {

    /**
     * The log file; its folder is made when it is missing.
     */
    public static File getFile(String path, String name) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name);
    }
}
