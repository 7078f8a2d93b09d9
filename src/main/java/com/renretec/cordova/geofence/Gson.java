package com.renretec.cordova.geofence;

import com.google.gson.GsonBuilder;

/**
 * The one com.google.gson.Gson of the plugin. Only fields marked @Expose are read and written.
 */
public final class Gson {
    private static final com.google.gson.Gson GSON =
            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private Gson() {
    }

    public static com.google.gson.Gson get() {
        return GSON;
    }
}
