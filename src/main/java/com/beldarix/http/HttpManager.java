/*
 * Wraps the request classes behind single-callback listeners, creating each helper on first use
 * and reusing it afterwards. The context must be an Activity, because every helper constructor
 * casts it. Failures are handled unevenly: a login error is forwarded as null. The error or
 * message callbacks of tourist login, top menu and recommend are left empty, so the caller gets no
 * callback from them.
 */
package com.beldarix.http;

import android.content.Context;

import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;

import java.util.ArrayList;

public class HttpManager {
    private Context context;
    private HttpRecommend recommendHttp;
    private HttpTopMenu topMenuHttp;
    private HttpTouristLogin touristLoginHttp;
    private HttpLogin loginHttp;

    public HttpManager(Context context){
        this.context = context;
    }

    public void requestTouristLogin(final HttpListener.getTouristLoginMsgListener listener,String udid,String pushId){
        if(touristLoginHttp == null)
            touristLoginHttp = new HttpTouristLogin(context);
        touristLoginHttp.loginAsTourist(new HttpListener.touristLogin() {
            @Override
            public void onTouristLoginSuccess(String msg) {
                listener.onTouristLoginMsg(msg);
            }

            @Override
            public void onTouristLoginError(String errorMsg) {

            }
        },udid,pushId);
    }

    public void requestLogin(final HttpListener.getLoginMsgListener listener, String username, String password,String pushId){
        if(loginHttp == null)
            loginHttp = new HttpLogin(context);
        // HttpLogin keeps one listener field, so if two logins overlap, both replies go to the
        // adapter from the latest call.
        loginHttp.login(new HttpListener.loginListener() {
            @Override
            public void onLoginMessage(String msg) {
                listener.onLoginMsg(msg);
            }

            @Override
            public void onLoginError(String msg) {
                listener.onLoginMsg(null);
            }
        },username,password,pushId);
    }

    public void requestTopMenu(final HttpListener.getBookCityTopMenuListener listener){
        if(topMenuHttp == null)
            topMenuHttp = new HttpTopMenu(context);
        topMenuHttp.requestTopMenu(new HttpListener.topMenuListener() {
            @Override
            public void onTopMenuBooksLoaded(ArrayList<TopMenu> topMenu, String errorMessage) {
                listener.onTopMenuLoaded(topMenu);
            }

            @Override
            public void onTopMenuMessage(String msg) {

            }
        });
    }

    public void requestRecommend(final HttpListener.getRecommendListener listener){
        if(recommendHttp == null)
            recommendHttp = new HttpRecommend(context);
        recommendHttp.loadRecommend(new HttpListener.recommendListener() {
            @Override
            public void onRecommendBooksLoaded(ArrayList<BookDesc> recommendBooks) {
                // Receives null when HttpRecommend fails to parse, and passes it on as is.
                listener.onRecommendLoaded(recommendBooks);
            }

            @Override
            public void onRecommendError(String errorMsg) {

            }
        });
    }


}
