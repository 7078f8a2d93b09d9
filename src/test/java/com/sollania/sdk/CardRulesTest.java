/*
 * Robolectric tests for the SDK's card rules. They cover pattern matching, length and Luhn checks
 * and formatting in CardValidator, and expiry parsing in CardUtils. They also cover building
 * consent text from nested templates and localized strings, and Parcel round trips of LinkResult
 * with and without an error.
 */
package com.sollania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;

import com.sollania.sdk.consent.ConsentTextFormatter;
import com.sollania.sdk.consent.ConsentTextTemplate;
import com.sollania.sdk.data.LinkingConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    /**
     * The patterns are listed in this order.
     */
    private final CardValidator validator = new CardValidator(new CardPattern[] {
            CardValidator.VISA, CardValidator.MASTERCARD, CardValidator.AMEX, CardValidator.OTHER});

    @Test
    public void cardNumbersNeedTheirSchemesLengthAndLuhnAndTestModeOnlyTestCards() {
        // Partial input is accepted: "2" and "2720 99" can still become Mastercard numbers, while
        // "2721" cannot. Spaces are allowed, and empty input matches nothing.
        assertTrue(CardValidator.matchesPattern("2", CardValidator.MASTERCARD));
        assertTrue(CardValidator.matchesPattern("2720 99", CardValidator.MASTERCARD));
        assertFalse(CardValidator.matchesPattern("2721", CardValidator.MASTERCARD));
        assertTrue(CardValidator.matchesPattern("37", CardValidator.AMEX));
        assertFalse(CardValidator.matchesPattern("", CardValidator.VISA));

        // A valid number needs a known scheme, the right length and a correct Luhn checksum:
        // changing the last digit from 7 to 8 breaks the checksum, and the 13-digit prefix is
        // rejected.
        assertTrue(validator.isValid("4539 1488 0343 6467", false));
        assertFalse(validator.isValid("4539 1488 0343 6468", false));
        assertFalse(validator.isValid("4539148803436", false));
        assertTrue(validator.isValid("378282246310005", false));
        // In test mode a number that would otherwise be valid is refused, while 4242 4242 4242
        // 4242 passes.
        assertFalse(validator.isValid("4539148803436467", true));
        assertTrue(validator.isValid("4242 4242 4242 4242", true));

        // No error is shown while the number is incomplete at 15 digits; once a complete number
        // fails the checksum, the error shows.
        assertFalse(validator.showError("4539 1488 0343 646"));
        assertTrue(validator.showError("4539 1488 0343 6468"));
        // Input of 17 digits starting with 37 is cut to Amex's 15 and grouped 4-6-5.
        assertEquals("3782 822463 10005", validator.format("37828224631000599"));
    }

    @Test
    public void expiryBeforeTheCurrentMonthOrWithoutAValidMonthIsExpired() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        // The current month is not expired, while the same month a year earlier is. "13 / 40" has
        // no valid month and empty text has no month at all, so both count as expired.
        assertFalse(CardUtils.isExpired(CardUtils.formatExpiry(month, year)));
        assertTrue(CardUtils.isExpired(CardUtils.formatExpiry(month, year - 1)));
        assertFalse(CardUtils.isExpired(CardUtils.formatExpiry(1, year + 1)));
        assertTrue(CardUtils.isExpired("13 / 40"));
        assertTrue(CardUtils.isExpired(""));
        // digitsOnly turns "12 / 40" into "1240", and yearPart takes its last two digits, 40.
        assertEquals(40, CardUtils.toInt(CardUtils.yearPart(CardUtils.digitsOnly("12 / 40"))));
    }

    @Test
    public void consentTemplatesFillEveryPlaceholderInEachLanguageAndRegion() {
        // The outer slots are filled in the order parts were added: "a", then the nested text,
        // then "c". The nested arguments added after the nested template was attached still
        // appear, so build reads them at call time.
        ConsentTextTemplate outer = new ConsentTextTemplate("%1$s [%2$s] %3$s");
        ConsentTextTemplate nested = new ConsentTextTemplate("%1$s-%2$s");
        outer.addArgument("a");
        outer.addNestedText(nested);
        outer.addArgument("c");
        nested.addArgument("x");
        nested.addArgument("y");
        assertEquals("a [x-y] c", outer.build());

        Fidel.companyName = "Acme";
        Fidel.programName = "";
        Fidel.privacyUrl = "https://p.example";
        Fidel.termsAndConditionsUrl = "https://t.example";
        Fidel.deleteInstructions = "asking";
        // For each of three locales and every Region, the text must carry the card type, company,
        // privacy URL and delete instructions with no unfilled % placeholder. The terms URL
        // appears only for NORTH_AMERICA, and an empty programName must not leave a gap marker
        // behind.
        for (String language : new String[] {"en", "fr", "sv"}) {
            Configuration configuration = new Configuration();
            configuration.setLocale(new Locale(language));
            Context context = RuntimeEnvironment.getApplication().createConfigurationContext(configuration);
            ConsentTextFormatter formatter = new ConsentTextFormatter(new LinkingConfiguration(), context::getString);
            for (Region region : Region.values()) {
                String text = formatter.getConsentText("Visa", region);
                assertTrue(language + region + text, text.contains("Visa") && text.contains("Acme")
                        && text.contains("https://p.example") && text.contains("asking") && !text.contains("%"));
                assertEquals(region == Region.NORTH_AMERICA, text.contains("https://t.example"));
            }
        }
        // With delete instructions null and every string resource read as empty, the consent text
        // is empty.
        Fidel.deleteInstructions = null;
        assertEquals("", new ConsentTextFormatter(new LinkingConfiguration(), id -> "").getConsentText("Visa", Region.DEFAULT));
    }

    @Test
    public void linkResultSurvivesAParcelWithAndWithoutAnError() throws Exception {
        LinkResult card = new LinkResult("card-1");
        card.scheme = "visa";
        card.live = true;
        card.lastNumbers = "4242";
        card.expYear = 2031;
        card.metaData = new JSONObject().put("k", "v");
        LinkResult copy = roundTrip(card);
        assertEquals("card-1", copy.id);
        assertEquals("visa", copy.scheme);
        assertTrue(copy.live);
        assertEquals("4242", copy.lastNumbers);
        assertEquals(2031, copy.expYear);
        assertEquals("v", copy.metaData.getString("k"));
        assertNull(copy.getError());

        // The error constructor leaves id null; the error code, message and date all survive the
        // parcel.
        LinkResult canceled = roundTrip(new LinkResult(LinkResultErrorCode.USER_CANCELED, "canceled", "today"));
        assertEquals(LinkResultErrorCode.USER_CANCELED, canceled.getError().errorCode);
        assertEquals("canceled", canceled.getError().message);
        assertEquals("today", canceled.getError().date);
        assertNull(canceled.id);
    }

    private static LinkResult roundTrip(LinkResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinding to the start after writing is needed; otherwise CREATOR would read from the
        // end of the written data.
        parcel.setDataPosition(0);
        return LinkResult.CREATOR.createFromParcel(parcel);
    }
}
