/*
 * Loads one image request on a worker thread and delivers the decoded bitmap to keyed image
 * listeners, then the full response to the listeners kept by AsyncHttpTask. run makes a single
 * attempt, lets the request decode the body, posts the bitmap (null on error) and then the
 * response, and finally closes the body stream. Both deliveries go through the UI thread handler.
 * The posted bitmap is remembered under the imageCallbacks lock, so a listener added later still
 * receives it.
 */
package com.oblelio.net;

import android.graphics.Bitmap;

import com.oblelio.OblelioApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AsyncHttpImageTask extends AsyncHttpTask {
    private static final String TAG = AsyncHttpImageTask.class.getSimpleName();
    private final Map<Object, RequestManager.ImageRequestCallback> imageCallbacks = new HashMap<Object, RequestManager.ImageRequestCallback>();
    /**
     * Set together with postedImage inside the imageCallbacks lock; addListener reads both under
     * the same lock.
     */
    private boolean imagePosted;
    private Bitmap postedImage;

    public AsyncHttpImageTask(Request request) {
        super(request);
    }

    public void addListener(Object key, RequestManager.ImageRequestCallback listener) {
        synchronized (imageCallbacks) {
            imageCallbacks.put(key, listener);
            // A listener that joins after the image was posted gets it too.
            if (imagePosted) {
                post(listener, postedImage);
            }
        }
    }

    public void removeListener(Object key) {
        synchronized (imageCallbacks) {
            imageCallbacks.remove(key);
        }
    }

    public void run() {
        if (!isCancelled()) {
            Bitmap image = null;
            final Response response = Request.execute(getRequest());
            getRequest().processRawResponse(response);
            if (!response.hasError()) {
                image = (Bitmap) response.getProcessedResponse();
            } else {
                OblelioApplication.log(TAG, "Error loading image " + getRequest().getIdentifier()
                        + " => " + response.getErr().logMessage());

            }
            // Unlike postResult, postImage ignores cancellation, so image listeners still get the
            // bitmap of a task cancelled after run began.
            postImage(image);
            postResult(response);
            try {
                final InputStream is = response.getHttpResponse();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void postImage(final Bitmap image) {
        synchronized (imageCallbacks) {
            imagePosted = true;
            postedImage = image;
            for (final RequestManager.ImageRequestCallback callback : imageCallbacks.values()) {
                post(callback, image);
            }
        }
    }

    private void post(final RequestManager.ImageRequestCallback callback, final Bitmap image) {
        getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.handleResponse(image);
            }
        });
    }
}
