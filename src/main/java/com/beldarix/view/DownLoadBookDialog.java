/*
 * Routes the library download dialog's confirm and dismiss hooks to a DialogListener;
 * setDialogListener must be called before either hook runs, since the listener is used without a
 * null check.
 */
package com.beldarix.view;

import android.content.Context;

import com.android.dialog.DownloadDialog;

public class DownLoadBookDialog extends DownloadDialog{
    private DialogListener listener;

    public DownLoadBookDialog(Context context) {
        super(context);
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void conDownload() {
        listener.onConfirmDownload();
    }

    @Override
    protected void dialogDismiss() {
        listener.onDownloadDismissed();
    }

    public interface DialogListener{
        void onConfirmDownload();
        void onDownloadDismissed();
    }
}
