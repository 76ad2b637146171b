package com.welvobex.watermark.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welvobex.watermark.ui.MyApplication;
import com.welvobex.watermark.ui.model.UserBean;

/**
 * The app's settings, all in one preferences file of the application.
 */
public class SharedPreferencesUtils {
    private static final String KEY_USER = "user_bean";
    private static final String KEY_FIRST_LOGIN = "first_login";
    private static final String KEY_LAST_TIME = "last_time";
    private static final String KEY_HAS_LAYER = "has_layer";
    private static final String KEY_HAS_SHOW = "has_show";

    private static SharedPreferences sp() {
        return MyApplication.Companion.instance().getSharedPreferences("watermark_prefs", Context.MODE_PRIVATE);
    }

    /** The stored user, or null when nobody is logged in. */
    public static UserBean getUserBean() {
        String json = sp().getString(KEY_USER, null);
        return json == null ? null : new Gson().fromJson(json, UserBean.class);
    }

    /** Saves the user as JSON; null logs out. */
    public static void setUserBean(UserBean user) {
        if (user == null) {
            sp().edit().remove(KEY_USER).apply();
        } else {
            sp().edit().putString(KEY_USER, new Gson().toJson(user)).apply();
        }
    }

    /** True until the privacy prompt has been accepted. */
    public static boolean isFirstLogin() {
        return sp().getBoolean(KEY_FIRST_LOGIN, true);
    }

    public static void setFirstLogin(boolean firstLogin) {
        sp().edit().putBoolean(KEY_FIRST_LOGIN, firstLogin).apply();
    }

    /** The day (yyyy-MM-dd) the app was last left, or null when never. */
    public static String getLastTime() {
        return sp().getString(KEY_LAST_TIME, null);
    }

    public static void setLastTime(String day) {
        sp().edit().putString(KEY_LAST_TIME, day).apply();
    }

    public static boolean getHasLayer() {
        return sp().getBoolean(KEY_HAS_LAYER, false);
    }

    public static void setHasLayer(boolean hasLayer) {
        sp().edit().putBoolean(KEY_HAS_LAYER, hasLayer).apply();
    }

    public static boolean getHasShow() {
        return sp().getBoolean(KEY_HAS_SHOW, false);
    }

    public static void setHasShow(boolean hasShow) {
        sp().edit().putBoolean(KEY_HAS_SHOW, hasShow).apply();
    }
}
