package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.AddToListFragment;
import com.oblelio.util.ActionBarHelper;

/**
 * Hosts an AddToListFragment for one discovery. The fragment closes this activity once the
 * discovery has been added.
 */
public class AddToListActivity extends OblelioFragmentActivity {

    /**
     * "discovery_id" is the only extra; it reaches the fragment through the intent extras.
     */
    public static Intent newIntent(Activity activity, String discoveryId) {
        Intent intent = new Intent(activity, AddToListActivity.class);
        intent.putExtra("discovery_id", discoveryId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.add_to_list_title), false);

        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            AddToListFragment addToList = new AddToListFragment();
            addToList.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, addToList).commit();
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
