/*
 * Runs the splash screen. On creation it applies brightness, sets the log strategy, creates the
 * HTTP and database helpers, then starts push registration, a login request, a top-menu request
 * when none is cached, the splash image load and a recommended-books request. A timer ticks every
 * 125 ms; after 24 ticks, or when the progress bar is tapped, the timers stop and EBookActivity
 * opens while this screen finishes. The network callbacks only store results in preferences or the
 * database, and leaving the screen never waits for them. The back key is swallowed here.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DeviceId;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.RoundProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * [欢迎界面]
 */
public class WelcomeActivity extends Activity {
    /**
     * The anonymous callbacks and the handler use self to reach the activity as a context.
     */
    private WelcomeActivity self;
    private ImageView coverImage;
    private RoundProgressBar progressBar;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The timer thread increments this counter and the handler receives each new value as the
     * message's what.
     */
    private int progress = 0;
    private String touristName;
    private HttpManager httpManager;
    private EBookHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // self must be set before initServices, which passes it to the HttpManager and EBookHelper
        // constructors.
        self = this;
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(this);
        StatisticUtil.setSendLogStrategy(this);
        // The helpers must exist before startupSteps, because the login and menu requests use
        // httpManager and saveRecommendBooks uses dbHelper.
        initServices(); // [初始化 httpService'和 db]

        // The layout is set before findViews so that findViewById can locate the cover image and
        // progress bar.
        setContentView(R.layout.activity_welcome);
        findViews(); // [初始化组件]
        startupSteps();// [启动步骤]
    }

    /** [初始化 httpService'和 db] */
    private void initServices() {
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(self);
        httpManager = new HttpManager(self);
        dbHelper = new EBookHelper(self);
    }

    /* [注册个推] */
    private void registerPush() {
        PushManager.getInstance().initialize(this.getApplicationContext());
        // The client id is read right after initialize and stored, and checkLogin, which runs
        // next, reads it back from preferences.
        String cid = PushManager.getInstance().getClientid(this);
        SharedPreferencesUtils.setClientId(this, cid);
    }

    /** [初始化组件] */
    private void findViews() {
        coverImage = (ImageView) findViewById(R.id.cover_image);
        progressBar = (RoundProgressBar) findViewById(R.id.pb_loading);
        progressBar.setMax(100);
    }

    /** [启动步骤] */
    private void startupSteps() {
        registerPush();//个推
        checkLogin();   // [登录判断]
        loadTopMenu();  // [读取书城顶部栏目]
        loadSplashImage();  //[加载图片在进度条背景显示]
        loadRecommend();    // [请求相关数据]
        startProgressTimer();   // [根据时间启动进度条]
    }

    /** [登录判断:是否第一次用APP,进行游客登录] */
    private void checkLogin(){
        String name = SharedPreferencesUtils.getName(this);    // 获取帐号名字
        String pass = SharedPreferencesUtils.getPass(this);    // 获取帐号密码
        boolean isLogin = SharedPreferencesUtils.isLogin(this); // 是否登录
        String cid = SharedPreferencesUtils.getClientId(this);
        // When the stored login flag is false a tourist login is made; otherwise the stored name
        // and password are sent again.
        if (!isLogin) {  // 是否登录成功,false:未登录
            touristLogin(cid);
        }else {
            loginWithAccount(name, pass, cid);
        }
    }

    /**
     * [游客登录] --> [请求数据]
     * @param cid 个推ID
     */
    private void touristLogin(String cid) {
        touristName = DeviceId.getDeviceId();
        touristName = MD5.getMD5(touristName);
        // The tourist name is the MD5 of the device id cut to its first 20 characters.
        touristName = touristName.substring(0, 20);
        httpManager.requestTouristLogin(new HttpListener.getTouristLoginMsgListener() {
            @Override
            public void onTouristLoginMsg(final String msg) {
                handleTouristLoginResponse(touristName, msg); // [游客登录相关数据处理]
            }
        }, touristName, cid);
    }

    /**
     * [游客登录相关数据处理]
     * @param touristName 游客名字
     * @param msg 服务器返回的数据
     */
    private void handleTouristLoginResponse(String touristName, String msg) {
        if (msg != null) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String err = jsonObject.getString("err");
                jsonObject.getString("errmsg");
                // The token is read before err is checked, so a response without a token throws
                // and nothing is stored.
                String token = jsonObject.getString("token");

                if ("0".equals(err)) {
                    StatisticUtil.onEvent(self,StatisticUtil.login,StatisticUtil.login); //log统计--游客登录
                    SharedPreferencesUtils.setToken(self, token);
                    StringBuffer pBuffer = new StringBuffer(self.getString(R.string.tourist_name_prefix));
                    // The prefix and tourist name are joined and cut to the first 6 characters.
                    // For example, a two-character prefix keeps only 4 hash characters.
                    SharedPreferencesUtils.setName(self, pBuffer.append(touristName).toString().substring(0, 6));    //修改游客名字
                    // The tourist path never sets the login flag, so every later launch takes the
                    // tourist path again until an account login succeeds.
                    SharedPreferencesUtils.setYouke(self, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**[正常登录] --> [请求网络]
     * @param name 名字
     * @param pass 密码
     * @param cid 个推ID
     */
    private void loginWithAccount(final String name, final String pass, String cid) {
        httpManager.requestLogin(new HttpListener.getLoginMsgListener() {
            @Override public void onLoginMsg(final String msg) {
                handleLoginResponse(msg, name, pass);   // [返回数据处理]
            }
        }, name, pass, cid);
    }

    /**[返回数据处理]
     * @param msg 返回的数据
     * @param name 名字
     * @param pass 密码
     */
    private void handleLoginResponse(String msg, String name, String pass) {
        if (msg != null) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String err = jsonObject.getString("err");
                jsonObject.getString("errmsg");
                if ("0".equals(err)) {
                    StatisticUtil.onEvent(self,StatisticUtil.login,StatisticUtil.login); //log统计--登录
                    String token = jsonObject.getString("token");
                    SharedPreferencesUtils.setToken(self, token);
                    SharedPreferencesUtils.setLogin(self, true);
                    SharedPreferencesUtils.setName(self, name);
                    SharedPreferencesUtils.setPass(self, pass);
                    // A successful account login clears the tourist flag that a tourist login
                    // sets.
                    SharedPreferencesUtils.setYouke(self, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** [根据时间启动进度条] */
    private void startProgressTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override public void run() {
                // This runs on the Timer's own thread and only posts the counter, so the progress
                // bar is changed by the handler rather than from the timer thread.
                progressHandler.sendEmptyMessage(++progress);
            }
        };
        // The first tick fires at once and the next ones every 125 ms, so 24 ticks take about 3
        // seconds.
        timer.schedule(timerTask, 0, 125);
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterMain();// [启动]
            }
        });
    }

    /** [转换状态:变成整数] */
    Handler progressHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Integer division maps ticks to percent; for example, what 6 gives 25 and what 24
            // gives 100.
            int pro = 100 * msg.what / 24; // 变成整数
            progressBar.setProgress(pro);   // 画圆
            if (msg.what == 24) {
                enterMain();    // [启动]
            }
        }
    };

    /** [启动] */
    private void enterMain() {
        // The timers are stopped before leaving so no further ticks are posted.
        stopTimers();
        Intent intent = new Intent();
        intent.setClass(this, EBookActivity.class);
        startActivity(intent);
        finish();
    }

    /** [暂停进度条任务] */
    private void stopTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /** [加载图片在进度条背景显示] */
    private void loadSplashImage() {
        String url = SharedPreferencesUtils.getAdvertisement(this);
        // The stored URL is loaded into the cover image, with the bundled splash cover shown while
        // loading and on error.
        Picasso.with(self).load(url)
                .placeholder(R.drawable.splash_cover)// 默认图片
                .error(R.drawable.splash_cover)// 错误图片
                .into(coverImage);
    }

    /* [读取书城顶部栏目] */
    public void loadTopMenu() {
        ArrayList<TopMenu> topMenus = SharedPreferencesUtils.getTopMenus(self);
        // The network is used only when no menus are cached, and the response is saved only when
        // it is non-empty, so an empty reply keeps the cache empty and the request repeats on the
        // next launch.
        if (topMenus == null || topMenus.size() <= 0) {  // 本地没有栏目时请求
            httpManager.requestTopMenu(new HttpListener.getBookCityTopMenuListener() {
                @Override
                public void onTopMenuLoaded(ArrayList<TopMenu> msg) {   // 书籍栏目信息
                    if (msg != null && msg.size() > 0) {
                        SharedPreferencesUtils.saveTopMenus(self, msg);
                    }
                }
            });
        }
    }

    /**[请求相关数据] */
    private void loadRecommend() {
        httpManager.requestRecommend(new HttpListener.getRecommendListener() {
            @Override
            public void onRecommendLoaded(ArrayList<BookDesc> recommendBooks) {
                if (recommendBooks != null && recommendBooks.size() > 0) {
                    saveRecommendBooks(recommendBooks); // [保存相关数据]
                }
            }
        });
    }

    /**[保存相关数据]
     */
    private void saveRecommendBooks(ArrayList<BookDesc> books) {
        // The table is cleared only after a non-empty response, which onRecommendLoaded checks, so
        // a failed request keeps the old recommendations. Each book is stored with isdelete set to
        // "0".
        dbHelper.clearRecommend();
        for (int i = 0; i < books.size(); i++) {
            BookDesc book = books.get(i);
            book.setIsdelete("0");
            dbHelper.addRecommend(book);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so the splash screen cannot be left with the
            // back key.
            return true;    // 不退出程序
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timers are stopped here too, so ticks stop even when the activity is destroyed
        // without entering the main screen.
        stopTimers();
    }
}
