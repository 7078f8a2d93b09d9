package com.sollania.sdk.view.contract;

public interface CardLinkingView {

    // region Methods
    String getString(int resId);
    // endregion
}
