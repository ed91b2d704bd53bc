/*
 * Handles incoming push messages. For a signed-in user it parses the JSON string under the bundle
 * key "payload" and drops messages whose type is unknown or unsupported. For non-zero types it
 * updates the app-wide unread count and, if preferences allow, the system tray. It then sends a
 * local NOTIFICATION_RECEIVED broadcast so in-app screens can refresh. JSON parse failures are
 * logged and reported as an analytics event instead of being rethrown.
 */
package com.oblelio.notifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.gcm.GcmListenerService;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.Notification;
import com.oblelio.util.Const;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;

public class OblelioGcmListenerService extends GcmListenerService {

    /**
     * Action of the in-process broadcast sent after each accepted message; the intent carries no
     * extras, so receivers have to read state such as the unread count themselves.
     */
    public static final String NOTIFICATION_RECEIVED = "com.oblelio.action.NOTIFICATION_RECEIVED";

    private static final String TAG = "GcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "onMessageReceived: " + from + " " + data);
        String payload = data.getString("payload");

        OblelioApplication.log(TAG, "received GCM message, payload => " + payload);
        AuthManager am = AuthManager.get();
        // Messages that arrive while signed out are dropped before parsing, and no broadcast is
        // sent.
        if (!am.isAuthenticated()) {
            return;
        }

        try {
            // "badge" and "alert" are both required, because getInt and getString throw
            // JSONException when a key is missing, which leads to the analytics branch below.
            JSONObject json = (JSONObject) new JSONTokener(payload).nextValue();
            final int numBadge = json.getInt("badge");
            final String alert = json.getString("alert");
            // A missing "type" leaves 0 and skips the lookup; an explicit 0 still goes through
            // NotificationType.get.
            int notifType = 0;
            if (json.has("type")) {
                notifType = json.getInt("type");

                Notification.NotificationType nt;
                try {
                    nt = Notification.NotificationType.get(notifType);
                } catch (IllegalArgumentException iae) {
                    // An unrecognised type code drops the message silently, with no log entry and
                    // no broadcast.
                    return;
                }
                // Ignore notification if it is the unsupported type
                if (!Notification.isTypeSupported(nt)) return;
            }
            // Type 0 neither updates the unread count nor the system tray
            if (notifType != 0) {
                // For example, badge 5 with a supported non-zero type sets the unread count to 5
                // even when the tray preference for that type is off.
                OblelioApplication.setUnreadNotifications(numBadge);
                
                SharedPreferences sharedPrefs = getSharedPreferences(Const.Preferences.PREFS_FILE, MODE_PRIVATE);
                // Only show in the system tray if the preferences allow it
                if (Notification.shouldGeneratePushNotification(sharedPrefs, Notification.NotificationType.get(notifType))) {
                    OblelioApplication.updateSystemNotifications(this, alert);
                }
            }

            // Sent for every message that got this far, type 0 included.
            Intent intent = new Intent(NOTIFICATION_RECEIVED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } catch (JSONException e) {
            OblelioApplication.log(TAG, "error parsing GCM json => " + e.getMessage());
            // record the event in GA
            EasyTracker tracker = EasyTracker.getInstance(this);
            // The raw payload string is used as the event label, so the failing message can be
            // inspected in analytics.
            Map<String, String> tagMap = MapBuilder
                    .createEvent("app", "notification_error", payload, null)
                    .build();
            tracker.send(tagMap);

            e.printStackTrace();
        }
    }
}
