/*
 * Hosts a UserListFragment that fills the content view, with its size and title taken from the
 * launch extras. newIntent packs an endpoint, a user count and a title into the intent. onCreate
 * reads the count and title back, sets up the action bar and adds the fragment only if none is
 * attached yet. When a started activity returns RESULT_OK, the held fragment is told to finish its
 * follow. The lifecycle hooks report start and stop to EasyTracker and activation to the Facebook
 * app events logger.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.UserListFragment;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;

public class CompactUserListActivity extends OblelioFragmentActivity {
	private UserListFragment userList;
	
	/**
	 * onCreate reads the count and title back under the same Const keys; this class never reads
	 * the "endpoint" extra itself.
	 */
	public static Intent newIntent(Activity activity, String endpoint, int numUsers, String title) {
        Intent intent = new Intent(activity, CompactUserListActivity.class);
        intent.putExtra("endpoint", endpoint);
        intent.putExtra(Const.Activity.USER_COUNT_KEY, numUsers);
        intent.putExtra(Const.Activity.TITLE_KEY, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults (0 users, title "Users") hold only when getLatestArguments returns null.
        // If a bundle exists but has no title key, getString returns null and replaces the
        // default.
        int numUsers = 0;
        String title = "Users";
        Bundle args = getLatestArguments(savedInstanceState);
        if (args != null) {
        	numUsers = args.getInt(Const.Activity.USER_COUNT_KEY);
        	title = args.getString(Const.Activity.TITLE_KEY);
        }
        
        ActionBarHelper.setupActionBar(this, title, false);
        // add fragment to activity. After a recreation the restored fragment is kept, and
        // onActivityResult completes a follow on it.
        userList = (UserListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (userList == null) {
            userList = new UserListFragment();
            // The count is set before the fragment is added, and args may be null, in which case
            // the fragment gets no arguments.
            userList.setUserCount(numUsers);
            userList.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, userList).commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent intent = new Intent(this, MainBrowseActivity.class);
                // With CLEAR_TOP and SINGLE_TOP together, an existing MainBrowseActivity in the
                // task is brought forward and the activities above it are cleared, rather than a
                // new instance being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// requestCode is not checked, so a RESULT_OK from any launched activity triggers
    	// finishFollow; other result codes do nothing.
    	if (resultCode == RESULT_OK) {
    		if (userList != null) {
    			userList.finishFollow();
    		}
    	}
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so each visible period is reported to the tracker as
        // one session span.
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
