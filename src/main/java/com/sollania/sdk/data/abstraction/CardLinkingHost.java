package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResult;

/**
 * Receives the outcome of a card link: the parsed result on success or a message on error.
 */
public interface CardLinkingHost {

    // region Methods
    void onLinkSuccess(LinkResult linkResult);

    void onLinkError(String errorMessage);
    // endregion
}
