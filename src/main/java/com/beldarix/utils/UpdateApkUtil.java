/*
 * Downloads an APK from a URL into a fixed file under external storage, or under the app's files
 * directory when external storage is not mounted, while a horizontal progress dialog shows the
 * percentage. Constructing an instance sets up the dialog and starts the download at once. A
 * worker thread writes the file and sends the handler message 1 for progress, 2 when the stream
 * ends and 3 on any exception. The handler runs on the constructing thread's looper and updates
 * the dialog, installs or shows a toast. Before installing, the archive's package name and
 * signature set must match the running app, or the file is deleted.
 */
package com.beldarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 更新应用工具类
 */
public class UpdateApkUtil {
    private ProgressDialog progressDialog;
    private Context context;
    private String apkUrl;
    private String saveDir;
    private String apkPath;
    /**
     * Written by the download thread before each message 1 and read by the handler when that
     * message arrives.
     */
    private int downloadProgress;
    // 停止触发
    private boolean stopDownload = false;
    /**
     * Shared by buildApkPath and deleteApk, so both refer to the same file under the storage root.
     */
    private static String apkFileName = "/51bookRead.apk";

    /**
     * Field initializers, including handler, run before this body, so the handler already exists
     * when initDialog starts the download.
     */
    public UpdateApkUtil(Context context, String apkUrl) {
        this.context = context;
        this.apkUrl = apkUrl;
        this.saveDir = getStorageDir(context);
        this.apkPath = buildApkPath(this.saveDir);
        initDialog();
    }

    private String buildApkPath(String saveDir) {
        StringBuffer sb = new StringBuffer();
        sb.append(saveDir).append(apkFileName);
        return sb.toString();
    }

    /**
     * 获得外部存储
     */
    public static String getStorageDir(Context context) {
        // Falls back to internal storage only when the external storage state is not mounted.
        String path = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : context.getFilesDir().getAbsolutePath();
        return path.toString();
    }

    /**
     * 版本号获取
     */
    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup fails.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("版本号获取异常", e.getMessage());
        }
        return versionCode;
    }

    /**
     * 判断文件是否存在 存在即删除
     */
    public static void deleteApk(Context context) {
        String saveDir = getStorageDir(context);
        File file = new File(saveDir + apkFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 显示进度对话框 初始化参数
     */
    public void initDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);
        progressDialog.setTitle("正在下载");
        progressDialog.setMessage("请稍后。。。");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The download starts from here, so all dialog set-up above must come first.
        downloadApk(apkUrl);
    }

    /**
     * 下载apk
     */
    public void downloadApk(final String url) {
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    URL downloadUrl = new URL(url);
                    conn = (HttpURLConnection) downloadUrl.openConnection();
                    conn.connect();
                    int fileSize = conn.getContentLength();
                    is = conn.getInputStream();
                    File fileParent = new File(saveDir);
                    if (!fileParent.exists()) {
                        // Creates only the last directory level; any existing file at apkPath is
                        // overwritten by the stream below.
                        fileParent.mkdir();
                    }
                    File apkFile = new File(apkPath);
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    int writeSize = 0;
                    // Reads in 1 KB chunks until read returns no bytes, which sends message 2; if
                    // stopDownload becomes true the loop ends after the current chunk, no message
                    // 2 is sent and no install starts.
                    do {
                        writeSize = is.read(buffer);
                        count = count + writeSize;
                        // Truncated percentage of bytes read so far: with a fileSize of 2048, the
                        // first 1024-byte read gives 50.
                        downloadProgress = (int) (((float) count / fileSize) * 100);
                        handler.sendEmptyMessage(1);
                        if (writeSize > 0) {
                            fos.write(buffer, 0, writeSize);
                        } else {
                            handler.sendEmptyMessage(2);
                            break;
                        }
                    } while (!stopDownload);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as a malformed URL or a write error, closes the dialog
                    // through message 3.
                    handler.sendEmptyMessage(3);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * 发起安装
     */
    public void installApk() {
        File apkFile = new File(apkPath);
        // A mismatched or unreadable archive is removed instead of being handed to the installer.
        if (!hasSameSignature(apkFile)) {
            Log.e("安装包校验失败", apkPath);
            apkFile.delete();
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The file URI plus the APK MIME type lets the system package installer handle the view
        // intent.
        installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * 校验安装包与当前应用的包名及签名是否一致
     */
    private boolean hasSameSignature(File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Rejects the archive when it can't be parsed, carries no signatures, or declares a
            // package other than this app's.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores signer order and duplicates; both sides must hold exactly
            // the same signatures. Any exception counts as a failed check.
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            Log.e("安装包校验异常", String.valueOf(e.getMessage()));
            return false;
        }
    }

    // 内部Handler
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 1 sets the bar, 2 closes the dialog and runs the signature check and install, 3
            // closes it and shows a failure toast; other codes are ignored.
            switch (msg.what) {
                case 1:
                    progressDialog.setProgress(downloadProgress);
                    break;
                case 2:
                    progressDialog.cancel();
                    installApk();
                    break;
                case 3:
                    progressDialog.cancel();
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
