/*
 * Hosts a DiscoveryListFragment that shows discoveries from one endpoint in list scope. newIntent
 * packs an endpoint and a title. onCreate also accepts a parcelled "list" whose title wins over
 * the extra. It sets the action bar, records a screen path and builds the fragment arguments
 * (endpoint, header flag, scope, location), then adds a fragment only if none is attached yet. The
 * endpoint is kept in mBaseEndpoint and written to the saved state.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.DiscoveryListFragment;
import com.oblelio.model.List;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.OblelioLocationManager;

public class DiscoveryListActivity extends OblelioFragmentActivity {

    /**
     * Passed as the fragment's "scope" argument; the grid activity passes 5 instead.
     */
    private static final int DISCOVERY_SCOPE_LIST = 6;
    /**
     * An empty default, so the fragment receives "" when no arguments are available.
     */
    private String mBaseEndpoint = "";
    
    public static Intent newIntent(Activity activity, String endpoint, String title) {
        Intent intent = new Intent(activity, DiscoveryListActivity.class);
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
            // This class's newIntent never puts a "list", so the value is non-null only when a
            // caller adds that extra itself.
            list = args.getParcelable("list");
            title = args.getString("title", null);
        }
        
        Bundle showFragmentArgs = new Bundle();
        showFragmentArgs.putString("endpoint", mBaseEndpoint);
        showFragmentArgs.putBoolean("showHeader", true);
        showFragmentArgs.putInt("scope", DISCOVERY_SCOPE_LIST);
        // The location is read once at creation time and used only if a new fragment is added
        // below.
        showFragmentArgs.putString("location", OblelioLocationManager.get().getLocationParam());
        
        if (list != null)
            title = list.getTitle();
        
        String titleString = "";
        if (title != null) {
            ActionBarHelper.setupActionBar(this, title, false);
        } else {
            ActionBarHelper.setupActionBar(this, "", false);
        }
        
        String path = "/listview/" + titleString;
        MainBrowseActivity.recordScreen(path, this);
        
        // add fragment to activity
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            // The fragment is built by the factory from the argument bundle instead of by calling
            // setArguments directly. On recreation this step is skipped and the restored fragment
            // keeps its old arguments.
            DiscoveryListFragment showFragment = DiscoveryListFragment.newInstance(showFragmentArgs);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, showFragment).commit();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the endpoint is saved; the title and list are not written here.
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
