/*
 * Hosts a UserDetailFragment in the content view to show one user's profile. Both factories put
 * the id under "user_id", and one also adds the whole User as a Parcelable. onCreate builds a
 * tracking path from that id and adds the fragment only when none is in place yet. The fragment
 * gets its arguments from the same getLatestArguments call.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.fragment.UserDetailFragment;
import com.oblelio.model.User;
import com.oblelio.util.ActionBarHelper;

public class UserDetailActivity extends OblelioFragmentActivity {
	
	/**
	 * The cast needs User to implement Parcelable; otherwise it throws ClassCastException here.
	 */
	public static Intent newIntent(Activity activity, User user) {
		
		Intent userDetailIntent = new Intent(activity, UserDetailActivity.class);
		userDetailIntent.putExtra("user_id", user.getId());
		userDetailIntent.putExtra("user", (Parcelable) user);
		return userDetailIntent;
		
	}
	/**
	 * This intent carries only the id, with no "user" extra.
	 */
	public static Intent newIntent(Activity activity, String userId) {
		
		Intent userDetailIntent = new Intent(activity, UserDetailActivity.class);
		userDetailIntent.putExtra("user_id", userId);
		
		return userDetailIntent;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.profile), false);
		
		String id = "";
		
// Get user id from the intent and pass as tracking eventName

		Bundle args = getLatestArguments(savedInstanceState);
		// Null arguments, or an empty id, leave the tracking path as just "/user".
		if (args != null) {
			id = args.getString("user_id", "");
			if (!"".equals(id)) {
				// The slash is added only for a non-empty id, so the id "42" gives the tracking
				// path "/user/42".
				id = "/" + id;
			}
		}

		String trackingString = "/user" + id;
		MainBrowseActivity.recordScreen(trackingString, this);
	        // After recreation the fragment manager has already restored the previous fragment, so
	        // this check keeps a second copy from being added.
	        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
	        	UserDetailFragment userDetail = UserDetailFragment.newInstance();
	        	userDetail.setArguments(getLatestArguments(savedInstanceState));
	            getSupportFragmentManager().beginTransaction().add(android.R.id.content, userDetail).commit();
	        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home :
		    	//App icon click action
	            Intent i = new Intent(this, MainBrowseActivity.class);
	            // These flags return to an existing MainBrowseActivity, clearing the screens above
	            // it, as in SettingsActivity.
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(i);
	        	break;
	        default:
	            break;
	    }
	    return super.onOptionsItemSelected(item);  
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
		// This activates app events with the app id from resources each time the screen resumes.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));	
	}
}
