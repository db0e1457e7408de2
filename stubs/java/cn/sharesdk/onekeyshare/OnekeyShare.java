// Stand-in for the ShareSDK OnekeyShare menu: keeps what was set; show() only remembers the last one shown.
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

    /** The last OnekeyShare passed to show(), or null. */
    public static OnekeyShare last;

    public boolean ssoDisabled;
    public String title, titleUrl, text, imageUrl, imagePath, url, comment, site, siteUrl;

    public void disableSSOWhenAuthorize() { ssoDisabled = true; }
    public void setTitle(String title) { this.title = title; }
    public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
    public void setText(String text) { this.text = text; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public void setUrl(String url) { this.url = url; }
    public void setComment(String comment) { this.comment = comment; }
    public void setSite(String site) { this.site = site; }
    public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }

    public void show(Context context) {
        last = this;
    }
}
