/*
 * Sends the PostRequest multipart form, required parameters included, as an HTTP PUT to the same
 * full URL; getType still reports POST.
 */
package com.oblelio.net;

import com.oblelio.OblelioApplication;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public class PutRequest extends PostRequest {
    private static final String TAG = PutRequest.class.getSimpleName();

    public PutRequest() {
        super();
    }

    public PutRequest(String endpoint) {
        super(endpoint);
    }

    @Override
    public Type getType() {
        return Type.POST;
    }

    @Override
    public HttpUriRequest getRequest() {
        OblelioApplication.log(TAG, getFullURL());
        final HttpPut put = new HttpPut(getFullURL());
        put.setEntity(getEntity());
        return put;
    }
}
