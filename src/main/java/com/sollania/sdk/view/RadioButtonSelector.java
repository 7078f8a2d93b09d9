/*
 * Shows the adapter's rows as a single-choice list with the adapter's selected index checked. On a
 * tap it passes the tapped row position, counted from 0, to the listener and dismisses itself.
 * Both setters must be called before the dialog is created, because onCreateDialog reads the
 * adapter and the click handler calls the listener.
 */
package com.sollania.sdk.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollania.sdk.view.adapter.CountryListAdapter;
import com.sollania.sdk.view.contract.RadioSelectionListener;

/**
 * A dialog of single-choice radio rows; a pick is reported and closes it.
 */
public class RadioButtonSelector extends DialogFragment {
    private CountryListAdapter adapter;
    private RadioSelectionListener selectionListener;

    public void setAdapter(CountryListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSelectionListener(RadioSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(adapter, adapter.getSelectedIndex(), (dialog, index) -> {
                    // The index is the tapped row's position in the adapter, the same order as the
                    // names the adapter was built with.
                    selectionListener.onSelected(index);
                    dismiss();
                })
                .create();
    }
}
