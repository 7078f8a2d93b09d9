/*
 * Reads the access_token and refresh_token keys of a token response into two fields with getters;
 * a key absent from the JSON leaves its getter returning null.
 */
package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the OAuth2 token response.
 */
public class PostRefreshTokenResponse {
  @SerializedName("access_token")
  @Expose
  String accessToken;

  @SerializedName("refresh_token")
  @Expose
  String refreshToken;

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }
}
