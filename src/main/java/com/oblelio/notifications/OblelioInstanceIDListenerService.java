package com.oblelio.notifications;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Called when the Instance ID token changes. Registration is rerun so the server receives the new
 * token.
 */
public class OblelioInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "InstanceIdService";

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh");
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable)
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
