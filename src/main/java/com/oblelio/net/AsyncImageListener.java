/*
 * Callback taking a loaded bitmap plus an opaque caller-supplied state object.
 */
package com.oblelio.net;

import android.graphics.Bitmap;

public interface AsyncImageListener {
    public void onImageLoad(Bitmap image, Object state);
}
