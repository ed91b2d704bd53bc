/*
 * Tumblr login screen that collects a username and password and passes them to
 * AuthManager.loginTumblr with this activity as listener. onCreate reads the return-home extra,
 * records the screen, sets up the action bar and applies the app fonts. login starts the spinner
 * that the inherited loginSucceeded or loginFailed later dismisses, and on success the return-home
 * flag decides between opening the browse screen and finishing with RESULT_OK.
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
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;

public class TumblrLoginActivity extends OblelioAuthActivity {

	private EditText username, password;
	@SuppressWarnings("unused")
	private CheckBox shouldFollow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Must check for should return home here
		if(getIntent().hasExtra(Const.Activity.LOGIN_GOES_HOME)) {
			// Read only when present; otherwise the flag stays false and a success finishes with
			// RESULT_OK.
			boolean shouldGoHome = getIntent().getBooleanExtra(Const.Activity.LOGIN_GOES_HOME, false);
			setShouldReturnHome(shouldGoHome);
		}

        //Log the screen we are on
        String trackingString = "/tumblr_login";
		MainBrowseActivity.recordScreen(trackingString,this);

		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.tumblr_login), false);
		setContentView(R.layout.auth_tumblr);
		
		//Grab view variables and update view as necessary
		username = (EditText) findViewById(R.id.tumblr_auth_username);
		username.setTypeface(OblelioApplication.getDefaultFont());
		password = (EditText) findViewById(R.id.tumblr_auth_password);
		password.setTypeface(OblelioApplication.getDefaultFont());
		
		Button loginButton = (Button) findViewById(R.id.tumblr_auth_button);
		// Only the font is set here; onCreate attaches no click listener to this button.
		loginButton.setTypeface(OblelioApplication.getDefaultFontBold());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean toRet = false;
		switch( item.getItemId() )
		{
			case android.R.id.home:
			{
				Intent homeIntent = new Intent(this, MainBrowseActivity.class);
				// Up navigation returns to an existing browse screen, clearing this screen and any
				// above it.
				homeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity(homeIntent);
				toRet = super.onOptionsItemSelected(item);
				break;
			}
			default: toRet = super.onOptionsItemSelected(item);
		}
		return toRet;
	}
	
	/**
	 * Sends the raw field text, empty strings included. loginSucceeded or loginFailed from
	 * OblelioAuthActivity dismisses the spinner.
	 */
	public void login(View button) {
		startLoginSpinner();
		AuthManager authMan = AuthManager.get();
		authMan.loginTumblr(username.getText().toString(), password.getText().toString(), this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracker start and stop belong to each subclass, since the base onStart and onStop only
		// call super.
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
		// Reports an app activation to Facebook app events with the app id resource each time the
		// screen resumes.
		AppEventsLogger.activateApp(this,
                getResources().getString(R.string.app_id));
	}
}
