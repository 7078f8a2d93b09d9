package com.sollania.sdk.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The country names as single-choice rows; selectedIndex is the row shown checked.
 */
public class CountryListAdapter extends ArrayAdapter<String> {
    private final int selectedIndex;

    public CountryListAdapter(Context context, String[] countryNames, int selectedIndex) {
        super(context, android.R.layout.simple_list_item_single_choice, countryNames);
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
