/*
 * Builds an HTTP DELETE whose parameters travel only in the query string, since HttpDelete carries
 * no body and the multipart parts added by PostRequest's constructor are never attached; getType
 * still reports POST.
 */
package com.oblelio.net;

import com.oblelio.OblelioApplication;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

public class DeleteRequest extends PostRequest
{
    private static final String TAG = DeleteRequest.class.getSimpleName();

    public DeleteRequest(String endpoint)
    {
        super(endpoint);
    }

    public Request.Type getType()
    {
        return Request.Type.POST;
    }

    public HttpUriRequest getRequest()
    {
        String url = getFullURL() + "?" + getOblelioExtraURLParams();
        OblelioApplication.log(TAG, url);
        return new HttpDelete(url);
    }
}
