package com.oblelio.activity.record;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.adapter.PlaceListAdapter;
import com.oblelio.model.Discovery;
import com.oblelio.model.Place;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PlaceRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.ImageHelper;
import com.oblelio.util.OblelioLocationManager;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.SearchBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 3 of a new discovery: choosing its place. The list starts with the places near where the
 * photo was taken, read from its Exif GPS tags, or near the user when the photo has none. Typing
 * searches places by name around the same point, and a name that no result matches is offered as
 * an "Add" row that creates the place. Picking a row sets the discovery's place and opens
 * ReviewDiscoveryActivity; in EditMode (started for a result from ReviewDiscoveryActivity) the
 * discovery is returned with RESULT_OK instead.
 */
public class PlacePickerActivity extends Activity implements AsyncHttpListener, SearchBar.SearchBarListener {

	private static final String TAG = PlacePickerActivity.class.getSimpleName();

	private Discovery mDiscovery;
	private boolean mIsEditMode;

	private SearchBar mSearchBar;
	private TextView mMessageView;
	private PlaceListAdapter mListAdapter;
	// The list of items that the ListView is displaying
	private final ArrayList<Place> mListItems = new ArrayList<Place>();
	// Kept so clearing the search shows the nearby places again without a new request
	private final ArrayList<Place> mNearbyPlaces = new ArrayList<Place>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_picker);
		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.place_picker), true);

		mDiscovery = getIntent().getParcelableExtra("discovery");
		mIsEditMode = getIntent().getBooleanExtra(Const.Activity.BundleKeys.EDIT_MODE, false);

		// ReviewDiscoveryActivity records this screen itself before it opens the picker in EditMode.
		if (!mIsEditMode) {
			MainBrowseActivity.recordScreen("/record_discovery_geolocating", this);
		}

		locatePhoto();

		mSearchBar = (SearchBar) findViewById(R.id.place_picker_searchbar);
		mSearchBar.setSearchBarListener(this);
		mSearchBar.setHint(getResources().getString(R.string.place_picker_hint));

		mMessageView = (TextView) findViewById(R.id.place_picker_message);
		mMessageView.setTypeface(OblelioApplication.getDefaultFontBold());

		mListAdapter = new PlaceListAdapter(this, R.layout.places_list_item, mListItems);
		ListView listView = (ListView) findViewById(R.id.place_picker_listview);
		listView.setAdapter(mListAdapter);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickPlace(position);
			}
		});

		loadNearbyPlaces();
	}

	/**
	 * The photo's own GPS tags come first. A photo without them is placed where the user is now.
	 * A discovery that already has coordinates (one being edited) keeps them.
	 */
	private void locatePhoto() {
		if (!mDiscovery.hasPhotoCoordinates() && mDiscovery.getPhotoSourceUrl() != null) {
			ImageHelper.setLocationFromPhotoUrl(this, mDiscovery);
		}
		if (!mDiscovery.hasPhotoCoordinates()) {
			Location location = OblelioLocationManager.get().getLastKnownLocation();
			if (location != null) {
				mDiscovery.setPhotoLat(location.getLatitude());
				mDiscovery.setPhotoLng(location.getLongitude());
			}
		}
	}

	private void loadNearbyPlaces() {
		PlaceRequest placeRequest = new PlaceRequest(mDiscovery.getPhotoLat(), mDiscovery.getPhotoLng());
		OblelioApplication.log(TAG, "places request => " + placeRequest.getIdentifier());
		// A null state marks the nearby request; searches carry their query.
		RequestManager.executeHttpRequest(placeRequest, this, null);

		mMessageView.setText(getResources().getString(R.string.loading));
		mSearchBar.startSpinner();
	}

	private void executeSearch(String query) {
		PlaceRequest placeRequest = new PlaceRequest(query, mDiscovery.getPhotoLat(), mDiscovery.getPhotoLng());
		OblelioApplication.log(TAG, "places request => " + placeRequest.getIdentifier());
		RequestManager.executeHttpRequest(placeRequest, this, query);

		mSearchBar.startSpinner();
	}

	private boolean isSearching() {
		String text = mSearchBar.getLastSearchString();
		return text != null && text.length() > 0;
	}

	@Override
	public void onHttpResponse(Response res, Object data) {
		ArrayList<Place> places = parsePlaces(res);

		if (data == null) {
			if (places != null) {
				mNearbyPlaces.clear();
				mNearbyPlaces.addAll(places);
			}
			// A search typed meanwhile keeps its own results on screen.
			if (!isSearching()) {
				mSearchBar.stopSpinner();
				if (places == null) {
					ToastHelper.showConnectionErrorToast();
				}
				showNearbyPlaces();
			}
		} else if (data.equals(mSearchBar.getLastSearchString())) {
			// Only the answer to the text now in the search bar is shown.
			mSearchBar.stopSpinner();
			if (places == null) {
				ToastHelper.showConnectionErrorToast();
			}

			String query = ((String) data).trim();
			ArrayList<Place> results = places == null ? new ArrayList<Place>() : places;
			if (query.length() > 0 && !containsName(results, query)) {
				// A place that is not found can be added under the typed name, at the photo's location.
				results.add(new Place(Place.PLACE_USER_GENERATED, query, mDiscovery.getPhotoLat(), mDiscovery.getPhotoLng()));
			}
			mMessageView.setText(getResources().getString(R.string.search_results));
			setListItems(results);
		}
	}

	/**
	 * Returns null when the request failed or the server did not answer "OK". Places whose type
	 * cannot be chosen (Place.isSelectable) are left out.
	 */
	private ArrayList<Place> parsePlaces(Response res) {
		if (res.hasError()) {
			return null;
		}
		JSONObject json = (JSONObject) res.getProcessedResponse();
		if (!JSONUtil.isServerOk(json)) {
			return null;
		}

		ArrayList<Place> places = new ArrayList<Place>();
		try {
			JSONArray placeArray = json.getJSONObject("results").getJSONArray("places");
			for (int i = 0; i < placeArray.length(); i++) {
				Place place = new Place();
				if (place.setFromJson(placeArray.getJSONObject(i)) && (!place.hasSource() || place.isSelectable())) {
					places.add(place);
				}
			}
		} catch (JSONException e) {
			OblelioApplication.logError(TAG, "JSON Exception found parsing places");
			e.printStackTrace();
		}
		return places;
	}

	private static boolean containsName(ArrayList<Place> places, String name) {
		for (Place place : places) {
			if (place.getName() != null && place.getName().trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private void showNearbyPlaces() {
		if (mNearbyPlaces.size() == 0) {
			mMessageView.setText(getResources().getString(R.string.no_results));
		} else {
			mMessageView.setText(getResources().getString(R.string.places_nearby));
		}
		setListItems(new ArrayList<Place>(mNearbyPlaces));
	}

	private void setListItems(ArrayList<Place> newItems) {
		mListItems.clear();
		mListItems.addAll(newItems);
		mListAdapter.setSelectedIndex(-1);
		mListAdapter.notifyDataSetChanged();
	}

	private void pickPlace(int position) {
		// Ignore clicks on positions beyond the list items
		if (position >= mListItems.size()) {
			return;
		}
		Place place = mListItems.get(position);
		mListAdapter.setSelectedIndex(position);
		mListAdapter.notifyDataSetChanged();

		mDiscovery.setPlace(place);

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("discovery", "place_selected", place.getName(), null).build());

		if (mIsEditMode) {
			// ReviewDiscoveryActivity reloads the discovery from this result.
			Intent result = new Intent();
			result.putExtra("discovery", mDiscovery);
			setResult(RESULT_OK, result);
			finish();
		} else {
			// Step 4: caption and sharing. The picker stays below it, so Back returns here.
			Intent reviewIntent = new Intent(this, ReviewDiscoveryActivity.class);
			reviewIntent.putExtra("discovery", mDiscovery);
			startActivity(reviewIntent);
		}
	}

	// Implementation of SearchBar.SearchBarListener
	public void onSearchBarSearch(String query) {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("discovery", "place_search", query, null).build());
		executeSearch(query);
	}

	public void onSearchBarClear() {
		mSearchBar.stopSpinner();
		showNearbyPlaces();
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
