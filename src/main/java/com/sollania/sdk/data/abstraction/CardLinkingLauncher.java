/*
 * Declares one method that starts card linking from a card number, expiry and country code, with a
 * weakly referenced host and context and an observer.
 */
package com.sollania.sdk.data.abstraction;

import android.content.Context;

import java.lang.ref.WeakReference;

public interface CardLinkingLauncher {

    // region Methods
    void deliverLaunch(String cardNumber, int expMonth, int expYear, String countryCode, WeakReference<CardLinkingHost> cardLinkingHost, WeakReference<Context> contextWeakReference, FidelCardLinkingObserver fidelCardLinkingObserver);
    // endregion
}
