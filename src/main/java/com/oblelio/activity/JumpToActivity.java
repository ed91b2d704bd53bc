package com.oblelio.activity;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.JumpToFragment;
import com.oblelio.util.ActionBarHelper;

/**
 * Hosts a JumpToFragment, the place search opened from Explore. It takes no extras.
 */
public class JumpToActivity extends OblelioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.jump_to_title), false);
        MainBrowseActivity.recordScreen("/jumpto", this);

        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            JumpToFragment jumpTo = new JumpToFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, jumpTo).commit();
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
