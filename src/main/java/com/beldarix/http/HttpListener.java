/*
 * Groups the callback interfaces that the request classes in this package report through. Most
 * pair a result callback with an error or message callback. The get-prefixed ones each have one
 * method and are what HttpManager exposes after adapting the two-method forms. Implementations may
 * receive null arguments where the sending class fails to parse a reply.
 */
package com.beldarix.http;

import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;
import com.beldarix.bean.UpdateApkInfo;

import java.util.ArrayList;

/**
 * 网络请求监听
 */
public class HttpListener {

    /**
     * 登录
     */
    public interface loginListener {
        /**
         * HttpLogin passes the raw response body here, not a parsed result.
         */
        public void onLoginMessage(String msg);

        /**
         * HttpLogin always passes the same fixed network message here.
         */
        public void onLoginError(String msg);
    }

    /**
     * 注册
     */
    public interface registerListener {
        public void onRegisterMessage(String msg);

        public void onRegisterError(String errorMsg);
    }

    /**
     * 绑定
     */
    public interface bindListener {
        public void onBindMessage(String msg);

        public void onBindError(String errorMsg);
    }

    /**
     * 游客登录
     */
    public interface touristLogin {
        public void onTouristLoginSuccess(String msg);

        public void onTouristLoginError(String errorMsg);
    }

    /**
     * 获取顶部菜单
     */
    public interface topMenuListener {
        /**
         * HttpManager forwards only the list and drops errorMessage.
         */
        public void onTopMenuBooksLoaded(ArrayList<TopMenu> topMenu, String errorMessage);

        public void onTopMenuMessage(String msg);
    }

    /**
     * 删除指定阅读书籍
     */
    public interface delBookListener {
        public void onDelBookResult(boolean success);

        public void onDelBookMessage(String msg);
    }

    /**
     * 书城推荐
     */
    public interface recommendListener {
        /**
         * HttpRecommend passes null here when the server sets a non-zero err or the JSON fails to
         * parse.
         */
        public void onRecommendBooksLoaded(ArrayList<BookDesc> recommendBooks);

        public void onRecommendError(String errorMsg);
    }

    /**
     * 意见反馈
     */
    public interface feedBackListener {

        /**
         * Null when HttpFeedBack cannot parse the reply.
         */
        public void onFeedBackMessage(String msg);

        public void onFeedBackError(String errorMsg);
    }

    /**
     * 获取推荐书籍
     */
    public static interface getRecommendListener{
        public void onRecommendLoaded(ArrayList<BookDesc> books);
    }

    /**
     * 获取书城菜单
     */
    public interface getBookCityTopMenuListener{
        public void onTopMenuLoaded(ArrayList<TopMenu> topMenu);
    }

    /**
     * 游客登录
     */
    public static interface getTouristLoginMsgListener{
        /**
         * HttpManager calls this only on success; a tourist login error produces no call.
         */
        public void onTouristLoginMsg(String msg);
    }

    /**
     * 登录
     */
    public static interface getLoginMsgListener{
        /**
         * HttpManager passes the raw body on success and null on a network or setup failure.
         */
        public void onLoginMsg(String msg);
    }


    /**
     * 获取书籍章节内容
     */
    public interface chapterListener {
        /**
         * May carry null after a parse failure, and may run on a background thread when the
         * chapter came from the network.
         */
        public void onChapterLoaded(BookChapter bookChapter);

        public void onChapterError(String errorMsg);
    }

    /**
     * 获取书籍目录
     */
    public interface bookcatalogListener {
        public void onCatalogLoaded(ArrayList<BookCatalog> catalogs);


    }

    /**
     * 获取书籍详细信息
     */
    public interface bookInfoListener {
        public void onBookInfoLoaded(BookDesc bookDesc);

    }

    /**
     * 获取书籍页数
     */
    public interface bookPageCountListener {
        public void onPageCountLoaded(BookDesc bookDesc);
    }

    /**
     * 书籍目录或者书籍信息出错回调
     */
    public interface bookErrorListener {
        public void onError(String errorMsg);

        public void onMessage(String msg);
    }

    /**
     * 获取目录
     */
    public interface bookChapterListener {
        public void onChapterListLoaded(ArrayList<BookCatalog> bookCatalogs);
    }

    /**
     * 加入书架
     */
    public interface addBookcaseListener {
        public void onBookcaseAdded(boolean success);
    }

    public interface bookCaseListener{
        public void onBookCaseLoaded(String resultCode,ArrayList<BookDesc> bookDescs);
    }

    public interface getOtherSourceListener{
        /**
         * HttpOtherSource passes the raw body, or null on a network error.
         */
        public void onOtherSourceLoaded(String sources);
    }

    public interface getSettingFontListener{
        public void onSettingFontLoaded(String fontType);
    }

    public interface getUpdateApkListener{
        public void onUpdateApkLoaded(UpdateApkInfo updateApkInfo);
    }
}
