package com.oblelio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.oblelio.OblelioApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Process-wide wrapper around DiskLruCache that stores image bytes under keys derived from URLs. A
 * null diskLRUCache means the cache is disabled.
 */
public final class DiskCache {
    private static final String TAG = DiskCache.class.getSimpleName();
    // the number of values stored per cache entry
    private static final int keyToValueRatio = 1;

    private static DiskCache theCache;
    private DiskLruCache diskLRUCache;
    private String cacheFilePath;

    private DiskCache(Context applicationContext) {
        // A maximum size of 0 leaves the cache disabled without touching storage.
        if (DiskCacheHelper.getMaximumCacheSize() != 0) {
            //if no external storage is available, use internal
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && DiskCacheHelper.isExternalStorageRemovable()) {
                cacheFilePath = applicationContext.getCacheDir().getPath();
            } else {
                File externalCache = DiskCacheHelper.getExternalCacheDir(applicationContext);
                if (externalCache == null) {
                    OblelioApplication.logError(TAG, "Null cache dir - cache will be disabled");
                    diskLRUCache = null;
                    return;
                }
                cacheFilePath = externalCache.getPath();
            }
            if (cacheFilePath != null) {
                //if there's a cache directory available
                OblelioApplication.log(TAG, "Creating cache at " + cacheFilePath + " of size " + DiskCacheHelper.getMaximumCacheSize());
                File cacheFile = new File(cacheFilePath, "oblelioCache");
                try {
                    // Opening with a OBLELIO_VERSION_NUMBER different from the stored one wipes the
                    // existing entries.
                    diskLRUCache = DiskLruCache.open(cacheFile, Const.OBLELIO_VERSION_NUMBER, keyToValueRatio, DiskCacheHelper.getMaximumCacheSize());
                    //if the cache is already full, delete and try again
                    if (diskLRUCache.size() * 100L / diskLRUCache.getMaxSize() > 97) {
                        OblelioApplication.log(TAG, "Disk Cache size is greater than 97% full, deleting and recreating");
                        diskLRUCache.delete();
                        diskLRUCache = DiskLruCache.open(cacheFile, Const.OBLELIO_VERSION_NUMBER, keyToValueRatio, DiskCacheHelper.getMaximumCacheSize());
                    } else {
                        OblelioApplication.log(TAG, "Disk Cache size is " + diskLRUCache.size() * 100L / diskLRUCache.getMaxSize() + "%");
                    }
                } catch (IOException e) {
                    OblelioApplication.logError(TAG, "IOException initializing disk cache - cache will be disabled");
                    diskLRUCache = null;
                }
            }
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static DiskCache getInstance() {
        return theCache;
    }

    /**
     * Replaces any previous instance. The context is used only during construction and is not
     * kept.
     */
    public static void initialize(Context applicationContext) {
        theCache = new DiskCache(applicationContext);
    }

    /**
     * Tries to destroy old cache and create a new one
     */
    public void clear() {
        // Does nothing when the cache is disabled. If reopening fails, the cache stays disabled.
        if (diskLRUCache != null) {
            try {
                diskLRUCache.delete();
                File cacheFile = new File(cacheFilePath, "oblelioCache");
                diskLRUCache = DiskLruCache.open(cacheFile, Const.OBLELIO_VERSION_NUMBER, keyToValueRatio, DiskCacheHelper.getMaximumCacheSize());
            } catch (IOException e) {
                OblelioApplication.logError(TAG, "IOException initializing disk cache - cache will be disabled");
                diskLRUCache = null;
            }
        }
    }

    /**
     * Tells if the cache is in use. This will return false if the cache was unable to be opened.
     *
     * @return True if this cache can be used.
     */
    public boolean usingDiskCache() {
        return diskLRUCache != null;
    }

    /**
     * Check if the cache contains the given URL as a key.
     *
     * @param url The URL of the image.
     * @return True if this cache contains that URL, false otherwise.
     */
    public boolean containsKey(String url) {
        if (url == null) return false;
        boolean toReturn = false;
        DiskLruCache.Snapshot snap = null;
        String key = convertUrlToKey(url);
        try {
            // A snapshot holds open file streams, so it is always closed in finally.
            snap = diskLRUCache.get(key);
            if (snap != null) {
                toReturn = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snap != null) {
                snap.close();
            }
        }

        return toReturn;
    }


    /**
     * Puts an image into the cache.
     *
     * @param url   The URL of the image.
     * @param imageBytes  The bytes of the image.
     */
    public void put(String url, byte[] imageBytes) {
        // Existing keys are never overwritten. The first image stored for a URL stays until it is
        // evicted or the cache is cleared.
        if (diskLRUCache == null || containsKey(url)) {
            return;
        }
        String key = convertUrlToKey(url);
        DiskLruCache.Editor editor = null;
        OutputStream out = null;
        try {
            editor = diskLRUCache.edit(key);
            // DiskLruCache.edit returns null while another edit of the same key is open, and the
            // write is then skipped.
            if (editor != null) {
                out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
                out.write(imageBytes);
                out.close();
            } else {
                return;
            }
        } catch (IOException e) {
            OblelioApplication.logError(TAG, "IOException writing file: " + key);
            IOUtils.closeQuietly(out);
            if (editor != null) {
                try {
                    editor.abort();
                    return;
                } catch (IOException ioe) {
                    OblelioApplication.logError(TAG, "Error closing editor for file " + key);
                    return;
                }
            } else {
                return;
            }

        }

        try {
            diskLRUCache.flush();
            editor.commit();
        } catch (IOException e) {
            OblelioApplication.logError(TAG, "Error writing file to cache");
        }
    }

    /**
     * Gets an image from the disk cache as a bitmap.
     *
     * @param url The URL of the image.
     * @return The image, or null if the image is not in the cache.
     */
    public Bitmap getBitmap(String url) {
        DiskLruCache.Snapshot snap = null;
        Bitmap b = null;
        String key = convertUrlToKey(url);
        try {
            snap = diskLRUCache.get(key);
            if (snap == null) {
                return null;
            }
            InputStream bitmapIn = snap.getInputStream(0);
            if (null != bitmapIn) {
                BufferedInputStream buff = new BufferedInputStream(bitmapIn, 8192);
                b = BitmapFactory.decodeStream(buff);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oome) {
            OblelioApplication.onLowHeapMemory();

            // The first stream is partly read, so the retry opens the entry again.
            try {
                snap.close();
                snap = diskLRUCache.get(key);
                InputStream bitmapIn = snap == null ? null : snap.getInputStream(0);
                if (null != bitmapIn) {
                    BufferedInputStream buff = new BufferedInputStream(bitmapIn, 8192);
                    b = BitmapFactory.decodeStream(buff);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                OblelioApplication.onLowHeapMemory();
            }
        } finally {
            if (snap != null) {
                snap.close();
            }
        }

        return b;
    }


    /**
     * Converts a url to a cache key by stripping non-word characters and truncating it to 64 characters
     *
     * @param url The URL of the image.
     * @return Valid key for the disk lru cache
     */
    private String convertUrlToKey(String url) {
        String key = url.replaceAll("\\W", "").replaceAll("_", "");
        // Keys are capped at 64 characters, so URLs whose first 64 kept characters match share one
        // cache entry.
        int toIndex = 64;
        if (key.length() < 64) {
            toIndex = key.length();
        }
        key = key.substring(0, toIndex);

        // Locale.ENGLISH keeps lowercasing the same on every device locale, for example Turkish
        // dotted and dotless i.
        return key.toLowerCase(Locale.ENGLISH);
    }
}
