/*
 * Builds and stores a window of chapters around a given chapter of a book, and reports whether
 * every chapter it checked is ready. Chapter files are loaded and saved through FileUtils. A
 * single DownloadChapterFile, created on first use and then reused, builds the chapters that are
 * missing.
 */
package com.beldarix.read;

import android.content.Context;

import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.XmUtils;

import java.util.ArrayList;

public class DownloadManager {

    private Context context;
    private DownloadChapterFile chapterDownloader;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * 下载
     *
     * @param catalogs  下载目录
     * @param bookID    书籍id
     * @param chapterId 需要下载的章节id
     * @param count  需要下载几章
     * @return 是否下载完毕
     */
    public boolean downloadNearby(ArrayList<BookCatalog> catalogs, String bookID, String chapterId, int count) {
        boolean isDownloaded = false;
        if (chapterDownloader == null) {
            chapterDownloader = new DownloadChapterFile(context);
        }

        // If chapterId is not found, index stays 0, so the window starts at the first catalog.
        int index = 0;
        for (BookCatalog catalog : catalogs) {
            String id = catalog.getId();
            if (id.equals(chapterId)) {
                index = catalogs.indexOf(catalog);
                break;
            }
        }

        ArrayList<BookCatalog> downList = new ArrayList<BookCatalog>();
        // The window starts one chapter before the target and ends count chapters after it,
        // clamped to the list. For example, size 10, index 4 and count 3 give from 3 and to 7.
        int from = index - 1 >= 0 ? index - 1 : 0;
        int to = index + count >= catalogs.size() ? catalogs.size()
                : index + count;
        downList.addAll(catalogs.subList(from, to));

        int size = downList.size();
        int completedCount = 0;
        // The loop stops at size - 1, so it never processes the window's last entry. In the
        // example above, it handles only entries 3, 4 and 5.
        for (int i = 0; i < size && i < size - 1; i++) {
            BookCatalog catalog = downList.get(i);
            BookChapter chapter = FileUtils.loadChapter(context,bookID,catalog.getId());

            String preId = "-1", nextId = "-1";
            if (chapter != null) {
                preId = chapter.getPreid();
                nextId = chapter.getNextid();
            }

            if (!XmUtils.isNetworkConnected(context) && chapter != null) { // 没有网络时，已有本地文件的章节都算下载完毕。
                completedCount++;
            } else if (preId != null && !"-1".equals(preId) && nextId != null && !"-1".equals(nextId)) {
                completedCount++;
            } else {
                BookChapter chapter2 = chapterDownloader.buildChapter(downList,size, catalog, catalogs.size(), bookID);
                if (chapter2 != null && FileUtils.saveChapter(context,bookID,catalog.getId(),chapter2)) {
                    completedCount++;
                }
            }

        }
        // An empty catalog list gives size 0 and returns false. A one-entry window returns true.
        if (completedCount == size - 1) {
            isDownloaded = true;
        }

        return isDownloaded;
    }
}
