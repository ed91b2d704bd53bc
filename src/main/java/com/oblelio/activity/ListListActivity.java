/*
 * Hosts a ListListFragment under the "lists" title. newIntent sets only an endpoint, and onCreate
 * hands the launching intent's extras straight to a new fragment as its arguments, adding one only
 * if none is attached yet. The Up button returns to MainBrowseActivity, and the lifecycle hooks
 * report to EasyTracker and the Facebook app events logger.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.ListListFragment;
import com.oblelio.util.ActionBarHelper;

public class ListListActivity extends OblelioFragmentActivity {
    
    /**
     * The endpoint is the only extra, and the fragment receives it through the intent extras in
     * onCreate.
     */
    public static Intent newIntent(Activity activity, String endpoint) {
        Intent intent = new Intent(activity, ListListActivity.class);
        intent.putExtra("endpoint", endpoint);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.lists), false);
        
        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            ListListFragment listList = new ListListFragment();
            // Unlike the other activities, this reads getIntent().getExtras() rather than
            // getLatestArguments. If the intent carried no extras, this is null and the fragment
            // gets no arguments.
            listList.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, listList).commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent intent = new Intent(this, MainBrowseActivity.class);
                // These flags bring an existing MainBrowseActivity forward and clear the
                // activities above it in the task.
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

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
    }
}
