/*
 * Builds a multipart POST whose form parts accumulate in one MultipartEntity. Each constructor
 * first adds the auth token, a fixed "cv" value and the device id, so every request built from
 * this class, subclasses included, carries them. Subclasses reuse the entity through getEntity.
 */
package com.oblelio.net;

import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class PostRequest extends Request {
    private static final String TAG = PostRequest.class.getSimpleName();
    private static final Charset utf8chars = Charset.forName("UTF-8");

    private final MultipartEntity entity;

    public PostRequest() {
        entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        addRequiredParams();
    }

    public PostRequest(String endpoint) {
        entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        setEndpoint(endpoint);
        addRequiredParams();
    }

    private void addRequiredParams() {
        addStringParam("auth_token", AuthManager.get().getToken());
        addStringParam("cv", "2.4.9");
        addStringParam("android_udid", OblelioApplication.getUdid());
    }

    @Override
    public Type getType() {
        return Type.POST;
    }

    @Override
    public HttpUriRequest getRequest() {
        OblelioApplication.log(TAG, getFullURL());
        final HttpPost post = new HttpPost(getFullURL());
        // The same entity is attached on each call, so every request built from this object sends
        // all parts added so far.
        post.setEntity(entity);
        return post;
    }

    /**
     * Each call appends another part, so repeating a key sends it twice instead of replacing the
     * earlier value.
     */
    public void setParam(String key, String value) {
        addStringParam(key, value);
    }

    public MultipartEntity getEntity() {
        return entity;
    }

    public void addStringParam(String key, String value) {
        // On an encoding failure the part is skipped after printing the trace, so the request goes
        // out without that key.
        try {
            entity.addPart(new FormBodyPart(key, (new StringBody(value, utf8chars))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void addByteArrayParam(String key, byte[] data, String mimeType, String filename) {
        final ByteArrayBody b = new ByteArrayBody(data, mimeType, filename);
        final FormBodyPart fb = new FormBodyPart(key, b);
        entity.addPart(fb);
    }
}
