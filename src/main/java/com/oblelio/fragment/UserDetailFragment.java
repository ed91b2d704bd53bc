/*
 * Shows a user's profile: header details, follower and following counts, a grid of up to nine
 * discoveries, their lists, and follow and super-follow controls. On first resume, loadData sends
 * one GET to the user's discoveries endpoint. The listener moves to the UI thread,
 * parseUserResponse fills mUser, mLists and the grid, and render then draws the header, follow
 * button, discovery counts and lists. Follow, unfollow and super-follow post to the server without
 * reading the reply, change mUser locally and redraw the follow button. For the signed-in user's
 * own profile, parsed fields are copied into AuthManager, and after an edit flagged through
 * setProfileEditted they are copied back on resume.
 */
package com.oblelio.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.CompactUserListActivity;
import com.oblelio.activity.DiscoveryGridActivity;
import com.oblelio.activity.DiscoveryListActivity;
import com.oblelio.activity.DiscoveryPagerActivity;
import com.oblelio.activity.ListListActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.model.Discovery;
import com.oblelio.model.List;
import com.oblelio.model.User;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.Const;
import com.oblelio.util.ToastHelper;
import com.oblelio.util.OblelioLocationManager;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.AsyncUserImageView;
import com.oblelio.view.LinkedTextView;
import com.oblelio.view.ListListItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the tooltip's click listener in superFollow, so the super-follow tooltip has a
 * listener to report to; clicks do nothing.
 */
public class UserDetailFragment extends StandardNavigationFragment implements ToolTipView.OnToolTipViewClickedListener {

	private static final String TAG = UserDetailFragment.class.getSimpleName();
	
	/**
	 * Holds the ButterKnife binding made in onCreateView so onDestroyView can release the bound
	 * views.
	 */
	private Unbinder mUnbinder;
    @BindView(R.id.oblelio_loading) ProgressBar mLoadingIndicator;
    @BindView(R.id.user_detail_loading) TextView mLoadingText;
    /**
     * Matches the nine grid cells bound in onActivityCreated and is sent as the request's limit,
     * so the server never returns more discoveries than there are cells.
     */
    private static final int MAX_DISCOVERIES_PER_SCREEN = 9;
	
	/**
	 * Filled in onActivityCreated; setDiscoveries indexes it, so a response must not be parsed
	 * before the view exists.
	 */
	private AsyncDiscoveryImageView[] mDiscoveryGridImageViews;

	private ToolTip mTooltip;
	private ToolTipView mToolTipView;
	private ToolTipRelativeLayout mToolTipRelativeLayout;
	private CountDownTimer mToolTipTimer;
    @BindView(R.id.user_detail_main_content) LinearLayout mMainFrame;

	/**
	 * Attached to the profile photo's image request so that onPause can cancel it together with
	 * the details request.
	 */
	private int mRequestTag = Const.TagMask.USER_DETAIL;
	private User mUser;
	private GetRequest mDetailsRequest;
	
	private String mEndpoint;
	private String mUserId;

	private ArrayList<Discovery> mDiscoveries = new ArrayList<Discovery>();
	private ArrayList<List> mLists = new ArrayList<List>();

	/**
	 * Static, so setProfileEditted can set it without an instance; it is shared by every instance
	 * and cleared by the first one that consumes it in onResume.
	 */
	private static boolean mProfileEdittedFlag;
	/**
	 * Set once a response arrives, whatever its content; while false, onResume and render both
	 * start a load.
	 */
	private boolean mLoadedData = false;

    /**
     * Gets the details response and hands it to the UI thread, because parsing touches grid views
     * and rendering changes visibility. When the server reports failure, parseUserResponse still
     * returns true with mUser unchanged, so render may reach its null-user message.
     */
    private RequestManager.RequestListener mDetailRequestListener = new RequestManager.RequestListener() {
		@Override
		public void onHttpResponse(final Response response, Object postBody) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoadingIndicator();
					mLoadedData = true;
	
					if (parseUserResponse((JSONObject) response.getProcessedResponse())) {
						render();
					}
				}
			});
		}
	};

	/**
	 * Builds a profile for the signed-in user: only user_id is put in the arguments, so
	 * onActivityCreated finds no "user" parcelable and the profile comes from the network.
	 */
	public static UserDetailFragment newInstance() {

		UserDetailFragment fragment = new UserDetailFragment();

		Bundle args = new Bundle();
		args.putString("user_id", AuthManager.get().getUid());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Switches the action bar to standard mode, leaving list or tab navigation that another
		// screen may have set.
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		// Inflated without a parent; the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.user_detail, null);

        mUnbinder = ButterKnife.bind(this, view);

		return view;
	}

    @Override
    public void onDestroyView() {
	    // Unbinds the ButterKnife views, then asks LeakCanary's RefWatcher to report if this
	    // fragment stays reachable after the view is gone.
	    super.onDestroyView();
        mUnbinder.unbind();
        RefWatcher refWatcher = OblelioApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The id must be set before setUser, because setUser can call render, which can call
		// loadData, and loadData reads mEndpoint built from the id.
		if (getArguments() != null) {
			setUserId(getArguments().getString("user_id"));
			// A passed User is drawn at once if the fragment is visible; otherwise, or with no
			// user, the data waits for onResume.
			setUser((User) getArguments().getParcelable("user"));
		}

		Button cameraButton = (Button) getView().findViewById(
				R.id.user_detail_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						ChooseSourceActivity.class));
			}
		});

		View v = getView();

		// The order of cells here decides which discovery each cell shows: setDiscoveries puts
		// discovery i into cell i.
		int nextCell = 0;
        mDiscoveryGridImageViews = new AsyncDiscoveryImageView[MAX_DISCOVERIES_PER_SCREEN];
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_0);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_1);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_2);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_3);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_4);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_5);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_6);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_7);
        mDiscoveryGridImageViews[nextCell++] = (AsyncDiscoveryImageView) v.findViewById(R.id.user_detail_discovery_8);
	}

	@Override
	public void onResume() {
		super.onResume();

		// First resume, or a resume after onPause cancelled an unanswered request, both of which
		// leave mLoadedData false, so a fresh load starts.
		if (!mLoadedData) {
			loadData();
		} else {

			// User came back after edit and we need to display saved info, when a profile was
			// loaded
			if (isMe() && mProfileEdittedFlag && mUser != null) {
				// The flag is cleared first so later resumes do not redo the copy. Only the four
				// editable fields are copied from AuthManager, and only the header is redrawn,
				// with no new network request.
				mProfileEdittedFlag = false;

				AuthManager auth = AuthManager.get();
				mUser.setDisplayName(auth.getDisplayName());
				mUser.setHometown(auth.getLocation());
				mUser.setWebsite(auth.getWebsite());
				mUser.setBio(auth.getBio());

				renderUser();
			}
		}
	}
	
    @Override
	public void onPause() {
		super.onPause();
		
		// Cancels the details request and every request carrying mRequestTag, such as the profile
		// photo load, so no reply lands while the fragment is paused.
		RequestManager.cancelRequest(mDetailsRequest);
        RequestManager.cancelRequestsWithTag(mRequestTag);
	}

	private void loadData() {	
		// Drops any request still running so that two replies cannot both parse into the same
		// fields.
		if (mDetailsRequest != null) {
			RequestManager.cancelRequest(mDetailsRequest);
		}
	
		showLoadingIndicator();
		
		// mEndpoint comes from setUserId, so it is the user's discoveries.json path. The response
		// also carries the user record and lists, as parseUserResponse reads them from the same
		// results object.
		mDetailsRequest = new GetRequest(mEndpoint);
		
		mDetailsRequest.setParam("location", OblelioLocationManager.get().getLocationParam());
		mDetailsRequest.setParam("best", "true");
		// Asks for at most nine discoveries, one per grid cell; "best" and the location parameter
		// are passed as is.
		mDetailsRequest.setParam("limit", "" + MAX_DISCOVERIES_PER_SCREEN);
	
		RequestManager.executeHttpRequest(mDetailsRequest, mDetailRequestListener);
		
		OblelioApplication.log(TAG, "User detail => " + mDetailsRequest);
	}

    /**
     * Returns false only on a JSONException; a server reply that JSONUtil does not accept leaves
     * every field untouched and still returns true. Fields are assigned one by one, so an
     * exception partway through can leave a new mUser alongside the old lists and grid. Runs on
     * the UI thread when reached from the listener, since setDiscoveries changes views.
     */
    public boolean parseUserResponse(JSONObject responseJSON) {
    	boolean parsedSuccesfully = true;

        try {

            if (JSONUtil.isServerOk(responseJSON)) {

                JSONObject resultsJSON = responseJSON.getJSONObject("results");

                mUser = User.parseUser(resultsJSON.getJSONObject("user"));

                mLists = List.parseLists(resultsJSON.getJSONArray("lists"));

                setDiscoveries(Discovery.parseDiscoveries(resultsJSON.getJSONArray("discoveries")));
                
                // For the signed-in user's own profile, the server's copy of the profile fields
                // replaces the values held by AuthManager, which onResume later reads back after
                // an edit.
                if (isMe()) {
	                AuthManager.get().setDisplayName(mUser.getDisplayName());
	                AuthManager.get().setBio(mUser.getBio());
	                AuthManager.get().setLocation(mUser.getHometown());
	                AuthManager.get().setEmail(mUser.getEmail());
	                AuthManager.get().setWebsite(mUser.getWebsite());
                }
            }
        } catch (JSONException e) {
        	OblelioApplication.log(TAG, "Error parsing user detail json => "
					+ e.toString());
            e.printStackTrace();
            parsedSuccesfully = false;
        }


    	return parsedSuccesfully;
    }

	/**
	 * Returns early while hidden, so calls made before the fragment is shown, such as from setUser
	 * in onActivityCreated, draw nothing until a later render.
	 */
	private void render() {

		// Only render while the fragment is visible
		if (!isVisible()) {
			return;
		}

		// Reached when a user was handed in through the arguments but nothing has been fetched
		// yet; the load's reply calls render again with mLoadedData set.
		if (!mLoadedData) {
			loadData();
			return;
		}

		// mUser is still null after a load when the server reply was not accepted and no user was
		// passed in; the error text takes the place of the main frame.
		if (mUser == null) {
			OblelioApplication.logError(TAG, "mUser is null, so we can't display a profile!");
			mLoadingText.setText("Sorry! We couldn't load that profile!");
			mLoadingText.setVisibility(View.VISIBLE);
			mMainFrame.setVisibility(View.GONE);
			return;
		}

		renderUser();
		renderFollowButton();
		renderDiscoveries();
		renderLists();

		// The pitch to add a first discovery is shown only on the user's own profile when both
		// counts are zero; for example, 0 lists and 1 discovery shows no pitch.
		if (isMe() && mUser.getListCount() == 0
				&& mUser.getDiscoveryCount() == 0) {
			LinearLayout sellFrame = (LinearLayout) getView().findViewById(
					R.id.user_detail_pitch_layout);
			sellFrame.setVisibility(View.VISIBLE);
			
			TextView sellText = (TextView) getView().findViewById(R.id.user_detail_pitch_text);
			sellText.setTypeface(OblelioApplication.getDefaultFont());
			
			Button sellButton = (Button) getView().findViewById(
					R.id.user_detail_pitch_button);
			sellButton.setTypeface(OblelioApplication.getDefaultFontBold());
			
			sellButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(),
							ChooseSourceActivity.class));
				}
			});
		}
	}

	/**
	 * Fills the header from mUser and is also called by onResume after a profile edit, without the
	 * other sections being redrawn.
	 */
	private void renderUser() {
        Typeface normal = OblelioApplication.getDefaultFont();
        Typeface bold = OblelioApplication.getDefaultFontBold();
		Resources res = getResources();

		AsyncUserImageView userPhotoView = (AsyncUserImageView) getView()
				.findViewById(R.id.user_detail_photo);
		userPhotoView.loadImage(mUser, AsyncUserImageView.Size.LARGE);
		userPhotoView.setRequestTag(mRequestTag);

		TextView name = (TextView) getView().findViewById(R.id.user_detail_name);
		name.setText(mUser.getDisplayName());
        name.setTypeface(bold);

		TextView hometown = (TextView) getView().findViewById(
				R.id.user_detail_hometown);
		hometown.setText(mUser.getHometown());
        hometown.setTypeface(bold);

		TextView website = (TextView) getView().findViewById(
				R.id.user_detail_website);
		// An empty or null website or bio hides its view instead of showing a blank line.
		if (mUser.getWebsite() == null || mUser.getWebsite().isEmpty()) {
			website.setVisibility(View.GONE);
		} else {
			String websiteText = mUser.getWebsite();
			website.setText(websiteText);
            website.setTypeface(bold);
			website.setVisibility(View.VISIBLE);
		}

		LinkedTextView bio = (LinkedTextView) getView().findViewById(R.id.user_detail_bio);

		if (mUser.getBio() == null || mUser.getBio().isEmpty()) {
			bio.setVisibility(View.GONE);
		} else {
			bio.setText(mUser.getBio());
			bio.setTypeface(normal);
			bio.setVisibility(View.VISIBLE);
		}

		TextView followerView = (TextView) getView().findViewById(R.id.user_detail_stats_follower_count);
		followerView.setText(mUser.getFollowerCount().toString());
		followerView.setTypeface(bold);

		TextView followingView = (TextView) getView().findViewById(R.id.user_detail_stats_following_count);
		followingView.setText(mUser.getFollowingCount().toString());
		followingView.setTypeface(bold);

		// The follower row opens a list screen only when there is at least one follower; with
		// zero, no click listener is set and the count turns gray. The following row below uses
		// the same rule.
		if (mUser.getFollowerCount() > 0) {
			getView().findViewById(R.id.user_detail_stats_follower_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String trackingString = "/followers/"+mUserId;
					MainBrowseActivity.recordScreen(trackingString, getActivity());
					startActivity(CompactUserListActivity.newIntent(getActivity(), "/users/" + mUserId +"/followers.json", mUser.getFollowerCount(), "Followers"));
				}
			});
		} else {
			followerView.setTextColor(getResources().getColor(R.color.oblelio_secondary_text_gray));
		}

		if (mUser.getFollowingCount() > 0) {
			getView().findViewById(R.id.user_detail_stats_following_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String trackingString = "/following/"+mUserId;
					MainBrowseActivity.recordScreen(trackingString, getActivity());
					startActivity(CompactUserListActivity.newIntent(getActivity(), "/users/" + mUserId +"/following.json", mUser.getFollowingCount(), "Following"));
				}
			});
		} else {
			followingView.setTextColor(getResources().getColor(R.color.oblelio_secondary_text_gray));
		}

		TextView rangeView = (TextView) getView().findViewById(R.id.user_detail_stats_range);
		rangeView.setText(mUser.getRangeString());
		rangeView.setTypeface(bold);
		
		// The range text gets the main text color only for a positive range; otherwise it keeps
		// the layout's color.
		if (mUser.getRange() > 0) {
			rangeView.setTextColor(res.getColor(R.color.oblelio_main_text));
		}
	}

	/**
	 * Puts the discovery and thanks counts into their format strings, then sets visibility by
	 * count.
	 */
	private void renderDiscoveries() {
        Typeface bold = OblelioApplication.getDefaultFontBold();
		Resources res = getResources();

		TextView discoveryView = (TextView) getView().findViewById(R.id.user_detail_discovery_count);
		String discoveries = String.format(
				res.getString(R.string.user_discoveries),
				mUser.getDiscoveryCount());
		discoveryView.setText(discoveries);
		discoveryView.setTypeface(bold);

		TextView thankView = (TextView) getView().findViewById(R.id.user_detail_discovery_thanks);
		String thanks = String.format(res.getString(R.string.user_thanks),
				mUser.getThankCount());
		thankView.setText(thanks);
		thankView.setTypeface(bold);

		LinearLayout discoveriesFrame = (LinearLayout) getView().findViewById(R.id.user_detail_discoveries_frame);
		LinearLayout discoveriesFragmentFrame = (LinearLayout) getView().findViewById(R.id.user_detail_discovery_grid_container);
		// The "see all" frame opens the full list of the user's discoveries, so it only matters
		// when it stays visible.
		discoveriesFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(DiscoveryListActivity.newIntent(
                        getActivity(),
                        "/users/" + mUserId + "/discoveries.json",
                        mUser.getDisplayName()));
			}
		});
		// Taken together, the three checks below leave the grid container visible for any count
		// above zero, and the "see all" frame visible only above nine. For example, a count of 7
		// shows the grid without the frame, and 12 shows both; the last check only repeats a hide
		// the middle one already made.
		if (mUser.getDiscoveryCount() == 0) {
			discoveriesFrame.setVisibility(View.GONE);
			discoveriesFragmentFrame.setVisibility(View.GONE);
		} else {
			discoveriesFrame.setVisibility(View.VISIBLE);
			discoveriesFragmentFrame.setVisibility(View.VISIBLE);
		}
		
		if (mUser.getDiscoveryCount() <= MAX_DISCOVERIES_PER_SCREEN) {
			getView().findViewById(R.id.user_detail_discoveries_frame)
				.setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.user_detail_discoveries_frame)
			.setVisibility(View.VISIBLE);
		}
		if (mUser.getDiscoveryCount() <= 5) {
			getView().findViewById(R.id.user_detail_discoveries_frame)
				.setVisibility(View.GONE);
		}
	}

	/**
	 * The own profile hides both follow controls; for anyone else the follow button's look and the
	 * super-follow toggle's visibility follow mUser's flags, so every action redraws through here.
	 */
	private void renderFollowButton() {
        Resources res = getResources();

		Button followButton = (Button) getView().findViewById(
				R.id.user_detail_follow_button);
		ToggleButton superfollowButton = (ToggleButton) getView().findViewById(
				R.id.user_detail_superfollow_button);

		if (isMe()) {
			followButton.setVisibility(View.GONE);
			superfollowButton.setVisibility(View.GONE);
		} else {
			followButton.setTypeface(OblelioApplication.getDefaultFontBold());
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					followButtonClicked();
				}
			});

			superfollowButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							superFollow();

						}
					});

			// Padding is saved and set again after the background change, because setting a
			// background drawable can replace the view's padding with the drawable's own.
			int padLeft = followButton.getPaddingLeft();
			int padRight = followButton.getPaddingRight();
			int padTop = followButton.getPaddingTop();
			int padBottom = followButton.getPaddingBottom();

			// The super-follow toggle is shown only while following, checked to match the
			// super-follow flag.
			if (mUser.isFollowing()) {
				superfollowButton.setVisibility(View.VISIBLE);
				superfollowButton.setChecked(mUser.isSuperFollowing());
				followButton.setText(res.getString(R.string.following));
				followButton.setBackgroundDrawable(res
						.getDrawable(R.drawable.btn_gray));
				followButton.setTextColor(res
						.getColor(R.color.oblelio_button_text));
			} else {
				superfollowButton.setVisibility(View.GONE);
				followButton.setText(res.getString(R.string.follow));
				followButton.setBackgroundDrawable(res
						.getDrawable(R.drawable.btn_default));
				followButton.setTextColor(Color.WHITE);
			}

			followButton.setPadding(padLeft, padTop, padRight, padBottom);
		}
	}

	/**
	 * Adds one ListListItem for each parsed list and stores its position as the view tag, which
	 * showList reads back. Rows are appended to listsFrame, not replaced.
	 */
	private void renderLists() {
        Resources res = getResources();
        Typeface bold = OblelioApplication.getDefaultFontBold();

		TextView myListsText = (TextView) getView().findViewById(R.id.user_detail_lists_header);
        myListsText.setTypeface(bold);

		LinearLayout listsFrame = (LinearLayout) getView().findViewById(
				R.id.user_detail_lists_frame);

		for (int i = 0; i < mLists.size(); i++) {
			ListListItem listItemView = new ListListItem(getActivity());
			listItemView.populateWithList(mLists.get(i));
			
			listItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showList((Integer) v.getTag());
				}
			});
			
			listItemView.setTag(i);

			listsFrame.addView(listItemView);
		}

		// The "all lists" button appears only when the user has more lists than the response
		// returned; for example, 8 lists with 3 returned shows it with the count 8.
		if (mUser.getListCount() > mLists.size()) {
			TextView listView = (TextView) getView().findViewById(R.id.user_detail_list_count);
			String lists = String.format(
					res.getString(R.string.user_lists),
					mUser.getListCount());
			listView.setText(lists);
            listView.setTypeface(bold);

			getView().findViewById(R.id.user_detail_list_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(ListListActivity.newIntent(
									getActivity(), "/users/" + mUserId + "/lists.json"));
						}
					});
		} else {
			getView().findViewById(R.id.user_detail_list_button).setVisibility(
					View.GONE);
		}

		// With no lists returned, both the header and the frame are hidden, even if the user's
		// list count is above zero.
		if (mLists.size() == 0) {
			getView().findViewById(R.id.user_detail_lists_frame).setVisibility(
					View.GONE);
			myListsText.setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.user_detail_lists_frame).setVisibility(
					View.VISIBLE);
			myListsText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The index comes from the clicked row's tag; the bounds check ignores tags beyond the current
	 * list, for example after mLists is replaced by a shorter one.
	 */
	private void showList(int index) {

		if (index < mLists.size()) {
			List list = mLists.get(index);

			startActivity(DiscoveryGridActivity.newIntent(getActivity(), list));
		}
	}

	/**
	 * The follow attempt is sent to analytics before the sign-in check, so attempts by signed-out
	 * users are counted too. A signed-out user gets the sign-in dialog, and a RESULT_OK from that
	 * screen finishes the follow in onActivityResult.
	 */
	private void followButtonClicked() {

		if (!mUser.isFollowing()) {

            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            easyTracker.send(MapBuilder.createEvent("user",	"follow_attempt", mUserId, null).build());

			if (!AuthManager.get().isAuthenticated()) {
				showAuthenticationDialog();
			} else {
				follow();
			}
		} else {
			showUnfollowDialog();
		}
	}

	/**
	 * Toggles super-follow: the local flag is flipped and the matching POST is sent without
	 * waiting for the reply, so the screen shows the new state even if the server call fails.
	 */
	private void superFollow() {

        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

        PostRequest request;

        String analyticsEvent;
        String tooltipText;
        
		if (!mUser.isSuperFollowing()) {
			request = new PostRequest("/users/" + mUserId + "/super_follow.json");
            analyticsEvent = "superfollow";
            mUser.setSuperFollowing(true);

            tooltipText = getResources().getString(R.string.superfollow_on, mUser.getDisplayName());
		} else {
			request = new PostRequest("/users/" + mUserId + "/super_unfollow.json");
            analyticsEvent = "superunfollow";
            mUser.setSuperFollowing(false);

            tooltipText = getResources().getString(R.string.superfollow_off, mUser.getDisplayName());
		}

		// We don't care about the response.
		RequestManager.executeHttpRequest(request);

        easyTracker.send(MapBuilder.createEvent("user",	analyticsEvent, mUser.getId(), null).build());

        // A tooltip still on screen from an earlier tap is removed, and its timer cancelled,
        // before a new one is made, so only one tooltip and one timer exist at a time.
        if ((mToolTipView != null)&&(mToolTipView.isShown())) {
            collapseToolTipSpace();
        }

        mToolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.user_detail_tooltipRelativeLayout);

        mTooltip = new ToolTip()
                .withColor(getResources().getColor(R.color.oblelio_green)).withTextColor(Color.WHITE)
                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                .withText(tooltipText);

        mTooltip.withTypeface(OblelioApplication.getDefaultFont());

        mToolTipView = mToolTipRelativeLayout.showToolTipForView(mTooltip, getView().findViewById(R.id.user_detail_superfollow_button));
        mToolTipView.setOnToolTipViewClickedListener(this);

        // The interval equals the total of 3500 ms, so onTick does no work and onFinish removes
        // the tooltip after 3.5 seconds unless another tap removed it first.
        mToolTipTimer = new CountDownTimer(3500, 3500) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                collapseToolTipSpace();
            }
        }.start();
        
        // Redraws so the toggle's checked state matches the flag just flipped.
        renderFollowButton();
	}

    /**
     * Sends the follow POST, then marks mUser as followed, records it with AuthManager and
     * redraws. The success toast is shown before any reply exists.
     */
    private void follow() {
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        PostRequest followRequest = new PostRequest("/users/" + mUserId + "/follow.json");

        // We don't care about the response.
        RequestManager.executeHttpRequest(followRequest);

        easyTracker.send(MapBuilder.createEvent("user",	"follow", mUser.getId(), null).build());

        ToastHelper.showSuccessToast("You are now following "+mUser.getDisplayName());

        mUser.setFollowing(true);
        AuthManager.get().addFollower(mUser);

        renderFollowButton();
    }

	private void unfollow() {
		PostRequest unfollowRequest = new PostRequest("/users/" + mUserId
				+ "/unfollow.json");

		// We don't care about the response.
		RequestManager.executeHttpRequest(unfollowRequest);

        ToastHelper.showSuccessToast("You are no longer following "+mUser.getDisplayName());

		// Following is cleared before the check below; the super-follow flag is then also cleared
		// and a super_unfollow POST is sent, so no super-follow is left without a follow.
		mUser.setFollowing(false);

		// Unfollowing also drops the super follow
		if (mUser.isSuperFollowing()) {
			PostRequest superUnfollowRequest = new PostRequest("/users/"
					+ mUserId + "/super_unfollow.json");

			// We don't care about the response.
			RequestManager.executeHttpRequest(superUnfollowRequest);

			mUser.setSuperFollowing(false);
		}

		renderFollowButton();
	}

	/**
	 * Unfollow goes through a confirmation; "No" has an empty handler, so the dialog just closes.
	 */
	private void showUnfollowDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Unfollow " + mUser.getDisplayName())
				.setMessage("Are you sure?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								unfollow();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Must run after onActivityCreated has filled the grid array. With, for example, 5
	 * discoveries, row 2 is hidden (fewer than 7), row 1 stays (not fewer than 4), cells 0 to 4
	 * load images and cells 5 to 8 become invisible.
	 */
	private void setDiscoveries(ArrayList<Discovery> discoveries) {

		mDiscoveries = discoveries;

		if (mDiscoveries.size() < 7) {
			LinearLayout thirdRow = (LinearLayout) getView().findViewById(
					R.id.user_detail_discovery_row_2);
			thirdRow.setVisibility(View.GONE);
		}
		if (mDiscoveries.size() < 4) {
			LinearLayout secondRow = (LinearLayout) getView().findViewById(
					R.id.user_detail_discovery_row_1);
			secondRow.setVisibility(View.GONE);
		}
		for (int index = 0; index < MAX_DISCOVERIES_PER_SCREEN; index++) {
			if (index < mDiscoveries.size()) {
				// The index is copied into a final local so each click listener opens the pager at
				// its own cell's position in mDiscoveries.
				final int finalIndex = index;
				mDiscoveryGridImageViews[index].loadImage(mDiscoveries.get(index), AsyncDiscoveryImageView.ImagePlacement.DISCOVERY_GRID_CELL);
				mDiscoveryGridImageViews[index].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(DiscoveryPagerActivity.newIntent(
								getActivity(), mDiscoveries, finalIndex), Const.Activity.DISCOVERY_DETAILS);

					}
				});
			} else {
				mDiscoveryGridImageViews[index].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Every endpoint built later from mUserId, including the details request, depends on this
	 * being called first.
	 */
	private void setUserId(String userId) {
        mUserId = userId;
        mEndpoint = "/users/" + mUserId + "/discoveries.json";
    }

	/**
	 * Draws at once only when a user is given; render still returns early while the fragment is
	 * not visible.
	 */
	private void setUser(User user) {
		mUser = user;
		if (mUser != null) {
			render();
		}
	}

	/**
	 * Called from outside without an instance; it only sets the shared static flag that onResume
	 * reads.
	 */
	public static void setProfileEditted() {
		mProfileEdittedFlag = true;
	}

	/**
	 * False when nobody is signed in, since a null current id never matches.
	 */
	private boolean isMe() {
		String currentUserId = AuthManager.get().getUid();

		return currentUserId != null && currentUserId.equals(mUserId);
	}

    /**
     * Swaps the main content for the spinner and loading text; hideLoadingIndicator does the
     * reverse when a reply arrives.
     */
    public void showLoadingIndicator() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setTypeface(OblelioApplication.getDefaultFontBold());
        mMainFrame.setVisibility(View.GONE);
    }

    public void hideLoadingIndicator() {
        mLoadingIndicator.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mMainFrame.setVisibility(View.VISIBLE);
    }
    public void showAuthenticationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(getResources().getString(R.string.sign_in));
        builder.setMessage(getResources().getString(R.string.sign_in_to_follow));

        builder.setPositiveButton(getResources().getString(R.string.sign_in), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent authIntent = new Intent(getActivity(), SignupActivity.class);
                // Starts sign-up with request code 0; a RESULT_OK reply is handled in
                // onActivityResult.
                startActivityForResult(authIntent, 0);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code, so any activity started from here
        // that returns RESULT_OK leads to follow().
        if (resultCode == Activity.RESULT_OK) {
            follow();
        }
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        // Clicks on the tooltip are ignored
    }

    /**
     * Expects both the tooltip view and its timer to exist, as they do once superFollow has run;
     * it is called from that method's guard and from the timer's onFinish.
     */
    public void collapseToolTipSpace() {
        mToolTipView.remove();
        mToolTipTimer.cancel();
    }
}
