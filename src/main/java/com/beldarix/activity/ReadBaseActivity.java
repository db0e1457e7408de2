/*
 * Base class for the reading screen. It holds the reader's parts as fields: document, reading
 * board, header panel, sliding view, catalog panel, menu and preread. Most of these are never
 * assigned here and are left for subclasses to set. The getters give other reading classes access
 * to those parts. onCreate records the screen size, and the day and night themes are built once
 * for each activity instance when its fields are set up. loadCatalog fetches the chapter list
 * through BookCatchManager; when a non-empty list arrives it hands the list to ReadActivity and
 * refreshes chapterView, so chapterView must be set by then. The two slide helpers show and hide
 * side panels with a horizontal move.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.http.HttpListener;
import com.beldarix.read.BookCatchManager;
import com.beldarix.read.BookPreread;
import com.beldarix.read.Document;
import com.beldarix.read.MotionEventPointCollector;
import com.beldarix.read.ReadChapter;
import com.beldarix.read.ReadMenu;
import com.beldarix.read.ReadPanle;
import com.beldarix.read.ReadSlidingView;
import com.beldarix.read.ReadTheme;
import com.beldarix.read.ReadingBoard;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页的基类：阅读页的各个部件和它们的取用方法
 */
public abstract class ReadBaseActivity extends BaseActivity {
    /**
     * Intent extra keys under which the book description and catalog are passed to the reading
     * screen.
     */
    static final String EXTRA_BOOK_DESC = "book_desc";
    static final String EXTRA_CATALOG = "catalog";

    enum SlidingMode { SLIDING_RESET, SLIDING_X, SLIDING_Y }

    enum DragMode { DRAG_REST, DRAG_TO_CHAPTER, DRAG_TO_READ }

    protected BookDesc bookDesc;
    protected BookCatalog catalog;
    protected boolean initialLayout;
    protected Document reader;
    protected ReadingBoard readingBoard;
    protected ReadPanle headerView;
    protected View slidingContent;
    protected ReadSlidingView slidingView;
    protected ReadChapter chapterView;
    public ReadMenu readMenu;
    public BookPreread bookPreread;
    /**
     * Filled in by onCreate from UIHelper and left at 0 before that. Nothing in this class updates
     * them afterwards.
     */
    protected int screenWidth, screenHeight;
    protected int touchSlop;
    protected GestureDetector gestureDetector;
    protected GestureDetector.OnGestureListener gestureListener;
    protected MotionEventPointCollector pointCollector;
    /**
     * Both modes start at their reset values, and nothing in this class changes them, so whatever
     * code moves them between states owns the transitions.
     */
    protected SlidingMode slidingMode = SlidingMode.SLIDING_RESET;
    protected DragMode dragMode = DragMode.DRAG_REST;
    /**
     * Built when the activity is constructed. getThemes hands out this same list each time, so any
     * change a caller makes to it is seen by later callers.
     */
    private List<ReadTheme> themes = ReadTheme.createDayThemes();
    private ReadTheme nightTheme = ReadTheme.createNightTheme();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Measured once, after BaseActivity.onCreate has run.
        screenWidth = UIHelper.getScreenWidth(this);
        screenHeight = UIHelper.getScreenHeight(this);
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected void initViews() {
    }

    protected abstract void setupLayout();

    protected abstract void refreshContent();

    public abstract void toggleSlidingView();

    /**
     * Leaves through BaseActivity's exitWithTransition rather than calling finish directly.
     */
    public void closeReader() {
        exitWithTransition();
    }

    public void setFullscreen(boolean fullScreen) {
        MiscUtils.setFullScreen(fullScreen, this);
    }

    /** 阅读位置已在 openBook 时设定 */
    public void restorePosition() {
    }

    /** 阅读页没有标题栏 */
    public void setShowTitle(boolean show) {
    }

    public void setDocument(Document document) {
        reader = document;
    }

    public List<ReadTheme> getThemes() {
        return themes;
    }

    public ReadTheme getNightTheme() {
        return nightTheme;
    }

    /**
     * Read from the global ReadSettings on every call, so a change to the stored flag takes effect
     * without reopening the screen.
     */
    public boolean isNightMaskEnabled() {
        return EbookApplication.Settings.getReadSettings().isNightModelOn();
    }

    public ReadingBoard getReadView() {
        return readingBoard;
    }

    public Document getChapterReader() {
        return reader;
    }

    /** 页眉页脚 */
    public ReadPanle getStatusBar() {
        return headerView;
    }

    public ReadPanle getFooterView() {
        return headerView;
    }

    /** 目录面板 */
    public ReadChapter getChapterView() {
        return chapterView;
    }

    public BookDesc getBook() {
        return bookDesc;
    }

    /** 加载目录，加载完刷新目录面板 */
    public void loadCatalog() {
        // bookDesc is dereferenced here for the book id, so it must be set before this is called.
        BookCatchManager.loadCatalog(this, new HttpListener.bookChapterListener() {
            @Override
            public void onChapterListLoaded(ArrayList<BookCatalog> bookCatalogs) {
                // A null or empty result is ignored, which leaves the previously stored catalog
                // and the panel as they were.
                if (bookCatalogs != null && bookCatalogs.size() > 0) {
                    ReadActivity.setCatalogs(bookCatalogs);
                    chapterView.refresh();
                }
            }
        }, bookDesc, bookDesc.getBookid());
    }

    public void showCatalog() {
        // The toggle runs only when the sliding view's final x is non-zero; at 0 the call does
        // nothing, so repeated calls never toggle twice.
        if (slidingView.getXFinal() != 0) {
            toggleSlidingView();
        }
    }

    public void slideInLeftAnimation(View view) {
        // Moves the view from one of its own widths to the left back to its place over 300 ms. For
        // a 200 px wide view, it starts offset by -200 px and ends at 0.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300);
        // The view is made visible before the animation starts so that the move is drawn.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void slideOutLeftAnimation(View view) {
        // The reverse move: from its place to one of its own widths to the left.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }
}
