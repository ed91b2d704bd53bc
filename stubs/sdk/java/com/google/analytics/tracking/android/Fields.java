// Stand-in for the Google Analytics v3 SDK (an analytics service that can't be had here).
package com.google.analytics.tracking.android;

public class Fields {
    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
