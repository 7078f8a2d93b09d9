package com.sollania.sdk.data;

import android.app.Activity;
import android.content.Intent;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.data.abstraction.LinkResultListener;

/**
 * Ends the card-entry screen with its result: in the result Intent under Fidel.LINK_RESULT and to
 * the host's observer.
 */
public final class LinkResultHandler implements LinkResultListener {

    // region Fields
    private final Activity activity;
    // endregion

    // region Initializer
    public LinkResultHandler(Activity activity) {
        this.activity = activity;
    }
    // endregion

    // region Methods
    @Override
    public void deliverResult(LinkResult linkResult, FidelCardLinkingObserver fidelCardLinkingObserver) {
        activity.setResult(linkResult.getError() == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra(Fidel.LINK_RESULT, linkResult));
        if (fidelCardLinkingObserver != null) {
            fidelCardLinkingObserver.onCardLinkingResult(linkResult);
        }
        activity.finish();
    }
    // endregion
}
