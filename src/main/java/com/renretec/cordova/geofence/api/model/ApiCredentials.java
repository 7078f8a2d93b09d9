package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;

/**
 * API credentials, written by the app as JSON under "api_credentials" in "geofence_prefs".
 */
public class ApiCredentials {
  @Expose
  String apiUrl;

  @Expose
  String platformUrl;

  @Expose
  String accessToken;

  @Expose
  String refreshToken;

  @Expose
  String clientId;

  @Expose
  String clientSecret;

  public String getApiUrl() {
    return apiUrl;
  }

  public String getPlatformUrl() {
    return platformUrl;
  }

  public String getAccessToken() {
    return accessToken;
  }

  /**
   * Only the two tokens have setters; the URLs and client ID and secret keep the values that were
   * read in.
   */
  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }
}
