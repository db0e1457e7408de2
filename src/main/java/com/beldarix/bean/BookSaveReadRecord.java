/*
 * Mutable holder for one book's reading place: the book id, the current chapter's id, name and
 * content, a float percent and a long position. Every field starts as null or zero until a setter
 * runs.
 */
package com.beldarix.bean;

/**
 * 书本收藏阅读记录
 */
public class BookSaveReadRecord{
    private String bookid;
    private String chaptercontent;
    private String chapterid;
    private String chaptername;
    /**
     * No range is enforced here, so whatever value a caller stores is returned unchanged by the
     * getter.
     */
    private float percent;
    private long position;

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getChaptercontent() {
        return chaptercontent;
    }

    public void setChaptercontent(String chaptercontent) {
        this.chaptercontent = chaptercontent;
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

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

}
