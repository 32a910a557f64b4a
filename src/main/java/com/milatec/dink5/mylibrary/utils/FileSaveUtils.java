/*
 * Formats byte counts for display, starting from KB.
 */
package com.milatec.dink5.mylibrary.utils;

import java.util.Locale;

public class FileSaveUtils {
    /** A size such as "20.0KB" or "1.5MB"; the unit only when withUnit. */
    public static String bytes2kb(long bytes, boolean withUnit) {
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int i = 0;
        // Divides by 1024 until the value is below 1024 or reaches GB. For example, 1572864 bytes
        // gives 1536.0 KB, then 1.5, shown as "1.5MB"; under 1 KB shows values such as 0.5KB.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f", size) + (withUnit ? units[i] : "");
    }
}
