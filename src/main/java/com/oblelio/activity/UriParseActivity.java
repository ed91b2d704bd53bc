/*
 * Acts as a deep-link dispatcher with no layout of its own. On each resume it reads an ACTION_VIEW
 * intent, switches on the URI host to pick a screen, and uses the path segments as ids or
 * sub-actions for that screen. It then starts the chosen activity and always finishes itself.
 * Intents with any other action start nothing, and unknown hosts are logged and sent to the main
 * browse screen.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.model.Place;

import java.util.List;

public class UriParseActivity extends Activity {

	private static final String TAG = UriParseActivity.class.getSimpleName();
	
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
}

@Override
public void onResume() {
	super.onResume();
	AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));	
	
	Intent intent = getIntent();
	String action = intent.getAction();
	// Any other action starts nothing and falls through to finish below.
	if (Intent.ACTION_VIEW.equals(action)) {
		Uri uri = intent.getData();
		List<String> segments = uri.getPathSegments();
		// The host picks the branch and the path gives the segments. For example, host "users"
		// with path "/42/discoveries" gives segments ["42", "discoveries"].
		String activityType =  uri.getHost();
		OblelioApplication.log(TAG, "Oblelio Link Clicked "
				+ " full => " + uri
				+ " host => " + uri.getHost()
				+ " last path => " + uri.getLastPathSegment());
		
		switch (activityType) {
			case "users":
				
				// With no segments this opens the user list, and with one segment it opens that
				// user's detail. With two or more segments, only a second segment of "discoveries"
				// starts anything, so "/42/discoveries" loads "/users/42/discoveries.json".
				if (segments.size() ==0) {
					// User list
					startActivity(new Intent(this, DetailedUserListActivity.class));
				} else if (segments.size() > 1) {
					String id = segments.get(0);
					activityType = segments.get(1);
					
					if ("discoveries".equals(activityType)) {
						startActivity(DiscoveryListActivity.newIntent(this, "/users/" + id + "/discoveries.json", "Oblelio"));
					}
				} else {
					String id = segments.get(0);
					startActivity(UserDetailActivity.newIntent(this, id));
				}
				break;
			case "lists_for_discovery":
				// The last segment is the discovery id, so the path "/7" loads
				// "/discoveries/7/lists.json".
				String discoveryId =  uri.getLastPathSegment();
				startActivity(ListListActivity.newIntent(this, "/discoveries/" + discoveryId + "/lists.json"));
				
				break;
			case "lists":
				
				// A lists link with no segment names no list, so it falls back to the main browse screen.
				if (segments.isEmpty()) {
					startActivity(new Intent(this, MainBrowseActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					break;
				}
				String id = segments.get(0);
				// With a second segment, only "latest" starts a screen: "/5/latest" lists
				// "/lists/5.json", and any other second segment starts nothing.
				if (segments.size() > 1) {
					activityType =  segments.get(1);
					if ("latest".equals(activityType)) {
						startActivity(DiscoveryListActivity.newIntent(this, "/lists/" + id + ".json", "Oblelio"));
					}
				} else {
					// The model class is fully qualified because java.util.List is imported. The
					// id alone gives a list with its path, empty texts and a fixed image, which is
					// enough for the grid screen.
					com.oblelio.model.List list = new com.oblelio.model.List();
					list.setId(id);
					list.setPath("/lists/" + id + ".json");
					list.setTitle("");
					list.setSubtitle("");
					list.setListImageUrl("http://media.service.example/images/mobile_2x.jpg");
					startActivity(DiscoveryGridActivity.newIntent(this, list));
				}

				break;
			case "discoveries":
			case "discovery":
				// The first segment is "new", "network" or "recent". Anything else is treated as a
				// discovery id. A link with no segment opens the network, as "network" does.
				discoveryId = segments.isEmpty() ? "network" : segments.get(0);
				if ("new".equals(discoveryId)) {
					// Discoveries/new
					startActivity(new Intent(this, ChooseSourceActivity.class));
				} else if ("network".equals(discoveryId)) {
					Intent mainBrowseIntent = new Intent(this, MainBrowseActivity.class);
	            	mainBrowseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	startActivity(mainBrowseIntent);
				} else if ("recent".equals(discoveryId)) {
					// Discoveries/recent
					String locationString = Place.getCurrentLocation().getLocationParam();
					// The location parameter is appended just as getLocationParam returns it,
					// after "?location=".
					String newEndpoint = "/discoveries/whats_new.json" + "?location=" + locationString;
					startActivity(DiscoveryListActivity.newIntent(this, newEndpoint, "What's New"));
				} else {
					// Detail view
					startActivity(DiscoveryDetailActivity.newIntent(this, discoveryId));
				}
				
				break;
			case "search":
				String query;
				// When the link has no last path segment, the query is rebuilt from the fragment
				// with a leading "#". For example, a fragment "tag" gives the query "#tag".
				if (uri.getLastPathSegment() != null) {
					query = uri.getLastPathSegment();
				} else {
					// Handle inconsistency in parsing deep link
					query = "#" + uri.getFragment();
				}
				
				startActivity(NearbyDiscoveryGridActivity.newIntent(this, Place.getCurrentLocation(), query));
				break;
			case "notifications":
				startActivity(new Intent(this, NotificationsActivity.class));
				break;
			case "tos": 
				startActivity(new Intent(this, NoticesActivity.class));
				break;
			case "privacy": 
				startActivity(new Intent(this, PrivacyPolicyActivity.class));
				break;
			default:
				OblelioApplication.logError(TAG, "Unhandled activity type: " + activityType);
				
				// Fall back to the main browse screen
				Intent mainBrowseIntent = new Intent(this, MainBrowseActivity.class);
            	mainBrowseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	startActivity(mainBrowseIntent);
				break;
		}
	}
	// finish runs after every branch, including intents that are not views, so this activity never
	// stays on the back stack.
	finish();
}

	@Override
	public void onStart() {
	    super.onStart();

	    // The analytics start and stop calls are paired around this short-lived activity's visible
	    // time, as in the other screens.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();

	    EasyTracker.getInstance(this).activityStop(this);
	}
}
