package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.adapter.NotificationAdapter;
import com.oblelio.model.Notification;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in user's latest 50 notifications. Once they are shown, all of them are marked
 * read on the server and the unread count drops to 0, which clears the badge and the system
 * notification. The system notification opens this screen with CLEAR_TOP|SINGLE_TOP, so a tap while
 * it is showing arrives through onNewIntent and reloads the list.
 */
public class NotificationsActivity extends Activity implements AsyncHttpListener {

    private static final String TAG = NotificationsActivity.class.getSimpleName();

    private NotificationAdapter mAdapter;
    private TextView mMessageView;
    /**
     * The adapter holds this same list object. It must be changed in place and then notified.
     */
    private final List<Notification> mNotifications = new ArrayList<Notification>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications);
        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.notifications), false);

        mMessageView = (TextView) findViewById(R.id.notifications_message);
        mMessageView.setTypeface(OblelioApplication.getDefaultFont());

        // The adapter casts its context to Activity, so it is built with this activity.
        mAdapter = new NotificationAdapter(this, R.layout.notification_list_item, mNotifications);
        ListView listView = (ListView) findViewById(R.id.notifications_listview);
        listView.setAdapter(mAdapter);

        trackSystemNotificationOpen(getIntent());
        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        trackSystemNotificationOpen(intent);
        loadData();
    }

    private void trackSystemNotificationOpen(Intent intent) {
        if (intent.getBooleanExtra("from_notification", false)) {
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            easyTracker.send(MapBuilder.createEvent("notifications", "system_notification_opened", null, null).build());
        }
    }

    private void loadData() {
        // Signed out there is no list to ask for; the request would only fail with 401.
        if (!AuthManager.get().isAuthenticated()) {
            mMessageView.setText(getResources().getString(R.string.notifications_signed_out));
            mMessageView.setVisibility(View.VISIBLE);
            return;
        }

        GetRequest notificationsRequest = new GetRequest("/notifications.json");
        notificationsRequest.setParam("offset", "0");
        notificationsRequest.setParam("limit", "50");
        RequestManager.executeHttpRequest(notificationsRequest, this);
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        if (res.hasError()) {
            // The list keeps its earlier contents.
            ToastHelper.showConnectionErrorToast();
            return;
        }

        JSONObject response = (JSONObject) res.getProcessedResponse();
        if (JSONUtil.isServerOk(response)) {
            mNotifications.clear();
            try {
                JSONArray notificationsJSON = response.getJSONObject("results").getJSONArray("notifications");
                for (int i = 0; i < notificationsJSON.length(); i++) {
                    Notification notification = new Notification();
                    // Unsupported types and entries missing what their type needs are skipped.
                    if (notification.setFromJSON(notificationsJSON.getJSONObject(i))) {
                        mNotifications.add(notification);
                    }
                }
            } catch (JSONException e) {
                OblelioApplication.log(TAG, "Error parsing notification data => " + e.toString());
            }
            mAdapter.notifyDataSetChanged();

            if (mNotifications.size() == 0) {
                mMessageView.setText(getResources().getString(R.string.no_notifications));
                mMessageView.setVisibility(View.VISIBLE);
            } else {
                mMessageView.setVisibility(View.GONE);
            }

            markAllRead();
        }
    }

    /**
     * The rows keep their unread highlight until the next visit. A count of 0 also removes the
     * system notification, and MainBrowseActivity hides its badge when it resumes.
     */
    private void markAllRead() {
        PostRequest markReadRequest = new PostRequest("/notifications/mark_read.json");
        RequestManager.executeHttpRequest(markReadRequest);
        OblelioApplication.setUnreadNotifications(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainBrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is in front every screen is tracked as "/notifications".
        MainBrowseActivity.setNotificationsActive(true);
        MainBrowseActivity.recordScreen("/notifications", this);
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainBrowseActivity.setNotificationsActive(false);
    }
}
