/*
 * Mutable holder for an app update notice: a version, a title, a force-update flag, a description
 * and a download url. Every field is a string and none is checked here.
 */
package com.beldarix.bean;

/**
 * 更新版本信息
 */
public class UpdateApkInfo {
    /**
     * A version string; text comparison orders "1.10" before "1.9".
     */
    private String version;
    private String title;
    /**
     * The flag is text rather than a boolean, so callers must compare it with whatever value the
     * server sends.
     */
    private String isforceupdate;
    private String content;
    private String downurl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIsforceupdate() {
        return isforceupdate;
    }

    public void setIsforceupdate(String isforceupdate) {
        this.isforceupdate = isforceupdate;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDownurl() {
        return downurl;
    }

    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }
}
