/*
 * Reads the "status" field of a server JSON reply; only an exact "OK" counts as success, while a
 * null object or a missing status yields false, a missing one being logged.
 */
package com.oblelio.net;

import com.oblelio.OblelioApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil
{
    private static final String TAG = JSONUtil.class.getSimpleName();

    private JSONUtil()
    {
    }

    public static boolean isServerOk(final JSONObject json)
    {
        boolean isOk = false;
        if (json != null)
        {
            try
            {
                final String status = json.getString("status");
                isOk = "OK".equals(status);
            } catch (JSONException e)
            {
                OblelioApplication.log(TAG, "Error parsing json status for => " + json);
            }
        }
        return isOk;
    }
}
