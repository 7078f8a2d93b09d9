/*
 * Read-only view of the linking configuration: schemes, country choices and default, consent-text
 * names and URLs, banner image, and test and scan flags. It has no setters, so the screen cannot
 * change configuration through it.
 */
package com.sollania.sdk.view.contract;

import android.graphics.Bitmap;

import com.sollania.sdk.Fidel;

import java.util.Set;

/**
 * The linking configuration as the card-entry screen reads it.
 */
public interface CardLinkPresenter {

    // region Methods
    Set<Fidel.CardScheme> getSupportedCardSchemes();

    Fidel.Country[] getAllowedCountries();

    Fidel.Country getDefaultCountry();

    String getCompanyName();

    String getProgramName();

    String getPrivacyUrl();

    String getTermsAndConditionsUrl();

    String getDeleteInstructions();

    Bitmap getBannerBitmap();

    boolean isTestMode();

    boolean isScanEnabled();
    // endregion
}
