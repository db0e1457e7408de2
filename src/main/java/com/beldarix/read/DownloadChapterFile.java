/*
 * Downloads the chapters of queued books one book at a time on a background thread, saves each
 * chapter to local storage and reports progress through broadcasts. enqueue adds a task to the
 * shared static queue and starts a worker only when that task is the sole entry. The worker skips
 * chapters already saved, downloads the rest, then calls finishTask, which drops the queue head
 * and starts the next book on a new thread. Between chapters the worker polls the static stopped
 * and paused flags and the instance cancelled flag, which cancelBook and setCancelled change from
 * other threads.
 */
package com.beldarix.read;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.bean.DownloadRecord;
import com.beldarix.utils.DownLoadFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.IntenetUtil;
import com.beldarix.utils.Strings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DownloadChapterFile {

    // 已下载完成的章节个数
    public volatile int completedCount = 0;

    public int percent = 0; // 进度
    private String bookId;
    public int pageCount;
    /**
     * Asks the worker to end the current task at its next chapter. The worker also sets it true
     * before finishing, so the finishing broadcasts carry it as the cancel flag, and
     * startFirstTask clears it for the next task.
     */
    public static volatile boolean stopped = false;
    /**
     * When set, the worker returns without calling finishTask, so the task stays at the queue head
     * and paused becomes true.
     */
    private volatile boolean cancelled = false;
    // 队首任务因 cancelled 暂停, 已没有下载线程
    private static volatile boolean paused = false;
    /**
     * Size of the head task's catalog list, set in startFirstTask.
     */
    private int totalCount = 0;
    private ChapterDownloadQue currentTask = null;
    /**
     * The static initializer calls getDownloadQueue while the field is still null, so a new list
     * is created; all instances share it, and its head is the task being downloaded.
     */
    public static LinkedList<ChapterDownloadQue> downloadQueue = getDownloadQueue();
    private Context context;

    public DownloadChapterFile(Context mContext) {
        this.context = mContext;
    }

    public static void setStopped(boolean stopped) {
        DownloadChapterFile.stopped = stopped;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }


    public static synchronized LinkedList<ChapterDownloadQue> getDownloadQueue() {
        if (downloadQueue == null) {
            downloadQueue = new LinkedList<ChapterDownloadQue>();
        }
        return downloadQueue;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Returns true when a worker for the head was started or is already running. Example: with A
     * running alone, enqueuing B appends it, the size becomes 2 and false is returned, so B waits.
     * Enqueuing A again clears any stop request and returns true without a second thread. If A was
     * paused, the call falls through to startFirstTask and restarts it.
     */
    public boolean enqueue(ChapterDownloadQue que) {
        if (!containsBook(que) && que != null) {
            downloadQueue.add(que);
        } else if (!paused && downloadQueue.size() == 1) { // 该书正在下载, 不再开第二个下载线程
            stopped = false;
            return true;
        }
        return downloadQueue.size() > 1 ? false : startFirstTask();
    }

    public ChapterDownloadQue peekHead() {
        return downloadQueue.size() > 0 ? downloadQueue.getFirst()
                : null;
    }

    /**
     * Matches on book id only, so enqueue never adds a second task for the same book.
     */
    public boolean containsBook(ChapterDownloadQue que) {
        boolean isContain = false;

        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).getBookId().equals(que.getBookId())) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    // 开始下载队列的第一个任务
    public boolean startFirstTask() {
        // Resets the counters and all three flags before reading the head, so a stop or cancel
        // left from the previous task cannot end the new one; returns false only for an empty
        // queue.
        boolean started = false;
        if (downloadQueue.size() > 0) {
            // 初始化参数
            completedCount = 0;
            DownloadChapterFile.stopped = false;
            paused = false;
            cancelled = false;
            currentTask = downloadQueue.getFirst();

            bookId = currentTask.getBookId();
            pageCount = currentTask.getPageCount();
            totalCount = currentTask.getBookCatalogs().size();

            startCatalogDownload();
            started = true;
        }
        return started;

    }

    private void startCatalogDownload() {
        // With THREAD_COUNT at 1, only the i == 0 branch runs, and one thread gets the whole
        // catalog through subList(0, totalCount).
        int THREAD_COUNT = 1;
        int average = totalCount / THREAD_COUNT;

        for (int i = 0; i < THREAD_COUNT; i++) {
            List<BookCatalog> catalogs = null;

            if (i == 0) {
                catalogs = currentTask.getBookCatalogs().subList(i * average,
                        totalCount);
            } else {
                catalogs = currentTask.getBookCatalogs().subList(i * average,
                        (i + 1) * average);
            }

            startDownload(catalogs);
        }
    }

    // 开始下载
    public void startDownload(final List<BookCatalog> list) {

        // Each call starts a new thread. finishTask runs on the worker and chains to
        // startFirstTask, so each queued book gets its own thread.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadChapters(list);
            }
        });

        thread.start();
    }

    private void downloadChapters(List<BookCatalog> list) {
        // First pass: unsaved chapters go to downloadList, and unreadable saved chapters count as
        // done.
        List<BookCatalog> downloadList = new ArrayList<BookCatalog>();
        for (int i = 0; i < list.size(); i++) {
            BookCatalog catalog = list.get(i);

            boolean isNeedDownload = true;
            if (!FileUtils.hasChapter(context, bookId,
                    catalog.getId())) {
                downloadList.add(catalog);
                continue;
            }

            BookChapter chapter = FileUtils.loadChapter(context, bookId,
                    catalog.getId());
            if (chapter == null) { // 章节文件读取异常时，直接将章节数+1，不再下载该章节。
                completedCount++;
                isNeedDownload = false;
                continue;
            }

            // A saved chapter whose next id is "-1" was last when it was saved, so it is
            // downloaded again and its links are rebuilt from the current catalog; a null next id
            // counts as done.
            String nextId = chapter.getNextid() == null ? "" : chapter.getNextid();
            if (!"-1".equals(nextId)) {
                completedCount++;
                isNeedDownload = false;
            }

            if (isNeedDownload) {
                downloadList.add(catalog);
            }
        }
        // When every chapter is already saved, the task finishes without any network access.
        if (completedCount < totalCount) {
            for (int i = 0; i < downloadList.size(); i++) {
                // Cancel is checked before stop, so a cancelled task pauses and stays queued
                // rather than being removed.
                if(cancelled){
                    paused = true;
                    return;
                }

                if (stopped) {
                    finishTask(1f * completedCount / totalCount);
                    return;
                }

                downloadChapterAt(downloadList, list,list.size(), i);
                // The network is checked after each attempt; with no connection the task ends with
                // its partial percent instead of failing through the remaining chapters.
                int networkState = IntenetUtil.getNetworkState(context);



                if (completedCount >= totalCount || networkState == IntenetUtil.NETWORN_NONE) {
                    stopped = true;
                    finishTask(1f * completedCount / totalCount);
                    return;
                }
            }
            // 有章节没下载成功, 同样结束任务
            stopped = true;
            finishTask(1f * completedCount / totalCount);
        } else {
            stopped = true;
            finishTask(1f * completedCount / totalCount);
        }

    }

    private void downloadChapterAt(List<BookCatalog> downloadList, List<BookCatalog> list, int size, int index) {
        // completedCount grows only when the chapter was built and saveChapter reported success.
        boolean success = downloadChapter(list,size, downloadList.get(index));
        if (success) {
            onChapterDone();
        }
    }

    private boolean downloadChapter(List<BookCatalog> list, int size, BookCatalog bookCatalog) {
        BookChapter chapter = buildChapter(list,size,bookCatalog,pageCount,bookId);
        boolean isSaved = false;
        if (chapter != null) {
            isSaved = FileUtils.saveChapter(context,bookId,bookCatalog.getId(),chapter);
            // The record is rewritten after each downloaded chapter, whether or not the save
            // succeeded.
            saveRecord();
        }
        return isSaved;
    }

    private void onChapterDone() {
        completedCount += 1;
        ChapterDownloadQue que = peekHead();
        // Uses the head's id, or an empty string if the queue has been emptied meanwhile.
        String bookId = que == null ? "" : que.getBookId();
        broadcastLocalProgress(bookId, 1f * completedCount / totalCount, stopped, false);
        broadcastStatus(bookId, 1f * completedCount / totalCount, stopped, false);
    }

    private void saveRecord() {
        List<BookCatalog> bookCatalogs = currentTask.getBookCatalogs();
        // The first catalog entry is the start chapter. The list is never empty here, because this
        // runs only while one of its entries is being downloaded. The count comes from FileManager
        // over the whole catalog, not from completedCount.
        BookCatalog bookCatalog = bookCatalogs.get(0);
        int count = FileManager.countCachedChapters(context, bookId, bookCatalogs);
        String startChapterId = bookCatalog.getId();
        DownloadRecord downloadRecord = new DownloadRecord();
        downloadRecord.setBookId(bookId);
        downloadRecord.setDownloadChapterCount(count);
        downloadRecord.setStartChapterId(startChapterId);
        FileUtils.saveRecord(context,bookId,startChapterId,downloadRecord);
    }


    // 结束任务
    public void finishTask(float percent) {
        if (downloadQueue.size() > 0) {
            // After removal, startFirstTask starts the next book on a new thread; with an empty
            // queue it returns false and the worker ends.
            downloadQueue.removeFirst();
        }

        // Uses the bookId field of the finished task, before startFirstTask overwrites it.
        broadcastLocalProgress(bookId, percent, stopped, false);
        broadcastStatus(bookId, percent, stopped, false);

        startFirstTask();
    }

    private void broadcastLocalProgress(String bookId, float percent, boolean isCancel, boolean isAllExist) {
        if (context != null) {
            LocalBroadcastManager bManager = LocalBroadcastManager
                    .getInstance(context);
            // Sent only within the app, and skipped when there is no context.
            Intent intent = new Intent("com.chapter.download");
            intent.putExtra("percent", percent);
            intent.putExtra("bookid", bookId);
            intent.putExtra("iscancel", isCancel);
            intent.putExtra("allexist", isAllExist);
            bManager.sendBroadcast(intent);
        }
    }

    private void broadcastStatus(String bookId, float percent, boolean isCancle, boolean isWait) {
        Intent intent = new Intent("com.ebookcase.action");
        intent.putExtra("downloadNorWait", true);
        intent.putExtra("bookId", bookId);
        // Example: percent 0.4567 gives the string "45.7", while the field below stores 45 because
        // the cast truncates.
        intent.putExtra("percent",
                new DecimalFormat("0.0").format(percent * 100));
        this.percent = (int) (percent * 100);
        intent.putExtra("iscancle", isCancle);
        intent.putExtra("iswait", isWait);
        context.sendBroadcast(intent);
    }

    // 取消任务和删除排队中的任务
    public void cancelBook(String id, boolean isCurrent) {
        // A queued book that is not the head gets a status broadcast with 0 percent and is
        // removed. For the head, stopped takes the value of isCurrent, so false clears a pending
        // stop request. A paused head has no worker to end it, so finishTask runs here.
        ChapterDownloadQue que = peekHead();
        String currentId = que == null ? "" : que.getBookId();

        if (!id.equals(currentId)) {
            Iterator<ChapterDownloadQue> iterator = downloadQueue.iterator();
            // 找不到时不删除任务
            ChapterDownloadQue downloadQue = null;
            while (iterator.hasNext()) {
                ChapterDownloadQue next = iterator.next();
                if (next.getBookId().equals(id)) {
                    downloadQue = next;
                    break;
                }
            }
            if (downloadQue != null) {
                broadcastStatus(id, 0.00f, isCurrent, false);
                downloadQueue.remove(downloadQue);
            }
        } else {
            stopped = isCurrent;
            if (isCurrent && paused) { // 暂停的任务没有下载线程来结束它
                finishTask(0.00f);
            }
        }

    }


    /**
     * 构造章节对象并下载章节内容
     *
     * @param catalogs  章节列表
     * @param size      catalogs.size()
     * @param bookCatalog  需要构造的章节内容
     * @return BookChapter，下载失败时为 null
     */
    public BookChapter buildChapter(List<BookCatalog> catalogs,int size, BookCatalog bookCatalog,int pageCount,String bookId){
        // "-1" marks that there is no next or previous chapter.
        final String NextId_END = "-1" ,PreId_START = "-1" ;

        BookChapter chapter = new BookChapter();
        chapter.setChapterid(bookCatalog.getId());
        chapter.setChaptername(bookCatalog.getTitle());


        int position = -1;
        String nextid = NextId_END;
        String preid = PreId_START;
        if (catalogs.contains(bookCatalog)) {
            position = catalogs.indexOf(bookCatalog);
        }

        // Example: for catalogs a, b, c and bookCatalog b at index 1, next is c and previous is a.
        // For c, index 3 is not below size, so next stays "-1". An entry not found leaves position
        // at -1, so both links stay "-1".
        if (position + 1 > 0 && position + 1 < size) {
            nextid = catalogs.get(position + 1).getId();
        }

        if (position - 1 >= 0 && position - 1 < size) {
            preid = catalogs.get(position - 1).getId();
        }

        // When position + 1 equals pageCount, the chapter is marked last even if more catalog
        // entries follow.
        chapter.setNextid((position + 1) == pageCount ? NextId_END : nextid);
        chapter.setPreid(preid);


        String content = DownLoadFile.downloadText(buildChapterUrl(bookId, bookCatalog.getId()));
        // A null result makes downloadChapter skip both the save and the record.
        if (content == null) {
            chapter = null;
        } else {
            chapter.setChaptercontent(content);
        }
        return chapter;
    }

    private String buildChapterUrl(String bookId, String chapterId) {
        StringBuffer chapterUrl = new StringBuffer();
        chapterUrl.append("http://books.example/files/article/txt").append(
                "/");
        // A numeric id adds a bucket folder, for example "12345" gives 12/12345/<chapterId>.txt.
        if (Strings.isNumber(bookId)) {
            int bid = Integer.parseInt(bookId);
            chapterUrl.append(bid / 1000);
        }
        chapterUrl.append("/").append(bookId).append("/").append(
                chapterId).append(".txt");

        return chapterUrl.toString();
    }
}
