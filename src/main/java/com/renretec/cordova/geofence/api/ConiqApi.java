/*
 * Sends visit events to the URL from apiCredentials.getApiUrl, and the RetrofitGenerator
 * interceptor stamps a JSON content type, version 3.0 and a bearer token onto each request. Both
 * send methods enqueue the call asynchronously and report through the caller's Callback.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public class ConiqApi extends RetrofitGenerator {
  public ConiqApi(ApiCredentials apiCredentials) {
    super(apiCredentials);
    // Must follow super so apiCredentials is set, since getApiUrl reads it; the builder must exist
    // before getApiEndpoints is first used.
    initRetrofit();
  }

  public void sendVisitEvent(PostVisitRequest postVisitRequest, Callback<ResponseBody> callback) {
    getApiEndpoints().sendVisit(postVisitRequest).enqueue(callback);
  }

  /**
   * Packs the type, date and id list into a PostVisitRequest, where idList becomes geofences, then
   * delegates to the other overload.
   */
  public void sendVisitEvent(
      String visitType, String onDate, List<String> idList, Callback<ResponseBody> callback) {
    PostVisitRequest postVisitRequest = new PostVisitRequest(visitType, onDate, idList);
    sendVisitEvent(postVisitRequest, callback);
  }

  @Override
  protected String getApiUrl() {
    return apiCredentials.getApiUrl();
  }

  @Override
  protected Map<String, String> getRequestHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("x-api-version", "3.0");
    // The token is read when the headers map is built, which happens once, on the first
    // getApiEndpoints call, so later token changes on apiCredentials don't reach this instance.
    headers.put("Authorization", "Bearer " + apiCredentials.getAccessToken());

    return headers;
  }
}
