/*
 * Gives bookshelf and store tests one helper that marks the app as logged in and saves the given
 * name and password through SharedPreferencesUtils.
 */
package com.beldarix.store;

import com.beldarix.AppTestBase;
import com.beldarix.utils.SharedPreferencesUtils;

/** 书架/书城测试的公共部分 */
abstract class StoreTestBase extends AppTestBase {

    /** 以已保存的帐号启动 (启动页做帐号登录) */
    static void saveAccount(String name, String pass) {
        SharedPreferencesUtils.setLogin(app(), true);
        SharedPreferencesUtils.setName(app(), name);
        SharedPreferencesUtils.setPass(app(), pass);
    }
}
