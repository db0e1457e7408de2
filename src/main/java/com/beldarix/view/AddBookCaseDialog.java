/*
 * Passes the add and dismiss hooks of the base add dialog to one listener, set through
 * setDialogListener.
 */
package com.beldarix.view;

import android.content.Context;

import com.android.dialog.AddDialog;

public class AddBookCaseDialog extends AddDialog {
    private DialogListener listener;

    public AddBookCaseDialog(Context context) {
        super(context);
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Neither hook checks for null, so setDialogListener must run before the dialog can add or
     * dismiss.
     */
    @Override
    protected void add() {
        listener.onAdd();
    }

    @Override
    protected void dialogDismiss() {
        listener.onCancel();
    }

    public interface DialogListener{
        void onAdd();
        void onCancel();
    }
}
