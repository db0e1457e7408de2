/*
 * Serializable bookmark: the book and chapter it points to, the chapter name and some chapter
 * text, a time string, a percent and a long position. It only stores values and checks none of
 * them.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * 书签
 */
public class BookMark implements Serializable {
    /**
     * A fixed serialVersionUID keeps bookmarks that were already serialized readable after field
     * changes that Java serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;
    private String bookId;
    /**
     * Kept as text; its format is whatever the caller writes.
     */
    private String time;
    private String chapterid;
    private String chaptername;
    private String chaptercontent;
    /**
     * Stored as given; no range is enforced here.
     */
    private int percent;
    /**
     * A long, unlike percent, so it can hold large offsets.
     */
    private long position;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getChapterid() {
        return chapterid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }

    public String getChaptername() {
        return chaptername;
    }

    public void setChaptername(String chaptername) {
        this.chaptername = chaptername;
    }

    public String getChaptercontent() {
        return chaptercontent;
    }

    public void setChaptercontent(String chaptercontent) {
        this.chaptercontent = chaptercontent;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
