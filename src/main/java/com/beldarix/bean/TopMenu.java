/*
 * Immutable pair of a title and a url for one entry of the book store's top menu.
 */
package com.beldarix.bean;

/**
 * 书城顶部菜单
 */
public class TopMenu {
    private String title;
    private String url;

    public TopMenu(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
