/*
 * Lists users from the fragment's endpoint, optionally capped at a fixed count. A camera button
 * opens source selection, and tapping an item opens that user's detail screen. The adapter is
 * built in onActivityCreated, after the base class has read the endpoint and the view exists.
 * Handing it to setListAdapter then starts the first load.
 */
package com.oblelio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblelio.R;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.adapter.UserListAdapter;
import com.oblelio.model.User;

public class UserListFragment extends OblelioListFragment {

    // if this variable is > 0 the adapter will limit the number of items shown to mUserCount,
    // otherwise there is no limit
    private int mUserCount;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UserListAdapter adapter = new UserListAdapter(this.getActivity(), this.getEndpoint());

        // setUserCount only takes effect if it is called before this point.
        if (mUserCount > 0)
            adapter.setMaxItems(mUserCount);

        setListAdapter(adapter);

        Button cameraButton = (Button) getView().findViewById(R.id.list_camera_button);
        cameraButton.setVisibility(View.VISIBLE);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChooseSourceActivity.class));
            }
        });

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's items, and the cast relies on the UserListAdapter set
        // in onActivityCreated holding User objects.
        User user = (User)getListAdapter().getItem(position);
        Intent i = UserDetailActivity.newIntent(getActivity(), user.getId());
        startActivity(i);
    }

    public void setUserCount(int userCount) {
        mUserCount = userCount;
    }

    /**
     * The adapter is set in onActivityCreated, so before that getListAdapter() returns null.
     */
    public void finishFollow() {
        UserListAdapter adapter = (UserListAdapter)getListAdapter();
        adapter.finishFollow();
    }

}
