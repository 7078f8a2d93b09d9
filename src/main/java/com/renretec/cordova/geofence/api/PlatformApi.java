/*
 * Requests a new access token from the platform URL with the client id, secret and refresh token
 * held in apiCredentials. Unlike ConiqApi it adds no Authorization header; the credentials travel
 * in the request body instead.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenRequest;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Callback;

public class PlatformApi extends RetrofitGenerator {
  public PlatformApi(ApiCredentials apiCredentials) {
    super(apiCredentials);
    // Same order as ConiqApi: super first, so getPlatformUrl has credentials to read.
    initRetrofit();
  }

  public void refreshToken(Callback<PostRefreshTokenResponse> callback) {
    // The grant type is fixed to "refresh_token"; the result reaches the callback asynchronously,
    // and nothing here stores the returned tokens.
    PostRefreshTokenRequest tokenRequest =
        new PostRefreshTokenRequest(
            apiCredentials.getClientId(),
            apiCredentials.getClientSecret(),
            "refresh_token",
            apiCredentials.getRefreshToken());
    getApiEndpoints().refreshToken(tokenRequest).enqueue(callback);
  }

  @Override
  protected String getApiUrl() {
    return apiCredentials.getPlatformUrl();
  }

  @Override
  protected Map<String, String> getRequestHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("x-api-version", "3.0");
    return headers;
  }
}
