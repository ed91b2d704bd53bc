/*
 * Obtains the GCM registration token for the signed-in user and posts it with the device udid to
 * the server's /register_gcm endpoint. The request is skipped when the same token was already
 * accepted. The work runs on the IntentService worker thread, started from the token-refresh
 * listener and from GcmRegistration.registerGcm. The last accepted token lives in the default
 * shared preferences, not in the Const.Preferences file. It is written only from the success
 * branch of the server callback, so any failure leaves it unchanged and the next start retries.
 */
package com.oblelio.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;

/**
 * Background registration of the device with the Google Messaging Service.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Key under which the last server-accepted token is stored.
     */
    private static final String PREF_SENT_TOKEN = "com.oblelio.preference.SENT_TOKEN";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AuthManager am = AuthManager.get();
        // If not logged in, abort registration
        if (!am.isAuthenticated()) {
            Log.d(TAG, "User not authenticated, aborting GCM registration.");
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // Blocking network call, which is acceptable here because onHandleIntent runs off
                // the main thread; its failures land in the catch below and nothing is stored.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);

                Log.i(TAG, "GCM Registration Token: " + token);

                sendRegistrationToServer(token, sharedPreferences);
            } catch (Exception e) {
                Log.d(TAG, "Failed to complete token refresh", e);
            }
        }
    }

    private void sendRegistrationToServer(final String token, final SharedPreferences sharedPreferences) {
        //Check if we've already push this token before (saves server requests)
        String lastToken = sharedPreferences.getString(PREF_SENT_TOKEN, "");
        // A refresh that returns the token already accepted makes no request.
        if (lastToken.equals(token)) {
            Log.d(TAG, "Token already pushed: " + token);
        } else {
            //Push the token to Oblelio's server
            PostRequest request = new PostRequest("/register_gcm");
            request.addStringParam("android_udid", OblelioApplication.getUdid());
            request.addStringParam("gcm_reg_id", token);

            RequestManager.executeHttpRequest(request, new AsyncHttpListener() {
                @Override
                public void onHttpResponse(Response result, Object extraData) {
                    if (result.hasError()) {
                        Log.d(TAG, "Failed to push token to Oblelio: " + result.getErr().logMessage());
                    } else {
                        // Saved only after a successful response so that a rejected push is
                        // retried on the next run; apply writes asynchronously.
                        sharedPreferences.edit().putString(PREF_SENT_TOKEN, token).apply();
                        Log.d(TAG, "Token pushed and saved: " + token);
                    }
                }
            });
        }
    }
}
