package com.oblelio.util;

import android.content.Context;

import com.splunk.mint.MintCallback;

/**
 * The callback that OblelioApplication.initializeMint registers with Mint. The app reacts to no
 * Mint event, so it only keeps the application context it was created with.
 */
public class OblelioMintCallback implements MintCallback {

    private final Context mContext;

    public OblelioMintCallback(Context context) {
        // The application context is kept rather than whatever context was passed in.
        mContext = context.getApplicationContext();
    }
}
