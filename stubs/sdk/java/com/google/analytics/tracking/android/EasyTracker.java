// Stand-in for the Google Analytics v3 SDK (an analytics service that can't be had here).
// Only the members the app calls; hits are logged, nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<String, String>();

    /** The app passes a null Context from some screens; it is not needed here. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.d(TAG, "hit " + all);
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
