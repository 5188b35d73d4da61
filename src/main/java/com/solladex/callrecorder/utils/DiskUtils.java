/*
 * Reads block counts and block size from StatFs for the external storage or the data directory,
 * then divides the bytes by 1024 * 1024, rounding down.
 */
package com.solladex.callrecorder.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage figures in megabytes, of the external storage (true) or the internal one (false).
 */
public class DiskUtils {

    private static final long MEGABYTE = 1024 * 1024;

    public static long freeSpace(boolean external) {
        StatFs statFs = getStats(external);
        // The cast to long comes before the multiplication, so large volumes do not overflow int.
        // For example, 3,000,000 blocks of 4096 bytes are 12,288,000,000 bytes, which gives 11718
        // MB.
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / MEGABYTE;
    }

    public static long totalSpace(boolean external) {
        StatFs statFs = getStats(external);
        return (long) statFs.getBlockCount() * statFs.getBlockSize() / MEGABYTE;
    }

    private static StatFs getStats(boolean external) {
        File path = external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return new StatFs(path.getPath());
    }
}
