package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.util.ActionBarHelper;

/**
 * Static screen showing the privacy policy as scrolling text.
 */
public class PrivacyPolicyActivity extends Activity {
	private final int mTitle;
	private final int mText;
	private final String mScreenName;

	public PrivacyPolicyActivity() {
		this(R.string.privacy_policy, R.string.privacy_policy_text, "/privacy_policy");
	}

	/**
	 * For other static documents shown the same way, such as NoticesActivity.
	 */
	protected PrivacyPolicyActivity(int title, int text, String screenName) {
		mTitle = title;
		mText = text;
		mScreenName = screenName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.document);
		ActionBarHelper.setupActionBar(this, getResources().getString(mTitle), false);

		MainBrowseActivity.recordScreen(mScreenName, this);

		TextView text = (TextView) findViewById(R.id.document_text);
		text.setTypeface(OblelioApplication.getDefaultFont());
		text.setText(getResources().getString(mText));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent i = new Intent(this, MainBrowseActivity.class);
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
}
