/*
 * Collects a first name, last name, email and password for a new account. It checks the email
 * format, the combined name length and emoji in the names, then starts the login spinner and hands
 * the data to AuthManager.loginEmail. A failed check shows an error dialog and stops without
 * contacting the server. The remaining methods set fonts, the action bar, analytics tracking and
 * Up navigation.
 */
package com.oblelio.activity.auth;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.fragment.dialog.GenericErrorDialogFragment;
import com.oblelio.util.ActionBarHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailSignupActivity extends OblelioAuthActivity {
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_email_signup);

		final String trackingString = "/email_sign_up";
		MainBrowseActivity.recordScreen(trackingString, this);

		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.create_your_account), false);

		firstName = (EditText) findViewById(R.id.email_signup_first);
		lastName = (EditText) findViewById(R.id.email_signup_last);
		email = (EditText) findViewById(R.id.email_signup_email);
		password = (EditText) findViewById(R.id.email_signup_password);
		Button signup = (Button) findViewById(R.id.email_signup_button);

		Typeface normal = OblelioApplication.getDefaultFont();
		Typeface bold = OblelioApplication.getDefaultFontBold();

		firstName.setTypeface(normal);
		lastName.setTypeface(normal);
		email.setTypeface(normal);
		password.setTypeface(normal);
		signup.setTypeface(bold);
	}

	/**
	 * Checks run in order and stop at the first failure, so only one error dialog is shown.
	 */
	public void signUp(View button) {
		String fName = firstName.getText().toString();
		String lName = lastName.getText().toString();
		String emailAddress = email.getText().toString();

		String title = getResources().getString(R.string.registration_problem);

		if (!isValidEmail(emailAddress)) {
			GenericErrorDialogFragment.showErrorDialog(getSupportFragmentManager(), title, getResources().getString(
					R.string.invalid_email));
			return;
		}

		// Counts the characters of both names together: "Al" with an empty last name gives 2 and
		// is refused, while "Al" and "B" give 3 and pass.
		if (fName.length() + lName.length() < 3) {
			GenericErrorDialogFragment.showErrorDialog(getSupportFragmentManager(), title, getResources().getString(
					R.string.name_too_short));
			return;
		}

		if (containsEmoji(fName) || containsEmoji(lName)) {
			GenericErrorDialogFragment.showErrorDialog(getSupportFragmentManager(), title, getResources().getString(
					R.string.emoji_not_allowed));
			return;
		}

		startLoginSpinner();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The registration event is sent only after every check has passed.
		easyTracker.send(MapBuilder.createEvent("user", "registration", "email", null).build());

		// The display name is the first and last name joined by one space, so "Ann" and "Lee" give
		// "Ann Lee"; with an empty last name it ends in a trailing space.
		AuthManager.get().loginEmail(email.getText().toString(), password.getText().toString(),
				firstName.getText().toString() + " " + lastName.getText().toString(), this);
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
		// Empty or null input is rejected before the regex runs; otherwise the whole string must
		// match Patterns.EMAIL_ADDRESS.
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	private boolean containsEmoji(String string) {
		// The pattern is compiled again on each call, and find returns true as soon as any part of
		// the string matches the character class.
		Pattern p = Pattern.compile("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]+");
		Matcher m = p.matcher(string);

		return m.find();
	}
}
