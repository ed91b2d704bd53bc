package com.oblelio.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Login screen with Facebook, Twitter and email sign-in. AuthManager reports results through the
 * loginSucceeded and loginFailed callbacks inherited from OblelioAuthActivity.
 */
public class LoginActivity extends OblelioAuthActivity {

	// Auth type
	public static final String AUTH_TYPE_EXTRA = "type";
    /**
     * Values for the AUTH_TYPE_EXTRA int extra. Only AUTH_TYPE_FB changes the layout here, and a
     * missing extra reads as 0, which matches none of them.
     */
    public static final int AUTH_TYPE_FB = 1;
    public static final int AUTH_TYPE_TWITTER = 2;
    public static final int AUTH_TYPE_EMAIL = 3;

	// Fields
    private CallbackManager mCallbackManager;
    private EditText mEmailEdit, mPasswordEdit;

	/**
	 * Registered with the Facebook LoginManager in onCreate. It only fires once onActivityResult
	 * forwards the login result to mCallbackManager.
	 */
	private final FacebookCallback mLoginCallback = new FacebookCallback< LoginResult >() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			OblelioApplication.log("HelloFacebook", "Success!");
			AuthManager authMan = AuthManager.get();
			// With an expired token nothing is sent to the server and no spinner is shown, but
			// onSessionStateChange below still runs.
			if( !loginResult.getAccessToken().isExpired()  ) {
				//Working.. please wait
				startLoginSpinner();
				EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
				// MapBuilder.createEvent().build() returns a Map of event fields and values
				// that are set and sent with the hit.
				easyTracker.send(MapBuilder
					.createEvent("user",     // Event category (required)
					"login",  // Event action (required)
					"facebook",   // Event label
					null)            // Event value
					 .build());
				// Passes this activity as the listener, so loginSucceeded or loginFailed later
				// dismisses the spinner started above.
				authMan.loginFacebook(loginResult.getAccessToken().getToken(), LoginActivity.this);
			}
			// Runs for expired and fresh tokens alike, after any loginFacebook call above.
			onSessionStateChange();
		}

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
		
		if(getIntent().hasExtra(Const.Activity.LOGIN_GOES_HOME)) {
			// The extra only overrides the inherited flag when present. The flag decides whether
			// loginSucceeded opens MainBrowseActivity or finishes with RESULT_OK.
			boolean shouldGoHome = getIntent().getBooleanExtra(Const.Activity.LOGIN_GOES_HOME, false);
			setShouldReturnHome(shouldGoHome);
		}

		//Log the screen we are on
		String trackingString = "/login";
		MainBrowseActivity.recordScreen(trackingString,this);

        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.login), false);
        setContentView(R.layout.auth_login);

		// Register the Facebook login callback
        mCallbackManager = CallbackManager.Factory.create();
        // Must be registered before the Facebook button can be used, or the login result has no
        // callback to reach.
        LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);

		// Style facebook button
		Button facebookButton = (Button)findViewById(R.id.login_facebook_button);
		facebookButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_facebook));
		facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login asks only for profile and email, while the signup screen also asks for
                // user_friends.
                List<String> permissions = new ArrayList<>();
                permissions.add("public_profile");
                permissions.add("email");

                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, permissions);
            }
        });

		// Set up email login
		mEmailEdit = (EditText) findViewById(R.id.login_email);
		mEmailEdit.setTypeface(OblelioApplication.getDefaultFont());
		mPasswordEdit = (EditText) findViewById(R.id.login_pass);
		mPasswordEdit.setTypeface(OblelioApplication.getDefaultFont());
		TextView forgotText = (TextView) findViewById(R.id.login_forgot);
		forgotText.setTypeface(OblelioApplication.getDefaultFontBold());
		forgotText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEmailRecovery();
			}
		});

		// Set up email login button
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setTypeface(OblelioApplication.getDefaultFontBold());
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEmailLogin();
			}
		});

		// Setup Twitter login button
		Button twitterButton = (Button)findViewById(R.id.login_twitter_button);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doTwitterLogin();
			}
		});

		// Show only the Facebook login if we were passed that type as an argument
		if( LoginActivity.AUTH_TYPE_FB == getIntent().getIntExtra(AUTH_TYPE_EXTRA, 0 ) )
		{
			// In Facebook-only mode every email and Twitter control and the spacer are hidden, and
			// what remains is centred vertically.
			loginButton.setVisibility(View.GONE);
			twitterButton.setVisibility(View.GONE);
			mEmailEdit.setVisibility(View.GONE);
			mPasswordEdit.setVisibility(View.GONE);
			forgotText.setVisibility(View.GONE);
			findViewById(R.id.login_spacer).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.login_main_layout)).setGravity(Gravity.CENTER_VERTICAL);
		}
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
				// CLEAR_TOP with SINGLE_TOP reuses an existing MainBrowseActivity in the task and
				// drops the activities above it instead of stacking a new copy.
				homeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity(homeIntent);
				// The item still goes to super, and its return value is what gets reported.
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
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Results from the Twitter and recovery screens and from Facebook all arrive here,
        // whatever the request code. The Facebook log-in goes to the Facebook callback manager,
        // which signs in or, once authenticated, links Facebook; the screen then closes through
        // loginSucceeded or loginFailed. For any other result, once authenticated, the child's
        // result code is passed on and this screen closes.
        if( !mCallbackManager.onActivityResult(requestCode, resultCode, data) && AuthManager.get().isAuthenticated() )
        {
            setResult(resultCode);
            finish();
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
	
	public void doEmailRecovery() {
		Intent recoveryIntent = new Intent(this, EmailRecoverActivity.class);
		// Request code 0; onActivityResult does not tell request codes apart.
		startActivityForResult(recoveryIntent, 0);
	}		
	
	public void doTwitterLogin() {
		Intent twitterLoginIntent = new Intent(this, TwitterLoginActivity.class);
		// Passes the return-home flag on, so the Twitter screen ends the same way this one would.
		twitterLoginIntent.putExtra(Const.Activity.LOGIN_GOES_HOME, getShouldReturnHome());
		startActivityForResult(twitterLoginIntent, Const.Activity.AUTH_LOGIN_ACTION);
	}

	/**
	 * Empty fields are sent as empty strings. The spinner stays up until AuthManager calls
	 * loginSucceeded or loginFailed.
	 */
	public void doEmailLogin(){

		//Working.. please wait
		startLoginSpinner();

		//Collect data
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// MapBuilder.createEvent().build() returns a Map of event fields and values
		// that are set and sent with the hit.
		easyTracker.send(MapBuilder
			.createEvent("user",     // Event category (required)
			"login",  // Event action (required)
			"email",   // Event label
            null)            // Event value
			 .build());
		AuthManager authMan = AuthManager.get();
		authMan.loginEmail(mEmailEdit.getText().toString(), mPasswordEdit.getText().toString(), this);
	}

    /**
     * Acts on the SDK's current token, not the LoginResult. An expired token is passed to
     * loginFacebook, and if it is still expired afterwards the user is logged out.
     */
    private void onSessionStateChange() {
		AuthManager authMan = AuthManager.get();
		
		if( AccessToken.getCurrentAccessToken().isExpired() )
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
		// Reports an app activation to Facebook app events on every resume, using the app_id
		// string resource.
		AppEventsLogger.activateApp(this,
                getResources().getString(R.string.app_id));
	}
}
