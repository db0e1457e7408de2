/*
 * Empty serializable base type for book objects; it adds only a fixed serialVersionUID.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * 书本对象的基类
 */
public class BookVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
