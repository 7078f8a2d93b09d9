package com.sollania.sdk.view;

import android.text.Editable;
import android.widget.EditText;

import com.sollania.sdk.CardUtils;

/**
 * Keeps the expiry as "MM / YY" while it is typed, with the cursor at its end.
 */
public class ExpiryWatcher extends FormattingWatcher {
    private final EditText editText;

    public ExpiryWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    String format(CharSequence text) {
        String digits = CardUtils.digitsOnly(text.toString());
        digits = digits.substring(0, Math.min(4, digits.length()));
        return digits.length() > 2 ? digits.substring(0, 2) + " / " + digits.substring(2) : digits;
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        editText.setSelection(s.length());
    }
}
