/*
 * Carries the client ID, client secret, grant type and refresh token that a token request sends.
 * @SerializedName maps each field to its snake_case JSON key, e.g. clientId to client_id.
 */
package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the OAuth2 token request.
 */
public class PostRefreshTokenRequest {
  @SerializedName("client_id")
  @Expose
  String clientId;

  @SerializedName("client_secret")
  @Expose
  String clientSecret;

  @SerializedName("grant_type")
  @Expose
  String grantType;

  @SerializedName("refresh_token")
  @Expose
  String refreshToken;

  public PostRefreshTokenRequest(
      String clientId, String clientSecret, String grantType, String refreshToken) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    // None of the four values is checked, and Gson by default leaves null fields out of the JSON.
    this.grantType = grantType;
    this.refreshToken = refreshToken;
  }
}
