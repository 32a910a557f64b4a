/*
 * Keeps the login flag under key isLogin in shared preferences reached through x.app(), so xUtils
 * must be initialised first; an unset flag reads false.
 */
package com.milatec.dink5.mylibrary.app;

import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils;

import org.xutils.x;

public class Config {
    public static boolean isLogin() {
        return PreferencesUtils.getBoolean(x.app(), "isLogin");
    }

    public static void setLoginState(boolean isLogin) {
        PreferencesUtils.putBoolean(x.app(), "isLogin", isLogin);
    }
}
