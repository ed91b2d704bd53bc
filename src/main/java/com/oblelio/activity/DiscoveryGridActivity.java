/*
 * Hosts a DiscoveryGridFragment that shows discoveries from one endpoint in grid scope. There are
 * two ways to launch it: from a List model, which is parcelled together with its path as the
 * endpoint, or from a plain endpoint and title. onCreate picks the title, with the list title
 * winning, then sets the action bar, records a screen path and builds the fragment arguments
 * (endpoint, header flag, scope, location). mBaseEndpoint is written to the saved state so the
 * endpoint can be read back on recreation.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.DiscoveryGridFragment;
import com.oblelio.model.List;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.OblelioLocationManager;

public class DiscoveryGridActivity extends OblelioFragmentActivity {
    
    /**
     * Passed as the fragment's "scope" argument; DiscoveryListActivity passes 6 for its list
     * variant.
     */
    private static final int DISCOVERY_SCOPE_GRID = 5;
    /**
     * Stays empty when no arguments are available, so the fragment then gets "" as its endpoint.
     */
    private String mBaseEndpoint = "";
    
    public static Intent newIntent(Activity activity, List list) {
        Intent intent = new Intent(activity, DiscoveryGridActivity.class);
        // The List model must implement Parcelable; otherwise this cast throws ClassCastException
        // at launch.
        intent.putExtra("list", (Parcelable)list);
        intent.putExtra("endpoint", list.getPath());
        return intent;
    }
    
    public static Intent newIntent(Activity activity, String endpoint, String title) {
        Intent intent = new Intent(activity, DiscoveryGridActivity.class);
        intent.putExtra("endpoint", endpoint);
        intent.putExtra("title", title);
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List list = null;
        String title = null;

        Bundle args = getLatestArguments(savedInstanceState);
        if (args != null) {
            mBaseEndpoint = args.getString("endpoint");
            list = args.getParcelable("list");
            title = args.getString("title", null);
        }
        
        Bundle showFragmentArgs = new Bundle();
        showFragmentArgs.putString("endpoint", mBaseEndpoint);
        showFragmentArgs.putBoolean("showHeader", true);
        showFragmentArgs.putInt("scope", DISCOVERY_SCOPE_GRID);
        // The location is read at creation time. It only matters when a new fragment is added
        // below, because a restored fragment keeps its own arguments.
        showFragmentArgs.putString("location", OblelioLocationManager.get().getLocationParam());
        
        // The list title overrides any "title" extra. For example, an intent built from a List
        // carries no "title", so the list's title is used.
        if (list != null)
            title = list.getTitle();
        
        // With no title, the recorded path is "/gridview/" and the action bar title is empty.
        String titleString = "";
        if (title != null) {
            titleString = title;
            ActionBarHelper.setupActionBar(this, title, false);
        } else {
            ActionBarHelper.setupActionBar(this, "", false);
        }
        
        String path = "/gridview/" + titleString;
        MainBrowseActivity.recordScreen(path, this);
        
        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            DiscoveryGridFragment showFragment = new DiscoveryGridFragment();
            showFragment.setArguments(showFragmentArgs);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, showFragment).commit();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the endpoint is saved here; the list and the title are not written by this method.
        outState.putString("endpoint", mBaseEndpoint);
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
