/*
 * Plain serializable holder for a catalog entry's id, title and source strings, each read and
 * written through its own getter and setter.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * 书本目录
 *
 */
public class BookCatalog implements Serializable {
    /**
     * Fixed version id keeps saved instances loadable while fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String Id;
    private String Title;
    private String Source;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }
}
