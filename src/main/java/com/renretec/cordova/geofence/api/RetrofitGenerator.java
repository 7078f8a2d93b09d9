/*
 * Base for the API clients: a subclass supplies a base URL and a header map, and this class builds
 * one ApiEndpoints service whose OkHttp interceptor adds those headers to every request. Subclass
 * constructors call initRetrofit, which puts getApiUrl into a Retrofit.Builder with a Gson
 * converter; the first getApiEndpoints call then builds the HTTP client and caches the service.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.Gson;
import com.renretec.cordova.geofence.api.model.ApiCredentials;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class RetrofitGenerator {
  /**
   * Null until initRetrofit runs; a getApiEndpoints call before that would throw
   * NullPointerException inside createService.
   */
  private Retrofit.Builder retrofitBuilder;
  private ApiEndpoints apiEndpoints;
  protected final ApiCredentials apiCredentials;

  public RetrofitGenerator(ApiCredentials apiCredentials) {
    this.apiCredentials = apiCredentials;
  }

  protected ApiEndpoints getApiEndpoints() {
    // Built once; getRequestHeaders is called only here, so the header values are fixed for the
    // life of this instance.
    if (this.apiEndpoints == null) {
      this.apiEndpoints = createService(retrofitBuilder, getRequestHeaders());
    }
    return this.apiEndpoints;
  }

  /**
   * Calls the abstract getApiUrl, so it belongs in the subclass constructor after super, once the
   * state that method reads is ready.
   */
  protected void initRetrofit() {
    initRetrofit(getApiUrl());
  }

  private void initRetrofit(String baseUrl) {
    retrofitBuilder =
        new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson.get()));
  }

  private ApiEndpoints createService(Retrofit.Builder builder, Map<String, String> headers) {
    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

    httpClientBuilder.addInterceptor(
        chain -> {
          Request original = chain.request();
          Request.Builder requestBuilder = original.newBuilder();

          for (String header : headers.keySet()) {
            // header() replaces any value the request already had for that name instead of adding
            // a second one.
            requestBuilder.header(header, headers.get(header));
          }
          Request request = requestBuilder.build();
          return chain.proceed(request);
        });

    return builder.client(httpClientBuilder.build()).build().create(ApiEndpoints.class);
  }

  protected abstract String getApiUrl();

  protected abstract Map<String, String> getRequestHeaders();
}
