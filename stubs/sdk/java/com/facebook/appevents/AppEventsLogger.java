// Stand-in for the Facebook SDK (a sign-in service that can't be had here).
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
