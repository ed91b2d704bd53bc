package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.DiscoveryDetailFragment;
import com.oblelio.util.ActionBarHelper;

/**
 * Hosts a DiscoveryDetailFragment for one discovery known only by its id, as from a notification
 * or a link. The fragment fetches the discovery and puts its place name in the action bar title.
 */
public class DiscoveryDetailActivity extends OblelioFragmentActivity {

    /**
     * "discovery_id" is the only extra; it reaches the fragment through the intent extras.
     */
    public static Intent newIntent(Activity activity, String discoveryId) {
        Intent intent = new Intent(activity, DiscoveryDetailActivity.class);
        intent.putExtra("discovery_id", discoveryId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title stays empty until the fragment has loaded the discovery.
        ActionBarHelper.setupActionBar(this, "", false);

        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            DiscoveryDetailFragment discoveryDetail = DiscoveryDetailFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, discoveryDetail).commit();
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
