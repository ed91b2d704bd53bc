/*
 * Sends a Google Analytics app-view hit for a screen; "&cd" sets the screen name on the tracker
 * itself, so it also stays on later hits from that tracker until it is set again.
 */
package com.oblelio.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Analytics {

    public static void recordScreen(String screenName, Context context) {
        // Get tracker.
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        easyTracker.set("&cd", screenName);
        easyTracker.send(MapBuilder.createAppView().build());
    }

}
