/*
 * Hosts a book detail web page and reacts to JSON messages the page sends through a WVJB bridge. A
 * read message adds the book to the bookcase, fetches its info and then its chapter catalog. A
 * worker thread then starts nearby chapter downloads and opens ReadActivity, while a main-looper
 * Handler dismisses the progress dialog or shows a failure toast. A download message takes the
 * same info and catalog path, but the downloadWhole flag makes it queue every chapter instead of
 * opening the reader; other messages rebuild the page, open login, show the share menu or
 * broadcast a bookcase refresh.
 */
package com.beldarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldarix.R;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpAddBookCase;
import com.beldarix.http.HttpBookInfo;
import com.beldarix.http.HttpListener;
import com.beldarix.read.BookCatchManager;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.read.DownloadManager;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UIHelper;
import com.beldarix.view.BookCityView;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.MyToast;
import com.beldarix.view.WVJBWebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Book details page;
 * 书籍详情页面
 */
public class BookDetailsActivity extends BaseOtherActivity implements BookCityView.clickListener, WVJBWebViewClient.WVJBHandler {
    private RelativeLayout contentContainer;
    private String bookName;
    private String bookUrl;
    private HttpBookInfo bookInfoHttp;
    /**
     * Points at the LoadingWebView inside the current BookCityView and is found again each time
     * initWebView runs; onLoadStart drives its error and loading layouts.
     */
    private LoadingWebView webView;
    /**
     * Shown by the read branch of handle and dismissed by the handler for both success and error.
     */
    private Dialog loadingDialog;
    private DownloadManager downloadManager;
    private DownloadChapterFile chapterFile;
    /**
     * Message what codes the worker thread posts to the handler.
     */
    private final int msgError = 0, msgSuccess = 1;
    /**
     * Set just before a download message's info request; the catalog callback reads it to choose a
     * full download over opening the reader.
     */
    private boolean downloadWhole = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_book_details;
    }

    @Override
    public void initViews() {
        super.initViews();
        contentContainer = (RelativeLayout) findViewById(R.id.ec_content_web);
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        if (intent != null) {
            bookName = intent.getStringExtra("aname");
            bookUrl = intent.getStringExtra("url");
        }
        bookInfoHttp = new HttpBookInfo(activity);
        initWebView();
    }

    private void initWebView() {
        KeyBoard.hideSoftKeyboard(activity);
        BookCityView webView = new BookCityView(activity);
        webView.setInterface(this);
        webView.titleView.setText(bookName);
        webView.setProgressStyle(BookCityView.styleLayout);
        // Clearing the container first means an info message replaces the previous page instead of
        // stacking a second web view.
        contentContainer.removeAllViews();
        contentContainer.addView(webView);
        webView.loadUrl(bookUrl);
        WVJBWebViewClient webViewClient = new WVJBWebViewClient(webView.getWebView(), this);
        webViewClient.init();
        webView.setWebViewClient(webViewClient);
        webView.setTag("bookCityView");
        // The local BookCityView shadows the field; the field takes the inner LoadingWebView found
        // by id.
        this.webView = (LoadingWebView) webView.findViewById(R.id.web_container);
    }

    @Override
    public void handle(Object obj, WVJBWebViewClient.WVJBResponseCallback jsCallback) {
        Log.i("web端返回的信息为：", obj.toString());
        try {
            // Malformed JSON or a missing key for the matched act falls to the catch below and is
            // only reported as a statistic event; jsCallback is not used in any branch.
            JSONObject jobj = new JSONObject(obj.toString());
            String act = jobj.getString("act");
            if (act.equals("info")) {
                bookName = jobj.getString("aname");
                bookName = Strings.decode(bookName);
                bookUrl = jobj.getString("url");
                String self = jobj.getString("self");
                // self 0 or 1 reloads the page in this activity, and 0 also switches gestures off
                // so the web view gets scroll gestures; any other value only updates bookName and
                // bookUrl.
                if (self.equals("0") || self.equals("1")) {
                    initWebView();//init web view
                }
                if (self.equals("0")) {
                    setGestureEnabled(false);//webview需要手势滚动
                }
            }
            if (act.equals("read")) {//cid，cname
                String currentaid = jobj.getString("aid");
                String currentcid = jobj.getString("cid");
                // The server add is fired without waiting for it; the local record update below
                // only touches books already in the bookcase.
                addToBookcase(currentaid);
                String checkcase = jobj.getString("checkcase");
                String cname = jobj.getString("cname");
                BookDesc bookDesc = new BookDesc();
                bookDesc.setBookid(currentaid);
                bookDesc.setFirstchapterid(currentcid);
                bookDesc.setFirstchaptername(cname);
                updateBookcaseRecord(bookDesc);
                // A plain dialog when the book already has a local directory, and one with the
                // loading message when it does not.
                if (FileUtils.hasBookDir(BookDetailsActivity.this.activity, currentaid)) {
                    loadingDialog = UIHelper.showProgressDialog(loadingDialog, BookDetailsActivity.this.activity);
                } else {
                    String loading = BookDetailsActivity.this.activity.getResources().getString(R.string.loading_book_info);
                    loadingDialog = UIHelper.showProgressDialogWithMessage(loadingDialog, BookDetailsActivity.this.activity, loading);
                }
                loadBookInfo(bookDesc, checkcase, currentaid, currentcid, cname);
            }
            if (act.equals("addBookcase")) {
                activity.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
            }
            if (act.equals("login")) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("type", "EBookCity");
                startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.left_start, R.anim.left_end);
            }
            if (act.equals("shareMenu")) {
                String title = jobj.getString("title");
                String imgurl = jobj.getString("imgurl");
                String intro = jobj.getString("intro");
                String targetUrl = jobj.getString("url");
                // showShareMenu uses only its arguments and EBookActivity's static icon path, so a
                // new, never-started instance is enough to call it.
                EBookActivity e = new EBookActivity();
                e.showShareMenu(title, imgurl, intro, targetUrl, BookDetailsActivity.this);// 分享菜单
                StatisticUtil.onEvent(activity, StatisticUtil.share, "分享");
            }
            if (act.equals("download")) {
                String aid = jobj.getString("aid");
                final BookDesc bookDesc = new BookDesc();
                bookDesc.setBookid(aid);
                addToBookcase(aid);
                updateBookcaseRecord(bookDesc);
                final String currentaid = aid;
                // Posts to a Handler on the calling thread's looper and waits 1000 ms before
                // setting downloadWhole and requesting info; checkcase is empty and chapter id and
                // name are null because no chapter is opened.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadWhole = true;
                        loadBookInfo(bookDesc, "", currentaid, null, null);
                    }
                }, 1000);
            }
        } catch (Exception e) {
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "MyWebViewClient的监听:" + e.getMessage());
        }
    }

    /**
     * Only books already in the local bookcase get their read time set to now and their chapter
     * count updated, with "0" when the count is unknown; the refresh broadcast is sent only in
     * that case.
     */
    private void updateBookcaseRecord(BookDesc bookDesc) {
        EBookHelper eBookHelper = new EBookHelper(activity);
        boolean isIn = eBookHelper.isInBookcase(bookDesc.getBookid());
        if (bookDesc != null && isIn) {
            String catelogCount = bookDesc.getChapterCount() == null ? "0" : bookDesc.getChapterCount();
            eBookHelper.updateBookcaseReadInfo(System.currentTimeMillis(),
                    catelogCount, bookDesc.getBookid());
            activity.sendBroadcast(new Intent(
                    "com.ebookcase.action").putExtra(
                    "isUpdateBookcase", true));
        }
    }

    // 添加到书架
    private void addToBookcase(String id) {
        HttpAddBookCase addHttp = new HttpAddBookCase(activity);
        String token = SharedPreferencesUtils.getToken(activity);
        HttpListener.addBookcaseListener listener = createAddBookcaseListener();
        addHttp.addBook(listener, id, token);
    }

    private HttpListener.addBookcaseListener createAddBookcaseListener() {
        return new HttpListener.addBookcaseListener() {
            @Override
            public void onBookcaseAdded(boolean isAdd) {
                if (isAdd) {
                    activity.sendBroadcast(new Intent(
                            "com.ebookcase.action").putExtra(
                            "isUpdateBookcase", true));
                }
            }
        };
    }

    /**
     * Chains the info request and then the catalog request. bookDesc is filled from the server
     * reply when one arrives, but the catalog step runs even when bookDescRet is null.
     */
    private void loadBookInfo(final BookDesc bookDesc, final String checkcase, final String currentaid, final String currentcid, final String cname) {
        bookInfoHttp.loadBookInfo(new HttpListener.bookInfoListener() {

            @Override
            public void onBookInfoLoaded(BookDesc bookDescRet) {
                if (bookDescRet != null) {
                    bookDesc.setBookname(bookDescRet.getBookname());
                    bookDesc.setAuthor(bookDescRet.getAuthor());
                    bookDesc.setFirstchapterid(currentcid);
                    bookDesc.setChapterCount(bookDescRet.getChapterCount());
                    updateBookcaseRecord(bookDesc);
                }
                BookCatalog bookCatalog = new BookCatalog();
                bookCatalog.setId(currentcid);
                // checkcase "1" resumes from the saved read record, so a record at chapter c42,
                // position 1830, opens c42 at 1830; with no record it falls back to the tapped
                // chapter at position 0.
                if ("1".equals(checkcase)) {
                    EBookHelper eBookHelper = new EBookHelper(BookDetailsActivity.this.activity);
                    BookSaveReadRecord bookSaveRecord = eBookHelper.getBookSaveRecord(currentaid);
                    long position = bookSaveRecord == null ? 0 : bookSaveRecord.getPosition();
                    String chapterid = (bookSaveRecord == null ? currentcid : bookSaveRecord.getChapterid());
                    String chaptername = (bookSaveRecord == null ? cname : bookSaveRecord.getChaptername());
                    bookCatalog.setId(chapterid);
                    bookCatalog.setTitle(chaptername);
                    bookDesc.setPosition(position);
                }
                loadChapterList(bookDesc, bookCatalog, currentaid, currentcid);
            }
        }, currentaid);
    }

    private void loadChapterList(final BookDesc bookDesc, final BookCatalog bookCatalog, final String currentaid, final String currentcid) {
        HttpListener.bookChapterListener listener = new HttpListener.bookChapterListener() {
            @Override
            public void onChapterListLoaded(ArrayList<BookCatalog> bookCatalogs) {
                // The flag is reset before acting so a later read message opens the reader instead
                // of downloading again.
                if (downloadWhole) {
                    downloadWhole = false;
                    downloadAllChapters(bookCatalogs, currentaid);
                } else
                    processInBackground(bookDesc, bookCatalog,
                            bookCatalogs, currentaid, currentcid);
            }

        };
        BookCatchManager.loadCatalog(activity, listener, bookDesc, currentaid);
    }

    private void downloadAllChapters(ArrayList<BookCatalog> bookCatalogs, String bookId) {
        // A null or empty catalog queues nothing. Page count and page number are both the chapter
        // total, so 120 chapters give 120 and 120, and the whole-book flag is set.
        if (bookCatalogs != null && bookCatalogs.size() > 0) {
            ChapterDownloadQue que = new ChapterDownloadQue();
            int totalPage = bookCatalogs.size();
            que.setBookId(bookId);
            que.setPageCount(totalPage);
            que.setPageNum(totalPage);
            que.setIsDownloadWhole(true);
            que.setBookCatalogs(bookCatalogs);
            chapterFile = new DownloadChapterFile(activity);
            chapterFile.enqueue(que);
        }
    }

    /**
     * 启动线程，后台处理,加载章标内容，进入阅读器
     */
    private void processInBackground(final BookDesc bookDesc, final BookCatalog bookCatalog, final ArrayList<BookCatalog> bookCatalogs,
                                     final String aid, final String cid) {
        // openReader runs here, off the main thread, which is why it reports back through the
        // main-looper handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                openReader(bookDesc, bookCatalog, bookCatalogs, aid, cid);
            }
        }).start();
    }

    //open reader
    private void openReader(final BookDesc bookDesc, final BookCatalog bookCatalog, final ArrayList<BookCatalog> bookCatalogs, String aid, String cid) {
        if (bookCatalogs != null) {
            // A null catalog or a refused download both end in the error message.
            boolean isStarted = startDownload(bookCatalogs, aid, cid);
            if (isStarted) {
                Message msg = new Message();
                msg.obj = bookCatalogs;
                msg.what = msgSuccess;
                // The success message only dismisses the dialog; the reader is started right
                // after, still from the worker thread.
                handler.sendMessage(msg);
                ReadActivity.start(activity, bookDesc, bookCatalog, bookCatalogs);
                StatisticUtil.onEvent(activity, StatisticUtil.webRead, StatisticUtil.webRead);
            } else
                sendErrorMessage();
        } else
            sendErrorMessage();
    }

    private boolean startDownload(ArrayList<BookCatalog> bookCatalogs, String aid, String cid) {
        // Created on first use and reused for later reads in this activity.
        if (downloadManager == null)
            downloadManager = new DownloadManager(activity);
        return downloadManager.downloadNearby(bookCatalogs, aid, cid, 2);
    }

    private void sendErrorMessage() {
        Message msg = new Message();
        msg.what = msgError;
        handler.sendMessage(msg);
    }

    /**
     * Bound to the main looper so the dialog and toast calls triggered from the worker thread run
     * on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgError:
                    UIHelper.dismissDialog(loadingDialog);
                    MyToast.showToast(BookDetailsActivity.this.activity,
                            BookDetailsActivity.this.activity.getText(
                                    R.string.loading_failure)
                                    .toString());
                    break;
                case msgSuccess:
                    UIHelper.dismissDialog(loadingDialog);
                    break;
                default:
                    break;
            }
        }

    };

    // shows the error layout and lets the retry button reload the page
    @Override
    public void onLoadStart() {
        webView.showErrorLayout();
        RelativeLayout retry = (RelativeLayout) webView.findViewById(R.id.load_failure_page);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are ignored so one failure does not start several reloads.
                if (!DoubleClick.isDoubleClick()) {
                    webView.showLoadingLayout();
                    webView.getWebView().reload();
                }
            }
        });
    }

    // handles the "back" and "home" actions
    @Override
    public void onAction(String action) {
        try {
            // The static returnedHome flag records which action closed the page: false for back,
            // true for home.
            if (action.equals("back")) {
                finish();
                EBookActivity.returnedHome = false;
            } else if (action.equals("home")) {
                finish();
                EBookActivity.returnedHome = true;
            }
        } catch (Exception e) {
            // Any exception, such as one from a null action, is reported as a statistic event and
            // not thrown.
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "返回键和home键的监听:" + e.getMessage());
        }
    }
}
