package com.oblelio.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Answers the storage questions DiskCache and ImageHelper ask before they pick a cache directory.
 */
public final class DiskCacheHelper {

    private DiskCacheHelper() {
        // disabling constructor
    }

    /**
     * The size in bytes that DiskCache opens its DiskLruCache with: MAX_DISK_CACHE megabytes, or
     * 40 MB. A value of 0 would leave the disk cache disabled.
     */
    public static long getMaximumCacheSize() {
        return Const.Memory.MAX_DISK_CACHE * Const.Memory.MEGABYTE;
    }

    /**
     * True when the primary external storage is a removable medium such as an SD card, which can
     * be missing while the app runs.
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The app's cache directory on external storage. When external storage cannot give one (not
     * mounted, or the directory cannot be created) this falls back to the internal cache
     * directory, so callers only get null if the context has no cache directory at all.
     */
    public static File getExternalCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }
}
