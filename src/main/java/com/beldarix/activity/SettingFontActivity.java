/*
 * Shows the list of reading fonts, with a built-in default entry always at index 0, and lets the
 * user start downloads and pick the active font. On creation the layout is set, views are
 * injected, and the adapter, download receiver and database helper are created. initViews then
 * shows the font list cached in preferences and asks the server for a fresh one, which replaces it
 * only if it holds more fonts. A downloaded font can be selected only when its file on disk
 * matches the server size, and the choice is saved to preferences. Download progress arrives as
 * local broadcasts and is written straight into the visible row.
 */
package com.beldarix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.beldarix.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldarix.adapter.SettingFontBaseAdapter;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.FontDownload;
import com.beldarix.bean.SettingFont;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpSettingFont;
import com.beldarix.read.DownloadReadFont;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 【字体类界面】
 */
public class SettingFontActivity extends BaseActivity implements SettingFontBaseAdapter.LvItemIsClickListener{
    TextView titleView;
    ListView listView;
    ImageView backButton;

    private SettingFontBaseAdapter adapter;
    private List<SettingFont> fonts;
    private EBookHelper dbHelper;
    private LocalBroadcastReceiver downloadReceiver;   // 本地广播

    /////////////////////////////////////  继承方法 //////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(this);
        // The content view must exist before ButterKnife.inject searches it, and initTitleAndList
        // needs the titleView and listView fields that inject sets.
        initContent();
        ButterKnife.inject(this);
        initTitleAndList();
        initViews();
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_setting_font);
    }

    private void initTitleAndList(){
        String fontSettings = getResources().getString(R.string.font_settings_title);
        titleView.setText(fontSettings);

        adapter = new SettingFontBaseAdapter(this);
        // Passing this as click listener is what routes download taps from the rows to
        // onFontDownloadClick.
        adapter.setClickListener(this);
        listView.setAdapter(adapter);

        // The receiver is registered here and unregistered in onDestroy.
        registerDownloadReceiver();
        dbHelper = new EBookHelper(this);

    }

    @Override
    protected void initViews(){
        // Below API 20 the list starts empty and no server request is made, so only the default
        // font is shown.
        if (Build.VERSION.SDK_INT < 20){
            cachedFonts = new ArrayList<>();
            applyFonts(cachedFonts);
        }else {      // API 20 及以上才读取本地缓存
            cachedFonts = SharedPreferencesUtils.getDownloadFonts(this);   // 本地相关字体 json
            applyFonts(cachedFonts);    // 把缓存本地字体，加载到列表显示

            // 请求取得线上相关数据
            new HttpSettingFont(this).requestSettingFonts(new HttpListener.getSettingFontListener() {
                @Override
                public void onSettingFontLoaded(String msg) {
                    // By the time this callback runs, applyFonts has already inserted the default
                    // entry into this same cachedFonts list, which is why mergeServerFonts
                    // subtracts one.
                    mergeServerFonts(msg, cachedFonts);
                }
            });
        }
    }

    /**
     * Holds the list read from preferences. After applyFonts it also carries the default entry at
     * index 0, because addDefaultFont changes the list in place.
     */
    List<SettingFont> cachedFonts = null;
    private void applyFonts(List<SettingFont> cachedFonts){
        // fonts and the list passed in become the same object, so later position lookups index the
        // list that includes the default entry.
        fonts = addDefaultFont(cachedFonts);
        adapter.setFonts(fonts);
        // The saved file name tells the adapter which row to mark as selected.
        String filename = SharedPreferencesUtils.getCheckFontfileName(this);
        adapter.setSelectedPostscript(filename);
        adapter.notifyDataSetChanged();
    }

    /**
     * 把系统自带的默认字体添加到列表中
     */
    private List<SettingFont> addDefaultFont(List<SettingFont> cachedFonts){
        SettingFont defaultFont = new SettingFont();
        defaultFont.setFullname(getResources().getString(R.string.font_default_name));
        defaultFont.setPostscript("default.ttf");
        // Both branches put the default font first; on an empty list add places it at index 0 as
        // well.
        if(cachedFonts.size()>0){
            cachedFonts.add(0,defaultFont);
        }else{
            cachedFonts.add(defaultFont);
        }
        return cachedFonts;
    }

    private void mergeServerFonts(String msg, List<SettingFont> shownFonts) {
        List<SettingFont> fonts = parseFontList(msg);
        int serverCount = fonts.size();
        // Example: with 3 cached fonts, shownFonts has 4 entries, so the server list must hold at
        // least 4 fonts to replace it; a server list of 3 fails 3 > 3 and the cache stays.
        if (fonts.size() > 0 && serverCount > shownFonts.size() - 1) {   // shownFonts 已含默认字体
            // The server list is saved before applyFonts inserts the default entry into it.
            SharedPreferencesUtils.saveDownloadFonts(this, fonts);
            applyFonts(fonts);
        }
    }

    /**
     * Returns an empty list unless err is "0" and list parses. Reading errmsg with getString means
     * a response lacking that key also throws, falls into the catch and yields nothing.
     */
    private List<SettingFont> parseFontList(String msg) {
        List<SettingFont> fonts = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String err = jsonObject.getString("err");
            jsonObject.getString("errmsg");

            if("0".equals(err)) {
                String list = jsonObject.getString("list");
                fonts.addAll((List<SettingFont>) new Gson().fromJson(list, new TypeToken<List<SettingFont>>() {}.getType()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fonts;
    }

    @Override public void onFontDownloadClick(ImageView bgImage, final ImageView iconImage, TextView desc, final int position) {
        if (iconImage != null && desc != null) {
            // Position 0 is the default font, which has nothing to download.
            if(position > 0){
                desc.setVisibility(View.VISIBLE);
                desc.setText(getResources().getString(R.string.font_downloading));
                iconImage.setVisibility(View.GONE);
                // The download is started on a new thread rather than on the UI thread; the row
                // shows the downloading text until broadcasts overwrite it.
                Thread t = new Thread(new Runnable() {
                    @Override public void run() {
                        FontDownload download = buildFontDownload(position);
                        DownloadReadFont.getInstance().download(SettingFontActivity.this, download,position);
                    }
                });
                t.start();
            }
        }
    }

    public void onFontItemClick(final int position) {
        // A downloaded font is selected only when the local file size equals the server size. A
        // missing file reads as 0 and a partial one is smaller, so either case leaves the
        // selection unchanged; for example, server 2048000 against local 1024000 is ignored.
        if(position>0){
            SettingFont font = fonts.get(position);
            long size = font.getSize(); // 服务器上字体大小
            String finename = font.getPostscript();
            long size1 = getFontFileSize(finename, this);   //下载的字体文件大小
            if(size==size1)  { // 是否完全下载
                SharedPreferencesUtils.setCheckFontfileName(this, finename);
                adapter.setSelectedPostscript(finename);
                adapter.notifyDataSetChanged();
            }
        }else{
            ImageView imageView = (ImageView) listView.getChildAt(position).findViewById(R.id.page_select);
            imageView.setImageResource(R.drawable.font_selected);
            // default.ttf is the same postscript name that addDefaultFont gives the default entry,
            // so the adapter marks that row.
            SharedPreferencesUtils.setCheckFontfileName(this,"default.ttf");
            adapter.setSelectedPostscript("default.ttf");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The size comes from FileInputStream.available on a freshly opened file. The method returns 0
     * when the file does not exist or opening it fails, and the stream is closed in finally either
     * way.
     */
    private long getFontFileSize(String fileNaem, Context context) {
        String filePath = FileUtils.getFontRecordDir(context).toString();
        File file = new File(filePath, fileNaem);
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = fis.available();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }



    /**
     * Each click builds a new record from the row at position, with completion status and
     * downloaded size starting at 0.
     */
    private FontDownload buildFontDownload(int position) {
        SettingFont font = fonts.get(position);
        String finename = font.getPostscript();

        FontDownload download = new FontDownload();
        download.setFileName(finename);
        download.setFileTotalSize(font.getSize());
        download.setFileDownloadUrl(font.getDownurl());
        download.setFileCompleteStatus(0);
        download.setFileSDownloadSize(0);
        return download;
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new LocalBroadcastReceiver();
        IntentFilter downLoadFilter = new IntentFilter();
        // Only intents with this action reach LocalBroadcastReceiver.
        downLoadFilter.addAction("com.readfont.download");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downLoadFilter);
    }

    /**[用广播更新字体下载状态]
     *
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadPercent = intent.getStringExtra("downloadPercent");
            // The position defaults to 0 when the extra is missing, which would target the default
            // row.
            final int position = intent.getIntExtra("position", 0);

            if (listView != null) {
                // The list position is converted to a child index. For example, position 7 with
                // first visible 5 gives child 2; a row scrolled out of view gives null and is
                // skipped.
                View row = listView.getChildAt(position - listView.getFirstVisiblePosition());   // 可见行的下标
                String downloadStatus = getResources().getString(R.string.font_download_progress);
                StringBuffer stringBuffer =new StringBuffer(downloadStatus);
                // This appends the raw percent string and a percent sign to the localized prefix,
                // for example prefix + "42.5" + "%".
                String percentText = stringBuffer.append(downloadPercent).append("%").toString();
                String doneStatus = getResources().getString(R.string.font_download_done);

                if(row!=null){
                    row.findViewById(R.id.font_download_div).setVisibility(View.GONE);  // 下载字体的相关信息 图片和圆
                    row.findViewById(R.id.font_downloaded_div).setVisibility(View.GONE);  // 下载好的 '对号 线条'图标
                    row.findViewById(R.id.font_download_info).setVisibility(View.VISIBLE);    // 下载%的标签
                    ((TextView)row.findViewById(R.id.font_download_info)).setText(percentText);
                    // Only the exact string "100.0" counts as finished; any other form keeps
                    // showing the percentage text.
                    if ("100.0".equals(downloadPercent)) { // 如果下载%数为100，即下载完毕
                        ((TextView)row.findViewById(R.id.font_download_info)).setText(doneStatus);
                    }
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void closeActivity(){
        this.finish(); // 关闭一个Activity
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in initTitleAndList; without it the receiver would
        // keep referencing this destroyed activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }
}
