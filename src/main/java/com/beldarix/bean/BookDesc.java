/*
 * A mutable bean that extends BookVO and holds one book's stored description together with
 * per-reader state such as read time, reading position and the chapter catalog. Callers fill it
 * either through the full constructor or field by field through setters, and the getters hand back
 * exactly what was stored. Several values that look numeric (chapter count, size, the delete and
 * full-text flags) are kept as strings, so callers must compare them as text.
 */
package com.beldarix.bean;

import java.util.ArrayList;

/**
 * 书本的描述(主要用于存储)
 *
 */
public class BookDesc extends BookVO {

    /**
     * Keeping this constant fixed lets instances serialized earlier still be read back after
     * compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 书本的id
     */
    private String bookid;
    /**
     * 书本的名称
     */
    private String bookname;
    /**
     * 封面图片url
     */
    private String coverpicurl;
    /**
     * 作者
     */
    private String author;
    /**
     * 简介
     */
    private String introduction;
    /**
     * 第一章节id
     */
    private String firstchapterid;
    /**
     * 第一章节名称
     */
    private String firstchaptername;
    /**
     * 置顶时间
     */
    private Long toptime;
    /**
     * 总章节数
     */
    private String chapterCount;
    /**
     * 书籍大小
     */
    private String size;
    /**
     * 是否OK小说(1表示下架，0表示上架)
     */
    private String isdelete;
    /**
     * 是否全本 (0 是全本，1是未完结)
     */
    private String fullflag;
    /**
     * 阅读时间
     */
    private long readtime;
    /**
     * 目录
     */
    private ArrayList<BookCatalog> catalogs;
    /**
     * readingPostion 阅读位置 (最近阅读得章节在内容中得位置)
     */
    private long position;
    /**
     * 是否是编辑推荐table，0表示不是编辑推荐，1表示属于编辑推荐table
     */
    private int isRecommend;
    /**
     * 最后更新章节个数
     */
    private int lastchaptercount;

    /**
     * Leaves every field at its default: object fields null, and readtime, position, isRecommend
     * and lastchaptercount at 0.
     */
    public BookDesc() {
        super();
    }

    /**
     * Sets fourteen fields but not size, catalogs or position; those stay null or 0 until their
     * setters run. Mind the argument order: chapterCount comes after readtime, not beside the
     * other chapter fields.
     */
    public BookDesc(String bookid, String bookname, String coverpicurl,
                    String author, String introduction, String firstchapterid,
                    String firstchaptername, Long toptime, String isdelete,
                    String fullflag, long readtime, String chapterCount,
                    int isRecommend, int lastchaptercount) {
        super();
        this.bookid = bookid;
        this.bookname = bookname;
        this.coverpicurl = coverpicurl;
        this.author = author;
        this.introduction = introduction;
        this.firstchapterid = firstchapterid;
        this.firstchaptername = firstchaptername;
        // Stored boxed, so a null toptime is accepted here.
        this.toptime = toptime;
        this.isdelete = isdelete;
        this.fullflag = fullflag;
        this.readtime = readtime;
        this.chapterCount = chapterCount;
        this.isRecommend = isRecommend;
        this.lastchaptercount = lastchaptercount;
    }

    /**
     * Primitive, so an unset read time reads as 0 rather than null.
     */
    public long getReadtime() {
	    return readtime;
    }

    public void setReadtime(long readtime) {
	    this.readtime = readtime;
    }

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public String getCoverpicurl() {
        return coverpicurl;
    }

    public void setCoverpicurl(String coverpicurl) {
        this.coverpicurl = coverpicurl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getFirstchapterid() {
        return firstchapterid;
    }

    public void setFirstchapterid(String firstchapterid) {
        this.firstchapterid = firstchapterid;
    }

    public String getFirstchaptername() {
        return firstchaptername;
    }

    public void setFirstchaptername(String firstchaptername) {
        this.firstchaptername = firstchaptername;
    }

    /**
     * Returns the boxed value; auto-unboxing a null result into a long throws
     * NullPointerException.
     */
    public Long getToptime() {
        return toptime;
    }

    public void setToptime(Long toptime) {
        this.toptime = toptime;
    }

    public String getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(String chapterCount) {
        this.chapterCount = chapterCount;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this object; it is null until
     * setCatalogs is called.
     */
    public ArrayList<BookCatalog> getCatalogs() {
        return catalogs;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setCatalogs(ArrayList<BookCatalog> catalogs) {
        this.catalogs = catalogs;
    }

    /**
     * Defaults to 0, which is the start of the content when no position has been saved.
     */
    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Holds "1" for delisted and "0" for listed, so test it with equals rather than as a number.
     */
    public String getIsdelete() {
        return isdelete;
    }

    public void setIsdelete(String isdelete) {
        this.isdelete = isdelete;
    }

    /**
     * Note the inverted sense: "0" means complete and "1" means still being updated.
     */
    public String getFullflag() {
        return fullflag;
    }

    public void setFullflag(String fullflag) {
        this.fullflag = fullflag;
    }

    /**
     * Returns 1 when the book belongs to the editor-recommendation table and 0 otherwise.
     */
    public int isRecommend() {
        return isRecommend;
    }

    public void setIsRecommend(int isRecommend) {
        this.isRecommend = isRecommend;
    }

    /**
     * @return the lastchaptercount
     */
    public int getLastchaptercount() {
        // Defaults to 0 when built with the no-arg constructor.
        return lastchaptercount;
    }

    /**
     * @param lastchaptercount the lastchaptercount to set
     */
    public void setLastchaptercount(int lastchaptercount) {
        this.lastchaptercount = lastchaptercount;
    }
}
