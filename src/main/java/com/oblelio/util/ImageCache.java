package com.oblelio.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.oblelio.OblelioApplication;

/**
 * A class for managing a cache of Android bitmaps
 */
public class ImageCache extends LruCache<String, Bitmap> {

    /**
     * The tag used for logging errors
     */
    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * @param maxMegabytes The maximum size of this cache in bytes. Once this cache is full images will start to be evicted.
     */
    public ImageCache(int maxMegabytes) {
        // LruCache measures its limit in the units sizeOf returns, which here are bytes.
        super(maxMegabytes);
        OblelioApplication.log(TAG, "Initializing cache with size " + maxMegabytes);
    }

    /**
     * Computes the amount of bytes a bitmap takes up.
     *
     * @param key    The URL of the image.
     * @param bitmap The image.
     * @return The size of the image in bytes.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Row stride times height. For example, a 100×100 ARGB_8888 bitmap gives 400 × 100 = 40000
        // bytes. LruCache requires this value not to change while the bitmap is cached.
        return ((bitmap.getRowBytes() * bitmap.getHeight()));
    }

    /**
     * Called when an entry is removed from the cache. For debugging reasons.
     *
     * @param evicted  True if the entry was evicted, false if it was removed explicitly.
     * @param key      The URL of the image.
     * @param oldValue The image that was removed.
     * @param newValue Ignored.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // Only evictions are logged. Explicit removals and replacements are not.
        if (evicted) {
            OblelioApplication.log(TAG, "Entry evicted. Hit count:" + hitCount() + " Miss count:" + missCount());
            // Integer percentage. For example, 5000000 of 10000000 bytes gives 50.
            int percentFull = (int) (size() * 100L / maxSize());
            OblelioApplication.log(TAG, "ImageCache Size: " + size() + " / " + maxSize() + " ("
                    + percentFull + "%)");
        }
    }


}
