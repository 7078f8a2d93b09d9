package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResultError;

public interface ConfigProvider {

    // region Methods
    /** The first configuration error found, or null. */
    LinkResultError validate();
    // endregion
}
