package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.sollania.sdk.CardValidator;

/**
 * Groups the card number's digits with spaces as its scheme's pattern says, and cuts it at the
 * pattern's longest length.
 */
public class CardNumberWatcher implements TextWatcher {
    private final CardValidator cardValidator;
    private boolean formatting;

    public CardNumberWatcher(CardValidator cardValidator) {
        this.cardValidator = cardValidator;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String formatted = cardValidator.format(s);
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
