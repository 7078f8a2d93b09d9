package com.sollania.sdk.view;

import com.sollania.sdk.CardValidator;

/**
 * Groups the card number's digits with spaces as its scheme's pattern says, and cuts it at the
 * pattern's longest length.
 */
public class CardNumberWatcher extends FormattingWatcher {
    private final CardValidator cardValidator;

    public CardNumberWatcher(CardValidator cardValidator) {
        this.cardValidator = cardValidator;
    }

    @Override
    String format(CharSequence text) {
        return cardValidator.format(text);
    }
}
