package com.oblelio.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.DiscoveryGridFragment;
import com.oblelio.model.Discovery;
import com.oblelio.model.Place;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;

/**
 * Hosts a DiscoveryGridFragment of the discoveries nearest a place: a chosen place, the current
 * location with a search query, or the current location with a new discovery that is still
 * uploading. The endpoint always ends with "location=", so the grid can re-center it.
 */
public class NearbyDiscoveryGridActivity extends OblelioFragmentActivity {

    /**
     * Passed to the fragment as "scope", as DiscoveryGridActivity does.
     */
    private static final int DISCOVERY_SCOPE_GRID = 5;
    private static final String SEARCH_ENDPOINT = "/discoveries/fast_nearby.json?version=6&q=";

    /**
     * Discoveries around the place, with a ticker reading "x miles from" the place.
     */
    public static Intent newIntent(Activity activity, Place place) {
        Intent intent = new Intent(activity, NearbyDiscoveryGridActivity.class);
        intent.putExtra("place", (Parcelable) place);
        intent.putExtra("endpoint", Const.Endpoints.NEARBY + place.getLocationParam());
        intent.putExtra("title", place.getName());
        return intent;
    }

    /**
     * Discoveries around the place that match the query, such as "#tag".
     */
    public static Intent newIntent(Activity activity, Place place, String query) {
        Intent intent = new Intent(activity, NearbyDiscoveryGridActivity.class);
        intent.putExtra("place", (Parcelable) place);
        intent.putExtra("endpoint", SEARCH_ENDPOINT + Uri.encode(query) + "&location=" + place.getLocationParam());
        intent.putExtra("title", query);
        return intent;
    }

    /**
     * Discoveries around the current location, with the new discovery in the first cell until its
     * upload is done.
     */
    public static Intent newIntent(Activity activity, Discovery discovery) {
        Intent intent = new Intent(activity, NearbyDiscoveryGridActivity.class);
        intent.putExtra("discovery", discovery);
        intent.putExtra("endpoint", Const.Endpoints.NEARBY + Place.getCurrentLocation().getLocationParam());
        return intent;
    }

    /**
     * Puts the uploaded discovery in place of the pending one. Before the grid has its adapter,
     * the fragment's arguments are changed instead, so the grid starts from the uploaded one.
     */
    private final BroadcastReceiver mDiscoveryUploadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Discovery discovery = intent.getParcelableExtra("discovery");
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (discovery != null && fragment instanceof DiscoveryGridFragment) {
                DiscoveryGridFragment grid = (DiscoveryGridFragment) fragment;
                if (grid.getListAdapter() != null) {
                    grid.onDiscoveryUpdated(discovery);
                } else if (grid.getArguments() != null) {
                    grid.getArguments().putParcelable("discovery", discovery);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Place place = extras.getParcelable("place");
        Discovery pendingDiscovery = extras.getParcelable("discovery");
        String title = extras.getString("title");
        if (title == null) {
            title = getResources().getString(R.string.nearby_title);
        }

        ActionBarHelper.setupActionBar(this, title, false);
        MainBrowseActivity.recordScreen("/nearbygrid/" + title, this);

        if (pendingDiscovery != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mDiscoveryUploadedReceiver,
                new IntentFilter("DISCOVERY_UPLOADED"));
        }

        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            Bundle showFragmentArgs = new Bundle();
            showFragmentArgs.putString("endpoint", extras.getString("endpoint"));
            showFragmentArgs.putInt("scope", DISCOVERY_SCOPE_GRID);
            // The adapter adds this only to an endpoint without a location, which these never are.
            showFragmentArgs.putString("location", (place != null ? place : Place.getCurrentLocation()).getLocationParam());
            showFragmentArgs.putParcelable("place", place);
            showFragmentArgs.putParcelable("discovery", pendingDiscovery);

            DiscoveryGridFragment showFragment = new DiscoveryGridFragment();
            showFragment.setArguments(showFragmentArgs);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, showFragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered does nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDiscoveryUploadedReceiver);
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
