/*
 * Lets the user geocode a typed city or address and pick one of the results, or pick from a list
 * of recent selections kept on disk. Searches go out through RequestManager with this fragment as
 * listener, and results come back in onHttpResponse, which replaces the shared mListItems on the
 * UI thread. mListItems is the same list object held by PlaceListAdapter, so every change is made
 * in place and followed by notifyDataSetChanged and updateViews. Tapping a place moves it to the
 * front of the recent file and opens NearbyDiscoveryGridActivity for it.
 */
package com.oblelio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.NearbyDiscoveryGridActivity;
import com.oblelio.adapter.PlaceListAdapter;
import com.oblelio.model.Place;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GeocodeRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.view.SearchBar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JumpToFragment extends Fragment implements AsyncHttpListener, SearchBar.SearchBarListener
{
	private static final String TAG = JumpToFragment.class.getSimpleName();

	private static final String RECENT_SELECTIONS_FILENAME = "recent_jumpto_selections";
	/**
	 * Cap on stored recent selections; putRecentPlace trims anything past this many from the end,
	 * where the oldest entries sit.
	 */
	private static final int RECENT_SELECTIONS_MAX_COUNT = 15;

	private SearchBar   mSearchBar;
	private ListView    mListView;
	private PlaceListAdapter mListAdapter;
	private TextView    mMessageView;
	/**
	 * True until the first search of this fragment instance, so "search_started" is sent once
	 * while "search_query" is sent for every search.
	 */
	private boolean     mFirstSearch = true;
	// The list of items that the ListView is displaying
	private final ArrayList<Place> mListItems = new ArrayList<Place>();

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.jump_to, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSearchBar = (SearchBar)getView().findViewById(R.id.jumpto_searchbar);
		mSearchBar.setSearchBarListener(this);
		mSearchBar.setHint(getResources().getString(R.string.city_or_address));

		mMessageView = (TextView) getView().findViewById(R.id.jumpto_message);
		mMessageView.setTypeface(OblelioApplication.getDefaultFontBold());

		// set up list adapter
		mMessageView.setText(getResources().getString(R.string.recent_searches));
		// The list starts with recent selections read from disk; the adapter receives this same
		// object, so later updates must change it in place rather than replace it.
		mListItems.addAll(getRecentPlaces());
		mListAdapter = new PlaceListAdapter(getActivity(), R.layout.places_list_item, mListItems);
		mListView = (ListView) getView().findViewById(R.id.jumpto_listview);
		mListView.setAdapter(mListAdapter);
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleClick(parent, view, position, id);
			}
		});
		// Hides the list when there are no recent selections yet.
		updateViews();

		showSoftKeyboard();
	}

	protected void executeSearch(String query)
	{
		// The request runs asynchronously and its result arrives in onHttpResponse, which stops
		// the spinner started below.
		GeocodeRequest geocodeRequest = new GeocodeRequest(query);
		OblelioApplication.log(TAG, "geocode request => " + geocodeRequest.getIdentifier());
		RequestManager.executeHttpRequest(geocodeRequest, this);

		mSearchBar.startSpinner();
	}

	private void showSoftKeyboard()
	{
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onHttpResponse(Response res, Object data) {
		// Expects a "results" array whose entries hold "formatted_address" and geometry.location
		// lat/lng; a null processed response skips the parse and only stops the spinner, leaving
		// the list unchanged.
		JSONObject json = (JSONObject) res.getProcessedResponse();

		if (json != null) {
			try {
				JSONArray placeArray = json.getJSONArray("results");
				ArrayList<Place> places = new ArrayList<Place>();
				for (int i=0; i<placeArray.length(); i++)
				{
					JSONObject placeJSON = placeArray.getJSONObject(i);
					JSONObject locationJSON = placeJSON.getJSONObject("geometry").getJSONObject("location");
					// Geocoded results get id 0, and the formatted address becomes the place name.
					Place p = new Place(0, placeJSON.getString("formatted_address"), locationJSON.getDouble("lat"), locationJSON.getDouble("lng"));
					places.add(p);
				}

				// populate mListAdapter on UI thread
				final Activity activity = getActivity();
				// If the fragment is detached when the response arrives, getActivity is null and
				// the results are dropped; otherwise the update is posted to the UI thread, since
				// the views and adapter may only be touched there.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							mMessageView.setText(activity.getResources().getString(R.string.search_results));
							setListItems(places);
						}
					});
				}
			} catch (JSONException e) {
				// One malformed entry aborts the whole parse, so no partial result list is shown.
				OblelioApplication.logError(TAG, "JSON Exception found parsing response");
				e.printStackTrace();
			}
		}

		mSearchBar.stopSpinner();
	}

	private void setListItems(ArrayList<Place> newItems)
	{
		// Overrides the caller's "search results" text when empty; e.g. a query with zero matches
		// shows "no results", and updateViews then hides the list.
		if(newItems.size() == 0)
			mMessageView.setText(getResources().getString(R.string.no_results));
		else
			mMessageView.setText(getResources().getString(R.string.search_results));

		mListItems.clear();
		mListItems.addAll(newItems);
		// Required after the in-place change so the ListView redraws from the new contents.
		mListAdapter.notifyDataSetChanged();
		updateViews();
	}

	// Implementation of SearchBar.SearchBarListener
	public void onSearchBarSearch(String query) {
		// Analytics events are sent before the request starts, so a search that later fails is
		// still counted.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		if (mFirstSearch) {
			mFirstSearch = false;
			easyTracker.send(MapBuilder.createEvent("jump_to_search", "search_started", query, null).build());
		}
		easyTracker.send(MapBuilder.createEvent("jump_to_search", "search_query", query, null).build());
		executeSearch(query);
	}

	/**
	 * listener callback executed when the user dismisses the search results
	 */
	public void onSearchBarClear() {
		// Reloads from disk rather than keeping an old copy, so a place picked since the fragment
		// was created is included.
		mMessageView.setText(getResources().getString(R.string.recent_searches));
		mListItems.clear();
		mListItems.addAll(getRecentPlaces());
		updateViews();
		mListAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Place> getRecentPlaces()
	{
		// The file holds one serialized ArrayList written by putRecentPlace; a missing file
		// (nothing picked yet) and any read or class error all give an empty list, so callers
		// never receive null.
		try (FileInputStream fis = OblelioApplication.getAppContext().openFileInput(RECENT_SELECTIONS_FILENAME);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			return (ArrayList<Place>) ois.readObject();
		} catch (FileNotFoundException e) {
			return new ArrayList<Place>();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new ArrayList<Place>();
	}

	private void handleClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Ignore clicks on positions beyond the list items
		if (position < mListItems.size())
		{
			Place place = mListItems.get(position);
			// Put this Place into the recent places store
			putRecentPlace(place);

			// The event carries the selected place's name.
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			easyTracker.send(MapBuilder.createEvent("jump_to_search", "place_selected", place.getName(), null).build());
			startActivity(NearbyDiscoveryGridActivity.newIntent(getActivity(), place));
		}
	}

	private void putRecentPlace(Place place)
	{
		// Read-modify-write of the whole file: the stored list is loaded, updated, then rewritten
		// in full.
		ArrayList<Place> recentSelections = getRecentPlaces();
		// Matching relies on Place's equals; a match is moved to the front rather than stored
		// twice.
		if (recentSelections.contains(place)) {
			// If we already contain this place in recent selections, remove it
			recentSelections.remove(place);
		}
		// Add the entry to the front of the list
		recentSelections.add(0, place);
		// Trim the list if it's getting too long by removing the oldest entries
		if (recentSelections.size() > RECENT_SELECTIONS_MAX_COUNT)
		{
			// Removes from the end down to index 15; e.g. 16 entries after the insert removes
			// index 15 only, leaving the 15 newest.
			for (int i=recentSelections.size()-1; i>RECENT_SELECTIONS_MAX_COUNT-1; i--)
			{
				recentSelections.remove(i);
			}
		}

		try {
			// MODE_PRIVATE without append replaces the previous file contents.
			FileOutputStream fos = OblelioApplication.getAppContext().openFileOutput(RECENT_SELECTIONS_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(recentSelections);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show or hide the list UI elements depending on whether there are list items to display
	 */
	private void updateViews()
	{
		if (mListItems.size() == 0)
		{
			mListView.setVisibility(ListView.GONE);
		}
		else
		{
			mListView.setVisibility(ListView.VISIBLE);
		}
	}
}
