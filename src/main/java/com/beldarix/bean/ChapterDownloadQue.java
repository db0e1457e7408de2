/*
 * Plain holder for one chapter-download job: the book id, a page count and page number, a
 * whole-book flag, and the catalog entries. It has getters and setters only. Fields stay null, 0
 * or false until set.
 */
package com.beldarix.bean;

import java.util.List;

/**
 * 章节下载任务
 */
public class ChapterDownloadQue {
    private String bookId;
    private int pageCount;
    private int pageNum;
    private boolean isDownloadWhole;
    /**
     * Stored as given. The setter does not copy the list, so later changes by the caller show
     * through getBookCatalogs.
     */
    private List<BookCatalog> bookCatalogs;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public boolean getIsDownloadWhole() {
        return isDownloadWhole;
    }

    public void setIsDownloadWhole(boolean isDownloadWhole) {
        this.isDownloadWhole = isDownloadWhole;
    }

    public List<BookCatalog> getBookCatalogs() {
        return bookCatalogs;
    }

    public void setBookCatalogs(List<BookCatalog> bookCatalogs) {
        this.bookCatalogs = bookCatalogs;
    }
}
