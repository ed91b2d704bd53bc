/*
 * Shows a list adapter whose first row creates a new list and whose other rows are existing lists,
 * and adds the discovery id from the "discovery_id" argument to whichever the user picks. Tapping
 * an existing row posts an add_item request for that list. Tapping the first row opens a title
 * dialog, and its Done button posts a request that creates the list with the discovery as its
 * first entry. Both requests report to one listener, which refreshes the cached user lists, shows
 * a toast naming the list, and closes the hosting activity.
 */
package com.oblelio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.splunk.mint.Mint;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.adapter.AddToListAdapter;
import com.oblelio.model.List;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ToastHelper;
import com.oblelio.util.OblelioUserListsCache;

public class AddToListFragment extends OblelioListFragment {
	private static final String TAG = AddToListFragment.class.getSimpleName();

	private String mDiscoveryId;

	/**
	 * The data argument is the list title given to executeHttpRequest, so the toast reads "Added
	 * to <title>". The fragment may be detached when the response arrives, which is why a null
	 * activity is checked before finishing.
	 */
	private final RequestManager.RequestListener mAddToListRequestListener = new RequestManager.RequestListener() {
		@Override
		public void onHttpResponse(final Response response, final Object data) {
			OblelioUserListsCache.get().refresh();
			ToastHelper.showSuccessToast("Added to "+data);
			final Activity parent = getActivity();
			if (parent != null) {
				parent.finish();
			}
		}
	};

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new AddToListAdapter(getActivity()));

		if (getArguments() != null) {
			// Without arguments mDiscoveryId stays null, and both requests send that value as the
			// item id.
			mDiscoveryId = getArguments().getString("discovery_id");
		}

		Mint.leaveBreadcrumb("AddToList created with id " + mDiscoveryId);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// CLEAR_TOP with SINGLE_TOP brings back an existing main browse activity and drops
				// the activities above it, instead of stacking a new copy.
				final Intent homeIntent = new Intent(getActivity(), MainBrowseActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
				return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showNewListDialog() {
		final EditText listTitleInput = new EditText(getActivity());
		listTitleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_TRADITIONAL)
				.setTitle("Create List")
				.setMessage("Enter a title for your list")
				.setView(listTitleInput)
				.setPositiveButton("Done",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							// The raw text is passed on; trimming and the minimum length are
							// handled in createNewList.
							createNewList(listTitleInput.getText().toString());
						}
					})
				.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {// Do nothing.
						}
					}).show();
	}

	private void createNewList(final String arg) {
		// For example, "  ab " trims to "ab", which has length 2 and becomes "Untitled", while "
		// abc " is kept as "abc".
		String listTitle = arg.trim();
		OblelioApplication.log(TAG, listTitle);
		// Titles shorter than three characters fall back to a default name
		if (listTitle.length() < 3) {
			listTitle = "Untitled";
		}

		// A single POST both creates the list and adds the discovery as its first entry.
		final PostRequest createListRequest = new PostRequest("/lists.json");
		createListRequest.setParam("list_entry[item_id]", mDiscoveryId);
		createListRequest.setParam("list[title]", listTitle);
		RequestManager.executeHttpRequest(createListRequest, mAddToListRequestListener, listTitle);

		final EasyTracker easyTracker = EasyTracker
				.getInstance(getActivity());
		easyTracker.send(MapBuilder
				.createEvent("list", "create", "new_list", null).build());
	}

	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// First position is the "Create new list" item
		if (position == 0) {
			showNewListDialog();
		}
		else {
			// Adapter items are indexed one lower than the row position because row 0 is the
			// create item, so tapping position 3 selects adapter item 2.
			final com.oblelio.model.List list = (com.oblelio.model.List) getListAdapter()
					.getItem(position - 1);

			final PostRequest addToListRequest = new PostRequest("/lists/"
					+ list.getId() + "/add_item.json");

			addToListRequest.setParam("list_entry[item_id]", mDiscoveryId);
			RequestManager.executeHttpRequest(addToListRequest, mAddToListRequestListener, list.getTitle());

			final EasyTracker easyTracker = EasyTracker
					.getInstance(getActivity());
			// The analytics event label is the list id.
			easyTracker.send(MapBuilder.createEvent("list", "add", list.getId(), null)
					.build());
		}
	}
}
