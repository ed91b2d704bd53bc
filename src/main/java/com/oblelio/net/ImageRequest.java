/*
 * Treats its URL as the whole request URL and decodes the body into a Bitmap in a pixel format
 * chosen by the requested width. The raw bytes are read fully, written to the disk cache under the
 * image URL, then decoded; readBytes holds them while decoding, so an out-of-memory error can be
 * followed by one more decode after memory is freed.
 */
package com.oblelio.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oblelio.OblelioApplication;
import com.oblelio.util.Const;
import com.oblelio.util.DiskCache;
import com.oblelio.view.AsyncDiscoveryImageView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ImageRequest extends GetRequest {
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;

    private final int imageWidth;
    private final int imageHeight;
    // The bytes of a full read, held while they decode so that a retry can decode them again.
    private byte[] readBytes;

    public ImageRequest(String url) {
        this(url, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public ImageRequest(String url, int width, int height) {
        super(url);
        setShouldHitCache(true);
        setShouldCacheResults(true);
        imageWidth = width;
        imageHeight = height;
    }

    public String getFullURL() {
        return getEndpoint();
    }

    public void processRawResponse(Response res) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inScaled = false;
            int bytesPerPixel;
            // Widths below the medium size decode as RGB_565, others as ARGB_8888; the estimate
            // below is width times height times that format's bytes per pixel, so the default
            // 100x100 gives 10,000 times it.
            if (imageWidth < AsyncDiscoveryImageView.ImageSize.MEDIUM_SIZE.getValue()) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bytesPerPixel = Const.Image.RGB_565_BYTES_PER_PIXEL;
            } else {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bytesPerPixel = Const.Image.ARGB_8888_BYTES_PER_PIXEL;
            }
            final int imageBytes = imageWidth * imageHeight * bytesPerPixel;
            // The estimate only triggers a memory release; decoding goes ahead either way.
            if (!OblelioApplication.canSafelyAllocateBytes(imageBytes)) {
                OblelioApplication.onLowHeapMemory();
            }
            // A failed read yields a null processed response without setting an error.
            res.setProcessedResponse(decodeImageStream(res.getHttpResponse(), options));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            res.setErr(Response.Error.ERROR_IMAGE_DECODE_FAILURE);
        } catch (OutOfMemoryError e) {
            OblelioApplication.onLowHeapMemory();
            // After trying to free memory, the bytes already read are decoded again; a read cut
            // short is not retried. The error stays set, so callers see a failure even if a bitmap
            // was stored.
            try {
                if (readBytes != null) {
                    res.setProcessedResponse(BitmapFactory.decodeByteArray(readBytes, 0, readBytes.length, options));
                }
            } catch (OutOfMemoryError e2) {
                OblelioApplication.onLowHeapMemory();
            }
            readBytes = null;
            res.setErr(Response.Error.ERROR_IMAGE_DECODE_FAILURE);
            if (OblelioApplication.isDebugBuild()) {
                e.printStackTrace();
            }
        }
    }

    public String getImageURL() {
        return getEndpoint();
    }

    /**
     * Returns null on a read failure, before anything is cached.
     */
    private Bitmap decodeImageStream(InputStream inputStream, BitmapFactory.Options options) {
        Bitmap bmp = null;
        byte[] b;
        try {
            b = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            return bmp;
        } catch (NullPointerException e) {
            return bmp;
        }
        readBytes = b;
        // Bytes are cached before decoding, so a body that later fails to decode is still stored.
        DiskCache.getInstance().put(getImageURL(), b);
        bmp = BitmapFactory.decodeByteArray(b, 0, b.length, options);
        // Cleared only on success; an OutOfMemoryError from decodeByteArray skips this line and
        // leaves the bytes for the retry in processRawResponse.
        readBytes = null;
        return bmp;
    }
}
