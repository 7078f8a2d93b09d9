/*
 * Persists plugin state in the "geofence_prefs" shared preferences. A JSON list of pending visit
 * requests is kept under "pending_visits", and JSON API credentials under "api_credentials", both
 * serialized with Gson. Adding or removing a pending request reloads the whole list, edits it and
 * commits it back. The tokens-updated flag is stored in the default shared preferences instead.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class VisitsUtil {

    /**
     * Returns an empty list when the key is absent, the JSON cannot be parsed or Gson yields null.
     * This lets callers add to the result without a null check, and a corrupt value is replaced by
     * a fresh list on the next store.
     */
    static List<PostVisitRequest> getPendingVisitRequests(Context context, Logger logger){
        SharedPreferences prefs = getGeofencePreferences(context);
        List<PostVisitRequest> result = null;

        if (prefs.contains("pending_visits")) {
            Type type = new TypeToken<List<PostVisitRequest>>() {
            }.getType();
            try {
                result = Gson.get().fromJson(
                        prefs.getString("pending_visits",
                        "[]"), type);
            } catch (JsonSyntaxException | ClassCastException e) {
                logger.log("getPendingVisitRequests exception", e);
            }
        }
        return result == null ? new ArrayList<>() : result;
    }

    /**
     * The request is appended as is, so an equal request already in the queue ends up there twice.
     */
    static void storePendingVisitRequest(Context context,
         PostVisitRequest postVisitRequest, Logger logger)
    {
        List<PostVisitRequest> items = getPendingVisitRequests(context, logger);
        items.add(postVisitRequest);
        SharedPreferences.Editor editor = getGeofencePreferences(context).edit();
        editor.putString("pending_visits",Gson.get().toJson(items));
        editor.commit();
    }

    /**
     * Matching relies on PostVisitRequest.equals, and only the first equal entry is removed. It
     * returns false when the list is empty, no entry matches or the commit fails.
     */
    static boolean removePendingVisitRequest(Context context,
          PostVisitRequest postVisitRequest, Logger logger)
    {
        List<PostVisitRequest> items = getPendingVisitRequests(context, logger);
        if(items.isEmpty()) {
            return false;
        }
        boolean removed = items.remove(postVisitRequest);
        if(!removed) {
            logger.log(Log.DEBUG, "No matching request");
            return false;
        }
        SharedPreferences.Editor editor = getGeofencePreferences(context).edit();
        editor.putString("pending_visits",Gson.get().toJson(items));
        boolean result = editor.commit();
        logger.log(Log.INFO, "Pending visit request removed: " + result);
        return result;
    }

    /**
     * Returns null when the key is absent or cannot be parsed. Callers such as
     * sendVisitEventToServer treat null as meaning no credentials.
     */
    static ApiCredentials getApiCredentials(Context context, Logger logger) {
        SharedPreferences prefs = getGeofencePreferences(context);
        ApiCredentials result = null;
        if (prefs.contains("api_credentials")) {
            try {
                result = Gson.get().fromJson(
                        prefs.getString("api_credentials",
                        "{}"), ApiCredentials.class);
            } catch (JsonSyntaxException | ClassCastException e) {
                logger.log("getApiCredentials exception", e);
            }
        }
        return result;
    }

    /**
     * Replaces only the access and refresh tokens and keeps every other stored field. If the key
     * is absent, "{}" is parsed into an object with default field values before the tokens are
     * set.
     */
    static void storeApiCredentials(Context context, PostRefreshTokenResponse response){
        SharedPreferences prefs = getGeofencePreferences(context);
        ApiCredentials credentials = Gson.get().fromJson( prefs.getString(
                "api_credentials", "{}"),
                ApiCredentials.class);
        credentials.setAccessToken(response.getAccessToken());
        credentials.setRefreshToken(response.getRefreshToken());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("api_credentials",Gson.get().toJson(credentials));
        editor.commit();
    }

    /**
     * Writes to the default shared preferences rather than "geofence_prefs", so anything reading
     * this flag must look there.
     */
    static void setTokensUpdated(Context context, boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cnq_tokens_updated", value);
        editor.commit();
    }

    private static SharedPreferences getGeofencePreferences(Context context) {
        return context.getSharedPreferences(
            "geofence_prefs", Context.MODE_PRIVATE);
    }
}
