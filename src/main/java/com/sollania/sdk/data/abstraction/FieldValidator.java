package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResultErrorCode;

public interface FieldValidator {

    // region Methods
    /** The error code of the value, or null when it passes. */
    LinkResultErrorCode validate(String value);
    // endregion
}
