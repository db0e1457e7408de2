/*
 * Wraps the Baidu mobile statistics service. Its string constants serve as event IDs, onEvent
 * reports one occurrence of an event together with a label, and setSendLogStrategy configures when
 * the collected logs are uploaded.
 */
package com.beldarix.utils;

import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

/**
 * 百度统计的工具类
 */
public class StatisticUtil {

    /**
     * These values are passed verbatim as event IDs, so changing a string makes later reports
     * arrive under a different ID.
     */
    public static String bgGray = "bg_gray";
    public static String bgSheep = "bg_sheep";
    public static String bgGreen = "bg_green";
    public static String bgBlue = "bg_blue";
    public static String bgPink = "bg_pink";
    public static String updateSlow = "UpdateSlow";
    //主界面的Tab切换
    public static String tabClick = "TabClick";
    public static String caseRead = "CaseRead";
    public static String webRead = "WebRead";
    //书架单本的删除事件
    public static String caseDelete = "CaseDelete";
    public static String caseUpdate = "CaseUpdate";
    //阅读界面的添加书签
    public static String addBookmark = "AddBookmark";
    //阅读界面的删除书签
    public static String deleteBookmark = "DeleteBookMark";
    //章节报错事件
    public static String chapterReportError = "ChapterReportError";
    //黑夜模式
    public static String nightSet = "NightSet";
    //搜索书
    public static String searchBook = "SearchBook";
    //清除缓存
    public static String clearCache = "ClearCache";
    //意见反馈
    public static String feedBack = "FeedBack";
    //分享
    public static String share = "Share";
    //关于
    public static String about = "About";
    //切换账号
    public static String switchAccount = "SwitchAccount";
    public static String register = "Regrester";
    public static String login = "Login";
    public static String setFontSize = "SetFontsize";
    public static String setBackground = "SetBackground";
    public static String periodTimeOfNight = "PeriodTimeOfNight";
    public static String lineSpace = "LineSpace";
    //捕获异常
    public static String catchCrash = "CatchCrash";

    /**
     * 事件统计
     *
     * @param context
     * @param eventId    主要事件
     * @param eventLabel 事件标签
     */
    public static void onEvent(Context context, String eventId, String eventLabel) {
        // Each call counts a single occurrence of eventId, tagged with eventLabel; the last
        // argument, 1, is that count.
        StatService.onEvent(context, eventId, eventLabel, 1);
    }

    public static void setSendLogStrategy(Context context) {
        // Selects the SET_TIME_INTERVAL strategy, so collected events are uploaded periodically
        // using an interval argument of 1.
        StatService.setSendLogStrategy(context, SendStrategyEnum.SET_TIME_INTERVAL,
                1, false);
    }

}
