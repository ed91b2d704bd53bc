/*
 * Shows a Twitter username and password form and passes what the user enters to the shared
 * AuthManager. onCreate reads an optional go-home flag from the launching intent, records the
 * screen, sets up the action bar and layout, and binds and styles the fields. login, given the
 * clicked view, starts a spinner, sends an analytics event and passes the text, the follow choice
 * and this activity to loginTwitter.
 */
package com.oblelio.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;

/**
 * Activity for logging in with Twitter.
 *
 */
public class TwitterLoginActivity extends OblelioAuthActivity {

	private EditText username, password;
	private CheckBox shouldFollow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flag is applied only when the extra exists, so otherwise the parent's own setting
		// stays untouched.
		if (getIntent().hasExtra(Const.Activity.LOGIN_GOES_HOME)) {
			boolean shouldGoHome = getIntent().getBooleanExtra(Const.Activity.LOGIN_GOES_HOME, false);
			setShouldReturnHome(shouldGoHome);
		}
		
		String trackingString = "/twitter_login";
		MainBrowseActivity.recordScreen(trackingString, this);
		
		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.twitter_login), false);
		// The layout must be set before the findViewById calls below, or they return null and
		// setTypeface throws.
		setContentView(R.layout.auth_twitter);
	
		// Sets the fields
		username = (EditText) findViewById(R.id.twitter_auth_username);
		username.setTypeface(OblelioApplication.getDefaultFont());
		password = (EditText) findViewById(R.id.twitter_auth_password);
		password.setTypeface(OblelioApplication.getDefaultFont());
		shouldFollow = (CheckBox) findViewById(R.id.twitter_auth_checkbox);
		shouldFollow.setTypeface(OblelioApplication.getDefaultFont());
		Button loginButton = (Button) findViewById(R.id.twitter_auth_button);
		loginButton.setTypeface(OblelioApplication.getDefaultFontBold());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        Intent intent = new Intent(this, MainBrowseActivity.class);
	        // CLEAR_TOP with SINGLE_TOP brings back an existing MainBrowseActivity and drops the
	        // screens above it, rather than stacking a new copy.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
	        return super.onOptionsItemSelected(item);
	    }
	    
	    return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Login with Twitter
	 */
	public void login(View source) {
		startLoginSpinner();
		
		// Record event.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
			.createEvent("user", "login", "twitter", null)
			.build());
		
		// The fields are read when the button is tapped, and empty text is passed on without any
		// check here.
		AuthManager.get().loginTwitter(username.getText().toString(), 
				password.getText().toString(), shouldFollow.isChecked(), this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This pairs with activityStop in onStop, so the analytics session covers only the span
		// while the activity is visible.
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
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
	}
}
