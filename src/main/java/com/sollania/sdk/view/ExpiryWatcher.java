package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.sollania.sdk.CardUtils;

/**
 * Keeps the expiry as "MM / YY" while it is typed.
 */
public class ExpiryWatcher implements TextWatcher {
    private final EditText editText;
    private boolean formatting;

    public ExpiryWatcher(EditText editText) {
        this.editText = editText;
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
        String digits = CardUtils.digitsOnly(s.toString());
        digits = digits.substring(0, Math.min(4, digits.length()));
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + " / " + digits.substring(2) : digits;
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            editText.setSelection(s.length());
            formatting = false;
        }
    }
}
