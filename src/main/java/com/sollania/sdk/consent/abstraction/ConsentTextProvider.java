package com.sollania.sdk.consent.abstraction;

import com.sollania.sdk.Region;

/**
 * Gives the consent text for a card scheme name, worded per Region.
 */
public interface ConsentTextProvider {

    // region Methods
    String getConsentText(String cardSchemeName, Region region);
    // endregion
}
