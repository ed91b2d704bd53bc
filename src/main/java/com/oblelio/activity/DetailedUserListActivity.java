/*
 * Shows up to 50 suggested users near the current location in a list. onCreate binds a
 * SuggestedUsersListAdapter to mUsersArray and then calls loadData. loadData sends a GET whose
 * reply comes back to onHttpResponse, because the activity is its own AsyncHttpListener. That
 * callback refills the shared list in place and notifies the adapter. A connection error shows a
 * toast, while a reply the server marks as not ok changes nothing.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.adapter.SuggestedUsersListAdapter;
import com.oblelio.model.User;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.ToastHelper;
import com.oblelio.util.OblelioLocationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedUserListActivity extends Activity implements AsyncHttpListener {
    
    private static final String TAG = DetailedUserListActivity.class.getSimpleName();
    private SuggestedUsersListAdapter mAdapter;
    /**
     * The adapter is built over this same list object, so it must be changed in place (clear and
     * add) and never reassigned, or the adapter would keep showing the old list.
     */
    private List<User> mUsersArray = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detailed_user_list_activity);
        ActionBarHelper.setupActionBar(this, "Top Trovers", false);
        
        // The list is still empty at this point; rows appear only after onHttpResponse fills it.
        mAdapter = new SuggestedUsersListAdapter(DetailedUserListActivity.this, R.layout.suggested_user_list_item, mUsersArray);
        ListView usersList = (ListView) findViewById(R.id.suggested_users_listview);
        usersList.setAdapter(mAdapter);
        
        // Runs on every onCreate, including recreation, because nothing about the list is saved;
        // each new instance fetches again.
        loadData();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent intent = new Intent(this, MainBrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    private void loadData() {
        GetRequest mReq = new GetRequest("/users/suggested.json");
        // The cap is sent as the string "50", together with the location string from
        // OblelioLocationManager.
        mReq.setParam("limit", "50");
        mReq.setParam("location", OblelioLocationManager.get().getLocationParam());
        // The activity passes itself as the listener; the data argument that comes back is not
        // used in onHttpResponse.
        RequestManager.executeHttpRequest(mReq, this);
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

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        // On an error the list keeps whatever it showed before, and only the connection toast
        // appears.
        if (res.hasError()) {
            ToastHelper.showConnectionErrorToast();
        } else {
            JSONObject response = (JSONObject) res.getProcessedResponse();
            // When the server status is not ok there is no toast and no log, so the list stays as
            // it was.
            if (JSONUtil.isServerOk(response)) {
                // The list is cleared only once the users have parsed. If parsing throws, the list
                // keeps its earlier contents.
                try {
                    // If "results" or "users" is missing, getJSONObject or getJSONArray throws
                    // JSONException, which the catch below handles.
                    ArrayList<User> newUsersArray = User.parseUsers(response.getJSONObject("results").getJSONArray("users"));
                    mUsersArray.clear();
                    // Copies item by item so the adapter keeps the same list object it was given.
                    for (User nu : newUsersArray)
                        mUsersArray.add(nu);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // The failure is only logged and its stack trace printed; the user is shown
                    // nothing.
                    OblelioApplication.log(TAG, "Error parsing notification data => " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
