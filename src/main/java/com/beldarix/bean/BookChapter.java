/*
 * Serializable holder for one chapter: its id and name, its text, and the ids of the previous and
 * next chapters. Document uses those ids to open a neighbouring chapter from the local cache.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * 章节内容
 */
public class BookChapter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String chapterid;
    private String chaptername;
    /**
     * Plain text that Document splits into paragraphs at each '\n'.
     */
    private String chaptercontent;
    /**
     * Read by Document.prevPage to open the previous chapter from the cache.
     */
    private String preid;
    /**
     * Read by Document.nextPage to open the next chapter from the cache.
     */
    private String nextid;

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

    public String getPreid() {
        return preid;
    }

    public void setPreid(String preid) {
        this.preid = preid;
    }

    public String getNextid() {
        return nextid;
    }

    public void setNextid(String nextid) {
        this.nextid = nextid;
    }
}
