package com.oblelio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;

/**
 * One switch per kind of push notification. Each switch writes its key in the
 * "OblelioPreferences" file, where Notification.shouldGeneratePushNotification reads it. An unset
 * key counts as on, so every switch starts on until the user turns it off.
 */
public class NotificationControlsActivity extends Activity {

	/**
	 * Switch ids, in the same order as PREF_KEYS.
	 */
	private static final int[] SWITCH_IDS = {
		R.id.notif_comment_switch,
		R.id.notif_thanks_switch,
		R.id.notif_replies_switch,
		R.id.notif_mentions_switch,
		R.id.notif_list_add_switch,
		R.id.notif_follow_switch,
		R.id.notif_thank_list_disco_switch,
		R.id.notif_announcements_switch,
	};

	private static final String[] PREF_KEYS = {
		Const.Preferences.NOTIF_COMMENT,
		Const.Preferences.NOTIF_THANKS,
		Const.Preferences.NOTIF_REPLIES,
		Const.Preferences.NOTIF_MENTIONS,
		Const.Preferences.NOTIF_LIST_ADD,
		Const.Preferences.NOTIF_FOLLOW,
		Const.Preferences.NOTIF_THANK_LIST_DISCO,
		Const.Preferences.NOTIF_ANNOUNCEMENTS,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_controls);
		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.notification_settings), false);

		MainBrowseActivity.recordScreen("/notification_settings", this);

		final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE);

		for (int i = 0; i < SWITCH_IDS.length; i++) {
			final String key = PREF_KEYS[i];
			Switch toggle = (Switch) findViewById(SWITCH_IDS[i]);
			toggle.setTypeface(OblelioApplication.getDefaultFont());
			// Set before the listener, so showing the stored state writes nothing.
			toggle.setChecked(prefs.getBoolean(key, true));
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefs.edit().putBoolean(key, isChecked).apply();
				}
			});
		}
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

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
	}
}
