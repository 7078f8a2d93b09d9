package com.sollania.sdk.view.contract;

import android.widget.TextView;

import com.sollania.sdk.Region;

public interface CardTypeStyler {

    // region Methods
    /** Shows the consent text for the card type and region. */
    void style(TextView consentTextView, String cardTypeName, Region region);
    // endregion
}
