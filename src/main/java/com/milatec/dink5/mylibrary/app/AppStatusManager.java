/*
 * Singleton holding one int status, which reads -1 until setAppStatus stores another value.
 */
package com.milatec.dink5.mylibrary.app;

/** appStatus is 1 once the splash screen has started the app. */
public class AppStatusManager {
    private static final AppStatusManager instance = new AppStatusManager();
    private int appStatus = -1;

    public static AppStatusManager getInstance() {
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
