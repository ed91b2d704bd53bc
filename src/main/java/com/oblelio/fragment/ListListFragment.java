/*
 * Shows the lists from this fragment's endpoint in a ListView fed by ListListAdapter, records the
 * "/list_list" screen for analytics, shows a camera button that opens ChooseSourceActivity, and
 * opens DiscoveryGridActivity for the list that is tapped.
 */
package com.oblelio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblelio.R;
import com.oblelio.activity.DiscoveryGridActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.adapter.ListListAdapter;
import com.oblelio.model.List;

public class ListListFragment extends OblelioListFragment
{

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// list
		setListAdapter(new ListListAdapter(getActivity(), getEndpoint()));
		// Removing the divider and adding 20 pixels of top padding spaces the items against the
		// gray background; setPadding takes raw pixels, not density-scaled units.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setBackgroundColor(getResources().getColor(R.color.oblelio_background_gray));
		getListView().setPadding(0, 20, 0, 0);

		String trackingString = "/list_list";
		MainBrowseActivity.recordScreen(trackingString, getActivity());

		// Set up the "camera" button
		Button cameraButton = (Button) getView().findViewById(R.id.list_camera_button);
		cameraButton.setVisibility(View.VISIBLE);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ChooseSourceActivity.class));
			}
		});
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Adapter items are cast to List, so the adapter must only hold List models.
		List list = (List) getListAdapter().getItem(position);
		startActivity(DiscoveryGridActivity.newIntent(getActivity(), list));
	}
}
