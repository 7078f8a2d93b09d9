/*
 * Links a card. deliverLaunch builds a JSON body from the stored API key and program ID plus the
 * card fields, then posts it with one shared OkHttp client. It turns the reply into a LinkResult
 * or an error message. Each outcome reaches the host through onLinkSuccess or onLinkError, posted
 * to the main looper from OkHttp's background thread. The host is held only weakly, so a host that
 * is gone when the reply arrives is skipped.
 */
package com.sollania.sdk.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollania.sdk.LinkResult;
import com.sollania.sdk.data.abstraction.CardLinkingHost;
import com.sollania.sdk.data.abstraction.CardLinkingLauncher;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the card with the program ID and the API key as JSON to the card server, off the main
 * thread, and calls the host back on the main thread.
 */
public final class CardLinker implements CardLinkingLauncher {

    // region Fields
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final String apiKey;
    private final String programId;
    private final String baseUrl;
    /**
     * OkHttp runs its callbacks on worker threads, so each call to the host is posted through this
     * main-looper Handler to reach the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // endregion

    // region Initializer
    public CardLinker(String apiKey, String programId, String baseUrl) {
        this.apiKey = apiKey;
        this.programId = programId;
        this.baseUrl = baseUrl;
    }
    // endregion

    // region Methods
    @Override
    public void deliverLaunch(String cardNumber, int expMonth, int expYear, String countryCode,
                              WeakReference<CardLinkingHost> cardLinkingHost,
                              WeakReference<Context> contextWeakReference,
                              FidelCardLinkingObserver fidelCardLinkingObserver) {
        Request request;
        try {
            // With Android's org.json, putting a null value removes the key, so a null card field
            // is left out of the body.
            JSONObject card = new JSONObject()
                    .put("apiKey", apiKey)
                    .put("programId", programId)
                    .put("number", cardNumber)
                    .put("expMonth", expMonth)
                    .put("expYear", expYear)
                    .put("countryCode", countryCode);
            // A null or malformed baseUrl makes the builder throw a RuntimeException, which the
            // catch below turns into onLinkError instead of a crash.
            request = new Request.Builder().url(baseUrl).post(RequestBody.create(card.toString(), JSON)).build();
        } catch (JSONException | RuntimeException e) {
            reportError(cardLinkingHost, e.getMessage());
            return;
        }
        // enqueue returns at once, and one of the two callbacks runs later on an OkHttp thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reportError(cardLinkingHost, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed before the status is checked, so an error reply that is
                    // not JSON lands in the JSONException branch with its HTTP code.
                    JSONObject json = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) {
                        // An error reply uses its "message" field, falling back to text such as
                        // "HTTP 500".
                        reportError(cardLinkingHost, json.optString("message", "HTTP " + response.code()));
                        return;
                    }
                    // A success reply without an "id" throws JSONException here, so it is reported
                    // as an error, not as a result.
                    LinkResult result = toLinkResult(json);
                    // The result is built on the network thread and handed over on the main
                    // thread; the host is looked up there, so a host gone since the request is
                    // skipped.
                    mainHandler.post(() -> {
                        CardLinkingHost host = cardLinkingHost.get();
                        if (host != null) host.onLinkSuccess(result);
                    });
                } catch (JSONException e) {
                    reportError(cardLinkingHost, "HTTP " + response.code() + ": " + e.getMessage());
                }
            }
        });
    }

    private void reportError(WeakReference<CardLinkingHost> cardLinkingHost, String message) {
        // This uses the same weak-reference check as the success path: if the host is gone, the
        // message is dropped.
        mainHandler.post(() -> {
            CardLinkingHost host = cardLinkingHost.get();
            if (host != null) host.onLinkError(message);
        });
    }

    /**
     * Only "id" is required. Missing optional strings become null, a missing live becomes false,
     * and a missing expYear or expMonth becomes 0.
     */
    private static LinkResult toLinkResult(JSONObject card) throws JSONException {
        LinkResult result = new LinkResult(card.getString("id"));
        result.created = card.optString("created", null);
        result.updated = card.optString("updated", null);
        result.type = card.optString("type", null);
        result.scheme = card.optString("scheme", null);
        result.programId = card.optString("programId", null);
        result.live = card.optBoolean("live");
        result.firstNumbers = card.optString("firstNumbers", null);
        result.lastNumbers = card.optString("lastNumbers", null);
        result.expYear = card.optInt("expYear");
        result.expMonth = card.optInt("expMonth");
        result.expDate = card.optString("expDate", null);
        result.countryCode = card.optString("countryCode", null);
        result.accountId = card.optString("accountId", null);
        // Null when the key is absent or its value is not a JSON object.
        result.metaData = card.optJSONObject("metaData");
        return result;
    }
    // endregion
}
