/*
 * Declares one callback that hands a LinkResult to the given FidelCardLinkingObserver.
 */
package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResult;

public interface LinkResultListener {

    // region Methods
    void deliverResult(LinkResult linkResult, FidelCardLinkingObserver fidelCardLinkingObserver);
    // endregion
}
