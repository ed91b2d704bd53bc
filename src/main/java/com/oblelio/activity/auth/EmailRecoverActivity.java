package com.oblelio.activity.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.fragment.dialog.GenericErrorDialogFragment;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.ToastHelper;

import org.json.JSONObject;

/**
 * Asks the server to send a password reset link to an email address. The screen closes with
 * RESULT_OK once an account with that email is found; otherwise it stays open and says so.
 */
public class EmailRecoverActivity extends FragmentActivity implements AsyncHttpListener {
	private EditText email;
	private ProgressDialog spinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_recover);

		final String trackingString = "/email_recover";
		MainBrowseActivity.recordScreen(trackingString, this);

		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.recover_password), false);

		TextView text = (TextView) findViewById(R.id.email_recover_text);
		email = (EditText) findViewById(R.id.email_recover_email);
		Button send = (Button) findViewById(R.id.email_recover_button);

		text.setTypeface(OblelioApplication.getDefaultFont());
		email.setTypeface(OblelioApplication.getDefaultFont());
		send.setTypeface(OblelioApplication.getDefaultFontBold());
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recoverPassword();
			}
		});
	}

	public void recoverPassword() {
		String emailAddress = email.getText().toString().trim();

		// Same check as the sign-up form: a bad address shows the error and nothing is sent.
		if (!isValidEmail(emailAddress)) {
			GenericErrorDialogFragment.showErrorDialog(getSupportFragmentManager(),
					getResources().getString(R.string.recover_problem),
					getResources().getString(R.string.invalid_email));
			return;
		}

		spinner = ProgressDialog.show(this, "", getResources().getString(R.string.recover_sending), true);

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("user", "password_recovery", "email", null).build());

		PostRequest recoverRequest = new PostRequest("/users/reset_password");
		recoverRequest.addStringParam("email", emailAddress);
		RequestManager.executeHttpRequest(recoverRequest, this);
	}

	/**
	 * "OK" means an account uses the address and the link is on its way. Any other status means
	 * no account uses it.
	 */
	@Override
	public void onHttpResponse(Response res, Object data) {
		if (spinner != null && spinner.isShowing()) {
			try {
				spinner.dismiss();
			}
			catch(IllegalArgumentException iae) {
				// The window is already gone.
			}
		}
		spinner = null;

		if (res.hasError()) {
			ToastHelper.showConnectionErrorToast();
		} else if (JSONUtil.isServerOk((JSONObject) res.getProcessedResponse())) {
			ToastHelper.showSuccessToast(getResources().getString(R.string.recover_sent));
			setResult(RESULT_OK);
			finish();
		} else {
			GenericErrorDialogFragment.showErrorDialog(getSupportFragmentManager(),
					getResources().getString(R.string.recover_problem),
					getResources().getString(R.string.recover_no_account));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent homeIntent = new Intent(this, MainBrowseActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(homeIntent);
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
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
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
	}

	private boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
}
