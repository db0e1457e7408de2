/*
 * Settings screen that links to font settings, night mode, about and disclaimer screens, and lets
 * the user clear the cache after confirming in a dialog. onCreate applies brightness, inflates the
 * layout, lets ButterKnife bind the font and disclaimer rows, then findViews looks up the
 * remaining views. refreshSummary and setListeners must run after findViews because both use the
 * fields it sets. The cache size is kept in a field that a row click writes and the dialog's clear
 * button later reads.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.ClearFileManager;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

/**
 * 设置
 */
public class SettingActivity extends Activity {

    // 清理缓存
    private RelativeLayout cacheLayout;
    // 夜间模式
    private RelativeLayout nightModeLayout;
    // 关于我们
    private RelativeLayout aboutLayout;
    //返回
    private ImageView backIv;
    //免责声明
    private RelativeLayout disclaimer_layout;

    /**
     * Written on each cache row click and read by the dialog's clear handler. If the size lookup
     * throws, the earlier value stays, and it is null until one lookup succeeds.
     */
    private String cacheSize;

    /**
     * Holds the night mode time range or the off label, and is written only by refreshSummary.
     */
    private TextView summaryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //处理屏幕
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(this);
        setContentView(R.layout.activity_setting);
        // Must follow setContentView so the generated injector can find the font and disclaimer
        // rows in the inflated layout.
        ButterKnife.inject(this);
        findViews();
        //更新summary
        refreshSummary();
        //监听事件
        setListeners();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.action_back);
        cacheLayout = (RelativeLayout) findViewById(R.id.setting_rl1);
        nightModeLayout = (RelativeLayout) findViewById(R.id.setting_rl2);
        aboutLayout = (RelativeLayout) findViewById(R.id.setting_rl3);
        disclaimer_layout = (RelativeLayout) findViewById(R.id.disclaimer_layout);
        summaryText= (TextView) findViewById(R.id.setting_summary4);
    }

    // 更新夜间模式的summary
    private void refreshSummary() {
        // If getFromTime returns "22:00" and getToTime returns "06:00", the summary reads
        // "22:00-06:00". When night mode is not saved, the off label is shown.
        if(SharedPreferencesUtils.isSaveNight(SettingActivity.this)){
            String str=SharedPreferencesUtils.getFromTime(SettingActivity.this)+"-"+SharedPreferencesUtils.getToTime(SettingActivity.this);
            summaryText.setText(str);
        }else{
            summaryText.setText("关闭");
        }

    }

    /**
     * Public because the generated injector calls it from its click listener.
     */
    public void openFontSettings() {
        startActivity(new Intent(SettingActivity.this, SettingFontActivity.class));
    }

    /**
     * Public for the same reason: the generated injector binds it to the disclaimer row.
     */
    public void openDisclaimer(){
        startActivity(new Intent(SettingActivity.this, MianZeActivity.class));
    }

    private void setListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });

        cacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Recomputed on every click so the dialog shows the current size. A failure is
                    // only logged.
                    cacheSize = ClearFileManager.getTotalCacheSize(SettingActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //弹出对话框提示
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("提示")
                        .setMessage("确定要清除所有缓存数据吗(" + cacheSize + ")")
                        .setNegativeButton("立即清除",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ClearFileManager.clearAllCache(SettingActivity.this);
                                        // Checks the size read before clearing, so a cache that
                                        // was already "0K" gets the already-optimal message
                                        // instead of the success message.
                                        if (cacheSize.equals("0K")) {
                                            Toast.makeText(SettingActivity.this, "缓存已经达到最优", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(SettingActivity.this, "清除缓存成功", Toast.LENGTH_SHORT).show();
                                        }
                                        // Logged after either message, so every confirmed clear is
                                        // counted.
                                        StatisticUtil.onEvent(SettingActivity.this, StatisticUtil.clearCache,
                                                "清理缓存");
                                    }
                                }).setPositiveButton("取消", null).show();
            }
        });

        nightModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SettingActivity.this,
                        NightModeActivity.class);
                startActivity(intent);
                StatisticUtil.onEvent(SettingActivity.this,
                        StatisticUtil.nightSet, "设置夜间模式");
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SettingActivity.this,
                        AboutActivity.class);
                startActivity(intent);
                StatisticUtil.onEvent(SettingActivity.this,
                        StatisticUtil.about, "关于");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the preferences each time the screen comes back, so a change made in
        // NightModeActivity appears without recreating this activity.
        refreshSummary();
    }
}
