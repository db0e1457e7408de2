/*
 * Serializable holder for a book download job: the book id, the chapter id to start from and how
 * many chapters to fetch, each set and read without checks.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * 下载缓存
 *
 */
public class DownloadRecord implements Serializable {
    private String bookId;
    /**
     * Stays 0 if never set, and the setter accepts any int, including negatives.
     */
    private int downloadChapterCount;
    private String startChapterId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getDownloadChapterCount() {
        return downloadChapterCount;
    }

    public void setDownloadChapterCount(int downloadChapterCount) {
        this.downloadChapterCount = downloadChapterCount;
    }

    public String getStartChapterId() {
        return startChapterId;
    }

    public void setStartChapterId(String startChapterId) {
        this.startChapterId = startChapterId;
    }

}
