/*
 * Reads each setting from Fidel's static fields at call time, so every getter returns the current
 * value and the class keeps no state of its own. One instance serves as both the presenter and the
 * credentials source.
 */
package com.sollania.sdk.data;

import android.graphics.Bitmap;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.data.abstraction.CredentialsProvider;
import com.sollania.sdk.view.contract.CardLinkPresenter;

import java.util.Set;

/**
 * The configuration that the host app set on Fidel.
 */
public final class LinkingConfiguration implements CardLinkPresenter, CredentialsProvider {

    // region Methods
    @Override
    public String getApiKey() {
        return Fidel.apiKey;
    }

    @Override
    public String getProgramId() {
        return Fidel.programId;
    }

    @Override
    public Set<Fidel.CardScheme> getSupportedCardSchemes() {
        return Fidel.supportedCardSchemes;
    }

    @Override
    public Fidel.Country[] getAllowedCountries() {
        // Returns the array itself, so changes made through it change Fidel.allowedCountries too.
        return Fidel.allowedCountries;
    }

    @Override
    public Fidel.Country getDefaultCountry() {
        return Fidel.defaultSelectedCountry;
    }

    @Override
    public String getCompanyName() {
        return Fidel.companyName;
    }

    @Override
    public String getProgramName() {
        // Fidel starts this as the empty string, while the other text settings start as null.
        return Fidel.programName;
    }

    @Override
    public String getPrivacyUrl() {
        return Fidel.privacyUrl;
    }

    @Override
    public String getTermsAndConditionsUrl() {
        return Fidel.termsAndConditionsUrl;
    }

    @Override
    public String getDeleteInstructions() {
        return Fidel.deleteInstructions;
    }

    @Override
    public Bitmap getBannerBitmap() {
        return Fidel.bannerImage;
    }

    /** Test API keys link test cards only. */
    @Override
    public boolean isTestMode() {
        // A case-sensitive prefix match: "pk_test_abc" is test mode, while "pk_live_abc" and a
        // null key are not.
        return Fidel.apiKey != null && Fidel.apiKey.startsWith("pk_test_");
    }

    @Override
    public boolean isScanEnabled() {
        return Fidel.autoScan;
    }
    // endregion
}
