package com.sollania.sdk.view.contract;

public interface RadioSelectionListener {

    // region Methods
    void onSelected(int index);
    // endregion
}
