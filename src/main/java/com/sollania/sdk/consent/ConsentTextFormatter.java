/*
 * Builds the consent text shown for card linking from values on the config object and strings
 * fetched through the resources object. getConsentText reads the company name, privacy URL and
 * delete instructions once, and returns an empty string when the company name or the delete
 * instructions is null. Otherwise it picks the North America builders or the general builders by
 * region, then picks a builder by the resolved language id. Each builder fills a
 * ConsentTextTemplate with arguments in a fixed order, attaches nested templates for the privacy
 * part (and, in North America, the closing part), and returns build().
 */
package com.sollania.sdk.consent;

import com.sollania.sdk.R;
import com.sollania.sdk.Region;
import com.sollania.sdk.consent.abstraction.ConsentTextBuilder;
import com.sollania.sdk.consent.abstraction.ConsentTextProvider;
import com.sollania.sdk.view.contract.CardLinkPresenter;
import com.sollania.sdk.view.contract.CardLinkingView;

public final class ConsentTextFormatter implements ConsentTextProvider {

    // region Fields
    private CardLinkPresenter config;
    /**
     * config supplies company, program, URL and instruction values; resources supplies the
     * template strings, fallback network names and the resolved language id.
     */
    private CardLinkingView resources;
    // endregion

    // region Initializer
    public ConsentTextFormatter(CardLinkPresenter config, CardLinkingView resources) {
        this.config = config;
        this.resources = resources;
    }
    // endregion

    // region Methods
    private String buildConsentText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        // Only "fr" and "sv" get their own wording; any other id, including an unrecognised one,
        // uses the default builder.
        String languageId = resources.getString(R.string.fdl_resolved_language);
        if (languageId.equals("fr")) {
            return buildFrenchText(cardSchemeName, companyName, privacyLink, deleteInstr);
        } else if (languageId.equals("sv")) {
            return buildSwedishText(cardSchemeName, companyName, privacyLink, deleteInstr);
        } else {
            return buildDefaultText(cardSchemeName, companyName, privacyLink, deleteInstr);
        }
    }

    private String buildDefaultText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        // The scheme name is passed twice, then the company name. It falls back to the default
        // network string when null, so both slots get the same value.
        ConsentTextBuilder builder = new ConsentTextTemplate(resources.getString(R.string.fdl_default_consent_text));
        if (cardSchemeName == null) {
            cardSchemeName = resources.getString(R.string.fdl_default_card_network);
        }
        builder.addArgument(cardSchemeName);
        builder.addArgument(cardSchemeName);
        builder.addArgument(companyName);

        // The privacy sub-template takes the company name, then the privacy link. The delete
        // instructions are added after the nested text, so they follow it in argument order.
        ConsentTextBuilder subBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_default_privacy_text));
        subBuilder.addArgument(companyName);
        subBuilder.addArgument(privacyLink);

        builder.addNestedText(subBuilder);
        builder.addArgument(deleteInstr);
        return builder.build();
    }

    private String buildFrenchText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        ConsentTextBuilder builder = new ConsentTextTemplate(resources.getString(R.string.fdl_default_consent_text));
        // Unlike the default builder, the scheme name is passed only once here, followed by the
        // company name.
        builder.addArgument(cardSchemeName == null ? resources.getString(R.string.fdl_default_card_network) : cardSchemeName);
        builder.addArgument(companyName);

        ConsentTextBuilder subBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_default_privacy_text));
        subBuilder.addArgument(companyName);
        subBuilder.addArgument(privacyLink);
        // The French privacy sub-template takes the company name again after the link, giving it
        // three arguments instead of two.
        subBuilder.addArgument(companyName);

        builder.addNestedText(subBuilder);
        builder.addArgument(deleteInstr);
        return builder.build();
    }

    private String buildSwedishText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        ConsentTextBuilder builder = new ConsentTextTemplate(resources.getString(R.string.fdl_default_consent_text));
        if (cardSchemeName == null) {
            cardSchemeName = resources.getString(R.string.fdl_default_card_network);
        }
        builder.addArgument(cardSchemeName);
        builder.addArgument(cardSchemeName);
        builder.addArgument(companyName);

        ConsentTextBuilder subBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_default_privacy_text));
        // The Swedish privacy sub-template takes the company name twice before the link. The outer
        // arguments match the default builder.
        subBuilder.addArgument(companyName);
        subBuilder.addArgument(companyName);
        subBuilder.addArgument(privacyLink);

        builder.addNestedText(subBuilder);
        builder.addArgument(deleteInstr);
        return builder.build();
    }

    private String buildNorthAmericaText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        // In North America only "fr" has separate wording; every other language id uses the
        // default North America builder.
        String languageId = resources.getString(R.string.fdl_resolved_language);
        if (languageId.equals("fr")) {
            return buildNorthAmericaFrenchText(cardSchemeName, companyName, privacyLink, deleteInstr);
        } else {
            return buildNorthAmericaDefaultText(cardSchemeName, companyName, privacyLink, deleteInstr);
        }
    }

    private String buildNorthAmericaDefaultText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        ConsentTextBuilder builder = new ConsentTextTemplate(resources.getString(R.string.fdl_north_america_consent_text));
        builder.addArgument(cardSchemeName == null ? resources.getString(R.string.fdl_north_america_card_network) : cardSchemeName);
        // The program name is read once and used in two argument groups: scheme, program, company,
        // then program, company, terms URL.
        String programName = config.getProgramName();
        builder.addArgument(programName);
        builder.addArgument(companyName);

        builder.addArgument(programName);
        builder.addArgument(companyName);
        builder.addArgument(config.getTermsAndConditionsUrl());

        ConsentTextBuilder subBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_north_america_privacy_text));
        subBuilder.addArgument(companyName);
        subBuilder.addArgument(privacyLink);
        builder.addNestedText(subBuilder);

        // The delete instructions go into their own closing template, nested after the privacy
        // part, rather than being a plain argument as in the other regions.
        ConsentTextBuilder finalBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_north_america_end_text));
        finalBuilder.addArgument(deleteInstr);
        builder.addNestedText(finalBuilder);
        return builder.build();
    }

    private String buildNorthAmericaFrenchText(String cardSchemeName, String companyName, String privacyLink, String deleteInstr) {
        ConsentTextBuilder builder = new ConsentTextTemplate(resources.getString(R.string.fdl_north_america_consent_text));
        builder.addArgument(cardSchemeName == null ? resources.getString(R.string.fdl_north_america_card_network) : cardSchemeName);
        String programName = config.getProgramName();
        // French grammar depends on whether a program name exists. With program "Club" the
        // arguments are "au", "", " Club" and the definite article is "le ". With an empty name
        // they are "à", "notre ", "" and the article is "notre ". The space is prepended only when
        // a name exists, so the empty case adds no extra character.
        String preposition = programName.equals("") ? "à" : "au";
        String qualifier = programName.equals("") ? "notre " : "";
        String definiteArticle = programName.equals("") ? "notre " : "le ";
        if (!programName.equals("")) {
            programName = " " + programName;
        }

        builder.addArgument(preposition);
        builder.addArgument(qualifier);
        builder.addArgument(programName);
        builder.addArgument(companyName);

        builder.addArgument(definiteArticle);
        builder.addArgument(programName);
        builder.addArgument(config.getTermsAndConditionsUrl());

        ConsentTextBuilder subBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_north_america_privacy_text));
        // This sub-template takes the privacy link before the company name, the reverse of the
        // default North America order.
        subBuilder.addArgument(privacyLink);
        subBuilder.addArgument(companyName);
        builder.addNestedText(subBuilder);

        ConsentTextBuilder finalBuilder = new ConsentTextTemplate(resources.getString(R.string.fdl_north_america_end_text));
        finalBuilder.addArgument(deleteInstr);
        builder.addNestedText(finalBuilder);
        return builder.build();
    }

    @Override
    public String getConsentText(String cardSchemeName, Region region) {
        // These values are shared by whichever builder runs; privacyLink is not checked and may be
        // passed on as null.
        String companyName = config.getCompanyName();
        String privacyLink = config.getPrivacyUrl();
        String deleteInstr = config.getDeleteInstructions();

        // Only the company name and the delete instructions are required. If either is missing,
        // the result is an empty string rather than partial text.
        if (companyName == null || deleteInstr == null) {
            return "";
        }

        // Any region other than NORTH_AMERICA, including null, takes the language-based general
        // path.
        if (region == Region.NORTH_AMERICA) {
            return buildNorthAmericaText(cardSchemeName, companyName, privacyLink, deleteInstr);
        } else {
            return buildConsentText(cardSchemeName, companyName, privacyLink, deleteInstr);
        }
    }
    // endregion
}
