/*
 * Runs one Request on a pool thread, retrying on error, and hands the final Response to keyed
 * listeners on the handler's thread. A caller builds the task and may store the pool's Future via
 * setFuture, so setCancelled can also pull it from the queue; listeners can be added or removed at
 * any time. The posted response is kept under the callbacks lock, so listeners added after
 * delivery receive it at once, while cancellation before delivery suppresses it.
 */
package com.oblelio.net;

import android.os.Handler;

import com.oblelio.OblelioApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class AsyncHttpTask implements Runnable {
    private final static String TAG = AsyncHttpTask.class.getSimpleName();
    private static final int MAX_RETRIES = 3;

    private final Request request;
    private final Map<Object, RequestManager.RequestCallback> callbacks = new HashMap<Object, RequestManager.RequestCallback>();
    /**
     * new Handler() binds to the looper of the constructing thread, so tasks must be built on a
     * thread with a looper, and every callback runs there.
     */
    private final Handler uiThreadHandler = new Handler();
    private Future<?> future;
    private int requestTag = -1;
    private boolean isCancelled;
    private Response postedResponse;

    public AsyncHttpTask(Request req) {
        this.request = req;
    }

    public void addListener(Object key, RequestManager.RequestCallback listener) {
        synchronized (callbacks) {
            if (listener != null) {
                callbacks.put(key, listener);
                // A listener that joins after the result was posted gets it too.
                if (postedResponse != null) {
                    post(listener, postedResponse);
                }
            }
        }
    }

    public void removeListener(Object key) {
        synchronized (callbacks) {
            callbacks.remove(key);
        }
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public int getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(int requestTag) {
        this.requestTag = requestTag;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled() {
        isCancelled = true;
        // A task handed to submit waits in the pool's queue inside this Future.
        if (future != null) {
            // Passing false leaves a task that has already started running uninterrupted; it is
            // then stopped only by postResult's cancellation check.
            future.cancel(false);
        }
    }

    public void run() {
        OblelioApplication.log(TAG, "STARTING REQ => " + request.getIdentifier());
        if (isCancelled) {
            OblelioApplication.log(TAG, "REQ IS CANCELLED => " + request.getIdentifier());
            return;
        }
        int retries = 0;
        Response res;

        // At most MAX_RETRIES attempts: with errors on the first two and success on the third,
        // retries reaches 3 and res is the success; three errors leave res as the third failed
        // response.
        do {
            res = Request.execute(request);
            request.processRawResponse(res);
            retries++;
        } while (res.hasError() && retries < MAX_RETRIES);

        postResult(res);
        // Closing happens even when the result was suppressed by cancellation.
        try {
            final InputStream is = res.getHttpResponse();
            if (is != null)
                is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }

    public Request getRequest() {
        return request;
    }

    protected void postResult(final Response response) {
        synchronized (callbacks) {
            if (!isCancelled) {
                postedResponse = response;
                for (final RequestManager.RequestCallback callback : callbacks.values()) {
                    post(callback, response);
                }
            }
        }
    }

    private void post(final RequestManager.RequestCallback callback, final Response response) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.handleResponse(response);
                }
            }
        });
    }
}
