/*
 * Tests app updating with the server reporting version 2. EBookActivity shows UpdateApkDialog. A
 * download URL that is not an .apk opens in the browser. An .apk is downloaded from a local
 * HttpServer and handed to the installer only when its package name and signature match the
 * installed app. confirmApk sets what Robolectric's package manager reports for the downloaded
 * file and for the installed package, then presses confirm and returns whatever activity was
 * started, or null.
 */
package com.beldarix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.view.UpdateApkDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;

import bookserver.BookServer;

/** 应用更新: 只有服务器版本更新时才弹窗; 确认后下载安装包, 包名和签名都对才交给安装程序 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends StoreTestBase {

    @Override
    protected int serverVersion() {
        return 2;
    }

    @Test
    public void newerVersionShowsDialogThatOpensDownloadPage() {
        EBookActivity main = launchMain();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateApkDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 V2", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Content text is expected as one bulleted line per item, each ending in a newline.
        assertEquals("● 阅读更流畅\n● 新增字体下载\n● 修复已知问题\n", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.closeButton).getVisibility()); // 非强制更新可关闭
        dialog.findViewById(R.id.confirmbt).performClick(); // 不是 .apk: 交给浏览器
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://app1.novelsite.example/download.html", view.getDataString());
        assertFalse(dialog.isShowing());
    }

    /** 版本 2 的更新对话框 (如同 EBookCase 显示的那样), 确定时下载 app.apk */
    private static UpdateApkDialog showUpdateDialog(EBookActivity main, String isForceUpdate) {
        UpdateApkInfo info = new UpdateApkInfo();
        info.setVersion("2");
        info.setTitle("新版本");
        info.setContent("#修复问题#");
        // "1" makes the update forced, which hides both close controls, and "0" keeps them. The
        // listener dismisses the dialog either way.
        info.setIsforceupdate(isForceUpdate);
        info.setDownurl("http://app1.novelsite.example/app.apk");
        UpdateApkDialog dialog = new UpdateApkDialog(main, info);
        dialog.setDialogListener(new UpdateApkDialog.DialogListener() {
            public void onConfirm() { dialog.dismiss(); }
            public void onClose() { dialog.dismiss(); }
        });
        dialog.show();
        return dialog;
    }

    /** 安装包由测试自己的小服务器提供 (替身服务器没有安装包) */
    private Intent confirmApk(EBookActivity main, String packageName, String signature) throws Exception {
        // Serves a small non-apk body on an ephemeral loopback port. The install decision depends
        // only on the archive info registered below.
        HttpServer apkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        apkServer.createContext("/", ex -> {
            byte[] body = "not really an apk".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        apkServer.start();
        BookServer.useAsProxy(apkServer.getAddress().getPort());
        try {
            // The download is saved under this fixed file name, and the archive info is registered
            // for exactly this path.
            String apk = UpdateApkUtil.getStorageDir(main) + "/51bookRead.apk";
            PackageInfo archive = new PackageInfo();
            archive.packageName = packageName;
            archive.signatures = new Signature[] {new Signature(signature)};
            shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk, archive);
            // The installed app is signed "0a0b", so only a download that also reports "0a0b"
            // matches.
            shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("com.beldarix").signatures =
                    new Signature[] {new Signature("0a0b")};
            UpdateApkDialog dialog = showUpdateDialog(main, "1");
            assertEquals(View.GONE, dialog.findViewById(R.id.closeButton).getVisibility()); // 强制更新不能关闭
            assertEquals(View.GONE, dialog.findViewById(R.id.close_text).getVisibility());
            dialog.findViewById(R.id.confirmbt).performClick();
            // Waits until no dialog is showing, meaning the download progress has closed, then
            // idles so an install intent has time to start.
            waitUntil(() -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            idle(200);
            return shadowOf(main).getNextStartedActivity();
        } finally {
            apkServer.stop(0);
        }
    }

    @Test
    public void apkIsInstalledOnlyWhenPackageAndSignatureMatch() throws Exception {
        EBookActivity main = launchMain();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateApkDialog);
        // The launch dialog is dismissed so the dialog checks in confirmApk refer only to the
        // dialogs it opens.
        ShadowDialog.getLatestDialog().dismiss();
        Intent install = confirmApk(main, "com.beldarix", "0a0b");
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A matching package but a different signature starts nothing and deletes the file. A
        // different package with the right signature also starts nothing.
        assertNull(confirmApk(main, "com.beldarix", "0c0d")); // 签名不同: 拒绝并删掉
        assertFalse(new File(UpdateApkUtil.getStorageDir(main) + "/51bookRead.apk").exists());
        assertNull(confirmApk(main, "com.other", "0a0b"));
    }

    @Test
    public void failedApkDownloadClosesTheProgressAndSaysSo() {
        EBookActivity main = launchMain();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateApkDialog);
        ShadowDialog.getLatestDialog().dismiss();
        UpdateApkDialog dialog = showUpdateDialog(main, "0");
        // Stopping the server makes the download fail: the progress dialog must open, close again
        // and leave the failure toast.
        server.stop(); // 网络出错
        dialog.findViewById(R.id.confirmbt).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil(() -> !progress.isShowing());
        assertEquals("下载失败", lastToast());
    }
}
