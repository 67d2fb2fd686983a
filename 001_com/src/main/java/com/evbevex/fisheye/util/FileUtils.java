package com.evbevex.fisheye.util;

/**
 * File helpers.
 */
public class FileUtils {
    /** A size in bytes as people read it: "512 bytes", "1.5 KB", "2.0 MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, units[unit]);
    }
}
