/*
 * Sign-up screen offering Facebook or email registration and a link to the login screen. The
 * Facebook button asks LoginManager for read permissions. Its result returns through
 * onActivityResult to mCallbackManager, which calls mLoginCallback; that callback logs a
 * registration event and hands the token to AuthManager with this activity as listener. Email
 * sign-up and login run as child activities started for result, and when one returns while
 * AuthManager reports an authenticated user, this screen closes with the child's result code. The
 * return-home flag read in onCreate is passed on to the login screen and decides how
 * loginSucceeded leaves.
 */
package com.oblelio.activity.auth;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.OblelioTypefaceSpan;

import java.util.ArrayList;
import java.util.List;

public class SignupActivity extends OblelioAuthActivity {
	//Logging
	private static final String TAG = SignupActivity.class.getSimpleName();

    //Fields
    private CallbackManager mCallbackManager;


	/**
	 * Registered in onCreate; it runs only for a Facebook log-in result that onActivityResult
	 * hands to mCallbackManager.
	 */
	private final FacebookCallback mLoginCallback = new FacebookCallback< LoginResult >() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			OblelioApplication.log("HelloFacebook", "Success!");
			AuthManager authMan = AuthManager.get();
			// With a live token the spinner starts here and is dismissed later by loginSucceeded
			// or loginFailed; an expired token skips straight to onSessionStateChange.
			if( !loginResult.getAccessToken().isExpired()  ) {
				//Working.. please wait
				startLoginSpinner();
				EasyTracker easyTracker = EasyTracker.getInstance(SignupActivity.this);
				// MapBuilder.createEvent().build() returns a Map of event fields and values
				// that are set and sent with the hit.
				easyTracker.send(MapBuilder
					.createEvent("user",     // Event category (required)
					"registration",  // Event action (required)
					"facebook",   // Event label
					null)            // Event value
					 .build());
				authMan.loginFacebook(loginResult.getAccessToken().getToken(), SignupActivity.this);
			}
			// Runs whether or not the token was live, so the session check follows every
			// successful Facebook result.
			onSessionStateChange();
		}

		// No spinner is started before a Facebook result, so cancel and error only log and leave
		// the screen as it is.
		@Override
		public void onCancel() {
			OblelioApplication.log("HelloFacebook", "Cancelled");
		}

		@Override
		public void onError(FacebookException error) {
			OblelioApplication.log("HelloFacebook", String.format("Error: %s", error.toString()));
		}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Must check for should return home here
		if(getIntent().hasExtra(Const.Activity.LOGIN_GOES_HOME)) {
			// The extra is read only when present, so without it the flag keeps its default of
			// false and loginSucceeded finishes with RESULT_OK instead of opening the browse
			// screen.
			boolean shouldGoHome = getIntent().getBooleanExtra(Const.Activity.LOGIN_GOES_HOME, false);
			setShouldReturnHome(shouldGoHome);
		}
		setContentView(R.layout.signup);

        //Log the screen we are on
        String trackingString = "/sign_up";
        MainBrowseActivity.recordScreen(trackingString,this);
		
		//Toggle the appropriate elements of the action bar
        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.sign_up), false);

        // Set up facebook auth
        mCallbackManager = CallbackManager.Factory.create();
        // This ties mLoginCallback to the same manager instance that onActivityResult forwards
        // results to.
        LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);

		// Facebook button
		Button loginButton = (Button)findViewById(R.id.signup_facebook_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> permissions = new ArrayList<>();
                permissions.add("public_profile");
                permissions.add("email");
                // Sign-up also asks for user_friends, beyond the two permissions the login screen
                // requests.
                permissions.add("user_friends");

                LoginManager.getInstance().logInWithReadPermissions(SignupActivity.this, permissions);
            }
        });

		// Email signup button
		Button emailButton = (Button)findViewById(R.id.signup_email_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSignUp();
			}
		});
		
        // Sell text
		TextView sellView = (TextView)findViewById(R.id.signup_sell);
		sellView.setTypeface(OblelioApplication.getDefaultFont());
		
		// Account Login
		TextView alreadyAccountTextView = (TextView) findViewById(R.id.signup_already_account_button);
		alreadyAccountTextView.setTypeface(OblelioApplication.getDefaultFont());
		Spannable accountLoginText = new SpannableString(getResources().getString(R.string.account_login));
		String oblelioLinkGreen = "#5D8C78";
		ForegroundColorSpan s = new ForegroundColorSpan(Color.parseColor(oblelioLinkGreen));
		// Colours the first "Login" in the resource text; the text must contain that word, since
		// indexOf returns -1 otherwise. If "Login" starts at index 25, the span covers 25 to 30.
		accountLoginText.setSpan(s, accountLoginText.toString().indexOf("Login"), accountLoginText.toString().indexOf("Login")+"Login".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		OblelioTypefaceSpan tSpan = new OblelioTypefaceSpan("sans-serif", OblelioApplication.getDefaultFontBold());
		// The bold typeface span uses the same range, so both styles apply to exactly that word.
		accountLoginText.setSpan(tSpan, accountLoginText.toString().indexOf("Login"), accountLoginText.toString().indexOf("Login")+"Login".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		alreadyAccountTextView.setText(accountLoginText);
		alreadyAccountTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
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
				// CLEAR_TOP with SINGLE_TOP reuses a browse screen already on the back stack and
				// removes the activities above it, this one included.
				homeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity(homeIntent);
				toRet = super.onOptionsItemSelected(item);
				break;
			}
			default: toRet = super.onOptionsItemSelected(item);
		}
		return toRet;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    OblelioApplication.log(TAG, "onSaveInstanceState called");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Authentication is checked first, so once a child screen has signed the user in, this
        // screen closes with that child's result code whatever the request code was.
        if( AuthManager.get().isAuthenticated() )
        {
            setResult(resultCode);
            finish();
        }
		else
		{
            // Only reached while signed out; the manager passes the Facebook log-in result on to
            // mLoginCallback.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void doSignUp() {
		Intent signupIntent = new Intent(this, EmailSignupActivity.class);
		// Request code 0 is not checked anywhere; onActivityResult decides by authentication state
		// alone.
		startActivityForResult(signupIntent, 0);
	}
    
    public void doLogin() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// Passes the return-home choice on, so the login screen leaves the same way this one
		// would.
		loginIntent.putExtra(Const.Activity.LOGIN_GOES_HOME, getShouldReturnHome());
		startActivityForResult(loginIntent, Const.Activity.AUTH_LOGIN_ACTION);

	}
    
    /**
     * Reads the SDK's current token twice: a live token is sent to AuthManager.loginFacebook, and
     * an expired one logs the user out of AuthManager.
     */
    private void onSessionStateChange() {
		AuthManager authMan = AuthManager.get();
		
		if( !AccessToken.getCurrentAccessToken().isExpired() )
		{
			authMan.loginFacebook(AccessToken.getCurrentAccessToken().getToken(), this);
		}
		if( AccessToken.getCurrentAccessToken().isExpired() )
		{
			authMan.logout();
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracker start and stop are reported here, because the base onStart and onStop only call
		// super.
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
		// Reports an app activation to Facebook app events, using the app id resource, on every
		// resume.
		AppEventsLogger.activateApp(this,
                getResources().getString(R.string.app_id));
	}
}
