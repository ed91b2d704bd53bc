package com.oblelio.activity;

import com.oblelio.R;

/**
 * Static screen showing the legal notices as scrolling text, as the privacy policy is shown.
 */
public class NoticesActivity extends PrivacyPolicyActivity {

	public NoticesActivity() {
		super(R.string.legal_notices, R.string.legal_notices_text, "/legal_notices");
	}
}
