// Stand-in for the com.android.dialog mobile-data dialog: asks whether to go on downloading chapters off Wi-Fi.
package com.android.dialog;

import android.app.Dialog;
import android.content.Context;

public class DownloadDialog extends Dialog {

    public DownloadDialog(Context context) {
        super(context);
        DialogViews.setUp(this, "当前不是WiFi网络，继续下载将消耗手机流量，是否继续下载？",
                new String[] {"继续下载", "取消下载"},
                new Runnable[] {() -> conDownload(), () -> dialogDismiss()}, () -> dialogDismiss());
    }

    /** "继续下载" was pressed. */
    protected void conDownload() {
    }

    /** "取消下载" or Back was pressed. */
    protected void dialogDismiss() {
        dismiss();
    }
}
