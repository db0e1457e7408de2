/*
 * Asks the reader, through a confirm dialog, whether to add the current book to the bookcase, and
 * sends the add request once the user confirms. One shared instance keeps the activity, book id
 * and token given to show, so show must run before either dialog callback. A successful result
 * broadcasts an intent with isUpdateBookcase set to true, and a failed one shows a toast. Both
 * that result and onCancel end in closeDialog.
 */
package com.beldarix.read;

import android.content.Intent;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.http.HttpAddBookCase;
import com.beldarix.http.HttpListener;
import com.beldarix.view.AddBookCaseDialog;

/**
 * 阅读页面书籍加入书架
 * 
 */
public class AddBookCase implements AddBookCaseDialog.DialogListener {


    private String bookId;
    private String token;
    private ReadActivity activity;

    private AddBookCaseDialog dialog;


    public void show(ReadActivity activity, String bookId, String token) {

        this.activity = activity;
        this.bookId = bookId;
        this.token = token;

        showDialog();
    }

    private void showDialog() {

        dialog = new AddBookCaseDialog(activity);
        dialog.setDialogListener(this);
        dialog.show();
    }

    @Override
    public void onAdd() {

        new HttpAddBookCase(activity).addBook(createAddListener(), bookId, token);
    }

    @Override
    public void onCancel() {
        closeDialog();

    }

    private HttpListener.addBookcaseListener createAddListener() {

        return new HttpListener.addBookcaseListener() {

            @Override
            public void onBookcaseAdded(boolean isSuccess) {
                if (isSuccess) {
                    
                    activity.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
                } else {
                	Toast.makeText(activity, activity.getString(R.string.add_bookcase_failed), Toast.LENGTH_SHORT).show();
                }
                closeDialog();

            }
        };
    }

    /**
     * Tells the activity to close the reader before dismissing the dialog. The dialog is set only
     * by showDialog, so this needs show to have run first.
     */
    private void closeDialog() {
        if (activity != null) {
            activity.closeReader();
        }

        dialog.dismiss();
    }

    private AddBookCase() {}

    public static AddBookCase getInstance() {

        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static AddBookCase instance = new AddBookCase();
    }

}
