/*
 * Drives the card-linking screen under Robolectric against the card stub server and prints what it
 * shows and what it returns. The example fills Fidel's static configuration and its
 * linkingObserver, then calls Fidel.present from a plain host Activity. It builds the started
 * screen from the Intent recorded by Robolectric, because Robolectric does not launch it. It fills
 * the fields, runs the main looper, answers the country picker if one is showing and presses Link.
 * It then polls until the observer fires, and compares the result with the one in the screen's
 * result Intent.
 */
package com.sollania.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollania.sdk.view.EnterCardDetailsActivity;

import example.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Example, not a test: a host app sets the configuration on Fidel and starts the card-entry screen
 * through it under Robolectric, with stubs/card_server.py as the card server; then it does what a
 * person would (types a card number and an expiry, picks a country, checks the consent box, presses
 * Link) and prints the consent text and the LinkResult that its observer received. Inputs (system
 * properties): card, expiry ("MM / YY"), country (UNITED_KINGDOM or CANADA).
 */
@RunWith(RobolectricTestRunner.class)
public class CardLinkingExample {
    /**
     * Set by the observer; the polling loop after the Link click waits for it to become non-null.
     */
    private LinkResult received;

    @Test
    public void run() throws Exception {
        String card = System.getProperty("card", "4242424242424242");
        // The default expiry is December, three years after the current year, in the format
        // CardUtils.formatExpiry produces.
        String expiry = System.getProperty("expiry",
                CardUtils.formatExpiry(12, Calendar.getInstance().get(Calendar.YEAR) + 3));
        // Any value other than an enum constant name makes valueOf throw IllegalArgumentException.
        Fidel.Country country = Fidel.Country.valueOf(System.getProperty("country", "CANADA"));

        // The API key and program id given to the stub match the Fidel settings below.
        try (StubServer stub = new StubServer("card_server.py", "pk_test_example", "example-program")) {
            Fidel.apiKey = "pk_test_example";
            Fidel.programId = "example-program";
            Fidel.companyName = "Example Co";
            Fidel.programName = "Example Rewards";
            Fidel.privacyUrl = "https://example.com/privacy";
            Fidel.termsAndConditionsUrl = "https://example.com/terms";
            Fidel.deleteInstructions = "writing to privacy@example.com";
            Fidel.allowedCountries = new Fidel.Country[] {Fidel.Country.UNITED_KINGDOM, Fidel.Country.CANADA};
            // Card requests go to the stub's /cards path instead of the real service.
            Fidel.baseUrl = stub.url("cards");
            // The observer is set before present, so it is in place when the screen reports its
            // result.
            Fidel.linkingObserver = result -> {
                received = result;
                System.out.println("Observer received a LinkResult");
            };

            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Fidel.present(host);
            // Robolectric records the startActivityForResult call without running the screen, so
            // the screen is built from that recorded Intent.
            Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
            EnterCardDetailsActivity screen =
                    Robolectric.buildActivity(EnterCardDetailsActivity.class, started).setup().get();

            ((EditText) screen.findViewById(R.id.fdl_card_number_edit_text)).setText(card);
            ((EditText) screen.findViewById(R.id.fdl_expiration_date_edit_text)).setText(expiry);
            // Running the queued main-looper work lets the screen react to the typed values, for
            // example by showing the country picker.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment picker = (DialogFragment)
                    screen.getSupportFragmentManager().findFragmentByTag("RadioButtonSelector");
            // The picker may not be there. When it is, the click uses the country's position in
            // allowedCountries, so CANADA is item 1.
            if (picker != null) {
                int index = Arrays.asList(Fidel.allowedCountries).indexOf(country);
                ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, index, index);
            }
            screen.findViewById(R.id.fdl_consent_text_checkbox).performClick();
            // The card field's error text is appended only while the error view is shown.
            System.out.println("Card number field: " + text(screen, R.id.fdl_card_number_edit_text)
                    + (screen.findViewById(R.id.fdl_card_number_error_text_view).isShown()
                    ? " (" + text(screen, R.id.fdl_card_number_error_text_view) + ")" : ""));
            System.out.println("Country: " + text(screen, R.id.fdl_country_text_view));
            System.out.println("Consent text: " + text(screen, R.id.fdl_consent_text_view));
            System.out.println("Link button clickable: " + screen.findViewById(R.id.fdl_link_button_view).isClickable());

            screen.findViewById(R.id.fdl_link_button_view).performClick();
            // Polls at most 100 times. Each time it sleeps 50 ms of real time for the stub's reply
            // and then idles the looper 50 ms, so it gives up after about 5 seconds.
            for (int i = 0; i < 100 && received == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // A further second of looper time lets the work posted after the result run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // Without a result, the latest toast is printed instead. Returning still closes the
            // stub through try-with-resources.
            if (received == null) {
                System.out.println("No LinkResult; the screen showed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                return;
            }
            // Reads the LinkResult the screen put into its result Intent under Fidel.LINK_RESULT.
            LinkResult inIntent = shadowOf(screen).getResultIntent().getParcelableExtra(Fidel.LINK_RESULT);
            System.out.println("LinkResult: " + (received.getError() != null
                    ? "error " + received.getError().errorCode + ": " + received.getError().message
                    : "id=" + received.id + " scheme=" + received.scheme + " firstNumbers=" + received.firstNumbers
                    + " lastNumbers=" + received.lastNumbers + " expiry=" + received.expMonth + "/" + received.expYear
                    + " countryCode=" + received.countryCode + " programId=" + received.programId
                    + " live=" + received.live + " created=" + received.created));
            // The ids are compared as strings, so two null ids count as equal ("null" equals
            // "null").
            System.out.println("Result Intent holds the same LinkResult: " + (inIntent != null
                    && String.valueOf(inIntent.id).equals(String.valueOf(received.id))));
        }
    }

    /**
     * The cast to TextView also covers EditText fields, since EditText extends TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
