/*
 * Parcelable description of a font: postscript and full names, a download address and an int size.
 * writeToParcel sends the three strings in order and then the size, and the CREATOR's
 * createFromParcel reads them in exactly that order, so reordering on one side garbles every field
 * after it.
 */
package com.beldarix.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingFont implements Parcelable {
    
    private String postscript;
    private String fullname;
    private String downurl;
    private int size;
    public String getPostscript() {
        return postscript;
    }
    public void setPostscript(String postscript) {
        this.postscript = postscript;
    }
    public String getFullname() {
        return fullname;
    }
    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
    public String getDownurl() {
        return downurl;
    }
    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }
    public int getSize() {
        return size;
    }
    public void setSize(int size) {
        this.size = size;
    }
    /**
     * Returns 0 because only strings and an int are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postscript);
        dest.writeString(fullname);
        dest.writeString(downurl);
        // Written last, so it must also be read last in createFromParcel.
        dest.writeInt(size);
    }
    public static final Parcelable.Creator<SettingFont> CREATOR = new Parcelable.Creator<SettingFont>() {
        @Override
        public SettingFont createFromParcel(Parcel p) {
            // Built with the default constructor and filled directly, skipping the setters.
            SettingFont book = new SettingFont();
            book.postscript = p.readString();
            book.fullname = p.readString();
            book.downurl = p.readString();
            book.size = p.readInt();
            return book;
        }

        @Override
        public SettingFont[] newArray(int size) {
            // Arrays made here hold nulls until filled.
            return new SettingFont[size];
        }
    };
}
