package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResult;

/**
 * The host app's callback; it receives every LinkResult: a linked card or an error.
 */
public interface FidelCardLinkingObserver {

    // region Methods
    void onCardLinkingResult(LinkResult linkResult);
    // endregion
}
