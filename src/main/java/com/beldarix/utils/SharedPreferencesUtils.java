/*
 * Keeps app settings and session data in Android SharedPreferences, split across two separate
 * stores. A lazily created singleton wraps a private named preferences file and offers generic
 * boolean, float and int accessors. The static methods each fetch the default preferences for the
 * given context and read or write one fixed key. Lists of top menus and downloaded fonts are
 * flattened into a count key plus per-index keys. A Share object is stored as Base64 text of its
 * Java serialization. Every write goes through commit, which writes synchronously before the
 * method returns.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldarix.bean.SettingFont;
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * SharedPreferences操作
 */
public class SharedPreferencesUtils {
    /**
     * Static, so every caller shares it. Only the constructor assigns it, and it points at the
     * named file, not at the default preferences that the static methods use.
     */
    private static SharedPreferences preferences;
    private static SharedPreferencesUtils instance;

    private SharedPreferencesUtils(Context context) {
        preferences = context.getSharedPreferences("51xs_sharedpreference",
                Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance on the first call and returns that same instance afterwards. The context
     * passed to later calls is ignored.
     */
    public static SharedPreferencesUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesUtils(context);
        }
        return instance;
    }

    /**
     * Reads only from the singleton's named file. A value stored by a static setter under the same
     * key is not seen here.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // Each put opens its own editor and commits it at once, so the write is finished on
        // return; the boolean result of commit is discarded.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Like the other static accessors, this fetches the default preferences on every call and uses
     * a single fixed key. The matching getter returns an empty string when the key was never set.
     */
    public static void setClientId(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("clientId", value).commit();
    }


    public static String getClientId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("clientId", "");
    }

    public static void setToken(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("token", value).commit();
    }


    public static String getToken(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("token", "");
    }


    public static void setSession(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("session", value).commit();
    }


    public static String getSession(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("session", "");
    }

    public static void setAdvertisement(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("advertisement", value).commit();
    }


    /**
     * getAdvertisement, getAboutPageUrl and getMianzeUrl return fixed built-in addresses until
     * their setters store a value.
     */
    public static String getAdvertisement(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("advertisement", "http://app1.novelsite.example/images/startup.jpg?ver=1");
    }

    public static void setAboutPageUrl(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("aboutpageurl", value).commit();
    }


    public static String getAboutPageUrl(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("aboutpageurl", "http://app1.novelsite.example/about.php");
    }

    public static void setMianzeUrl(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("mianzeurl", value).commit();
    }


    public static String getMianzeUrl(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("mianzeurl", "http://app1.novelsite.example/mianze.html");
    }

    public static void setLogin(Context context, Boolean isLogin) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Auto-unboxing a null Boolean here throws NullPointerException, so callers must pass a
        // non-null value. isLogin reads it back as false when it is unset.
        pref.edit().putBoolean("isLogin", isLogin).commit();
    }


    public static Boolean isLogin(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("isLogin", false);
    }

    public static void setName(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("name", value).commit();
    }

    public static String getName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("name", "");
    }

    public static void setYouke(Context context, boolean boo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("isYouke", boo).commit();
    }

    public static boolean isYouke(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("isYouke", false);
    }

    public static void setPass(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("pass", value).commit();
    }

    public static String getPass(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("pass", "");
    }
    public static void setNorSwitchUser(Context context, boolean boo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("isNorSwitchUser", boo).commit();
    }

    public static boolean isNorSwitchUser(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("isNorSwitchUser", false);
    }

    public static void setSearchUrl(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The search URL lives under the key "get", so setSearchUrl and getSearchUrl must stay
        // paired on that key.
        pref.edit().putString("get", value).commit();
    }

    public static String getSearchUrl(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("get", "");
    }

    public static void setIndex(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("index", value).commit();
    }

    public static String getIndex(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("index", "");
    }

    public static void setLoginType(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("loginType", value).commit();
    }

    /**
     * Stores the count under guideMenu_size, then the title and URL of item i under
     * guideMenu_title_i and guideMenu_url_i. Everything goes through one editor and one commit,
     * and the method returns whether that commit succeeded. For two menus it writes indexes 0 and
     * 1 and a size of 2. Entries at indexes past a smaller new size stay in the file, but
     * getTopMenus never reads them.
     */
    public static boolean saveTopMenus(Context context, ArrayList<TopMenu> topMenus) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("guideMenu_size", topMenus.size());
        for (int i = 0; i < topMenus.size(); i++) {
            TopMenu guideMenu = topMenus.get(i);
            editor.remove("guideMenu_title_" + i);
            editor.remove("guideMenu_url_" + i);
            editor.putString("guideMenu_title_" + i, guideMenu.getTitle());
            editor.putString("guideMenu_url_" + i, guideMenu.getUrl());
        }
        return editor.commit();
    }


    public static ArrayList<TopMenu> getTopMenus(Context context) {
        ArrayList<TopMenu> topMenus = new ArrayList<TopMenu>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the count written by saveTopMenus. With no saved list the count is 0 and an empty
        // list is returned; a missing title or URL becomes an empty string.
        int size = pref.getInt("guideMenu_size", 0);
        for (int i = 0; i < size; i++) {
            TopMenu guideMenu = new TopMenu(pref.getString("guideMenu_title_" + i, ""), pref.getString("guideMenu_url_" + i, ""));
            topMenus.add(guideMenu);
        }
        return topMenus;
    }

    public static void setSearch(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("search", value).commit();
    }


    public static void setGetTopMenu(Context context, boolean f) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("isGetTopMenu", f).commit();
    }


    public static void setSaveNight(Context context, boolean f) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("isSaveNight", f).commit();
    }

    public static boolean isSaveNight(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("isSaveNight", false);
    }

    public static void setType(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("type", value).commit();
    }
    /**
     * Returns "1" when no type has been saved.
     */
    public static String getType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("type", "1");
    }

    /**
     * The from and to keys hold clock-style strings that default to 22:00 and 06:00. The from_ and
     * to_ keys hold decimal-style strings that default to 22.00 and 6.00. Each key is stored on
     * its own, so callers must write both members of a pair to keep them consistent.
     */
    public static void setFrom(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("from", value).commit();
    }
    public static String getFromTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("from", "22:00");
    }
    public static void setFromOffset(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("from_", value).commit();
    }
    public static String getFromOffset(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("from_", "22.00");
    }
    public static void setToTime(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("to", value).commit();
    }
    public static String getToTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("to", "06:00");
    }
    public static void setToOffset(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("to_", value).commit();
    }
    public static String getToOffset(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("to_", "6.00");
    }


    /**
     * Serializes the Share with Java object serialization, Base64-encodes the bytes and stores the
     * text under share. Any failure, such as a NotSerializableException, is printed and nothing is
     * stored.
     */
    public static void saveShare(Context context, Share share) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(share);
            String object2String = new String(Base64.encodeBase64(bo.toByteArray()));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("share", object2String);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses saveShare by Base64-decoding the stored text and deserializing it. When nothing was
     * saved, or the bytes can't be read back as a Share, the exception is printed and null is
     * returned, so callers must check for null.
     */
    public static Share getShare(Context context) {
        Share share = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String ss = pref.getString("share", "");
        byte[] base64 = Base64.decodeBase64(ss.getBytes());
        ByteArrayInputStream bi = new ByteArrayInputStream(base64);
        try {
            ObjectInputStream oi = new ObjectInputStream(bi);
            share = (Share) oi.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return share;
    }

    /**
     * Uses the same count-plus-indexed-keys layout as saveTopMenus, with four fields per font and
     * the font size stored as an int. Returns the commit result.
     */
    public static boolean saveDownloadFonts(Context context, List<SettingFont> fonts) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("downloadFontSize", fonts.size());
        for (int i = 0; i < fonts.size(); i++) {
            SettingFont font = fonts.get(i);
            editor.remove("downloadFont_postscript_" + i);
            editor.remove("downloadFont_fullname_" + i);
            editor.remove("downloadFont_downurl_" + i);
            editor.remove("downloadFont_size_" + i);
            editor.putString("downloadFont_postscript_" + i, font.getPostscript());
            editor.putString("downloadFont_fullname_" + i, font.getFullname());
            editor.putString("downloadFont_downurl_" + i, font.getDownurl());
            editor.putInt("downloadFont_size_" + i, font.getSize());
        }
        return editor.commit();
    }


    public static List<SettingFont> getDownloadFonts(Context context) {
        List<SettingFont> fonts = new ArrayList<SettingFont>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing count yields an empty list. Within each font, missing strings read as empty
        // and a missing size reads as 0.
        int size = pref.getInt("downloadFontSize", 0);
        for (int i = 0; i < size; i++) {
            SettingFont font = new SettingFont();
            font.setPostscript(pref.getString("downloadFont_postscript_" + i, ""));
            font.setFullname(pref.getString("downloadFont_fullname_" + i, ""));
            font.setDownurl(pref.getString("downloadFont_downurl_" + i, ""));
            font.setSize(pref.getInt("downloadFont_size_" + i, 0));
            fonts.add(font);
        }
        return fonts;
    }


    /**
     * Returns whether the commit succeeded. getCheckFontfileName falls back to default.ttf until a
     * name is saved.
     */
    public static boolean setCheckFontfileName(Context context, String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("checkFontfileName", name);
        return editor.commit();
    }


    public static String getCheckFontfileName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("checkFontfileName", "default.ttf");
    }




}
