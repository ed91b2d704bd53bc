/*
 * Builds the settings screen: a bold account header and version label, then rows that open profile
 * editing, notification controls, a feedback mail, the privacy policy and the notices. Logging out
 * goes through a managed dialog that showDialog triggers and onCreateDialog builds. Confirming it
 * logs out, records the event in analytics, hands the caller a result whose data is "logout", and
 * finishes. For users who are not authenticated, the account-related rows are hidden. Each
 * lifecycle callback reports the screen to the analytics and app-event libraries.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.EditProfileActivity;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;

public class SettingsActivity extends Activity {

	/**
	 * This id is passed to showDialog. onCreateDialog builds the logout dialog without checking
	 * the id it receives.
	 */
	public static final int LOGOUT_CONFIRMATION_DIALOG = 1;
	
	/**
	 * The result set on logout reaches the caller only when it starts this intent with
	 * startActivityForResult.
	 */
	public static Intent newIntent(Activity activity){
		
		return new Intent(activity, SettingsActivity.class);
		
	}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.settings);
	ActionBarHelper.setupActionBar(this, getResources().getString(R.string.settings), false);		
	
	// This records the screen under the path "/settings".
	MainBrowseActivity.recordScreen("/settings", this);
	
	Typeface normal = OblelioApplication.getDefaultFont();
	Typeface bold = OblelioApplication.getDefaultFontBold();
	
    TextView account = (TextView) findViewById(R.id.settings_account);
    account.setTypeface(bold);
    
    TextView version = (TextView) findViewById(R.id.settings_version);
    version.setTypeface(bold);
    version.setText("Oblelio " + OblelioApplication.getVersionName());
    // The secret configuration screen opens only for admins. Returning true in both cases consumes
    // the long press, so no click fires after it.
    version.setOnLongClickListener(new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (AuthManager.get().isAdmin()) {
				startActivity(new Intent(SettingsActivity.this, SecretConfigActivity.class));
			}
			return true;
		}
	});

    TextView editProfile = (TextView) findViewById(R.id.settings_edit_profile);
    editProfile.setTypeface(normal);
    editProfile.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(SettingsActivity.this, EditProfileActivity.class));
		}
	});

    TextView notificationSettings = (TextView) findViewById(R.id.settings_notification_settings);
    notificationSettings.setTypeface(normal);
    notificationSettings.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(SettingsActivity.this, NotificationControlsActivity.class));
		}
	});

    TextView logOut = (TextView) findViewById(R.id.settings_log_out);
    logOut.setTypeface(normal);
    logOut.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(LOGOUT_CONFIRMATION_DIALOG);
		}
	});
    
    TextView sendFeedback = (TextView) findViewById(R.id.settings_send_feedback);
    sendFeedback.setTypeface(normal);
    sendFeedback.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mailto URI opens a mail app through ACTION_VIEW. Uri.encode percent-escapes the
			// subject, so each space becomes %20 and the subject survives as one query value.
			startActivity(new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse("mailto:feedback@mail.example?subject=" + 
							Uri.encode("Oblelio for Android version " + OblelioApplication.getVersionName()))));
		}
	});
    
    TextView privacyPolicy = (TextView) findViewById(R.id.settings_privacy_policy);
    privacyPolicy.setTypeface(normal);
    privacyPolicy.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(SettingsActivity.this, PrivacyPolicyActivity.class));
		}
	});
    
    TextView legalNotices = (TextView) findViewById(R.id.settings_legal_notices);
    legalNotices.setTypeface(normal);
    legalNotices.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(SettingsActivity.this, NoticesActivity.class));
		}
	});


    // The account header, profile, logout and notification rows are hidden only when the user is
    // not authenticated. GONE also removes the space they take up, so no gap is left.
    if (!AuthManager.get().isAuthenticated()) {
    	account.setVisibility(TextView.GONE);
    	editProfile.setVisibility(TextView.GONE);
    	logOut.setVisibility(TextView.GONE);
    	notificationSettings.setVisibility(TextView.GONE);
    	
    }
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home :
	    	//App icon click action
            Intent i = new Intent(this, MainBrowseActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainBrowseActivity from this task,
            // finishing the activities above it and reusing that instance instead of stacking a
            // new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        	break;
        default:
            break;
    }
    // After the home case breaks, super still handles the item, so the platform's default behavior
    // runs too.
    return super.onOptionsItemSelected(item);  
}

	@Override
	public void onStart() {
	    super.onStart();

	    // The start call is paired with activityStop in onStop so that analytics can bound the
	    // screen's visible time.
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
	// This runs on every resume, so each return to the screen counts as an app activation for the
	// app id taken from resources.
	AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));	
}

	@Override
	protected Dialog onCreateDialog(int id) {
	AlertDialog.Builder dialogBuilder;
	// THEME_TRADITIONAL gives the dialog the older platform look, which the white title below is
	// styled against.
	dialogBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_TRADITIONAL);
	SpannableString title = OblelioApplication.getStyledTitleString(getResources().getString(R.string.log_out));
	
	ForegroundColorSpan whitespan = new ForegroundColorSpan(Color.parseColor("#FFFFFF")); //white
	
	// The span covers indexes 0 to length, so the whole styled title is drawn in white.
	title.setSpan(whitespan, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

	//custom textview for the dialog title
	TextView tv = new TextView(this);
	tv.setText(title);
	// setTextSize(float) uses scaled pixels, while setPadding takes raw pixels, so the padding
	// does not scale with density.
	tv.setTextSize(19);
	tv.setPadding(0, 10, 0, 10);
	tv.setGravity(Gravity.CENTER_HORIZONTAL);
	
	dialogBuilder.setMessage(getResources().getString(R.string.are_you_sure))
               .setCustomTitle(tv)
               .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Logout runs before tracking, so the custom dimension set below describes
                       // the state after logout.
                       AuthManager.get().logout();

                       // Track logout event
               		EasyTracker easyTracker = EasyTracker.getInstance(SettingsActivity.this); 
               		
               		easyTracker.send(MapBuilder
               		    .createEvent("user", "logout", null, null)
               		    .build());
               		
               		// Set the custom dimension field to indicate logged out status
               		easyTracker.set(Fields.customDimension(1), Const.UserRoles.UNREGISTERED);
                       
                       Intent data = new Intent();
                       // The "logout" data URI lets the calling activity tell a logout apart from
                       // other results with RESULT_OK.
                       data.setData(Uri.parse("logout"));
                       setResult(RESULT_OK, data);
                       finish();
                   }
               })
               .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Cancel only closes the dialog and leaves the user on the settings screen.
                       dialog.cancel();
                   }
               });
	// Because the dialog is created through showDialog, the activity keeps and reuses this
	// instance instead of rebuilding it on each tap.
	return dialogBuilder.create();
	}
}
