/*
 * Reads three reading toggles, voice, full screen and animation, from the shared preferences
 * instance; each returns true when its key has never been stored.
 */
package com.beldarix.utils;

import android.content.Context;

public class UserSettings {
    private SharedPreferencesUtils preferences;

    public UserSettings(Context context) {
        preferences = SharedPreferencesUtils.getInstance(context);
    }

    public boolean isReadVoice() {

        return preferences.getBoolean("readVoice", true);
    }

    public boolean isReadScreenFull() {
        return preferences.getBoolean("readScreenFull", true);
    }

    public boolean isReadAnim() {
        return preferences.getBoolean("readAnim", true);
    }
}
