/*
 * Process-wide static settings, null until assigned; Host_Url is the prefix of every request path
 * that Home and Lar build.
 */
package com.milatec.dink5.mylibrary.app;

public class AppConfig {
    public static String Host_Url;
    public static String Wei_APPid_s;
    public static String Wei_Aappsecret_s;
}
