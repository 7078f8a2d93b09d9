/*
 * Checks the credentials and the card-linking configuration, and returns the first problem found
 * as a LinkResultError, or null when every check passes. validate checks the API key, then the
 * program ID, then the config. The config checks cover supported schemes, allowed countries, the
 * terms URL for North American countries, URL validity and text lengths, and stop at the first
 * failure. Credentials and config come from setters and may stay null, which skips their checks.
 * The URL and length checks run only when the matching public validator is set.
 */
package com.sollania.sdk.validation;

import com.sollania.sdk.CardUtils;
import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.data.abstraction.ConfigProvider;
import com.sollania.sdk.data.abstraction.CredentialsProvider;
import com.sollania.sdk.data.abstraction.FieldValidator;
import com.sollania.sdk.view.contract.CardLinkPresenter;

import java.util.Arrays;
import java.util.Set;

// Performs all necessary validations and returns as result error the first one found
public final class LinkingValidator implements ConfigProvider {

    // region Fields
    private CredentialsProvider credentials;
    private CardLinkPresenter config;
    /**
     * These public fields are assigned from outside; leaving a validator null disables its whole
     * group of checks.
     */
    public FieldValidator urlValidator;
    public FieldValidator textValidator;
    /**
     * Used with String.format and one field name, so it needs exactly one %s. For example,
     * "company name" is inserted for an over-long company name.
     */
    public String errorMessageFormat;
    // endregion

    // region Methods
    private LinkResultError validateMandatory(String value, String valueName) {
        // Both null and empty strings fail; whitespace-only text counts as present.
        if (value == null || value.length() == 0) {
            String errorMsg = String.format("The %s is missing. Please provide a valid one.", valueName);
            return new LinkResultError(LinkResultErrorCode.MISSING_MANDATORY_INFO, errorMsg, CardUtils.currentTimestamp());
        } else {
            return null;
        }
    }

    private LinkResultError validateCredentials() {
        // With no credentials provider there is nothing to check. The API key is checked first, so
        // when both values are missing only the API key error is reported.
        if (credentials != null) {
            LinkResultError apiKeyErr = validateMandatory(credentials.getApiKey(), "API Key");
            if (apiKeyErr != null) {
                return apiKeyErr;
            } else {
                return validateMandatory(credentials.getProgramId(),"program ID");
            }
        } else {
            return null;
        }
    }

    private LinkResultError validateLength(String value, String field) {
        // Only STRING_OVER_THE_LIMIT becomes an error; any other code from textValidator is
        // treated as a pass.
        LinkResultErrorCode err = textValidator.validate(value);
        if (err == LinkResultErrorCode.STRING_OVER_THE_LIMIT) {
            String errMsg = String.format(errorMessageFormat, field);
            return new LinkResultError(err, errMsg, CardUtils.currentTimestamp());
        } else {
            return null;
        }
    }

    private LinkResultError validateConfig() {
        // A null config skips every config check, so validate returns only credential errors.
        if (config == null) {
            return null;
        }

        Set<Fidel.CardScheme> cardSchemes = config.getSupportedCardSchemes();
        // A null set and an empty set both fail.
        if (cardSchemes == null || cardSchemes.size() == 0) {
            String errMsg = "Please provide at least one supported card scheme.";
            return new LinkResultError(LinkResultErrorCode.MISSING_MANDATORY_INFO, errMsg, CardUtils.currentTimestamp());
        }

        if (config.getAllowedCountries() == null || config.getAllowedCountries().length == 0) {
            String errMsg = "Please provide at least one allowed country.";
            return new LinkResultError(LinkResultErrorCode.MISSING_MANDATORY_INFO, errMsg, CardUtils.currentTimestamp());
        }

        // The terms URL is required only when the allowed countries include CANADA or
        // UNITED_STATES. With a null terms URL, a list with neither country passes this check and
        // a list containing CANADA fails.
        if (config.getTermsAndConditionsUrl() == null && (config.getAllowedCountries().length == 0 || Arrays.asList(config.getAllowedCountries()).contains(Fidel.Country.CANADA) || Arrays.asList(config.getAllowedCountries()).contains(Fidel.Country.UNITED_STATES))) {
            String errMsg = "You have included a North American country in the list of allowed countries or you allow the user to select a North American country. For North American countries it is mandatory for you to provide the Terms and Conditions URL.";
            return new LinkResultError(LinkResultErrorCode.MISSING_MANDATORY_INFO, errMsg, CardUtils.currentTimestamp());
        }

        if (urlValidator != null) {
            // The privacy URL is checked before the terms URL. Only INVALID_URL stops validation;
            // any other code lets it continue.
            LinkResultErrorCode err = urlValidator.validate(config.getPrivacyUrl());
            if (err == LinkResultErrorCode.INVALID_URL) {
                String errMsg = "The Privacy URL is not valid. Please provide a valid one.";
                return new LinkResultError(err, errMsg, CardUtils.currentTimestamp());
            }

            err = urlValidator.validate(config.getTermsAndConditionsUrl());
            if (err == LinkResultErrorCode.INVALID_URL) {
                String errMsg = "The Terms and Conditions URL is not valid. Please provide a valid one.";
                return new LinkResultError(err, errMsg, CardUtils.currentTimestamp());
            }
        }

        if (textValidator != null) {
            // Lengths are checked in order: company name, program name, then delete instructions.
            // Only the first over-limit field is reported.
            LinkResultError result = validateLength(config.getCompanyName(), "company name");
            if (result != null) {
                return result;
            }

            result = validateLength(config.getProgramName(), "program name");
            if (result != null) {
                return result;
            }

            result = validateLength(config.getDeleteInstructions(), "delete instructions");
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    @Override
    public LinkResultError validate() {
        // Credential errors take precedence, so config problems are reported only once the
        // credentials pass.
        LinkResultError credentialsError = validateCredentials();
        if (credentialsError != null) {
            return credentialsError;
        }

        return validateConfig();
    }

    /**
     * validate reads the current credentials and config on each call; setting either to null turns
     * off its checks.
     */
    public void setCredentials(CredentialsProvider credentials) {
        this.credentials = credentials;
    }

    public void setConfig(CardLinkPresenter config) {
        this.config = config;
    }
    // endregion
}
