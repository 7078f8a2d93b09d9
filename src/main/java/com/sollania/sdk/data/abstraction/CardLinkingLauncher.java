package com.sollania.sdk.data.abstraction;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public interface CardLinkingLauncher {

    // region Methods
    void deliverLaunch(String apiKey, int intentLaunchCode, int intentResultCode, String programId, WeakReference<CardLinkingHost> cardLinkingHost, WeakReference<AppCompatActivity> appCompatActivityWeakReference, FidelCardLinkingObserver fidelCardLinkingObserver);
    // endregion
}
