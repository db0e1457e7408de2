/*
 * Parcelable pair of strings, a source name and its latest chapter. writeToParcel writes
 * sourcename then lastchapter, and the CREATOR reads them back in that same order, so the two must
 * change together.
 */
package com.beldarix.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 其他源,阅读跳转
 *
 */
public class OtherSource implements Parcelable {
    /**
     * 来源名称
     */
    private String sourcename;
    /**
     * 最新章节
     */
    private String lastchapter;

    public String getSourcename() {
        return sourcename;
    }

    public void setSourcename(String sourcename) {
        this.sourcename = sourcename;
    }

    public String getLastchapter() {
        return lastchapter;
    }

    public void setLastchapter(String lastchapter) {
        this.lastchapter = lastchapter;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourcename);
        dest.writeString(lastchapter);
    }

    public static final Parcelable.Creator<OtherSource> CREATOR = new Parcelable.Creator<OtherSource>() {
        @Override
        public OtherSource createFromParcel(Parcel p) {
            // A fresh instance from the implicit no-argument constructor is filled field by field;
            // a null string written earlier comes back as null.
            OtherSource book = new OtherSource();
            book.sourcename = p.readString();
            book.lastchapter = p.readString();
            return book;
        }

        @Override
        public OtherSource[] newArray(int size) {
            // Slots start as null until filled.
            return new OtherSource[size];
        }
    };
}
