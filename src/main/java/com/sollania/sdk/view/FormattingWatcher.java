/*
 * A base TextWatcher that rewrites the edited text to format(text) after each change; subclasses
 * supply only format.
 */
package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Replaces the text with its formatted form after each change.
 */
abstract class FormattingWatcher implements TextWatcher {
    private boolean formatting;

    abstract String format(CharSequence text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Editable.replace fires this watcher again, so the flag makes that nested call return at
        // once. The contentEquals check skips replacing text that is already formatted.
        if (formatting) return;
        String formatted = format(s);
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
