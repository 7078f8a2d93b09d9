/*
 * Collects a payment card number, expiry date, country and consent on one screen and hands them to
 * a card-linking launcher. onCreate wires watchers on the number and expiry fields; each edit
 * stores the latest value in the shared CardInputState and re-runs isFormValid, which makes the
 * link button clickable only when a supported, valid number, an unexpired seven-character expiry
 * and a checked consent box are all present. The number watcher picks a card icon, error text and
 * consent styling from the first pattern that matches, and moves focus to the expiry once the
 * number validates. Tapping link blocks input, shows a spinner and calls linkCard, after which
 * onLinkSuccess or onLinkError either delivers the result or restores the button. The close button
 * and back both report a USER_CANCELED result through the same result handler.
 */
package com.sollania.sdk.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.sollania.sdk.CardPattern;
import com.sollania.sdk.CardUtils;
import com.sollania.sdk.CardValidator;
import com.sollania.sdk.CountryDataSource;
import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.R;
import com.sollania.sdk.Region;
import com.sollania.sdk.data.abstraction.CardLinkingHost;
import com.sollania.sdk.data.abstraction.CardLinkingLauncher;
import com.sollania.sdk.data.abstraction.ConfigProvider;
import com.sollania.sdk.data.abstraction.CountryRepository;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.data.abstraction.LinkResultListener;
import com.sollania.sdk.di.ActivityRegistrar;
import com.sollania.sdk.view.adapter.CountryListAdapter;
import com.sollania.sdk.view.contract.CardLinkPresenter;
import com.sollania.sdk.view.contract.CardLinkingView;
import com.sollania.sdk.view.contract.CardTypeStyler;
import com.sollania.sdk.view.contract.RadioSelectionListener;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.ref.WeakReference;
import java.util.Set;

public class EnterCardDetailsActivity extends AppCompatActivity
        implements CardLinkingHost, CardLinkingView
{
    /**
     * Latest form values read by isFormValid; the watchers and the checkbox listener fill them in,
     * so cardNumber and expiry stay null until the user first edits those fields, and the form
     * counts as invalid until then.
     */
    private static class CardInputState
    {
        private CharSequence cardNumber;
        private Editable expiry;
        /**
         * Boxed flag starting false; onCreate also stores it as the checkbox view's tag, and the
         * click listener unboxes that tag to know the current state.
         */
        private Boolean checkboxChecked = false;
    }

    /**
     * The three mutually exclusive faces of the link button, applied by setLinkButtonState: title
     * text, progress spinner or success tick.
     */
    enum LinkButtonState
    {
        LBT_LINK,
        LBT_LOADER,
        LBT_CHECK
    }

    /**
     * Guards onWindowFocusChanged so the banner visibility decision is made on the first focus
     * change only.
     */
    boolean bannerLoaded = false;
    /**
     * Set once the user picks a country in the dialog; from then on showCountryPicker returns at
     * once, including the automatic call made when a complete expiry is typed.
     */
    boolean countrySelected = false;

    /**
     * Tags the scanner launch so onActivityResult can ignore results for any other request code.
     */
    private final static int SCAN_REQUEST_CODE = 2343;
    /**
     * Passed to the CardValidator below; the number watcher itself branches only on the VISA,
     * MASTERCARD and AMEX patterns.
     */
    private final CardPattern[] cardSchemes = {
            CardValidator.VISA,
            CardValidator.MASTERCARD,
            CardValidator.AMEX,
            CardValidator.OTHER
    };
    private final CardValidator cardValidator = new CardValidator(cardSchemes);
    private final CardInputState cardInputState = new CardInputState();

    /**
     * onCreate and the callbacks dereference presenter, configProvider, cardStyler and
     * resultHandler without null checks, so each must be non-null by the time onCreate reaches its
     * first use just after ActivityRegistrar.register.
     */
    public CardLinkingLauncher cardLinker = null;
    public LinkResultListener resultHandler = null;
    public CardLinkPresenter presenter = null;
    public ConfigProvider configProvider = null;
    public CardTypeStyler cardStyler = null;
    public FidelCardLinkingObserver linkingObserver = null;

    /**
     * View references looked up in onCreate; they stay null until setContentView has run, so no
     * helper below may be called earlier.
     */
    TextView cardNumberErrorView;
    TextView expiryErrorView;
    ImageView cardIcon;
    EditText cardNumberEditText;
    EditText expiryEditText;
    ImageView scanIcon;
    TextView countryTextView;
    TextView consentTextView;
    ImageView consentCheckbox;
    View countrySeparator;
    TextView countryLabel;
    View linkButton;
    ProgressBar linkProgress;
    ImageView linkSuccessIcon;
    TextView linkTitle;
    View inputBlocker;
    ImageView topBanner;

    /**
     * Scheme name passed to cardStyler when styling the consent text; it can be null, because
     * getCardTypeName returns null unless exactly one scheme is supported.
     */
    String cardTypeName;
    CountryRepository countryRepository;

    /**
     * Static, so the index outlives a single instance of this activity within the process;
     * onCreate overwrites it whenever a non-null allowed-country list is given, and the picker
     * dialog overwrites it on each selection.
     */
    private static int selectedCountryIndex = 0;

    /**
     * Called when backspace is pressed in an empty expiry field and when the consent box is tapped
     * while the number is invalid; the empty append only runs when the field already holds text.
     */
    private void focusCardNumber()
    {
        cardNumberEditText.requestFocus();

        int cardNumberLength = cardNumberEditText.getText().length();
        if (cardNumberLength != 0) cardNumberEditText.append("");
    }

    /**
     * Chooses the region passed to cardStyler from the repository's North America flag for the
     * selected country.
     */
    private Region toRegion(Boolean isNorthAmerica)
    {
        return isNorthAmerica ? Region.NORTH_AMERICA : Region.DEFAULT;
    }

    /**
     * Builds a USER_CANCELED error stamped with the current time and sends it through
     * reportLinkError, so the close button and back both end in resultHandler.deliverResult.
     */
    private void cancelLinking()
    {
        LinkResultError error = new LinkResultError(LinkResultErrorCode.USER_CANCELED,
                "User canceled card linking.", CardUtils.currentTimestamp());

        reportLinkError(error, linkingObserver);
    }

    /**
     * A null error means there is nothing to report, which lets onCreate pass the result of
     * configProvider.validate() straight in; otherwise the error's code, message and date are
     * copied into a LinkResult.
     */
    private void reportLinkError(LinkResultError error, FidelCardLinkingObserver linkingObserver)
    {
        if (error == null) return;

        LinkResult result = new LinkResult(error.errorCode, error.message, error.date);
        resultHandler.deliverResult(result, linkingObserver);
    }

    /**
     * Without a support action bar nothing is wired, so the close button is not set up and
     * cancelling is then only possible through back.
     */
    private void setupToolbar()
    {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null) return;

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Inflated with no parent; its size comes from the LayoutParams given to setCustomView,
        // and once attached its parent Toolbar gets its content insets zeroed so the custom view
        // spans the full width.
        Toolbar toolbarView = (Toolbar)getLayoutInflater().inflate(R.layout.fdl_custom_toolbar, null);
        actionBar.setCustomView(toolbarView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((Toolbar)toolbarView.getParent()).setContentInsetsAbsolute(0, 0);
        ImageView closeButton = toolbarView.findViewById(R.id.fdl_action_bar_btn_close);
        // One listener serves both the close icon and its wrapping layout, so a tap on either
        // cancels linking.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLinking();
            }
        };
        closeButton.setOnClickListener(closeListener);
        View closeWrappingLayout = toolbarView.findViewById(R.id.fdl_close_button_wrapping_layout);
        closeWrappingLayout.setOnClickListener(closeListener);
    }

    /**
     * Called after every input change, so the button's clickability always follows the current
     * form state.
     */
    private void updateLinkButton(CardInputState inputState)
    {
        setLinkButtonEnabled(isFormValid(inputState));
    }

    /**
     * Only scanner results are handled. A missing scan extra covers the user leaving the scanner;
     * if camera permission is then denied the scan icon is hidden so scanning is not offered
     * again. Setting the field text fires the same watchers as typing, so a scanned number is
     * validated and moves focus, and a complete scanned expiry can open the country picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST_CODE) return;

        if (data == null || !data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
        {
            if (isCameraPermissionDenied())
            {
                scanIcon.setVisibility(View.GONE);
            }
            return;
        }

        CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
        if (scanResult != null)
        {
            String cardNumber = scanResult.cardNumber;
            cardNumberEditText.setText(cardNumber);

            // Turns the scanned month and year into expiry text; ExpiryWatcher then processes it
            // like typed input.
            String expiry = CardUtils.formatExpiry(scanResult.expiryMonth, scanResult.expiryYear);
            expiryEditText.setText(expiry);
        }
    }

    /**
     * The scanner must capture the expiry but not the CVV or postal code; manual entry and the
     * confirmation screen are suppressed so it returns straight to onActivityResult with
     * SCAN_REQUEST_CODE.
     */
    private void launchCardScanner()
    {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);

        startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
    }

    /**
     * Back is treated purely as cancel; super is not called, so the default back handling does not
     * run and the screen reacts only through the cancel result.
     */
    @Override
    public void onBackPressed()
    {
        cancelLinking();
    }

    /**
     * Order matters: the repository and registration come before any use of configProvider or
     * presenter, and all views are looked up before the helpers that touch them; startScanOrFocus
     * runs last, once every view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        countryRepository = new CountryDataSource(this);
        ActivityRegistrar.register(this);

        // A configuration error is reported straight away, but onCreate still goes on to build the
        // whole screen.
        LinkResultError configError = configProvider.validate();
        reportLinkError(configError, linkingObserver);

        setContentView(R.layout.fdl_activity_enter_card_details);

        cardNumberErrorView = findViewById(R.id.fdl_card_number_error_text_view);
        // Error labels start INVISIBLE rather than GONE, so their space stays reserved and showing
        // an error later does not shift the layout.
        cardNumberErrorView.setVisibility(View.INVISIBLE);
        expiryErrorView = findViewById(R.id.fdl_expiration_date_error_text_view);
        expiryErrorView.setVisibility(View.INVISIBLE);
        cardIcon = findViewById(R.id.fdl_card_icon);
        countryTextView = findViewById(R.id.fdl_country_text_view);

        cardNumberEditText = findViewById(R.id.fdl_card_number_edit_text);

        cardNumberEditText.addTextChangedListener(new CardNumberWatcher(cardValidator)
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                super.onTextChanged(s, start, before, count);
                cardNumberErrorView.setVisibility(View.INVISIBLE);
                // The supported schemes are fetched again on every text change, so the check uses
                // whatever the presenter returns at that moment.
                Set<Fidel.CardScheme> cardSchemes = presenter.getSupportedCardSchemes();

                // checkWasPassed becomes true only when the number matches a pattern whose scheme
                // is in the supported set; it alone decides whether the first error message is
                // shown.
                boolean checkWasPassed = false;
                Drawable cardDrawable = ContextCompat.getDrawable(EnterCardDetailsActivity.this, R.drawable.fdl_ic_card_unknown);
                // Starts as the mode-dependent generic message; a matched but unsupported scheme
                // replaces it with that scheme's name plus the not-supported suffix.
                String errorMessage = getCardNumberErrorMessage();

                // Patterns are tested in the order VISA, MASTERCARD, AMEX and the first match
                // wins, so a number fitting several patterns is treated as the earliest one.
                if (CardValidator.matchesPattern(s, CardValidator.VISA))
                {
                    checkWasPassed = cardSchemes.contains(Fidel.CardScheme.VISA);
                    if (!checkWasPassed)
                    {
                        errorMessage = getString(R.string.fdl_card_type_visa) +
                                    getString(R.string.fdl_card_type_not_supported_suffix);
                    }
                    else
                    {
                        cardDrawable = ContextCompat.getDrawable(EnterCardDetailsActivity.this, R.drawable.fdl_ic_card_visa);

                        cardTypeName = getString(R.string.fdl_card_type_visa);
                        // A supported match records the scheme name and restyles the consent text
                        // with it and the region of the currently selected country.
                        cardStyler.style(consentTextView, getString(R.string.fdl_card_type_visa),
                                toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));
                    }
                }
                else if (CardValidator.matchesPattern(s, CardValidator.MASTERCARD))
                {
                    checkWasPassed = cardSchemes.contains(Fidel.CardScheme.MASTERCARD);
                    if (!checkWasPassed)
                    {
                        errorMessage = getString(R.string.fdl_card_type_mastercard) +
                                getString(R.string.fdl_card_type_not_supported_suffix);
                    }
                    else
                    {
                        cardDrawable = ContextCompat.getDrawable(EnterCardDetailsActivity.this, R.drawable.fdl_ic_card_mastercard);

                        cardTypeName = getString(R.string.fdl_card_type_mastercard);
                        cardStyler.style(consentTextView, getString(R.string.fdl_card_type_mastercard),
                                toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));
                    }
                }
                else if (CardValidator.matchesPattern(s, CardValidator.AMEX))
                {
                    checkWasPassed = cardSchemes.contains(Fidel.CardScheme.AMERICAN_EXPRESS);
                    if (!checkWasPassed)
                    {
                        errorMessage = getString(R.string.fdl_card_type_amex) +
                                getString(R.string.fdl_card_type_not_supported_suffix);
                    }
                    else
                    {
                        cardDrawable = ContextCompat.getDrawable(EnterCardDetailsActivity.this, R.drawable.fdl_ic_card_amex);

                        cardTypeName = getString(R.string.fdl_card_type_amex);
                        cardStyler.style(consentTextView, getString(R.string.fdl_card_type_amex),
                                toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));
                    }
                }
                else
                {
                    // No pattern matched: the generic not-supported message is used and
                    // cardTypeName falls back to getCardTypeName, which is null unless exactly one
                    // scheme is supported.
                    errorMessage = getString(R.string.fdl_card_type_generic_not_supported);
                    cardTypeName = getCardTypeName();
                    cardStyler.style(consentTextView, cardTypeName,
                            toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));
                }

                // show error message in case above card number isn't among supported
                cardNumberErrorView.setVisibility(checkWasPassed ? View.INVISIBLE : View.VISIBLE);
                // The text is replaced whether or not the label is visible, so a hidden label
                // always holds the message for the latest input.
                cardNumberErrorView.setText(errorMessage);
                // The icon falls back to the unknown-card drawable whenever no supported scheme
                // matched.
                cardIcon.setImageDrawable(cardDrawable);

                // if card number is supported but not valid, show error; if valid, move on to expiry
                if (isSupportedCardNumber(s))
                {
                    // Second stage for a matched and supported number: if the validator rejects
                    // it, showError decides whether the error should appear yet; once it is valid,
                    // focus jumps to the expiry field.
                    if (!cardValidator.isValid(s, presenter.isTestMode()))
                    {
                        if (cardValidator.showError(s))
                        {
                            cardNumberErrorView.setVisibility(View.VISIBLE);
                            cardNumberErrorView.setText(getCardNumberErrorMessage());
                        }
                    }
                    else if (checkWasPassed)
                    {
                        focusExpiry();
                    }
                }

                // Stored before updateLinkButton so the form check sees this keystroke.
                cardInputState.cardNumber = s;
                updateLinkButton(cardInputState);
            }
        });

        expiryEditText = findViewById(R.id.fdl_expiration_date_edit_text);
        // Backspace in an already empty expiry field moves focus back to the card number;
        // returning false lets the key event still reach the field as usual.
        expiryEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
            {
                if (keyCode == KeyEvent.KEYCODE_DEL &&
                        expiryEditText.getText().length() == 0)
                {
                    focusCardNumber();
                }
                return false;
            }
        });
        expiryEditText.addTextChangedListener(new ExpiryWatcher(expiryEditText)
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // super runs first so ExpiryWatcher has finished with the text before it is read
                // back from the field here.
                super.afterTextChanged(s);
                cardInputState.expiry = expiryEditText.getText();
                // Only a seven-character expiry counts as complete. A complete unexpired date
                // hides the error and opens the country picker, which returns at once if a country
                // was already chosen or only one is allowed; a complete expired date shows the
                // error; any other length hides it.
                if (cardInputState.expiry.length() == 7)
                {
                    if (!CardUtils.isExpired(cardInputState.expiry.toString()))
                    {
                        showCountryPicker();
                        expiryErrorView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        expiryErrorView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    expiryErrorView.setVisibility(View.INVISIBLE);
                }
                updateLinkButton(cardInputState);
            }
        });
        scanIcon = findViewById(R.id.fdl_card_scanning_icon);
        // The scan icon is offered only when the card scanning library reports that this device
        // can read cards with the camera.
        if (CardIOActivity.canReadCardWithCamera())
        {
            scanIcon.setVisibility(View.VISIBLE);
            scanIcon.setOnClickListener(view -> {
                // Refreshes the button and hides the keyboard before leaving for the scanner,
                // whose result returns through onActivityResult.
                updateLinkButton(cardInputState);
                hideKeyboard();
                launchCardScanner();
            });
        }
        else
        {
            scanIcon.setVisibility(View.GONE);
        }
        consentTextView = findViewById(R.id.fdl_consent_text_view);
        countryLabel = findViewById(R.id.fdl_country_label);
        countrySeparator = findViewById(R.id.fdl_expiration_date_country_separator);
        // Three cases: exactly one allowed country hides the country rows and fixes the index to
        // it; several countries take the presenter's default, else UNITED_KINGDOM, else index 0;
        // null leaves the rows as laid out and the index unchanged.
        Fidel.Country[] countries = presenter.getAllowedCountries();
        if (countries != null && countries.length == 1)
        {
            countryTextView.setVisibility(View.GONE);
            countryLabel.setVisibility(View.GONE);
            countrySeparator.setVisibility(View.GONE);

            selectedCountryIndex = countryRepository.getCountryIndex(countries[0]);
            cardTypeName = getCardTypeName();
            cardStyler.style(consentTextView, cardTypeName,
                    toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));
        }
        else if (countries != null)
        {
            int ukIndex = countryRepository.getCountryIndex(Fidel.Country.UNITED_KINGDOM);
            int fromKeyIndex = countryRepository.getCountryIndex(presenter.getDefaultCountry());
            // Example: if the default country is not in the repository (-1) but UNITED_KINGDOM is
            // at index 5, selectedCountryIndex becomes 5; if both are -1 it becomes 0.
            if (fromKeyIndex != -1) selectedCountryIndex = fromKeyIndex;
            else if (ukIndex != -1) selectedCountryIndex = ukIndex;
            else selectedCountryIndex = 0;
            countryTextView.setText(countryRepository.getCountryName(selectedCountryIndex));
            cardTypeName = getCardTypeName();
            cardStyler.style(consentTextView, cardTypeName,
                    toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));

            // Tapping the displayed country opens the picker, subject to the same early returns as
            // the automatic call from the expiry watcher.
            countryTextView.setOnClickListener(view -> {
                showCountryPicker();
                hideKeyboard();
            });
        }

        linkButton = findViewById(R.id.fdl_link_button_view);
        // The link flow hides the keyboard, blocks further input and shows the spinner before
        // linkCard starts, so a second tap cannot reach the form while linking runs.
        linkButton.setOnClickListener(view -> {
            hideKeyboard();
            enableInputBlocker();
            setLinkButtonState(LinkButtonState.LBT_LOADER);
            linkCard();
        });

        consentCheckbox = findViewById(R.id.fdl_consent_text_checkbox);
        consentCheckbox.setOnClickListener(view -> {
            // An invalid number or expired date only moves focus and shows that field's error; the
            // checkbox toggle below still happens either way.
            if (!cardValidator.isValid(cardNumberEditText.getText(), presenter.isTestMode()))
            {
                focusCardNumber();
                cardNumberErrorView.setVisibility(View.VISIBLE);
            }
            else if (CardUtils.isExpired(expiryEditText.getText().toString()))
            {
                focusExpiry();
                expiryErrorView.setVisibility(View.VISIBLE);
            }

            // The tag holds the current Boolean; onCreate sets it before any tap can arrive, so
            // the cast always finds a value.
            boolean checked = (boolean)consentCheckbox.getTag();
            // The keyboard is hidden only when going from unchecked to checked.
            if (!checked) hideKeyboard();

            cardInputState.checkboxChecked = !checked;
            consentCheckbox.setTag(cardInputState.checkboxChecked);
            int resourceId = cardInputState.checkboxChecked ? R.drawable.fdl_checkbox_selected : R.drawable.fdl_checkbox;
            // The checkbox image is decoded from resources on every toggle to match the new state.
            consentCheckbox.setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
            updateLinkButton(cardInputState);
        });

        // Taps on the background or on the consent text dismiss the keyboard.
        View.OnClickListener hideKeyboard = view -> { hideKeyboard(); };
        View mainConstraintLayout = findViewById(R.id.fdl_enter_card_details_layout);
        mainConstraintLayout.setOnClickListener(hideKeyboard);
        // Preserve the consent text height once it has been laid out
        consentTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener ()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removing the listener first means only the first layout pass sets the minimum; a
                // later country choice raises it again from the line count in showCountryPicker.
                consentTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                consentTextView.setMinHeight(consentTextView.getHeight());
            }
        });
        consentTextView.setOnClickListener(hideKeyboard);

        linkProgress = findViewById(R.id.fdl_link_button_progress_view);
        linkSuccessIcon = findViewById(R.id.fdl_link_button_success_icon);
        linkTitle = findViewById(R.id.fdl_link_button_title);
        // Starts with the title showing; the spinner and tick appear only during and after
        // linking.
        setLinkButtonState(LinkButtonState.LBT_LINK);

        inputBlocker = findViewById(R.id.fdl_input_blocker_view);

        setupTopBanner();
        // The tag must be set before any checkbox click, and updateLinkButton runs after
        // setOnClickListener because attaching a click listener makes a view clickable, which this
        // call then corrects to the form state.
        consentCheckbox.setTag(cardInputState.checkboxChecked);
        updateLinkButton(cardInputState);
        setupToolbar();
        // Starts with the overlay transparent and not intercepting taps.
        hideInputBlocker();

        startScanOrFocus();
    }

    private void setupTopBanner()
    {
        topBanner = findViewById(R.id.fdl_top_banner);

        // The banner image is set only when the presenter supplies one; the height below is 0
        // otherwise, so an absent banner takes no space.
        Bitmap bannerBitmap = presenter.getBannerBitmap();
        if (bannerBitmap != null)
            topBanner.setImageBitmap(bannerBitmap);

        ViewGroup.LayoutParams layoutParams = topBanner.getLayoutParams();
        layoutParams.height = getBannerHeight();
        topBanner.setLayoutParams(layoutParams);
    }

    private int getBannerHeight()
    {
        // Returns the dimension resource cast to whole pixels when a banner bitmap exists, else 0.
        return presenter.getBannerBitmap() != null ?
                (int)getResources().getDimension(R.dimen.fdl_banner_height) : 0;
    }

    /**
     * The keyboard is hidden only when some view has focus and that view has a window token;
     * otherwise nothing happens.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            View focus = getCurrentFocus();
            IBinder windowToken = (focus != null) ? focus.getWindowToken() : null;
            if (windowToken != null)
                imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * A disabled button stays visible at half opacity and simply ignores taps.
     */
    private void setLinkButtonEnabled(boolean value)
    {
        linkButton.setClickable(value);
        linkButton.setAlpha(value ? 1.0f : 0.5f);
    }

    /**
     * All three parts are hidden first and then exactly one is shown, so moving between states
     * never leaves two visible.
     */
    private void setLinkButtonState(LinkButtonState state)
    {
        linkSuccessIcon.setVisibility(View.INVISIBLE);
        linkTitle.setVisibility(View.INVISIBLE);
        linkProgress.setVisibility(View.INVISIBLE);
        switch (state)
        {
            case LBT_LINK:
                linkTitle.setVisibility(View.VISIBLE);
                break;

            case LBT_CHECK:
                linkSuccessIcon.setVisibility(View.VISIBLE);
                break;

            case LBT_LOADER:
                linkProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A half-transparent clickable overlay that catches taps while linking runs; a tap on it only
     * hides the keyboard.
     */
    private void enableInputBlocker()
    {
        inputBlocker.setAlpha(0.5f);
        inputBlocker.setClickable(true);
        inputBlocker.setOnClickListener(view -> hideKeyboard());
    }

    private void hideInputBlocker()
    {
        inputBlocker.setAlpha(0.0f);
        // Clearing the listener still leaves the view clickable, because setting any click
        // listener does that, so clickability is switched off after it.
        inputBlocker.setOnClickListener(null);
        inputBlocker.setClickable(false);
    }

    /**
     * A name comes back only when exactly one scheme is supported: a set of just VISA gives the
     * visa string, while two schemes, an empty set or null give null.
     */
    public String getCardTypeName()
    {
        Set<Fidel.CardScheme> cardSchemes = presenter.getSupportedCardSchemes();
        int stringId;
        if (cardSchemes != null && cardSchemes.size() == 1 && cardSchemes.contains(Fidel.CardScheme.VISA))
            stringId = R.string.fdl_card_type_visa;
        else if (cardSchemes != null && cardSchemes.size() == 1 && cardSchemes.contains(Fidel.CardScheme.MASTERCARD))
            stringId = R.string.fdl_card_type_mastercard;
        else if (cardSchemes != null && cardSchemes.size() == 1 && cardSchemes.contains(Fidel.CardScheme.AMERICAN_EXPRESS))
            stringId = R.string.fdl_card_type_amex;
        else
            return null;

        return getString(stringId);
    }

    /**
     * True when the number fits one of the three patterns and that scheme is also in the supported
     * set; it does not ask the validator whether the number itself is valid.
     */
    protected boolean isSupportedCardNumber(CharSequence cardNumber)
    {
        return matchesScheme(cardNumber, CardValidator.VISA, Fidel.CardScheme.VISA) ||
                matchesScheme(cardNumber, CardValidator.MASTERCARD, Fidel.CardScheme.MASTERCARD) ||
                matchesScheme(cardNumber, CardValidator.AMEX, Fidel.CardScheme.AMERICAN_EXPRESS);
    }

    private boolean matchesScheme(CharSequence cardNumber, CardPattern cardPattern, Fidel.CardScheme scheme)
    {
        Set<Fidel.CardScheme> cardSchemes = presenter.getSupportedCardSchemes();
        return CardValidator.matchesPattern(cardNumber, cardPattern) && cardSchemes.contains(scheme);
    }

    private void focusExpiry()
    {
        expiryEditText.requestFocus();
    }

    /**
     * Test mode uses its own error message text.
     */
    private String getCardNumberErrorMessage()
    {
        return getString(presenter.isTestMode()?
                R.string.fdl_test_card_number_error_message :
                R.string.fdl_default_card_number_error_message);
    }

    /**
     * On the first focus change, once the layout is measured, the banner is kept only if the link
     * button is fully on screen; otherwise it is removed so the button has room.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (!bannerLoaded)
        {
            boolean buttonVisible = ViewVisibilityUtils.isViewFullyVisible(linkButton);
            topBanner.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
            bannerLoaded = true;
        }
    }

    /**
     * Shows a toast and the success tick, then delivers the result 1000 ms later; the input
     * blocker stays on, so the form cannot be edited in that time.
     */
    @Override
    public void onLinkSuccess(final LinkResult result)
    {
        Toast.makeText(this, R.string.fdl_link_card_success, Toast.LENGTH_SHORT).show();
        setLinkButtonState(LinkButtonState.LBT_CHECK);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resultHandler.deliverResult(result, linkingObserver);
            }
        }, 1000);
    }

    /**
     * Shows the message at once; 1000 ms later the button is disabled, the blocker removed and the
     * title restored, so the button becomes clickable again only when the next input change
     * re-runs updateLinkButton.
     */
    @Override
    public void onLinkError(String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setLinkButtonEnabled(false);
                hideInputBlocker();
                setLinkButtonState(LinkButtonState.LBT_LINK);
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * All three conditions must hold. Example: a valid supported number, an expiry of seven
     * characters that is not expired and a checked box give true; a six-character expiry gives
     * false whatever its date.
     */
    private boolean isFormValid(CardInputState inputState)
    {
        if (inputState == null || inputState.cardNumber == null || inputState.expiry == null)
            return false;

        boolean hasSupportedCard = isCardNumberValid(inputState.cardNumber);
        boolean hasSupportedExpiry = false;
        if (inputState.expiry.length() == 7)
        {
            hasSupportedExpiry = !CardUtils.isExpired(inputState.expiry.toString());
        }
        return hasSupportedCard && hasSupportedExpiry && inputState.checkboxChecked;
    }

    /**
     * A number counts only if its scheme is supported and the validator accepts it in the current
     * test or live mode.
     */
    private boolean isCardNumberValid(CharSequence cardNumber)
    {
        if (cardNumber == null) return false;

        if (isSupportedCardNumber(cardNumber))
        {
            if (cardValidator.isValid(cardNumber, presenter.isTestMode()))
                return true;
            cardValidator.showError(cardNumber);
        }
        return false;
    }

    private boolean isCameraPermissionDenied()
    {
        return PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED;
    }

    /**
     * With scanning enabled the scanner launch is posted 100 ms later on a Handler for the current
     * thread rather than started directly inside onCreate; otherwise the card number field gets
     * focus.
     */
    private void startScanOrFocus()
    {
        // launch card reader when scanning is enabled, otherwise focus the card number
        if (presenter.isScanEnabled())
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchCardScanner();
                }
            }, 100);
        }
        else
        {
            focusCardNumber();
        }
    }

    /**
     * Reads every value from the views at the moment of the tap: the number is normalised, and the
     * country code comes from the single allowed country or else from the displayed name.
     */
    private void linkCard()
    {
        // With one country, countryId is getCountryCode of that country. Otherwise it is
        // getCountryCode looked up from the displayed name.
        String cardNumber = CardValidator.normalize(cardNumberEditText.getText().toString()),
                selectedCountry = countryTextView.getText().toString(),
                countryId = presenter.getAllowedCountries().length == 1 ?
                countryRepository.getCountryCode(presenter.getAllowedCountries()[0]) :
                countryRepository.getCountryCode(selectedCountry),
                expiryString = expiryEditText.getText().toString();
        // The month is taken from the raw expiry text, while the year is taken from the text after
        // stripping it to digits.
        int expMonth = CardUtils.toInt(CardUtils.monthPart(expiryString)),
                expYear = CardUtils.toInt(CardUtils.yearPart(CardUtils.digitsOnly(expiryString)));

        // The launcher receives only weak references to this activity, so holding them does not by
        // itself keep the activity from being garbage collected.
        WeakReference<CardLinkingHost> hostReference = new WeakReference<>(this);
        WeakReference<Context> contextReference = new WeakReference<>(this);
        cardLinker.deliverLaunch(cardNumber, expMonth, expYear, countryId,
                hostReference, contextReference, linkingObserver);
    }

    /**
     * Returns without a dialog when only one country is allowed or the user already chose one.
     * Otherwise the list opens preselected at the index of the displayed country name.
     */
    private void showCountryPicker()
    {
        if (presenter.getAllowedCountries().length == 1 || countrySelected) return;

        RadioButtonSelector radioButtonDialog = new RadioButtonSelector();
        int currentCountryIndex = countryRepository.indexOfCountryName(countryTextView.getText().toString());
        radioButtonDialog.setAdapter(new CountryListAdapter(this, countryRepository.getCountryNames(), currentCountryIndex));
        radioButtonDialog.setSelectionListener(new RadioSelectionListener()
        {
            @Override
            public void onSelected(int index)
            {
                String countryName = countryRepository.getCountryName(index);
                // A selection updates the shared index, the displayed name and the consent
                // styling, and marks the choice as made so the dialog is not shown automatically
                // again.
                selectedCountryIndex = index;
                countryTextView.setText(countryName);
                cardStyler.style(consentTextView, cardTypeName, toRegion(countryRepository.isNorthAmerica(selectedCountryIndex)));
                // The new minimum height is lines times line height, for example 4 lines at 50 px
                // each give 200 px, so restyled consent text is not clipped.
                int newHeight = consentTextView.getLineCount() * consentTextView.getLineHeight();
                consentTextView.setMinHeight(newHeight);
                countrySelected = true;
            }
        });
        // The string is the fragment tag the dialog is added under.
        radioButtonDialog.show(getSupportFragmentManager(), "RadioButtonSelector");
    }

}
