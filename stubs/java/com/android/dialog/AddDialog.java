// Stand-in for the com.android.dialog "add to bookshelf" dialog: asks, on leaving the reader, whether to shelve the book.
package com.android.dialog;

import android.app.Dialog;
import android.content.Context;

public class AddDialog extends Dialog {

    public AddDialog(Context context) {
        super(context);
        DialogViews.setUp(this, "是否将本书加入书架？", new String[] {"加入书架", "取消"},
                new Runnable[] {() -> add(), () -> dialogDismiss()}, () -> dialogDismiss());
    }

    /** "加入书架" was pressed. */
    protected void add() {
    }

    /** "取消" or Back was pressed. */
    protected void dialogDismiss() {
        dismiss();
    }
}
