// Stand-in for the com.android.dialog no-network dialog: tells the user there is no connection.
package com.android.dialog;

import android.app.Dialog;
import android.content.Context;

public class NetDialog extends Dialog {

    public NetDialog(Context context) {
        super(context);
        DialogViews.setUp(this, "网络不可用，请检查网络设置", new String[] {"确定"},
                new Runnable[] {() -> dialogDismiss()}, () -> dialogDismiss());
    }

    /** "确定" or Back was pressed. */
    protected void dialogDismiss() {
        dismiss();
    }
}
