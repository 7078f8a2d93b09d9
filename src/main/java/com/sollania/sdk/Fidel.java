package com.sollania.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.view.EnterCardDetailsActivity;

import java.util.EnumSet;
import java.util.Set;

/**
 * The card-linking configuration that the host app sets, and its start: present() opens the
 * card-entry screen. The LinkResult comes back under LINK_RESULT in the result Intent and to the
 * linkingObserver.
 */
public final class Fidel {
    public enum CardScheme { VISA, MASTERCARD, AMERICAN_EXPRESS }

    public enum Country {
        UNITED_KINGDOM("GB"), UNITED_STATES("US"), CANADA("CA");

        /** ISO 3166-1 alpha-2 code. */
        public final String code;

        Country(String code) {
            this.code = code;
        }
    }

    public static final int LINK_CARD_REQUEST_CODE = 4711;
    public static final String LINK_RESULT = "com.sollania.sdk.LINK_RESULT";

    public static String apiKey;
    public static String programId;
    public static String companyName;
    public static String programName = "";
    public static String privacyUrl;
    public static String termsAndConditionsUrl;
    public static String deleteInstructions;
    public static Set<CardScheme> supportedCardSchemes = EnumSet.allOf(CardScheme.class);
    public static Country[] allowedCountries = Country.values();
    public static Country defaultSelectedCountry;
    public static boolean autoScan;
    public static Bitmap bannerImage;
    public static FidelCardLinkingObserver linkingObserver;
    /** Where the card is sent to be linked. */
    public static String baseUrl;

    private Fidel() {
    }

    public static void present(Activity activity) {
        activity.startActivityForResult(new Intent(activity, EnterCardDetailsActivity.class),
                LINK_CARD_REQUEST_CODE);
    }
}
