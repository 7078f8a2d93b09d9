/*
 * Declares the two POST calls the Retrofit clients make, each relative path being resolved against
 * the base URL the RetrofitGenerator subclass supplies.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.PostRefreshTokenRequest;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface ApiEndpoints {

  /**
   * The Gson converter serializes the request body and parses the JSON reply into
   * PostRefreshTokenResponse.
   */
  @POST("oauth/v2/token")
  Call<PostRefreshTokenResponse> refreshToken(
      @Body PostRefreshTokenRequest postRefreshTokenRequest);

  /**
   * Returns the raw ResponseBody, so the caller reads or discards the reply itself.
   */
  @POST("app/customer/visit")
  Call<ResponseBody> sendVisit(@Body PostVisitRequest postVisitRequest);
}
