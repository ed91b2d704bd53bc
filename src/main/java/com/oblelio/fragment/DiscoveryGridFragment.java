/*
 * Shows discoveries in a grid backed by a DiscoveryGridAdapter. onActivityCreated builds the
 * adapter in one of three ways: from a fixed discovery array, from an endpoint plus a pending
 * discovery, or from an endpoint alone. Paged loads pass through onBeginLoading and onEndLoading,
 * which decide whether to nudge the list after a page arrives and whether to show the list header
 * and the distance ticker. While resumed, the fragment asks for location updates; each update
 * rewrites the endpoint's location parameter and refreshes the adapter. Tapping a thumbnail opens
 * a pager over a window of nearby discoveries, and a deletion reported back triggers a refresh.
 */
package com.oblelio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.DiscoveryPagerActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.adapter.DiscoveryGridAdapter;
import com.oblelio.adapter.OblelioEndlessListAdapter;
import com.oblelio.model.Discovery;
import com.oblelio.model.List;
import com.oblelio.model.Place;
import com.oblelio.net.RequestManager;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.OblelioLocationManager;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.AsyncUserImageView;
import com.oblelio.view.DistanceTicker;

import java.util.ArrayList;

public class DiscoveryGridFragment extends OblelioListFragment implements OblelioLocationManager.OblelioLocationListener {

	/**
	 * Used only by the ticker's scroll math, which treats each visible list row as holding this
	 * many consecutive discoveries.
	 */
	private static final int PICTURES_PER_ROW = 3;
	
	private static final String TAG = DiscoveryGridFragment.class.getSimpleName();

	/**
	 * Set only through setHasDistanceTicker. It decides whether onEndLoading shows the ticker and
	 * whether setPlace forwards a place to it.
	 */
	private boolean mHasDistanceTicker;
	/**
	 * Set in onBeginLoading when the user was at the bottom, then read and cleared in
	 * onEndLoading.
	 */
	private boolean mShouldScrollAfterPageLoad;
	private boolean mShouldShowHeader;
	private boolean mShouldUseMainCameraButton;
	
	/**
	 * The counter starts at the grid tag mask, and each new instance takes the next value.
	 */
	private static int sNextRequestTag = Const.TagMask.GRID;

	/**
	 * Every request the adapter makes carries this tag, so onDestroy can cancel all of them at
	 * once. Each grid has its own, so that one grid's end leaves another's requests running.
	 */
	private final int mRequestTag = sNextRequestTag++;

	private DistanceTicker mDistanceTicker;
	
	public DiscoveryGridFragment() {
		// Only the layout is chosen here; views do not exist until later lifecycle calls.
		setListLayout(R.layout.discovery_grid);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null) {
			// Location is stored before the adapter is built because getLocation() is passed into
			// each adapter constructor.
			setLocation(getArguments().getString("location"));
			final ArrayList<Discovery> discoveries = getArguments()
					.getParcelableArrayList("discoveries");
			final Discovery pendingDiscovery = getArguments().getParcelable(
					"discovery");

			// A supplied array is shown as is, with no ticker and no loading indicator. The two
			// endpoint cases fetch pages and show the ticker.
			if (discoveries != null) {
				setListAdapter(new DiscoveryGridAdapter(getActivity(), discoveries,
						getLocation(), mDiscoveryClickListener, mRequestTag));
				// setHasDistanceTicker reads getView() and getListView(), so it can only run once
				// the view exists, as it does here.
				setHasDistanceTicker(false);
			} else if (pendingDiscovery != null) {
				setListAdapter(new DiscoveryGridAdapter(getActivity(),
						getEndpoint(), getLocation(), pendingDiscovery,
						mDiscoveryClickListener, mRequestTag));
				setHasDistanceTicker(true);
				showLoadingIndicator();
			} else {
				setListAdapter(new DiscoveryGridAdapter(getActivity(),
						getEndpoint(), getLocation(), mDiscoveryClickListener, mRequestTag));
				setHasDistanceTicker(true);
				showLoadingIndicator();
			}

			// setPlace runs after setHasDistanceTicker so the ticker field and flag are already
			// set; a null place is ignored.
			setPlace((Place) getArguments().getParcelable("place"));
			// getInt returns 0 for a missing "scope", so the scope then becomes "0".
			setScope(Integer.toString(getArguments().getInt("scope")));
			mShouldUseMainCameraButton = getArguments().getBoolean(Const.Bundle.MAIN_CAMERA_BUTTON, false);
			mShouldShowHeader = getArguments().getBoolean("showHeader", false);
		}
		
		// With no arguments the flag stays false, so this grid shows and wires its own camera
		// button.
		if (!mShouldUseMainCameraButton) {
			View v = getView();
			if (v != null) {
				Button mCameraButton = (Button) v.findViewById(R.id.discovery_grid_camera_button);
				mCameraButton.setVisibility(View.VISIBLE);
				mCameraButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(getActivity(), ChooseSourceActivity.class));
					}
				});
			}
		}

		// The ticker starts hidden; onEndLoading shows it after a load if mHasDistanceTicker is
		// set.
		mDistanceTicker = (DistanceTicker) getView().findViewById(R.id.discovery_grid_distance_ticker);
		mDistanceTicker.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				final Intent homeIntent = new Intent(getActivity(), MainBrowseActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);			
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		final DiscoveryGridAdapter adapter = (DiscoveryGridAdapter) getListAdapter();
		if (adapter != null) {
			// Images released here are reloaded in onResume when the adapter still holds items.
			adapter.unloadImages();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels only requests tagged by this instance, so other grids keep loading.
		RequestManager.cancelRequestsWithTag(mRequestTag);

		final RefWatcher refWatcher = OblelioApplication
				.getRefWatcher(getActivity());
		// Reports this fragment if it is not collected after it is destroyed.
		refWatcher.watch(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		final OblelioEndlessListAdapter adapter = getListAdapter();
		if (adapter != null) {
			// An empty adapter is fetched again. Otherwise only the images released in onStop are
			// reloaded.
			if (getListAdapter().isEmpty()) {
				getListAdapter().refresh();
			} else {
				final DiscoveryGridAdapter dga = (DiscoveryGridAdapter) adapter;
				dga.reloadImages();
			}
		}

		// Updates are requested only while the ticker has no place, and onPause removes the
		// listener.
		if (mDistanceTicker.getPlace() == null) {
			OblelioLocationManager.get().requestLocationUpdate(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		OblelioLocationManager.get().removeUpdates(this);
	}

	@Override
	public void onBeginLoading() {
		super.onBeginLoading();

		// This is measured before the new page is appended, while the last child is still the end
		// of the old content.
		if (isVisible() && getListAdapter().getCount() > 0) {
			final ListView listView = getListView();
			if (listView != null) {
				final View lastView = listView.getChildAt(listView.getChildCount() - 1);
				if (lastView != null) {
					// The value is the gap between the last child's bottom and the visible bottom.
					// For example, with height 800, scrollY 0 and bottom 805, the gap is 5, which
					// is below 10, so the list scrolls once the page lands.
					mShouldScrollAfterPageLoad = (lastView.getBottom() - (listView.getHeight() + listView.getScrollY())) < 10;
				}
			}
		}
	}

	@Override
	public void onEndLoading() {
		super.onEndLoading();

		if (isVisible()) {
			renderListHeader();

			final DistanceTicker ticker = (DistanceTicker) getView().findViewById(R.id.discovery_grid_distance_ticker);
			final ListView listview = getListView();

			if (mHasDistanceTicker) {
				ticker.setVisibility(View.VISIBLE);
			} else {
				ticker.setVisibility(View.GONE);
			}

			if (mShouldScrollAfterPageLoad) {
				// Scrolls 50dp over 200 ms so the first newly loaded rows come into view.
				listview.smoothScrollBy((int)OblelioApplication.dipToPixels(50), 200);
				mShouldScrollAfterPageLoad = false;
			}
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		
		// The location this requests later rewrites the endpoint and refreshes the adapter a
		// second time, in onLocationUpdated.
		OblelioLocationManager.get().requestLocationUpdate(this);
	}

	public com.oblelio.model.List getList() {
		return ((DiscoveryGridAdapter) getListAdapter()).getList();
	}

	private void renderListHeader() {
		final com.oblelio.model.List list = getList();
		// The header appears only when the adapter reports a list and the "showHeader" argument
		// was true; in every other case it is hidden.
		if (list != null && mShouldShowHeader) {
			final AsyncUserImageView headerImage = (AsyncUserImageView) getView().findViewById(R.id.discovery_list_header_image);
			// Programmatic lists get the bundled image only when titled "Friends' Discoveries";
			// other lists load their image from its URL.
			if (list.isProgrammaticList()) {
				if ("Friends' Discoveries".equals(list.getTitle())) {
					headerImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_news));
				}
			} else {
				headerImage.loadImage(list.getListImageUrl());
			}

			final TextView title = (TextView) getView().findViewById(
					R.id.discovery_list_header_title);
			title.setTypeface(OblelioApplication.getDefaultFontBold());
			title.setText(list.getTitle());

			ActionBarHelper.setupActionBar(getActivity(), list.getTitle(), false);
			
			final TextView subtitle = (TextView) getView().findViewById(R.id.discovery_list_header_subtitle);
			subtitle.setTypeface(OblelioApplication.getDefaultFontBold());
			if (list.getOwner() != null && !list.isProgrammaticList()) {
				subtitle.setText(list.getSubtitle());
			} else {
				subtitle.setText(list.getSubtitle());
			}

			getView().findViewById(R.id.discovery_list_header).setVisibility(View.VISIBLE);
			
			final View.OnClickListener ownerClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOwner();
				}
			};
			// Both taps go through showOwner, which does nothing for programmatic lists or for
			// lists without an owner.
			subtitle.setOnClickListener(ownerClickListener);
			headerImage.setOnClickListener(ownerClickListener);
		} else {
			
			View v = getView();
			if (v != null) {
				LinearLayout layout = (LinearLayout) v.findViewById(R.id.discovery_list_header);
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
			}
		}
	}

	private void showOwner() {
		final com.oblelio.model.List list = getList();
		if (list != null && list.getOwner() != null && !list.isProgrammaticList()) {
			startActivity(UserDetailActivity.newIntent(getActivity(), list.getOwner().getId()));
		}
	}

	public ArrayList<Discovery> getDiscoveries() {
		final OblelioEndlessListAdapter adapter = getListAdapter();
		// Returns an empty list rather than null when no adapter is set; otherwise it returns the
		// adapter's own item list.
		return adapter != null ? (ArrayList<Discovery>) adapter.getItems() : new ArrayList<Discovery>();
	}

	public void setPlace(final Place place) {
		OblelioApplication.log(TAG, "Jump to => " + place);
		// A place is accepted only once the ticker is enabled and found.
		if (place != null && mHasDistanceTicker && (mDistanceTicker != null)) {
			mDistanceTicker.setPlace(place);
		}
	}

	public void setHasDistanceTicker(final boolean hasDistanceTicker) {
		mHasDistanceTicker = hasDistanceTicker;
		mDistanceTicker = (DistanceTicker) getView().findViewById(R.id.discovery_grid_distance_ticker);
		// Each call replaces the list's scroll listener, and that listener drives the ticker's
		// distance.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			// Assume all photos in a grid row are the same size
			private double mRowHeight;
			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				final View firstRow = view.getChildAt(0);

				// Don't do anything if the first row isn't visible --
				// nobody is watching
				if ((firstRow != null) && (mRowHeight == 0)) {
					// Adds the list's top padding to the row height.
					mRowHeight = firstRow.getHeight()
							+ getListView().getPaddingTop();
				}

				if (firstRow != null) {
					// firstVisibleItem is treated as a row index. Row 4, for example, gives
					// discovery indices 12 and 15, the first item of that row and of the next row.
					final int firstIndex = firstVisibleItem * PICTURES_PER_ROW;
					final int lastIndex = firstIndex + PICTURES_PER_ROW;

					// The fraction of the first row already scrolled off. A bottom of 150 with a
					// row height of 200 gives 1 - 0.75 = 0.25.
					final double rowScrollPercentage = (1 - firstRow.getBottom()
							/ mRowHeight);
					final ArrayList<Discovery> discoveries = getDiscoveries();
					final Discovery firstDiscovery = discoveries.get(firstIndex);
					if (lastIndex < discoveries.size()) {
						final Discovery lastDiscovery = discoveries.get(lastIndex);
						// Interpolates between the two rows. Distances 1.0 and 2.0 at 0.25 give
						// 1.25. The ticker is left unchanged when there is no next row.
						final double distance = firstDiscovery.getDist()
								+ (lastDiscovery.getDist() - firstDiscovery
										.getDist()) * rowScrollPercentage;
						mDistanceTicker.setDistance(distance);
					}
				}
			}
		});
	}

	private final View.OnClickListener mDiscoveryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			Mint.leaveBreadcrumb("Discovery clicked");
			final ListView lv = getListView();

			// If listview can't locate the view we clicked on as one of its
			// children, do nothing.
			if ((lv.getPositionForView(view) == ListView.INVALID_POSITION)
					|| view == null
					|| !(view instanceof AsyncDiscoveryImageView)) {
				return;
			}

			final AsyncDiscoveryImageView discView = (AsyncDiscoveryImageView) view;
			final Discovery discovery = discView.getDiscovery();
			if (discovery != null && discovery.getId() != null) {
				// The view's discovery_index tag is read as its position in the adapter's item
				// list.
				final int index = (Integer) view
						.getTag(R.id.discovery_index);
				// HACK: Will support scrolling back in ViewPager, but
				// discoveries earlier in the list will not show up.
				final ArrayList<Discovery> discoveries = (ArrayList<Discovery>) getListAdapter()
						.getItems();

				final ArrayList<Discovery> discoverySet = new ArrayList<Discovery>();
				int newIndex = 0;

				// Copies items from index-10 (not below 0) up to index+30, capped at the list
				// size, and remembers where the tapped item lands. Index 5 copies items 0 to 35
				// with newIndex 5; index 50 copies items 40 to 80 with newIndex 10.
				for (int i = (index - 10 < 0) ? 0 : (index - 10); i < discoveries.size()
						&& i < (index + 31); i++) {
					discoverySet.add(discoveries.get(i));
					if (i == index) {
						newIndex = discoverySet.size() - 1;
					}
				}
				// Put the data back into the list
				discoveries.set(index, discovery);

				startActivityForResult(DiscoveryPagerActivity.newIntent(getActivity(),
						discoverySet, newIndex),
						Const.Activity.DISCOVERY_DETAILS);
			}
		}
	};

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Only an OK result from the details screen that carries discovery_deleted=true causes a
		// refresh.
		if (requestCode == Const.Activity.DISCOVERY_DETAILS
				&& resultCode == Activity.RESULT_OK) {
			final boolean isDeleted = data.getBooleanExtra(
					"discovery_deleted", false);

			if (isDeleted) {
				refresh();
			}
		}
	}

	@Override
	public void onLocationUpdated(final Location location) {
		final String locationString = Place.getCurrentLocation().getLocationParam();
		// Set the end point so that pagination is centered on the same location
		// as the first request.
		final OblelioLocationManager manager = OblelioLocationManager.get();
		manager.setNearbyLocation(manager.getLastKnownLocation());
		String newEndpoint = getEndpoint();
		if (newEndpoint == null) {
			OblelioApplication.logError(TAG,
					"Null endpoint in onLocationUpdated.");
		} else {
			// Cuts the endpoint at its last "location" and keeps the separator before it, so
			// "/d.json?a=1&location=x" becomes "/d.json?a=1&". An endpoint without one gets "?" or
			// "&" appended, and "location=<current>" is then added in either case.
			if (newEndpoint.contains("location")) {
				newEndpoint = newEndpoint.substring(0,
						newEndpoint.lastIndexOf("location"));
			} else {
				newEndpoint = newEndpoint + (newEndpoint.contains("?") ? "&" : "?");
			}
			newEndpoint = newEndpoint + "location=" + locationString;
			setEndpoint(newEndpoint);
			final OblelioEndlessListAdapter adapter = getListAdapter();
			if (adapter != null) {
				adapter.refresh();
			}
		}
	}

	public void onDiscoveryUpdated(final Discovery d) {
		final DiscoveryGridAdapter adapter = (DiscoveryGridAdapter) getListAdapter();
		// The cast assumes a DiscoveryGridAdapter is set, as onActivityCreated arranges when
		// arguments are present.
		adapter.onDiscoveryUpdated(d);
	}
}
