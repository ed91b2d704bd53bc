/*
 * Builds the four-tab nearby browser. TabNavigationFragment's onCreateView inflates and binds the
 * pager, and then the All, Food, Outdoor and Art tabs are built and handed to setupAdapter. Each
 * tab is a DiscoveryGridFragment whose bundle holds an endpoint with the current location appended
 * and enables the main camera button. Building the All tab also asks for a fresh location fix and
 * sets the shared nearby location. Every endpoint takes the location as it stands when the tabs
 * are built.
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

public class NearbyFragment extends TabNavigationFragment
{
	private static final String TAG = "NearbyFragment";

	public static Fragment newInstance()
	{
		return new NearbyFragment();
	}

	@Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Array order sets the tab positions and matches the POSITION constants below; it must
		// follow super.onCreateView, which binds the ViewPager that setupAdapter fills.
		TabbedBrowsePagerTab tabs[] = new TabbedBrowsePagerTab[]{buildAllTab(), buildFoodTab(), buildOutdoorTab(), buildArtTab()};
		setupAdapter(tabs);
		return view;
	}

	@Override protected String getLogTag()
	{
		return TAG;
	}

	private static final int POSITION_ALL = 0;
	private static final int POSITION_FOOD = 1;
	private static final int POSITION_OUTDOOR = 2;
	private static final int POSITION_ART = 3;

	private TabbedBrowsePagerTab buildAllTab()
	{
		// create a background request to find nearby location
		OblelioLocationManager.get().requestLocationUpdate();

		Bundle bundle = new Bundle();

		// build the endpoint
		Place currentLocationPlace = Place.getCurrentLocation();
		String locationString = currentLocationPlace.getLocationParam();
		// Set the nearby location to this location
		Location currentLocation = new Location("Current Location");
		currentLocation.setLatitude(currentLocationPlace.getLatitude());
		currentLocation.setLongitude(currentLocationPlace.getLongitude());
		OblelioLocationManager.get().setNearbyLocation(currentLocation);

		// The endpoint is the fixed path and version followed by "&location=" and the location
		// parameter from Place.getCurrentLocation.
		String endpoint = "/discoveries/fast_nearby.json?version=6" +
				"&location=" + locationString;
		bundle.putString("endpoint", endpoint);
		bundle.putBoolean(Const.Bundle.MAIN_CAMERA_BUTTON, true);

		String title = getResources().getString(R.string.tab_all);

		return new TabbedBrowsePagerTab(title, "/nearby/all", bundle, DiscoveryGridFragment.class);
	}

	private TabbedBrowsePagerTab buildFoodTab()
	{
		Bundle bundle = new Bundle();

		// build the endpoint
		String locationString = Place.getCurrentLocation().getLocationParam();
		// Food, Outdoor and Art differ only in list id, title and path; none of them updates the
		// nearby location, which only buildAllTab sets.
		bundle.putString("endpoint", "/lists/4f6ba648e3bdae10f2000001.json?location=" + locationString);
		bundle.putBoolean(Const.Bundle.MAIN_CAMERA_BUTTON, true);

		String title = getResources().getString(R.string.tab_food);

		return new TabbedBrowsePagerTab(title, "/nearby/food", bundle, DiscoveryGridFragment.class);
	}

	private TabbedBrowsePagerTab buildOutdoorTab()
	{
		Bundle bundle = new Bundle();

		// build the endpoint
		String locationString = Place.getCurrentLocation().getLocationParam();
		bundle.putString("endpoint", "/lists/4f6ba6c9e3bdae10f2000003.json?location=" + locationString);
		bundle.putBoolean(Const.Bundle.MAIN_CAMERA_BUTTON, true);

		String title = getResources().getString(R.string.tab_outdoor);

		return new TabbedBrowsePagerTab(title, "/nearby/outdoor", bundle, DiscoveryGridFragment.class);
	}

	private TabbedBrowsePagerTab buildArtTab()
	{
		Bundle bundle = new Bundle();

		// build the endpoint
		String locationString = Place.getCurrentLocation().getLocationParam();
		bundle.putString("endpoint", "/lists/4f6ba6a5e3bdae10f2000002.json?location=" + locationString);
		bundle.putBoolean(Const.Bundle.MAIN_CAMERA_BUTTON, true);

		String title = getResources().getString(R.string.tab_art);

		return new TabbedBrowsePagerTab(title, "/nearby/art", bundle, DiscoveryGridFragment.class);
	}
}
