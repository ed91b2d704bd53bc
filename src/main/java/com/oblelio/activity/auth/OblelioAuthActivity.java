package com.oblelio.activity.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.splunk.mint.Mint;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.util.Const;
import com.oblelio.util.GcmRegistration;
import com.oblelio.util.ToastHelper;

/**
 * Authentication activity with support for logging in, and registering for GCM if necessary.
 */
public class OblelioAuthActivity extends FragmentActivity implements OblelioAuthListener {
	
	/**
	 * Set by subclasses from the "com.oblelio.shouldGoHome" extra. It chooses how loginSucceeded
	 * leaves the screen.
	 */
	private boolean shouldReturnToHome;
	private ProgressDialog spinner;
	
	protected void startLoginSpinner() {
		spinner = ProgressDialog.show(this, "", "Logging in...", true);
    }
	
	protected void startUploadingSpinner() {
		spinner = ProgressDialog.show(this, "", "Uploading...", true);
    }
	
	/**
	 * Does nothing when no spinner is showing. A dismiss after the window is gone throws
	 * IllegalArgumentException, which is ignored.
	 */
	protected void stopSpinner() {
		if (spinner != null && spinner.isShowing()) {
			try {
				spinner.dismiss();
			}
			catch(IllegalArgumentException iae) {
				//Catches "View not attached to window" but doesn't kill activity
			}
			spinner = null;
		}
	}

	@Override
	public void loginSucceeded() {
		Mint.leaveBreadcrumb("Login succeeded.");
		// Stays "Unregistered" unless authenticated. Admin wins over creator, and creator means at
		// least one discovery.
		String userType = Const.UserRoles.UNREGISTERED;
		AuthManager authMan = AuthManager.get();
		if( authMan.isAuthenticated() )
		{
			if(authMan.isAdmin()){
				userType = Const.UserRoles.ADMIN;
			}
			else{
				if(authMan.getDiscoveryCount() > 0) {
					userType = Const.UserRoles.CREATOR;
				}
				else {
					userType = Const.UserRoles.MEMBER;
				}
			}
			//Register GCM
			GcmRegistration.registerGcm(this);
		}

		//Collect data
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		//Send profile info
		easyTracker.set(Fields.customDimension(1),userType);
		
		// The spinner is dismissed before navigating, in both branches.
		stopSpinner();
		// Going home starts MainBrowseActivity without calling finish here.
		if(shouldReturnToHome){
			Intent homeIntent = new Intent(this, MainBrowseActivity.class);
			homeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivity(homeIntent);
		}
		else {
            setResult(RESULT_OK);
			this.finish();
		}
	}
	
	@Override
	public void loginFailed() {
		Mint.leaveBreadcrumb("Login failed.");
		stopSpinner();
		ToastHelper.showLoginErrorToast();
	}
	
	public void setShouldReturnHome(boolean value) {
		shouldReturnToHome = value;
	}
	
	public boolean getShouldReturnHome() {
		return shouldReturnToHome;
	}

	/**
	 * Each subclass reports its own start and stop to the tracker.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
}
