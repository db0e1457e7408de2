/*
 * Passes the base network dialog's dismiss hook to a listener that must be set through
 * setDialogListener before the dialog is dismissed.
 */
package com.beldarix.view;

import android.content.Context;

import com.android.dialog.NetDialog;

public class JudgeNetDialog extends NetDialog{
    private DialogListener listener;

    public JudgeNetDialog(Context context) {
        super(context);
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void dialogDismiss() {
        listener.onDismissed();
    }

    public interface DialogListener{
        void onDismissed();
    }
}
