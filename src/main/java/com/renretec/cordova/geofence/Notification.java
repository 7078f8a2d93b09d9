package com.renretec.cordova.geofence;

import com.google.gson.annotations.Expose;

/**
 * A notification of a geofence, as the app gives it; frequency limits how often it is shown.
 */
public class Notification {
    public enum Frequency { disabled, once, daily, weekly, monthly, unlimited }

    @Expose
    public int id;

    @Expose
    public String title;

    @Expose
    public String text;

    @Expose
    public Frequency frequency = Frequency.unlimited;
}
