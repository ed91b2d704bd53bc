/*
 * Builds the two-tab news feed, Following then Latest, each a DiscoveryListFragment handed to
 * TabNavigationFragment's setupAdapter. The Latest tab's endpoint carries the current location,
 * and building it also updates the shared nearby location. The Following tab uses a fixed network
 * endpoint with no location and no camera-button flag.
 */
package com.oblelio.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblelio.R;
import com.oblelio.adapter.TabbedBrowsePagerTab;
import com.oblelio.model.Place;
import com.oblelio.util.Const;
import com.oblelio.util.OblelioLocationManager;

public class NewsFeedFragment extends TabNavigationFragment
{
	private static final String TAG = "NewsFeedFragment";

	public static Fragment newInstance()
	{
		return new NewsFeedFragment();
	}

	@Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Array order sets the positions, friends first, matching POSITION_FRIENDS 0 and
		// POSITION_LATEST 1; reordering here means changing those constants too.
		TabbedBrowsePagerTab tabs[] = new TabbedBrowsePagerTab[]{buildFriendsTab(), buildLatestTab()};
		setupAdapter(tabs);
		return view;
	}

	@Override protected String getLogTag()
	{
		return TAG;
	}

	private static final int POSITION_FRIENDS = 0;
	private static final int POSITION_LATEST = 1;

	private TabbedBrowsePagerTab buildLatestTab()
	{
		Bundle bundle = new Bundle();

		// build the endpoint
		Place currentLocationPlace = Place.getCurrentLocation();
		String locationString = currentLocationPlace.getLocationParam();
		// Set the nearby location to this location
		Location currentLocation = new Location("Current Location");
		currentLocation.setLatitude(currentLocationPlace.getLatitude());
		currentLocation.setLongitude(currentLocationPlace.getLongitude());
		OblelioLocationManager.get().setNearbyLocation(currentLocation);

		String endpoint = "/discoveries/fast_recent.json?version=6" +
				"&location=" + locationString;
		bundle.putString("endpoint", endpoint);
		bundle.putBoolean(Const.Bundle.MAIN_CAMERA_BUTTON, true);

		String title = getResources().getString(R.string.tab_all);

		return new TabbedBrowsePagerTab(title, "/newsfeed/all", bundle, DiscoveryListFragment.class);
	}

	private TabbedBrowsePagerTab buildFriendsTab()
	{
		Bundle bundle = new Bundle();

		// build the endpoint
		String endpoint = "/discoveries/fast_recent_network.json";
		bundle.putString("endpoint", endpoint);

		String title = getResources().getString(R.string.tab_following);

		return new TabbedBrowsePagerTab(title, "/newsfeed/following", bundle, DiscoveryListFragment.class);
	}
}
