/*
 * Robolectric tests for the card-entry screen, opened as a host app does it, through
 * Fidel.present. configure resets Fidel's static configuration before each test and sends every
 * request to a MockWebServer. Tests type into fields, pick a country in the RadioButtonSelector
 * dialog and click views. They then check texts, visibility, the delivered LinkResult and the JSON
 * sent. Fidel's settings are static, so a change made inside a test applies to every later open()
 * in that test until configure runs again.
 */
package com.sollania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollania.sdk.view.EnterCardDetailsActivity;
import com.sollania.sdk.view.ViewVisibilityUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EnterCardDetailsActivityTest {
    /**
     * December two years ahead is always in the future. The characters after the first five, the
     * "12 / " prefix, are later compared with the expYear sent to the server.
     */
    private static final String FUTURE_EXPIRY =
            CardUtils.formatExpiry(12, Calendar.getInstance().get(Calendar.YEAR) + 2);
    /**
     * Every LinkResult passed to Fidel.linkingObserver; deliveredResult uses it to check that
     * exactly one was reported.
     */
    private final List<LinkResult> observed = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private EnterCardDetailsActivity activity;

    @Before
    public void configure() {
        Fidel.apiKey = "pk_test_key";
        Fidel.programId = "program-1";
        Fidel.companyName = "Acme";
        Fidel.programName = "Rewards";
        Fidel.privacyUrl = "https://acme.example/privacy";
        Fidel.termsAndConditionsUrl = "https://acme.example/terms";
        Fidel.deleteInstructions = "writing to us";
        Fidel.supportedCardSchemes = EnumSet.allOf(Fidel.CardScheme.class);
        Fidel.allowedCountries = new Fidel.Country[] {Fidel.Country.UNITED_KINGDOM, Fidel.Country.CANADA};
        // With a null default, the first allowed country is selected, which is why "United
        // Kingdom" shows when the screen opens.
        Fidel.defaultSelectedCountry = null;
        Fidel.autoScan = false;
        Fidel.bannerImage = null;
        Fidel.linkingObserver = observed::add;
        // Every request the screen sends goes to this MockWebServer.
        Fidel.baseUrl = server.url("/cards").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Starts the screen the way the host app does, through Fidel. */
    private void open() {
        // Fidel.present starts the screen for result from a host activity. The recorded intent,
        // with the extras present adds, is then used to build the real screen, and idle runs any
        // work posted during creation.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fidel.present(host);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(EnterCardDetailsActivity.class, started).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Looks the dialog up by the fragment tag the screen uses; the result is null until the screen
     * shows the picker.
     */
    private DialogFragment countryPicker() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RadioButtonSelector");
    }

    private void pickCountry(int index) {
        AlertDialog dialog = (AlertDialog) countryPicker().getDialog();
        // Clicking a row fires the dialog's single-choice listener, which reports the index and
        // dismisses the dialog.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Besides reading the result, it checks that the screen is finishing and that the observer saw
     * exactly one result with the same id. Callers clear observed before each open() that should
     * deliver.
     */
    private LinkResult deliveredResult() {
        LinkResult result = shadowOf(activity).getResultIntent().getParcelableExtra(Fidel.LINK_RESULT);
        assertTrue(activity.isFinishing());
        assertEquals(1, observed.size());
        assertEquals(result.id, observed.get(0).id);
        return result;
    }

    private void fillValidForm(String cardNumber) {
        type(R.id.fdl_card_number_edit_text, cardNumber);
        type(R.id.fdl_expiration_date_edit_text, FUTURE_EXPIRY);
        // Row 0 is picked after a complete expiry, because a complete expiry opens the picker, and
        // pickCountry needs the dialog to exist.
        pickCountry(0);
        view(R.id.fdl_consent_text_checkbox).performClick();
    }

    /**
     * Polls up to 100 rounds of 50 ms, idling the main looper so that callbacks from network work
     * run, then fails if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.getAsBoolean()) fail("timed out");
    }

    @Test
    public void configErrorsAreDeliveredWhenTheScreenOpens() {
        // Each fault breaks one setting after configure has reset the rest. Opening the screen
        // must then finish it at once with the matching error code and a date.
        Runnable[] faults = {
            () -> Fidel.apiKey = "",
            () -> Fidel.programId = null,
            () -> Fidel.supportedCardSchemes = EnumSet.noneOf(Fidel.CardScheme.class),
            () -> Fidel.termsAndConditionsUrl = null,
            () -> Fidel.privacyUrl = "not a url",
            () -> Fidel.companyName = "A".repeat(101),
        };
        LinkResultErrorCode[] expected = {
            LinkResultErrorCode.MISSING_MANDATORY_INFO, LinkResultErrorCode.MISSING_MANDATORY_INFO,
            LinkResultErrorCode.MISSING_MANDATORY_INFO, LinkResultErrorCode.MISSING_MANDATORY_INFO,
            LinkResultErrorCode.INVALID_URL, LinkResultErrorCode.STRING_OVER_THE_LIMIT,
        };
        for (int i = 0; i < faults.length; i++) {
            configure();
            observed.clear();
            faults[i].run();
            open();
            LinkResult result = deliveredResult();
            assertEquals(expected[i], result.getError().errorCode);
            assertNotNull(result.getError().date);
        }
        // With only the United Kingdom allowed, a missing terms URL is not an error and the screen
        // stays open. In the fourth fault, where Canada is also allowed, the same gap is
        // MISSING_MANDATORY_INFO.
        configure();
        Fidel.allowedCountries = new Fidel.Country[] {Fidel.Country.UNITED_KINGDOM};
        Fidel.termsAndConditionsUrl = null;
        open();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cardNumberShowsSchemeAndErrorsAndMovesToExpiry() {
        open();
        // The digits are grouped in fours and the Visa icon is shown; a complete valid number
        // moves focus to the expiry field.
        type(R.id.fdl_card_number_edit_text, "4242424242424242");
        assertEquals("4242 4242 4242 4242", text(R.id.fdl_card_number_edit_text));
        ImageView icon = view(R.id.fdl_card_icon);
        assertEquals(R.drawable.fdl_ic_card_visa, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(visible(R.id.fdl_card_number_error_text_view));
        assertTrue(view(R.id.fdl_expiration_date_edit_text).isFocused());

        // Under the pk_test key, this number gets the test-card error message.
        type(R.id.fdl_card_number_edit_text, "4000056655665556");
        assertEquals(activity.getString(R.string.fdl_test_card_number_error_message), text(R.id.fdl_card_number_error_text_view));

        // Changed settings take effect only at the next open(), so the screen is reopened with
        // only Visa supported and a live key.
        Fidel.supportedCardSchemes = EnumSet.of(Fidel.CardScheme.VISA);
        Fidel.apiKey = "pk_live_key";
        open();
        type(R.id.fdl_card_number_edit_text, "5555555555554444");
        assertTrue(visible(R.id.fdl_card_number_error_text_view));
        assertEquals("Mastercard cards are not supported.", text(R.id.fdl_card_number_error_text_view));

        // A partial Visa number hides the error, while a complete one that fails the checksum
        // shows the default message.
        type(R.id.fdl_card_number_edit_text, "424242424242");
        assertFalse(visible(R.id.fdl_card_number_error_text_view));
        type(R.id.fdl_card_number_edit_text, "4242424242424241");
        assertTrue(visible(R.id.fdl_card_number_error_text_view));
        assertEquals(activity.getString(R.string.fdl_default_card_number_error_message), text(R.id.fdl_card_number_error_text_view));
    }

    @Test
    public void expiryIsCheckedAndACompleteOneOpensTheCountryPicker() {
        open();
        // "0120" is shown as "01 / 20", a past month, so the error appears and the picker stays
        // closed; only a complete, unexpired expiry opens it.
        type(R.id.fdl_expiration_date_edit_text, "0120");
        assertEquals("01 / 20", text(R.id.fdl_expiration_date_edit_text));
        assertTrue(visible(R.id.fdl_expiration_date_error_text_view));
        assertNull(countryPicker());

        type(R.id.fdl_expiration_date_edit_text, FUTURE_EXPIRY);
        assertFalse(visible(R.id.fdl_expiration_date_error_text_view));
        assertTrue(countryPicker().getDialog().isShowing());
    }

    @Test
    public void pickingCanadaSwitchesToTheNorthAmericanConsentText() {
        open();
        // The United Kingdom default gives the default consent text. Picking row 1, Canada in
        // allowedCountries order, switches to the North American text with the program name and
        // terms URL, and closes the picker.
        assertEquals("United Kingdom", text(R.id.fdl_country_text_view));
        String defaultText = text(R.id.fdl_consent_text_view);
        assertTrue(defaultText, defaultText.startsWith("By linking this card I allow your card network")
                && defaultText.contains("https://acme.example/privacy") && defaultText.endsWith("by writing to us."));

        type(R.id.fdl_expiration_date_edit_text, FUTURE_EXPIRY);
        pickCountry(1);
        assertEquals("Canada", text(R.id.fdl_country_text_view));
        assertFalse(countryPicker() != null && countryPicker().getDialog().isShowing());
        String northAmerican = text(R.id.fdl_consent_text_view);
        assertTrue(northAmerican, northAmerican.contains("the Rewards program of Acme: https://acme.example/terms.")
                && northAmerican.endsWith("I can stop this at any time by writing to us."));
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchConsentTextHasEveryArgument() {
        // Canada, the only allowed country, is selected on open, so the French North American text
        // is used; the delete instructions are inserted as configured, untranslated.
        Fidel.allowedCountries = new Fidel.Country[] {Fidel.Country.CANADA};
        open();
        assertEquals("J'autorise votre réseau de carte à transmettre le détail de mes paiements par carte afin de "
                + "participer au programme Rewards de Acme. J'accepte le programme Rewards et ses conditions : "
                + "https://acme.example/terms. La politique de confidentialité (https://acme.example/privacy) dit "
                + "comment Acme traite mes données. Je peux y mettre fin à tout moment en writing to us.",
                text(R.id.fdl_consent_text_view));
    }

    @Test
    @Config(qualifiers = "sv")
    public void swedishConsentTextHasEveryArgument() {
        // Before a number is typed, the text names the card network generically; typing a Visa
        // number replaces both mentions with "Visa".
        open();
        String rest = " dela uppgifter om de berättigade med Acme, så att de kan belönas. Acme behandlar mina "
                + "uppgifter enligt integritetspolicyn för Acme: https://acme.example/privacy. Jag kan avsluta detta "
                + "när som helst genom att writing to us.";
        assertEquals("Genom att koppla detta kort låter jag ditt kortnätverk följa mina kortbetalningar och ditt "
                + "kortnätverk" + rest, text(R.id.fdl_consent_text_view));
        type(R.id.fdl_card_number_edit_text, "4242424242424242");
        assertEquals("Genom att koppla detta kort låter jag Visa följa mina kortbetalningar och Visa" + rest,
                text(R.id.fdl_consent_text_view));
    }

    @Test
    public void backAndCloseDeliverUserCanceled() {
        // Both back and the close button finish the screen with USER_CANCELED; observed is cleared
        // in between so the second result can be counted.
        open();
        activity.onBackPressed();
        assertEquals(LinkResultErrorCode.USER_CANCELED, deliveredResult().getError().errorCode);

        observed.clear();
        open();
        view(R.id.fdl_action_bar_btn_close).performClick();
        assertEquals(LinkResultErrorCode.USER_CANCELED, deliveredResult().getError().errorCode);
    }

    @Test
    public void autoScanStartsTheScannerAndItsResultFillsTheForm() {
        Fidel.autoScan = true;
        open();
        // With autoScan on, the scanner starts after a delay that 150 ms of looper time covers.
        // Its intent must ask for the expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));

        // The scanned month and four-digit year fill the field as a two-digit month and year, and
        // the number is grouped as typed text is.
        CreditCard card = new CreditCard("4242424242424242", 3, 2031, null, null, null);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        idle();
        assertEquals("4242 4242 4242 4242", text(R.id.fdl_card_number_edit_text));
        assertEquals("03 / 31", text(R.id.fdl_expiration_date_edit_text));
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void bannerShowsWhenTheLinkButtonFits() {
        Fidel.bannerImage = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        open();
        // Window focus is given explicitly before the banner is checked.
        activity.onWindowFocusChanged(true);
        assertTrue(visible(R.id.fdl_top_banner));
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.fdl_banner_height),
                view(R.id.fdl_top_banner).getHeight());
        View linkButton = view(R.id.fdl_link_button_view);
        linkButton.setTranslationX(linkButton.getWidth() / 2f);
        assertFalse(ViewVisibilityUtils.isViewFullyVisible(linkButton));
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void bannerIsHiddenWhenTheLinkButtonDoesNotFit() {
        Fidel.bannerImage = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        open();
        activity.onWindowFocusChanged(true);
        assertEquals(View.GONE, view(R.id.fdl_top_banner).getVisibility());
    }

    @Test
    public void linkSendsTheCardAndDeliversTheServersResult() throws Exception {
        // A 201 with card JSON is parsed into the LinkResult the screen delivers.
        server.enqueue(new MockResponse().setResponseCode(201).setBody(new JSONObject()
                .put("id", "card-77").put("scheme", "visa").put("lastNumbers", "4242").put("live", false)
                .put("expYear", 2031).put("countryCode", "GB").toString()));
        open();
        fillValidForm("4242424242424242");
        // After fillValidForm sets number, expiry, country and consent, the button must be
        // clickable.
        assertTrue(view(R.id.fdl_link_button_view).isClickable());
        view(R.id.fdl_link_button_view).performClick();
        assertTrue(visible(R.id.fdl_link_button_progress_view));

        // Progress shows first, then the success icon and the toast. Another 1000 ms of looper
        // time lets the screen finish and deliver the result with RESULT_OK.
        await(() -> visible(R.id.fdl_link_button_success_icon));
        assertEquals("Card linked.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        LinkResult result = deliveredResult();
        assertEquals("card-77", result.id);
        assertEquals("4242", result.lastNumbers);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The sent JSON carries the number without spaces, expMonth 12, the four-digit year, the
        // picked country GB, and the configured key and program.
        RecordedRequest request = server.takeRequest();
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("4242424242424242", sent.getString("number"));
        assertEquals(12, sent.getInt("expMonth"));
        assertEquals(FUTURE_EXPIRY.substring(5), String.valueOf(sent.getInt("expYear")));
        assertEquals("GB", sent.getString("countryCode"));
        assertEquals("pk_test_key", sent.getString("apiKey"));
        assertEquals("program-1", sent.getString("programId"));
    }

    @Test
    public void refusedLinkShowsTheServersMessageAndRestoresTheButton() throws Exception {
        // Canada is the only country, so no pick is needed and the request still carries "CA". The
        // 400 body's message becomes the toast, the button title returns, and the screen stays
        // open.
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"message\":\"Card expired\"}"));
        Fidel.allowedCountries = new Fidel.Country[] {Fidel.Country.CANADA};
        open();
        type(R.id.fdl_card_number_edit_text, "5555555555554444");
        type(R.id.fdl_expiration_date_edit_text, FUTURE_EXPIRY);
        view(R.id.fdl_consent_text_checkbox).performClick();
        view(R.id.fdl_link_button_view).performClick();

        await(() -> "Card expired".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(visible(R.id.fdl_link_button_title));
        assertFalse(activity.isFinishing());
        assertEquals("CA", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("countryCode"));
    }
}
