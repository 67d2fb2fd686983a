package com.evbevex.fisheye.util;

import java.io.File;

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
        // 1536 gives "1.5 KB". Sizes past the last unit stay in TB: 2048 TB gives "2048.0 TB".
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The decimal separator follows the default locale.
        return String.format("%.1f %s", value, units[unit]);
    }

    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    public static boolean deleteTree(File file) {
        // listFiles gives null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A file that is already gone also counts as deleted.
        return file.delete() || !file.exists();
    }
}
