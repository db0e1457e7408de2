/*
 * Immutable serializable share payload with a link, an image link, an intro and a title, set once
 * in the constructor and only read afterwards.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * 分享信息
 */
public class Share implements Serializable {
    private static final long serialVersionUID = 1L;
    private String url;
    private String imgurl;
    private String intro;
    private String title;

    /**
     * All four arguments are strings, so a wrong order still compiles; the order is url, imgurl,
     * intro, title.
     */
    public Share(String url, String imgurl, String intro, String title) {
        this.url = url;
        this.imgurl = imgurl;
        this.intro = intro;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getIntro() {
        return intro;
    }

    public String getTitle() {
        return title;
    }
}
