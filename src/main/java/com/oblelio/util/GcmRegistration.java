/*
 * Starts RegistrationIntentService so that token fetching and upload run on its worker thread; the
 * call returns at once, and the service skips registration if the user is not signed in.
 */
package com.oblelio.util;

import android.content.Context;
import android.content.Intent;

import com.oblelio.notifications.RegistrationIntentService;

/**
 * Simple utility class to start GCM service IntentService.
 */
public class GcmRegistration {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "GcmRegistration";

    public static void registerGcm(Context ctx) {
        Intent intent = new Intent(ctx, RegistrationIntentService.class);
        ctx.startService(intent);
    }
}
