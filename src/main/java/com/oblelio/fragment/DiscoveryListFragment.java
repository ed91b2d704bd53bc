/*
 * Hosts a feed of discoveries backed by a DiscoveryListAdapter, built either as the network
 * newsfeed or for one List, with its settings carried in the argument bundle. onActivityCreated
 * builds the adapter, reads the arguments and draws the optional header and camera button. The
 * onBeginLoading and onEndLoading hooks decide between loading, auto-scrolling and the
 * suggested-users prompt. Item clicks open a pager over a window of nearby items, and a deletion
 * reported back triggers a refresh. onDestroy cancels this instance's tagged requests before leak
 * watching.
 */
package com.oblelio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.DiscoveryPagerActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.adapter.DiscoveryListAdapter;
import com.oblelio.adapter.OblelioEndlessListAdapter;
import com.oblelio.fragment.dialog.SuggestedUsersDialogFragment;
import com.oblelio.model.Discovery;
import com.oblelio.model.List;
import com.oblelio.net.RequestManager;
import com.oblelio.util.Const;
import com.oblelio.view.AsyncUserImageView;

import java.util.ArrayList;

public class DiscoveryListFragment extends OblelioListFragment {

    /**
     * onBeginLoading and onEndLoading compare the endpoint to this value, and only this feed gets
     * the suggested-users prompt.
     */
    private static final String NEWSFEED_ENDPOINT = "/discoveries/fast_recent_network.json";

    /**
     * Static, so it is shared by every instance in the process: the automatic dialog opens at most
     * once until the class is loaded again.
     */
    private static boolean mShownSuggestedDialog = false;
    /**
     * Set in onPause and cleared at the end of onResume, so onEndLoading shows no empty message or
     * dialog while the fragment is paused.
     */
    private boolean mPaused;

    private boolean mShouldShowButton;
    private boolean mShouldShowHeader;
    /**
     * Set in onBeginLoading when the user is at the bottom, and consumed once by onEndLoading.
     */
    private boolean mShouldScrollAfterPageLoad;

    /**
     * Starts at the feed tag mask and goes up by one for each instance constructed.
     */
    private static int sNextRequestTag = Const.TagMask.FEED;

    /**
     * The adapter tags its requests with this value, and onDestroy cancels by the same value.
     * Each instance has its own, so that one list's end leaves another's requests running.
     */
    private final int mRequestTag = sNextRequestTag++;

    public DiscoveryListFragment() {
        setListLayout(R.layout.discovery_list);
    }

    /**
     * Factory method with all of the newsfeed rendering settings baked in.
     */
    public static DiscoveryListFragment newNewsFeedInstance() {
        DiscoveryListFragment fragment = new DiscoveryListFragment();
        Bundle bundle = new Bundle();
        // Using this exact endpoint is what enables the suggested-users behaviour later.
        bundle.putString("endpoint", NEWSFEED_ENDPOINT);
        bundle.putBoolean("showHeader", true);
        bundle.putBoolean("showButton", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static DiscoveryListFragment newInstance(List list) {
        DiscoveryListFragment discoveryList = new DiscoveryListFragment();
        Bundle bundle = new Bundle();
        // The list's own path is the feed endpoint; no camera button flag is set, so it defaults
        // to false in onActivityCreated.
        bundle.putString("endpoint", list.getPath());
        bundle.putParcelable("list", list);
        bundle.putBoolean("showHeader", true);
        discoveryList.setArguments(bundle);

        return discoveryList;
    }

    /**
     * The caller's bundle must use the keys read in onActivityCreated: "endpoint", "list",
     * "showHeader" and "showButton".
     */
    public static DiscoveryListFragment newInstance(Bundle args) {
        DiscoveryListFragment discoveryList = new DiscoveryListFragment();
        discoveryList.setArguments(args);
        return discoveryList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final DiscoveryListAdapter adapter = new DiscoveryListAdapter(getActivity(),
                                                                      getEndpoint(),
                                                                      mRequestTag);
        setListAdapter(adapter);

        // The flags must be read before renderListHeader below, which depends on
        // mShouldShowHeader.
        if (getArguments() != null) {
            // A bundle without "list", as from newNewsFeedInstance, gives null here.
            final List list = getArguments().getParcelable("list");
            adapter.setList(list);
            mShouldShowHeader = getArguments().getBoolean("showHeader", false);
            mShouldShowButton = getArguments().getBoolean("showButton", false);
        }

        renderListHeader();

        if (mShouldShowButton) {
            Button cameraButton = (Button) getView().findViewById(R.id.discovery_list_camera_button);
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChooseSourceActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    /**
     * Cancelling by mRequestTag stops only this instance's pending loads. The RefWatcher then
     * checks that the destroyed fragment gets collected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.cancelRequestsWithTag(mRequestTag);
        RefWatcher refWatcher = OblelioApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        OblelioEndlessListAdapter adapter = getListAdapter();

        // An empty adapter on resume, such as a first showing or one cleared earlier, is reloaded
        // from the endpoint.
        if (adapter != null && getListAdapter().isEmpty()) {
            getListAdapter().refresh();
        }

        mPaused = false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Mint.leaveBreadcrumb("Discovery clicked");
        final ArrayList<Discovery> discoveries = getDiscoveries();
        // The pager gets a slice from up to 10 items before the click through 30 after it, with
        // newIndex pointing at the clicked item. For position 25 of 100 items, indexes 15..55 are
        // taken (41 items) and newIndex is 10. For position 3, the slice starts at 0 and newIndex
        // is 3.
        final ArrayList<Discovery> discoverySet = new ArrayList<Discovery>();
        int newIndex = 0;
        for (int i = (position - 10 < 0 ? 0 : position - 10); i < discoveries.size() && i < position + 31; i++) {
            discoverySet.add(discoveries.get(i));
            if (i == position) {
                newIndex = discoverySet.size() - 1;
            }
        }

        startActivityForResult(DiscoveryPagerActivity.newIntent(getActivity(), discoverySet, newIndex), Const.Activity.DISCOVERY_DETAILS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A deletion in the pager is reported through the "discovery_deleted" extra, and
        // refreshing drops the removed item from this list.
        if (requestCode == Const.Activity.DISCOVERY_DETAILS && resultCode == Activity.RESULT_OK) {
            boolean isDeleted = data.getBooleanExtra("discovery_deleted", false);
            if (isDeleted) {
                refresh();
            }
        }
    }

    private ArrayList<Discovery> getDiscoveries() {
        // The cast assumes the adapter's items are held in an ArrayList of Discovery.
        return (ArrayList<Discovery>) getListAdapter().getItems();
    }

    public List getList() {
        return ((DiscoveryListAdapter)getListAdapter()).getList();
    }

    @Override
    public void onBeginLoading() {
        // Only authenticated users load. An unauthenticated newsfeed shows the suggested-users
        // button and ends loading at once without calling super. Any other unauthenticated feed
        // does nothing here.
        if (AuthManager.get().isAuthenticated()) {
            super.onBeginLoading();
            final Button showSuggestedUsersButton = (Button) getView().findViewById(R.id.show_suggested_users_button);
            if (showSuggestedUsersButton != null) {
                showSuggestedUsersButton.setVisibility(View.GONE);
            }
            if (getListAdapter() != null && getListAdapter().getCount() > 0) {
                final ListView listView = getListView();
                // The last visible child decides whether the user has scrolled to the bottom.
                final View lastView = listView.getChildAt(listView.getChildCount() - 1);

                if (lastView != null && listView != null) {
                    // True when that child's bottom is less than 10 pixels below the visible
                    // bottom. For example, bottom 1205 with height 1200 and scrollY 0 gives 5, so
                    // the new page will be scrolled into view.
                    mShouldScrollAfterPageLoad = (lastView.getBottom()  - (listView.getHeight() + listView.getScrollY())) < 10 ? true : false;
                }
            }
        } else if (NEWSFEED_ENDPOINT.equals(getEndpoint())) {
            final Button showSuggestedUsersButton = (Button) getView().findViewById(R.id.show_suggested_users_button);
            showSuggestedUsersButton.setVisibility(View.VISIBLE);
            onEndLoading();
        }
    }

    @Override
    public void onEndLoading() {
        super.onEndLoading();

        // Invisible fragments skip all view updates, including the pending scroll.
        if (this.isVisible()) {

            renderListHeader();

            // Applies only to an empty newsfeed that is not paused. It shows the prompt and a
            // styled button that reopens the dialog on demand.
            if ((getListView().getCount() == 0) && NEWSFEED_ENDPOINT.equals(getEndpoint()) && !mPaused) {
                setMessage("You're not following anybody yet.\nPlease meet these awesome Trovers.");

                TextView emptyView = (TextView)getView().findViewById(android.R.id.empty);
                emptyView.setTypeface(OblelioApplication.getDefaultFont());

                Button showSuggestedUsersButton = (Button) getView().findViewById(R.id.show_suggested_users_button);
                showSuggestedUsersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
                showSuggestedUsersButton.setTextColor(getResources().getColor(R.color.oblelio_button_text));
                showSuggestedUsersButton.setTypeface(OblelioApplication.getDefaultFontBold());
                showSuggestedUsersButton.setVisibility(View.VISIBLE);
                showSuggestedUsersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSuggestedUsersDialog();
                    }
                });
                if (!mShownSuggestedDialog) {
                    mShownSuggestedDialog = true;
                    showSuggestedUsersDialog();
                }
            } else {
                final Button showSuggestedUsersButton = (Button) getView().findViewById(R.id.show_suggested_users_button);
                showSuggestedUsersButton.setVisibility(View.GONE);
            }

            if (mShouldScrollAfterPageLoad) {
                // Scrolls 50 dip over 200 ms to reveal the start of the newly loaded page, then
                // clears the flag so later loads don't scroll.
                getListView().smoothScrollBy((int) OblelioApplication.dipToPixels(50), 200);
                mShouldScrollAfterPageLoad = false;
            }
        }
    }

    private void renderListHeader() {
        final List list = getList();
        // The header appears only when there is a list and the arguments asked for it; otherwise
        // the header layout is hidden if the view exists.
        if ((list != null) && mShouldShowHeader) {
            final AsyncUserImageView imageView = (AsyncUserImageView) getView().findViewById(R.id.discovery_list_header_image);
            // Programmatic lists get no remote image. Only the one with this exact title gets the
            // news drawable.
            if (list.isProgrammaticList()) {
                if ("Friends' Discoveries".equals(list.getTitle())) {
                    imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_news));
                }
            } else {
                imageView.loadImage(list.getListImageUrl());
            }

            final TextView header = (TextView) getView().findViewById(R.id.discovery_list_header_title);
            header.setTypeface(OblelioApplication.getDefaultFontBold());
            header.setText(list.getTitle());

            final TextView caption = (TextView) getView().findViewById(R.id.discovery_list_header_subtitle);
            caption.setTypeface(OblelioApplication.getDefaultFontBold());
            caption.setText(list.getSubtitle());
            getView().findViewById(R.id.discovery_list_header).setVisibility(View.VISIBLE);

            final View.OnClickListener ownerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOwner();
                }
            };

            // Tapping the subtitle or the image opens the owner's profile through showOwner.
            caption.setOnClickListener(ownerClickListener);
            imageView.setOnClickListener(ownerClickListener);

        } else {
            final View v = getView();
            if (v != null) {
                final LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.discovery_list_header);
                if (headerLayout != null) {
                    headerLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showOwner() {
        final List list = getList();
        // Programmatic lists and lists with no owner have no profile to open, so the tap does
        // nothing.
        if ((list != null) && (list.getOwner() != null) && !list.isProgrammaticList()) {
            startActivity(UserDetailActivity.newIntent(getActivity(), list.getOwner().getId()));
        }
    }

    public void showSuggestedUsersDialog() {
        final FragmentManager manager = getActivity().getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        // If a dialog with this tag already exists, no second one is stacked on top.
        final Fragment prev = manager.findFragmentByTag("suggested_users_dialog");
        if (prev == null) {
            // Adding the transaction to the back stack lets Back pop it and remove the dialog.
            ft.addToBackStack(null);
            // Create and show the dialog.
            final SuggestedUsersDialogFragment newFragment = new SuggestedUsersDialogFragment();
            // The dialog keeps this fragment as its parent.
            newFragment.setParent(this);
            newFragment.show(ft, "suggested_users_dialog");
        }
    }
}
