/*
 * Wires up the card-entry activity. One LinkingConfiguration serves as presenter, credentials and
 * config source, and a LinkingValidator gets URL and text-length rules. Consent text, the card
 * linker, the result handler and the host's observer are then set on the activity's fields, which
 * stay unset until this runs.
 */
package com.sollania.sdk.di;

import android.util.Patterns;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.consent.ConsentTextFormatter;
import com.sollania.sdk.consent.abstraction.ConsentTextProvider;
import com.sollania.sdk.data.CardLinker;
import com.sollania.sdk.data.LinkResultHandler;
import com.sollania.sdk.data.LinkingConfiguration;
import com.sollania.sdk.validation.LinkingValidator;
import com.sollania.sdk.view.EnterCardDetailsActivity;

/**
 * Gives the card-entry screen its collaborators, built from the configuration set on Fidel.
 */
public final class ActivityRegistrar {
    static final int MAX_TEXT_LENGTH = 100;

    private ActivityRegistrar() {
    }

    public static void register(EnterCardDetailsActivity activity) {
        LinkingConfiguration config = new LinkingConfiguration();

        LinkingValidator validator = new LinkingValidator();
        validator.setCredentials(config);
        validator.setConfig(config);
        // Null or empty URLs pass; only a non-empty URL that fails Patterns.WEB_URL gives
        // INVALID_URL.
        validator.urlValidator = url -> url == null || url.isEmpty() || Patterns.WEB_URL.matcher(url).matches()
                ? null : LinkResultErrorCode.INVALID_URL;
        // Null passes, and exactly 100 characters pass, while 101 characters give
        // STRING_OVER_THE_LIMIT.
        validator.textValidator = text -> text != null && text.length() > MAX_TEXT_LENGTH
                ? LinkResultErrorCode.STRING_OVER_THE_LIMIT : null;
        validator.errorMessageFormat = "The %s is longer than " + MAX_TEXT_LENGTH + " characters.";

        ConsentTextProvider consentText = new ConsentTextFormatter(config, activity);
        activity.presenter = config;
        activity.configProvider = validator;
        activity.cardStyler = (consentTextView, cardTypeName, region) ->
                consentTextView.setText(consentText.getConsentText(cardTypeName, region));
        // The key, program ID and baseUrl are read once here, so changing Fidel after registration
        // does not reach this linker.
        activity.cardLinker = new CardLinker(config.getApiKey(), config.getProgramId(), Fidel.baseUrl);
        activity.resultHandler = new LinkResultHandler(activity);
        activity.linkingObserver = Fidel.linkingObserver;
    }
}
