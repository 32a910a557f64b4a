// Stand-in for the OpenInstall attribution SDK: no attribution service here; install data is empty unless a test sets it.
package com.fm.openinstall;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {
    public static String installData = "";
    public static int registerCount;

    public static void getInstall(AppInstallAdapter adapter) {
        adapter.onInstall(new AppData(installData));
    }

    public static void reportRegister() {
        registerCount++;
    }
}
