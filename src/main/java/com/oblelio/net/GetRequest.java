/*
 * Builds GET URLs from a key-value map appended to Request's base URL, adding the extra Oblelio
 * parameters only for Oblelio server requests; the full URL also serves as the request identifier.
 */
package com.oblelio.net;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetRequest extends Request {
    private final Map<String, String> params;

    public GetRequest() {
        params = new HashMap<String, String>();
    }

    public GetRequest(String endpoint) {
        this();
        setEndpoint(endpoint);
    }

    /**
     * Requests built this way are marked as non-Oblelio, so getFullURL skips the extra parameters.
     */
    public GetRequest(String server, String endpoint) {
        this();
        setEndpoint(endpoint);
        setServer(server);
        setIsOblelioServerRequest(false);
    }

    public Type getType() {
        return Type.GET;
    }

    public HttpUriRequest getRequest() {
        return new HttpGet(getFullURL());
    }

    protected String getFullURL() {
        final StringBuilder url = new StringBuilder(super.getFullURL());
        // Uses "&" when the base already has a query, else "?"; with params {a=1, b=2} on "/x" the
        // result is "/x?a=1&b=2", in HashMap order rather than insertion order.
        if (url.toString().contains("?")) {
            url.append("&");
        } else {
            url.append("?");
        }
        int i = 0;
        for (String key : params.keySet()) {
            final String value = params.get(key);
            url.append(key);
            url.append("=");
            url.append(value);
            // Separators go only between entries, so the last pair has no trailing "&".
            if (i != params.size() - 1) {
                url.append("&");
            }
            ++i;
        }
        if (isOblelioServerRequest()) {
            url.append(super.getOblelioExtraURLParams());
        }
        return url.toString();
    }

    public String getIdentifier() {
        return getFullURL();
    }

    public void setParam(String key, String value) {
        // A null value removes an existing key; values are stored as given, so callers encode them
        // first.
        if (value == null && params.containsKey(key)) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }
}
