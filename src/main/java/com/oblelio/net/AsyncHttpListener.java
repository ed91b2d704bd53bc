/*
 * Callback taking an HTTP response plus an opaque caller-supplied state object.
 */
package com.oblelio.net;

public interface AsyncHttpListener {
    public void onHttpResponse(Response response, Object state);
}
