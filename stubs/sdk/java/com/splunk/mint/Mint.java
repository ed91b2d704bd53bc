// Stand-in for the Splunk Mint SDK (a crash-report service that can't be had here).
// Only the members the app calls; breadcrumbs and extras are logged, nothing is sent.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void setMintCallback(MintCallback callback) {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, "breadcrumb " + breadcrumb);
    }

    public static void addExtraData(String key, String value) {
        Log.d(TAG, "extra " + key + "=" + value);
    }

    public static void setUserIdentifier(String id) {
        Log.d(TAG, "user " + id);
    }
}
