/*
 * Drives the overlay menu of a ReadActivity reading screen. It looks up the menu's views once,
 * restores the saved brightness, night mode and theme, and then handles clicks, touches on the
 * control overlay and moves of the brightness slider through this one object. Settings are read
 * from and written straight back to EbookApplication.Settings, so the auto-read speed, line
 * spacing, theme index and brightness chosen here are kept in that shared object. Auto-reading
 * runs on a java.util.Timer whose task posts messages to a Handler that flips pages, and showing
 * or hiding the menu pauses or resumes it. A second timer checks once a minute whether a scheduled
 * night mode should switch on. Bookmarks and read records take the current chapter, page and
 * offset from the activity's Document and pass them to its bookCatchManager.
 */
package com.beldarix.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.activity.OtherSourceActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.activity.SettingFontActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.http.HttpBookError;
import com.beldarix.http.HttpListener;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.XmUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadMenu implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, Document.GetOtherSourceSiteListener {
    /**
     * Auto-read state: STAR while the page timer runs, PAUSE after the menu opened over a running
     * session, STOP otherwise; toggleMenu and stopAutoRead branch on it.
     */
    private static enum ReadMode {
        STAR, PAUSE, STOP;
    }

    private ReadActivity readActivity;
    private HttpBookError bookErrorReporter;

    private View menuView;
    private View touchOverlay;
    private View morePanel;
    private View toolbar;
    private View autoReadPanel;
    private View contentView;

    /**
     * Slide-in label that previews the text a new bookmark starts from; bookmarkHideTask slides it
     * out again.
     */
    private TextView bookmarkPreviewText;
    private Runnable bookmarkHideTask;
    private ImageView bookmarkIcon;

    private View settingsPanel;
    private View indicatorPanel;
    private LinearLayout prereadContainer;

    private TextView fontButton;
    private TextView settingsButton;

    private ImageView autoReadStartButton;
    private ImageView autoReadStopButton;
    private ImageView speed5sButton;
    private ImageView speed10sButton;
    private ImageView speed15sButton;
    private ImageView speed20sButton;
    private ImageView speed30sButton;

    private TextView speed5sLabel;
    private TextView speed10sLabel;
    private TextView speed15sLabel;
    private TextView speed20sLabel;
    private TextView speed30sLabel;

    /**
     * Filled in initViews in the order 5s, 10s, 15s, 20s, 30s, the same order as speedLabels;
     * setAutoReadSpeed matches entries by view id, not by position.
     */
    private List<ImageView> speedIcons;
    private List<TextView> speedLabels;

    private TextView speedText;

    private ImageView dayNightIcon;
    private TextView dayNightText;
    private TextView progressText;
    private SeekBar progressSeekBar;

    /**
     * Holds the five theme markers in the order that matches the indexes 0 to 4 used by
     * selectTheme and applyTheme; only the marker at the active index gets a background.
     */
    private List<ImageView> themeMarkers;
    private RelativeLayout themePanel;
    private TextView brightnessTitle;
    private TextView brightnessText;
    private SeekBar brightnessSeekBar;
    private Button nightModeButton;

    private ReadMode readMode = ReadMode.STOP;
    private Timer autoReadTimer;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so page
     * flips requested from the timer thread run on that thread instead.
     */
    private Handler autoReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent once per period by the TimerTask created in startAutoRead.
                case 1001:
                    readActivity.getReadView().flipToNextPage();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Lets onProgressChanged skip one callback so that a programmatic setProgress does not push a
     * brightness value; it is set back to true after every callback.
     */
    private boolean seekReady = false;

    /**
     * Leaves every field null, so none of the other methods can be used on an instance built this
     * way.
     */
    public ReadMenu() {
    }

    /**
     * The cast means the context must be a ReadActivity, otherwise a ClassCastException is thrown.
     * The order of calls matters: initViews finds the views that initSettings (theme markers,
     * night button) and initListeners then use.
     */
    public ReadMenu(Activity context) {
        this.readActivity = (ReadActivity) context;
        bookErrorReporter = new HttpBookError(context);
        initViews();
        initSettings();
        initListeners();
        initBookmarkPreview();
    }

    private void initViews() {
        // The preread container is looked up first because initPreread fills it before any other
        // view is needed.
        prereadContainer = (LinearLayout) readActivity
                .findViewById(R.id.layout_preread_container);
        initPreread();
        autoReadStartButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_start_button);
        autoReadStopButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_stop_button);
        bookmarkIcon = (ImageView) readActivity
                .findViewById(R.id.read_menu_book_marker);
        morePanel = readActivity.findViewById(R.id.read_menu_more_panel);
        toolbar = readActivity.findViewById(R.id.read_menu_toolbar);
        autoReadPanel = readActivity.findViewById(R.id.read_menu_autoread_panel);
        contentView = readActivity.findViewById(R.id.read_menu_view);
        indicatorPanel = readActivity.findViewById(R.id.layout_read_indicator);
        menuView = readActivity.findViewById(R.id.read_menu_ly);
        touchOverlay = readActivity.findViewById(R.id.read_control_overlay);
        settingsPanel = readActivity.findViewById(R.id.read_toolbar_panel);
        progressSeekBar = (SeekBar) readActivity
                .findViewById(R.id.read_setting_seekbar);
        dayNightIcon = (ImageView) readActivity
                .findViewById(R.id.read_menu_day_night_icon);
        dayNightText = (TextView) readActivity
                .findViewById(R.id.read_menu_day_night_text);
        nightModeButton = (Button) readActivity
                .findViewById(R.id.night_model_btn);
        speed5sButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_speed_05s);
        speed10sButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_speed_10s);
        speed15sButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_speed_15s);
        speed20sButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_speed_20s);
        speed30sButton = (ImageView) readActivity
                .findViewById(R.id.read_menu_speed_30s);
        speed5sLabel = (TextView) readActivity
                .findViewById(R.id.read_menu_speed05_text);
        speed10sLabel = (TextView) readActivity
                .findViewById(R.id.read_menu_speed10_text);
        speed15sLabel = (TextView) readActivity
                .findViewById(R.id.read_menu_speed15_text);
        speed20sLabel = (TextView) readActivity
                .findViewById(R.id.read_menu_speed20_text);
        speed30sLabel = (TextView) readActivity
                .findViewById(R.id.read_menu_speed30_text);
        speedText = (TextView) readActivity
                .findViewById(R.id.read_menu_speed_title_textView);
        // Both lists are kept in the same speed order so that the loops in setAutoReadSpeed treat
        // each pair alike.
        speedIcons = new ArrayList<ImageView>();
        speedIcons.add(speed5sButton);
        speedIcons.add(speed10sButton);
        speedIcons.add(speed15sButton);
        speedIcons.add(speed20sButton);
        speedIcons.add(speed30sButton);
        speedLabels = new ArrayList<TextView>();
        speedLabels.add(speed5sLabel);
        speedLabels.add(speed10sLabel);
        speedLabels.add(speed15sLabel);
        speedLabels.add(speed20sLabel);
        speedLabels.add(speed30sLabel);
        ImageView item_read_theme01_bookbg = (ImageView) readActivity
                .findViewById(R.id.item_theme01_bookbg);
        ImageView item_read_theme02_bookbg = (ImageView) readActivity
                .findViewById(R.id.item_theme02_bookbg);
        ImageView item_read_theme03_bookbg = (ImageView) readActivity
                .findViewById(R.id.item_theme03_bookbg);
        ImageView item_read_theme04_bookbg = (ImageView) readActivity
                .findViewById(R.id.item_theme04_bookbg);
        ImageView item_read_theme05_bookbg = (ImageView) readActivity
                .findViewById(R.id.item_theme05_bookbg);
        themeMarkers = new ArrayList<ImageView>();
        themeMarkers.add(item_read_theme01_bookbg);
        themeMarkers.add(item_read_theme02_bookbg);
        themeMarkers.add(item_read_theme03_bookbg);
        themeMarkers.add(item_read_theme04_bookbg);
        themeMarkers.add(item_read_theme05_bookbg);
        fontButton = (TextView) readActivity
                .findViewById(R.id.read_toolbar_font_button);
        fontButton.setOnClickListener(this);
        settingsButton = (TextView) readActivity
                .findViewById(R.id.read_toolbar_settings_button);
        settingsButton.setOnClickListener(this);
        themePanel = (RelativeLayout) readActivity
                .findViewById(R.id.read_menu_theme_panel);
        brightnessTitle = (TextView) readActivity
                .findViewById(R.id.read_menu_brightness_title_textView);
        brightnessText = (TextView) readActivity
                .findViewById(R.id.read_menu_brightness_textView);
        brightnessSeekBar = (SeekBar) readActivity
                .findViewById(R.id.read_menu_brightness_seekbar);
        // Highlights the button of the saved speed. A stored speed other than the five listed
        // values leaves every button unhighlighted, but the label below still shows it, for
        // example 7000 ms shows as 7 seconds.
        contentView.requestLayout();
        if (EbookApplication.Settings.getReadSettings().getAutoReadSpeed() == 5000)
            setAutoReadSpeed(5000, R.id.read_menu_speed_05s, R.id.read_menu_speed05_text);
        else if (EbookApplication.Settings.getReadSettings().getAutoReadSpeed() == 10000)
            setAutoReadSpeed(10000, R.id.read_menu_speed_10s, R.id.read_menu_speed10_text);
        else if (EbookApplication.Settings.getReadSettings().getAutoReadSpeed() == 15000)
            setAutoReadSpeed(15000, R.id.read_menu_speed_15s, R.id.read_menu_speed15_text);
        else if (EbookApplication.Settings.getReadSettings().getAutoReadSpeed() == 20000)
            setAutoReadSpeed(20000, R.id.read_menu_speed_20s, R.id.read_menu_speed20_text);
        else if (EbookApplication.Settings.getReadSettings().getAutoReadSpeed() == 30000)
            setAutoReadSpeed(30000, R.id.read_menu_speed_30s, R.id.read_menu_speed30_text);
        // Integer division turns milliseconds into whole seconds: 15000 / 1000 = 15.
        this.speedText.setText("当前翻页速度  "
                + EbookApplication.Settings.getReadSettings().getAutoReadSpeed() / 1000 + "秒");

        // check every minute whether the automatic night mode should switch
        nightCheckTimer.schedule(nightCheckTask, 0, 60000);
    }

    /**
     * Only builds the content when the container has no children, so calling it again adds no
     * duplicate items. It needs readActivity.getBook() to be non-null, because the book id is read
     * without a check.
     */
    private void initPreread() {
        if (prereadContainer.getChildCount() == 0) {
            View prereadItem = LayoutInflater.from(readActivity).inflate(
                    R.layout.layout_preread_item, null);
            prereadContainer.addView(prereadItem);
            // A 1-pixel-high, full-width ImageView coloured as a divider below the inflated item.
            ImageView line = new ImageView(readActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            line.setLayoutParams(params);
            line.setBackgroundColor(readActivity.getResources().getColor(
                    R.color.read_line_preread1));
            prereadContainer.addView(line);
            String bookid = readActivity.getBook().getBookid();
            LinearLayout layout_preread_ad = (LinearLayout) prereadItem.findViewById(R.id.layout_preread_ad);
            // The preread object is stored on the activity before init runs, so the activity can
            // reach it while it loads into the ad layout for this book.
            BookPreread preread = new BookPreread();
            readActivity.bookPreread = preread;
            preread.init(readActivity, layout_preread_ad, bookid);
        }
    }

    /**
     * Routes every menu button to onClick and the control overlay to onTouch; the brightness
     * slider goes to onProgressChanged.
     */
    private void initListeners() {
        autoReadStartButton.setOnClickListener(this);
        autoReadStopButton.setOnClickListener(this);
        speed5sButton.setOnClickListener(this);
        speed10sButton.setOnClickListener(this);
        speed15sButton.setOnClickListener(this);
        speed20sButton.setOnClickListener(this);
        speed30sButton.setOnClickListener(this);
        touchOverlay.setOnTouchListener(this);
        nightModeButton.setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_updateslow_button).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_updateerror_button).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_more).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_error_button).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_bookmark).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_back).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_next_chapter).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_pre_chapter).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_day_night).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_catalog_button).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_preread_button).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_othersetting_button).setOnClickListener(this);
        readActivity.findViewById(R.id.item_theme01_image).setOnClickListener(this);
        readActivity.findViewById(R.id.item_theme02_image).setOnClickListener(this);
        readActivity.findViewById(R.id.item_theme03_image).setOnClickListener(this);
        readActivity.findViewById(R.id.item_theme04_image).setOnClickListener(this);
        readActivity.findViewById(R.id.item_theme05_image).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_reload_chapter).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_font_expend).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_font_compress).setOnClickListener(this);
        readActivity.findViewById(R.id.read_menu_other_source_list).setOnClickListener(this);

        // The slider is disabled while the night-model flag is on; toggleNightModel keeps this in
        // step later.
        progressSeekBar.setEnabled(!EbookApplication.Settings.getReadSettings().isNightModelOn());
        readActivity.findViewById(R.id.read_menu_other_source_btn).setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        // Registering with the Document makes it call onOtherSourceSite with the other-source URL.
        Document document = readActivity.getChapterReader();
        document.setOtherSourceSiteListener(this);
    }

    /**
     * Returns without changing the label when there is no book or the name is empty, so the
     * previous text stays.
     */
    public void showBookName()
    {
        TextView tv = (TextView) readActivity.findViewById(R.id.read_menu_chapter_name);
        if (readActivity.getBook() == null)
            return;
        String bookName = readActivity.getBook().getBookname();
        if (Strings.isEmpty(bookName))
            return;
        tv.setText(readActivity.getBook().getBookname());
    }

    /**
     * Brightness is reapplied when the system is not on automatic brightness, or when the
     * application's current value differs from the saved one. The value is absolute (isPlus
     * false), so it is clamped to the range 0.01 to 1.
     */
    private void initSettings() {
        if (!UIHelper.isAutoBrightness(readActivity))
            setBrightness(
                    EbookApplication.Settings.getReadSettings().getBrightness(), false);
        else if (EbookApplication.getInstance().brightness != EbookApplication.Settings
                .getReadSettings().getBrightness())
            setBrightness(EbookApplication.Settings.getReadSettings().getBrightness(), false);
        // Night mode applies the night theme; otherwise the saved theme index is applied. Either
        // path needs themeMarkers, which initViews has already filled.
        if (EbookApplication.Settings.getReadSettings()
                .isNightMode())
            setNightMode(true);
        else
            applyTheme(EbookApplication.Settings.getReadSettings().getThemeIndex());
        nightModeButton
                .setBackgroundResource(EbookApplication.Settings.getReadSettings()
                        .isNightModelOn() ? R.drawable.button_round_orange
                        : R.drawable.button_round_gray);
    }

    /**
     * The menu counts as showing only when its root view is VISIBLE; GONE and INVISIBLE both count
     * as hidden.
     */
    public boolean isMenuShowing() {
        return this.menuView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_menu_pre_chapter:
                readActivity.getChapterReader().turnChapter(-1);
                break;
            case R.id.read_menu_reload_chapter:
                readActivity.getChapterReader().reloadChapter();
                break;
            case R.id.read_menu_next_chapter:
                readActivity.getChapterReader().turnChapter(1);
                break;
            case R.id.night_model_btn:
                StatisticUtil.onEvent(readActivity, StatisticUtil.nightSet, "设置夜间模式");
                toggleNightModel();
                break;
            case R.id.read_menu_font_compress:
                this.changeLineSpace(false);
                break;
            case R.id.read_menu_font_expend:
                this.changeLineSpace(true);
                break;
            case R.id.read_menu_catalog_button:
                morePanel.setVisibility(View.GONE);
                // Full screen is only turned on here when the app setting asks for it, before the
                // menu is hidden.
                if (EbookApplication.Settings.getAppSettings().isReadScreenFull()) {
                    MiscUtils.setFullScreen(true, readActivity);
                }
                menuView.setVisibility(View.GONE);
                prereadContainer.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                // Without a book the catalog is not loaded or shown, but the panels are still
                // hidden.
                if (readActivity.getBook() != null) {
                    readActivity.getChapterView().refresh();
                    readActivity.loadCatalog();
                    readActivity.showCatalog();
                }
                this.highlightToolbarItem(R.id.read_menu_catalog_button, true);
                break;
            case R.id.read_menu_othersetting_button:
                prereadContainer.setVisibility(View.GONE);
                // The button works as a toggle: a second press hides the settings panel and shows
                // the indicator panel again.
                if (settingsPanel.getVisibility() == View.VISIBLE) {
                    settingsPanel.setVisibility(View.GONE);
                    indicatorPanel.setVisibility(View.VISIBLE);
                    this.highlightToolbarItem(R.id.read_menu_othersetting_button, true);
                    break;
                }

                // With system auto-brightness on, the flag makes the setProgress below skip
                // applying brightness. A setProgress that does not change the value triggers no
                // callback, so the flag then stays false and the user's next move is skipped too.
                if (UIHelper.isAutoBrightness(readActivity))
                    this.seekReady = false;
                // The slider works on a 0 to 100 scale: a saved brightness of 0.45 sets progress
                // 45.
                progressSeekBar.setProgress((int) (
                        EbookApplication.Settings.getReadSettings().getBrightness() * 100));
                settingsPanel.setVisibility(View.VISIBLE);
                indicatorPanel.setVisibility(View.GONE);
                this.highlightToolbarItem(R.id.read_menu_othersetting_button, false);
                break;
            case R.id.read_menu_preread_button:
                // Same toggle pattern as the settings panel: a second press hides the preread list
                // and shows the indicator panel.
                if (prereadContainer.getVisibility() == View.VISIBLE) {
                    prereadContainer.setVisibility(View.GONE);
                    indicatorPanel.setVisibility(View.VISIBLE);
                    highlightToolbarItem(R.id.read_menu_preread_button, true);
                    break;
                }

                settingsPanel.setVisibility(View.GONE);
                prereadContainer.setVisibility(View.VISIBLE);
                this.highlightToolbarItem(R.id.read_menu_preread_button, false);
                break;
            case R.id.read_menu_day_night:
                prereadContainer.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                // Flips the stored night mode, then has the activity refresh its colours.
                setNightMode(!EbookApplication.Settings.getReadSettings().isNightMode());
                readActivity.updateThemeColors();
                this.highlightToolbarItem(R.id.read_menu_day_night, true);
                break;
            case R.id.read_menu_back:
                readActivity.toggleBookCase();
                break;
            case R.id.read_menu_error_button:
            // Both ids share one path. The first toggleMenu hides the open menu, onBookmarkClick
            // then adds or removes a bookmark from the icon state computed when the menu was
            // shown, and its own toggleMenu shows the menu again with fresh bookmark state.
            case R.id.read_menu_bookmark:
                toggleMenu();
                morePanel.setVisibility(View.GONE);
                onBookmarkClick();
                break;
            case R.id.read_menu_other_source_list:
                Intent intent = new Intent(readActivity, OtherSourceActivity.class);
                // Passes the activity's bookId under the "bookid" extra to the other-source list
                // screen.
                intent.putExtra("bookid", readActivity.bookId);
                readActivity.startActivity(intent);
                break;
            case R.id.read_menu_more:
                // Flips the more panel. When a URL has been stored, the other-source button is
                // shown only while the panel is hidden, so the two never appear together.
                morePanel.setVisibility(morePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                TextView read_menu_other_source_url = (TextView) readActivity.findViewById(R.id.read_menu_other_source_url);
                String url = read_menu_other_source_url.getText().toString();
                if (!Strings.isEmpty(url))
                    readActivity.findViewById(R.id.read_menu_other_source_btn).setVisibility(morePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.read_menu_other_source_btn:
                Intent browserIntent = new Intent();
                browserIntent.setAction("android.intent.action.VIEW");
                // Opens the stored URL with ACTION_VIEW, so the system chooses which app handles
                // it.
                browserIntent.setData(Uri.parse(((TextView) readActivity.findViewById(R.id.read_menu_other_source_url)).getText().toString()));
                readActivity.startActivity(browserIntent);
                break;
            case R.id.read_toolbar_font_button:
                Intent intent1 = new Intent(readActivity, SettingFontActivity.class);
                readActivity.startActivity(intent1);
                break;
            case R.id.read_toolbar_settings_button:
                Intent intent2 = new Intent(readActivity, SettingActivity.class);
                readActivity.startActivity(intent2);
                break;
            // Each theme image logs its statistic and selects the theme at the index matching its
            // position in themeMarkers.
            case R.id.item_theme01_image:
                StatisticUtil.onEvent(readActivity, StatisticUtil.setBackground, StatisticUtil.bgSheep);
                selectTheme(0);
                break;
            case R.id.item_theme02_image:
                StatisticUtil.onEvent(readActivity, StatisticUtil.setBackground, StatisticUtil.bgGray);
                selectTheme(1);
                break;
            case R.id.item_theme03_image:
                StatisticUtil.onEvent(readActivity, StatisticUtil.setBackground, StatisticUtil.bgGreen);
                selectTheme(2);
                break;
            case R.id.item_theme04_image:
                StatisticUtil.onEvent(readActivity, StatisticUtil.setBackground, StatisticUtil.bgBlue);
                selectTheme(3);
                break;
            case R.id.item_theme05_image:
                StatisticUtil.onEvent(readActivity, StatisticUtil.setBackground, StatisticUtil.bgPink);
                selectTheme(4);
                break;
            // Each speed button passes its duration in milliseconds together with its own id and
            // the id of its label, so only that pair is drawn as selected.
            case R.id.read_menu_speed_10s:
                this.setAutoReadSpeed(10000, v.getId(), R.id.read_menu_speed10_text);
                break;
            case R.id.read_menu_speed_20s:
                this.setAutoReadSpeed(20000, v.getId(), R.id.read_menu_speed20_text);
                break;
            case R.id.read_menu_speed_05s:
                this.setAutoReadSpeed(5000, v.getId(), R.id.read_menu_speed05_text);
                break;
            case R.id.read_menu_speed_15s:
                this.setAutoReadSpeed(15000, v.getId(), R.id.read_menu_speed15_text);
                break;
            case R.id.read_menu_speed_30s:
                this.setAutoReadSpeed(30000, v.getId(), R.id.read_menu_speed30_text);
                break;
            // startAutoRead runs before toggleMenu, so the menu is hidden while readMode is
            // already STAR and no pause is triggered.
            case R.id.read_menu_start_button:
                startAutoRead();
                toggleMenu();
                break;
            case R.id.read_menu_stop_button:
                stopAutoRead();
                toggleMenu();
                break;
            case R.id.read_menu_updateslow_button:
                toggleMenu();
                morePanel.setVisibility(View.GONE);
                // Assumes a book and a current chapter exist; the error type code is passed
                // unchanged to reportError.
                this.reportError(readActivity.getBook().getBookid(), readActivity.getChapterReader().getCurrentChapter()
                        .getChapterid(), "2");
                StatisticUtil.onEvent(readActivity, StatisticUtil.updateSlow, "更新太慢");
                break;
            case R.id.read_menu_updateerror_button:
                toggleMenu();
                morePanel.setVisibility(View.GONE);
                this.reportError(readActivity.getBook().getBookid(), readActivity.getChapterReader().getCurrentChapter()
                        .getChapterid(), "1");
                StatisticUtil.onEvent(readActivity, StatisticUtil.chapterReportError, "章节报错");
                break;
            default:
                break;
        }
    }

    /**
     * Runs nightCheckTask once a minute from initViews until cancelNightCheck stops it.
     */
    Timer nightCheckTimer = new Timer();

    /**
     * Runs on the Timer's own thread, so it does no UI work itself and only posts message 1 to
     * nightModeHandler. It does nothing when the saved-night preference is off or night mode is
     * already on, so once night mode is active this check never switches it back to day.
     */
    TimerTask nightCheckTask = new TimerTask() {
        @Override
        public void run() {
            if (!SharedPreferencesUtils.isSaveNight(readActivity))
                return;
            if (EbookApplication.Settings.getReadSettings().isNightMode())
                return;
            nightModeHandler.sendEmptyMessage(1);
        }
    };

    /**
     * A cancelled Timer cannot be scheduled again, so both night-check fields are set to null
     * after cancelling. The auto-read timer is only cancelled here, and its field keeps the
     * cancelled instance.
     */
    public void cancelNightCheck() {
        if (nightCheckTimer != null) {
            nightCheckTimer.cancel();
            nightCheckTimer = null;
        }
        if (nightCheckTask != null) {
            nightCheckTask.cancel();
            nightCheckTask = null;
        }
        if (autoReadTimer != null)
            autoReadTimer.cancel();
    }

    /**
     * Runs on the thread the handler was created on. Message 1 stores the result of isNightTime,
     * refreshes the activity colours, resets the toolbar highlight and applies night or day mode
     * to match, so it can also switch to day.
     */
    Handler nightModeHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    boolean flag = isNightTime(readActivity);
                    EbookApplication.Settings.getReadSettings()
                            .setNightMode(flag);
                    readActivity.updateThemeColors();
                    highlightToolbarItem(R.id.read_menu_day_night, true);
                    setNightMode(flag);
                    break;
            }
        }
    };

    /**
     * Encodes the current time as hour.minute with the minute padded to two digits, so 9:05 gives
     * 9.05 and 9:50 gives 9.50 and they stay in order. The two saved offsets are parsed as numbers
     * on the same scale. If the night time is earlier than the morning time, the window is the
     * range between them. Otherwise it wraps past midnight: with night 22 and morning 6, 23.30
     * matches (at or after 22) and 5.45 matches (at or before 6).
     */
    private boolean isNightTime(Context context) {
        Time time = new Time();
        time.setToNow();
        int hour = time.hour;
        int minute = time.minute;
        Double timeNow = Double.valueOf(String.valueOf(hour) + "."
                + String.format("%02d", minute));
        Double nightTime = Double.valueOf(SharedPreferencesUtils.getFromOffset(context));
        Double morningTime = Double.valueOf(SharedPreferencesUtils.getToOffset(context));
        return (nightTime < morningTime && timeNow >= nightTime && timeNow <= morningTime)
                || (nightTime > morningTime && timeNow <= morningTime)
                || (nightTime > morningTime && timeNow >= nightTime);
    }

    /**
     * An empty URL only hides the button and keeps the old URL text; a non-empty one shows the
     * button and stores the URL in the TextView read by the more and other-source handlers.
     */
    @Override
    public void onOtherSourceSite(String url) {
        if ("".equals(url)) {
            readActivity.findViewById(R.id.read_menu_other_source_btn).setVisibility(View.GONE);
        } else {
            readActivity.findViewById(R.id.read_menu_other_source_btn).setVisibility(View.VISIBLE);
            ((TextView) readActivity.findViewById(R.id.read_menu_other_source_url)).setText(url);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.read_control_overlay:
                setBrightness(0, true);
                toggleMenu();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Shows the server's message as a toast when it is not null, and always shows the error text
     * on failure.
     */
    private void reportError(String bookid, String chapterid, String errortype) {
        bookErrorReporter.submitError(
                new HttpListener.bookErrorListener() {

                    @Override
                    public void onMessage(String msg) {
                        if (msg != null)
                            Toast.makeText(readActivity, msg,
                                    Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(readActivity, error,
                                Toast.LENGTH_SHORT).show();
                    }
                }, bookid, chapterid, errortype);
    }

    /**
     * Resets every toolbar child to the normal colour. The child whose id matches gets the pressed
     * colour only when the flag is false; true leaves them all normal. Every direct child of the
     * toolbar must be a RelativeLayout or the cast fails.
     */
    private void highlightToolbarItem(int currentId, boolean isHightlight) {
        LinearLayout menuPanel = (LinearLayout) toolbar;
        int childCount = menuPanel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RelativeLayout menuButton = (RelativeLayout) menuPanel
                    .getChildAt(i);
            int id = menuButton.getId();
            menuButton
                    .setBackgroundColor(readActivity.getResources().getColor(R.color.read_menu_bg_normal));
            if (currentId == id && !isHightlight) {
                menuButton
                        .setBackgroundColor(readActivity.getResources().getColor(R.color.read_menu_bg_pressed));
            }
        }
    }

    /**
     * Saves the speed in milliseconds first, so the label and a later startAutoRead both read the
     * new value. A running timer keeps its old period until auto-read is restarted.
     */
    private void setAutoReadSpeed(int speed, int speedbuttonId, int speedtextId) {
        EbookApplication.Settings.getReadSettings().setAutoReadSpeed(speed);
        this.speedText.setText("当前翻页速度  "
                + EbookApplication.Settings.getReadSettings().getAutoReadSpeed() / 1000 + "秒");
        for (ImageView button : speedIcons) {
            button.setImageResource(button.getId() == speedbuttonId ? R.drawable.icon_read_menu_on
                    : R.drawable.icon_read_menu_off);
        }
        for (TextView text : speedLabels) {
            text.setBackgroundResource(text.getId() == speedtextId ? R.drawable.menu_autoread_button_press
                    : R.drawable.menu_autoread_button_normal);
        }
    }

    /**
     * Creates a new Timer on each start, because a cancelled Timer cannot be reused; resuming
     * after a pause comes through here as well. The saved speed is read now and serves as both the
     * first delay and the period: at 10000 ms, pages flip at 10 s, 20 s and so on.
     */
    public void startAutoRead() {
        readMode = ReadMode.STAR;
        readActivity.showToast("自动阅读开启");
        toolbar.setVisibility(View.GONE);
        autoReadPanel.setVisibility(View.VISIBLE);
        autoReadStartButton.setVisibility(View.GONE);
        readActivity.findViewById(R.id.read_menu_start_text).setVisibility(View.GONE);
        autoReadStopButton.setVisibility(View.VISIBLE);
        autoReadTimer = new Timer();
        autoReadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1001;
                autoReadHandler.sendMessage(msg);
            }
        }, EbookApplication.Settings.getReadSettings().getAutoReadSpeed(),
                EbookApplication.Settings.getReadSettings().getAutoReadSpeed());
    }

    /**
     * Does nothing in STOP; it also acts on a paused session as long as a timer was created. The
     * panels are restored so the toolbar returns and the start button is shown again.
     */
    public void stopAutoRead() {
        if (readMode == ReadMode.STAR
                || (readMode == ReadMode.PAUSE && autoReadTimer != null)) {
            readMode = ReadMode.STOP;
            readActivity.showToast("自动阅读关闭");
            autoReadTimer.cancel();
            toolbar.setVisibility(View.VISIBLE);
            autoReadPanel.setVisibility(View.GONE);
            autoReadStartButton.setVisibility(View.VISIBLE);
            readActivity.findViewById(R.id.read_menu_start_text).setVisibility(View.VISIBLE);
            autoReadStopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the timer but keeps PAUSE, so toggleMenu can tell a paused session from a stopped
     * one and restart it when the menu closes.
     */
    public void pauseAutoRead() {
        if (readMode == ReadMode.STAR) {
            if (autoReadTimer != null) {
                readMode = ReadMode.PAUSE;
                autoReadTimer.cancel();
                readActivity.showToast("自动阅读暂停");
            }
        }
    }

    /**
     * Flips the night-model flag and swaps the button between orange (on) and gray (off); the
     * brightness slider is disabled while the flag is on.
     */
    public void toggleNightModel() {
        if (EbookApplication.Settings.getReadSettings().isNightModelOn()) {
            EbookApplication.Settings.getReadSettings()
                    .setNightModelOn(false);
            nightModeButton.setBackgroundResource(R.drawable.button_round_gray);
        } else {
            EbookApplication.Settings.getReadSettings()
                    .setNightModelOn(true);
            nightModeButton
                    .setBackgroundResource(R.drawable.button_round_orange);
        }
        progressSeekBar.setEnabled(
                !EbookApplication.Settings.getReadSettings().isNightModelOn());

    }

    /**
     * Steps the spacing by 2 and clamps it to the range 10 to 50: 50 + 2 becomes 50, and 11 - 2
     * becomes 10. The value is saved before the read view reflows, so the reflow uses it.
     */
    public void changeLineSpace(boolean isexpend) {

        int lineSpace = EbookApplication.Settings.getReadSettings()
                .getLineSpacing();

        if (isexpend) {
            lineSpace = lineSpace + 2;
        } else {
            lineSpace = lineSpace - 2;
        }

        if (lineSpace > 50)
            lineSpace = 50;
        if (lineSpace < 10)
            lineSpace = 10;
        EbookApplication.Settings.getReadSettings()
                .setLineSpacing(lineSpace);
        StatisticUtil.onEvent(readActivity, StatisticUtil.lineSpace, lineSpace+"");
        readActivity.getReadView().reflow();
    }

    /**
     * Hiding closes every sub-panel and resumes auto-read when it was paused. Showing first checks
     * whether the current chapter and page have a bookmark, so the icon and the button label
     * match, then pauses auto-read if it is running.
     */
    public void toggleMenu() {
        if (menuView.getVisibility() == View.VISIBLE) {
            morePanel.setVisibility(View.GONE);
            menuView.setVisibility(View.GONE);
            settingsPanel.setVisibility(View.GONE);
            prereadContainer.setVisibility(View.GONE);
            if (readMode == ReadMode.PAUSE)
                startAutoRead();
        } else {
            int page = readActivity.getChapterReader().getCurrentPage();
            boolean isExist = readActivity.bookCatchManager.hasBookmark(readActivity.getBook(), readActivity.getChapterReader().getCurrentChapter(), page);
            bookmarkIcon.setSelected(isExist);
            boolean isSelect = bookmarkIcon.isSelected();
            // An unselected icon shows the add-bookmark label, a selected one the remove label.
            if (!isSelect) {
                ((TextView) readActivity.findViewById(R.id.read_menu_bookmark)).setText("添加书签");
            } else {
                ((TextView) readActivity.findViewById(R.id.read_menu_bookmark)).setText("取消书签");
            }
            indicatorPanel.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.VISIBLE);
            if (readMode == ReadMode.STAR)
                pauseAutoRead();
        }
    }

    /**
     * Saves the flag first, so later reads of isNightMode see the new mode. Day mode hides the
     * overlay view re_view and reapplies the saved theme index. Night mode shows re_view only when
     * the activity's night mask is enabled, applies the night theme and status-bar style, and
     * clears all theme markers.
     */
    public void setNightMode(boolean nightModel) {
        EbookApplication.Settings.getReadSettings()
                .setNightMode(nightModel);
        if (!nightModel) {
            this.readActivity.findViewById(R.id.re_view).setVisibility(View.GONE);
            dayNightIcon.setBackgroundResource(R.drawable.icon_read_menu_day);
            // The label names the mode the button switches to, not the current one.
            dayNightText.setText("夜间");
            applyTheme(
                    EbookApplication.Settings.getReadSettings().getThemeIndex());
        } else {
            this.readActivity.findViewById(R.id.re_view).setVisibility(readActivity.isNightMaskEnabled() ? View.VISIBLE : View.GONE);
            dayNightIcon.setBackgroundResource(R.drawable.icon_read_menu_night);
            dayNightText.setText("白天");
            ReadTheme readTheme = readActivity.getNightTheme();
            XmUtils.setStatusBarStyle(readTheme.getStatusBarStyle());
            readActivity.getChapterView().applyTheme(readTheme);
            readActivity.getFooterView().applyTheme(readTheme);
            readActivity.getReadView().setTheme(readTheme, true);
            for (int i = 0; i < themeMarkers.size(); i++) {
                themeMarkers.get(i).setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Refused with a toast in night mode. It wraps to the first theme past the last one: with five
     * themes, index 4 + 1 = 5 is past the last index 4 and becomes 0. The theme is applied before
     * the index is saved.
     */
    public void switchNextTheme() {
        if (EbookApplication.Settings.getReadSettings()
                .isNightMode()) {
            readActivity.showToast("亲，夜间模式下不能切换主题哦！");
            return;
        }
        int currentTheme = EbookApplication.Settings.getReadSettings().getThemeIndex();
        int index = currentTheme + 1;
        if (index > readActivity.getThemes().size() - 1)
            index = 0;
        applyTheme(index);
        EbookApplication.Settings.getReadSettings().setThemeIndex(
                index);
    }

    /**
     * Refused with a toast in night mode. Index 4 is always reapplied even when it is already
     * active; any other index is applied only when it differs from the saved one.
     */
    public void selectTheme(int index) {
        if (EbookApplication.Settings.getReadSettings()
                .isNightMode()) {
            readActivity.showToast("亲，夜间模式下不能切换主题哦！");
        } else if (index == 4) {
            applyTheme(index);
            EbookApplication.Settings.getReadSettings()
                    .setThemeIndex(index);
        } else if (index != EbookApplication.Settings
                .getReadSettings().getThemeIndex()) {
            applyTheme(index);
            EbookApplication.Settings.getReadSettings()
                    .setThemeIndex(index);
        }
    }

    /**
     * The index must be valid for the activity's theme list. The marker loop marks only the
     * matching index and clears the rest.
     */
    private void applyTheme(int index) {
        ReadTheme readTheme = readActivity.getThemes().get(index);
        readActivity.getChapterView().applyTheme(readTheme);
        readActivity.getFooterView().applyTheme(readTheme);
        readActivity.getReadView().setTheme(readTheme, true);

        for (int i = 0; i < themeMarkers.size(); i++) {
            if (i == index)
                {themeMarkers.get(i).setBackgroundResource(R.drawable.icon_touxiang_fill);}
            else
                themeMarkers.get(i).setBackgroundDrawable(null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i,
                                  boolean fromUser) {
        // Maps progress 0 to 100 to brightness: 45 gives 0.45, and 0 gives 0, which setBrightness
        // raises to 0.01.
        float brightness = i / 100.0f;
        if (seekReady)
            setBrightness(brightness, false);
        seekReady = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * With isPlus true the value is a change added to the window's current brightness; otherwise
     * it is the new absolute value. Both are clamped to 0.01 to 1: an absolute 0.005 becomes 0.01,
     * 1.3 becomes 1, and a sum from a negative current value also becomes 0.01. The clamped result
     * is what gets saved.
     */
    public void setBrightness(float brightness, boolean isPlus) {
        WindowManager.LayoutParams params = readActivity.getWindow()
                .getAttributes();
        if (isPlus) {
            if (params.screenBrightness + brightness > 1)
                params.screenBrightness = 1;
            else if (params.screenBrightness + brightness < 0.01)
                params.screenBrightness = (float) 0.01;
            else
                params.screenBrightness += brightness;
        } else {
            if (brightness < 0.01)
                params.screenBrightness = (float) 0.01;
            else if (brightness > 1)
                params.screenBrightness = 1;
            else
                params.screenBrightness = brightness;
        }
        readActivity.getWindow().setAttributes(params);
        EbookApplication.Settings.getReadSettings()
                .setBrightness(params.screenBrightness);
    }

    /**
     * Without a book no bookmark is touched, but the menu still toggles.
     */
    private void onBookmarkClick() {
        if (readActivity.getBook() != null) {
            toggleBookmark();
        }
        toggleMenu();
    }

    /**
     * The hide task is built once and reused by every bookmark preview.
     */
    private void initBookmarkPreview() {
        bookmarkPreviewText = (TextView) readActivity.findViewById(R.id.read_menu_book_marker_preview);

        bookmarkHideTask = new Runnable() {
            @Override
            public void run() {
                readActivity.slideOutLeftAnimation(bookmarkPreviewText);
            }
        };
    }

    /**
     * 添加或者取消书签
     */
    private void toggleBookmark() {
        // Works only when the chapter has content longer than the page offset. When the icon was
        // not selected, it stores an excerpt of the text from that offset onward, cut to 60
        // characters, while the preview shows the whole remainder. On success the preview slides
        // in and bookmarkHideTask slides it out after 1500 ms. When the icon was selected, the
        // bookmark for the current chapter and page is deleted instead.
        if (readActivity.getChapterReader() == null || readActivity.getChapterReader().getCurrentChapter() == null)
            return;
        String content = readActivity.getChapterReader().getCurrentChapter().getChaptercontent();
        if (!Strings.isEmpty(content) && content.length() > readActivity.getChapterReader().getPageOffset()) {
            if (!bookmarkIcon.isSelected()) {
                if (content.length() > readActivity.getChapterReader().getPageOffset())
                    content = content.substring(readActivity.getChapterReader().getPageOffset());
                bookmarkPreviewText.setText(content);
                if (content.length() > 60)
                    content = content.substring(0, 60);
                int page = readActivity.getChapterReader().getCurrentPage();
                if (readActivity.bookCatchManager.addBookmark(readActivity.getBook(), readActivity.getChapterReader().getCurrentChapter(), content, page, readActivity.getChapterReader().getPageOffset())) {
                    readActivity.slideInLeftAnimation(bookmarkPreviewText);
                    bookmarkPreviewText.postDelayed(bookmarkHideTask, 1500);
                    StatisticUtil.onEvent(readActivity, "AddBookmark", StatisticUtil.addBookmark);
                }
            } else {
                readActivity.bookCatchManager.deleteBookmark(readActivity.getBook(), readActivity.getChapterReader().getCurrentChapter(), readActivity.getChapterReader().getCurrentPage());
                StatisticUtil.onEvent(readActivity, "DeleteBookMark", StatisticUtil.deleteBookmark);
            }
        }

    }


    /**
     * Uses the same excerpt as a bookmark: the text from the page offset onward, cut to 60
     * characters. The untrimmed remainder is also written into the preview label.
     */
    public void saveReadRecord() {
        if (readActivity.getChapterReader() == null || readActivity.getChapterReader().getCurrentChapter() == null)
            return;
        String content = readActivity.getChapterReader().getCurrentChapter().getChaptercontent();
        if (content.length() > readActivity.getChapterReader().getPageOffset())
            content = content.substring(readActivity.getChapterReader().getPageOffset());
        bookmarkPreviewText.setText(content);
        if (content.length() > 60)
            content = content.substring(0, 60);
        // The ratio is the current chapter's 1-based position in ReadActivity.catalogs divided by
        // the list size: the chapter at index 9 of 40 gives 10 / 40 = 0.25. A chapter not in the
        // list gives 0, and an empty list gives 0f / 0, which is NaN.
        int size = ReadActivity.catalogs.size();
        int positon = 0;
        for (BookCatalog temp : ReadActivity.catalogs) {
            if (temp.getId().equals(readActivity.getChapterReader().getCurrentChapter().getChapterid())) {
                positon = ReadActivity.catalogs.indexOf(temp) + 1;
                break;
            }
        }
        float ratio = (float) positon / size;
        // Updates the book's existing read record or inserts the first one, with the same chapter,
        // excerpt, ratio and offset either way.
        if (readActivity.bookCatchManager.hasReadRecord(readActivity.getBook()))
            readActivity.bookCatchManager.updateReadRecord(readActivity.getBook(),
                    readActivity.getChapterReader().getCurrentChapter(), content, ratio, readActivity.getChapterReader().getPageOffset());
        else
            readActivity.bookCatchManager.insertReadRecord(readActivity.getBook(),
                    readActivity.getChapterReader().getCurrentChapter(), content, ratio, readActivity.getChapterReader().getPageOffset());
    }

}
