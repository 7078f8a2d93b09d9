/*
 * Refreshes the saved API tokens. It reads the stored credentials, then asks the platform for new
 * tokens through an asynchronous Retrofit callback. Only a successful response that has a body
 * gets its tokens stored, marked as updated and followed by the caller's callback.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.util.Log;

import com.renretec.cordova.geofence.api.PlatformApi;
import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Refreshes the access token with the stored refresh token.
 */
class TokensUtil {

    /**
     * On success the new tokens are stored, "cnq_tokens_updated" is set and the callback runs.
     * Any other answer or a failure is only logged.
     */
    static void refreshAccessToken(Context context, Runnable callback, Logger logger) {
        // A null result ends the refresh here, and the callback is not run.
        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);
        if (apiCredentials == null) {
            logger.log(Log.ERROR, "refreshAccessToken: API credentials not found.");
            return;
        }
        new PlatformApi(apiCredentials).refreshToken(new Callback<PostRefreshTokenResponse>() {
            @Override
            public void onResponse(Call<PostRefreshTokenResponse> call,
                                   Response<PostRefreshTokenResponse> response) {
                logger.log(Log.DEBUG, "refreshAccessToken response code: " + response.code());
                // A non-2xx status or an empty body skips storing and the callback; only the
                // status code logged above records it.
                if (response.isSuccessful() && response.body() != null) {
                    // The tokens are stored and the flag is set before callback.run(), so the
                    // callback runs only after both steps.
                    VisitsUtil.storeApiCredentials(context, response.body());
                    VisitsUtil.setTokensUpdated(context, true);
                    callback.run();
                }
            }

            @Override
            public void onFailure(Call<PostRefreshTokenResponse> call, Throwable t) {
                // Network errors and response conversion errors arrive here, and the callback is
                // not run.
                logger.log(Log.ERROR, "refreshAccessToken failed " + t.getMessage());
            }
        });
    }
}
