/*
 * Shows one discovery with its photo, text, place, thanks, lists and comments, and handles
 * thanking, commenting, sharing, mapping and adding it to a list. The discovery comes either
 * parcelled in the arguments, and is rendered at once, or as an id only, and is then fetched in
 * onResume. Either way render() fills every section from mDiscovery. Actions that need a login
 * record themselves in mAttemptedAction, open the auth dialog and are replayed by completeAction
 * when the login result comes back. Thanks and comments are shown locally before the server
 * confirms them, through mHackedThank and mHackedInComment, and both are replaced by server data
 * on the next reload.
 */
package com.oblelio.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.splunk.mint.Mint;
import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.AddToListActivity;
import com.oblelio.activity.DiscoveryPagerActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.NearbyDiscoveryGridActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.record.ReviewDiscoveryActivity;
import com.oblelio.adapter.UserTagAdapter;
import com.oblelio.model.Comment;
import com.oblelio.model.Discovery;
import com.oblelio.model.User;
import com.oblelio.model.UserTag;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.Const;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.AsyncUserImageView;
import com.oblelio.view.LinkedTextView;
import com.oblelio.view.MentionCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Double taps on the photo arrive through DoubleTapListener and thank the discovery. The tooltip
 * click callback is implemented but does nothing.
 */
public class DiscoveryDetailFragment extends Fragment
        implements AsyncDiscoveryImageView.DoubleTapListener, ToolTipView.OnToolTipViewClickedListener {
    private static final String TAG = DiscoveryDetailFragment.class.getSimpleName();

    /**
     * Used as the text size for both the lists text and each rendered comment.
     */
    private static final int TEXT_SIZE_IN_SP = 15;
    /**
     * Passed as the count to renderComments when only top comments are known, so at most the last
     * 15 of them are drawn.
     */
    private static final int MAX_COMMENTS_BEFORE_SHOW_BUTTON = 15;
    private Discovery mDiscovery;
    private String mDiscoveryId;
    /**
     * True after finishThank and until a reload or an unthank. renderStats adds one to the count
     * for it, and renderButtons treats it as thanked.
     */
    private boolean mHackedThank = false;
    /**
     * Comment built locally by sendComment. renderComments appends it after the server's comments
     * unless the last server comment equals it.
     */
    private Comment mHackedInComment = null;
    /**
     * Keeps showCommentField from inflating a second field. It is reset wherever the field is
     * removed: clearComments and sendComment.
     */
    private boolean mShowingCommentField = false;
    private MentionCompleteTextView mCommentEditText;

    /**
     * Action chosen before the auth dialog opened. completeAction switches on it once the login
     * returns RESULT_OK.
     */
    private AuthManager.Action mAttemptedAction;
    private AsyncDiscoveryImageView mDiscoveryImageView;
    /**
     * Tag set on the photo and user image loads so onDestroy can cancel them all with one call.
     */
    private final int mRequestTag = Const.TagMask.DISCOVERY_DETAIL;

    /**
     * The only detail request in flight. A new one cancels the previous one, and onDestroy cancels
     * it.
     */
    private GetRequest mDetailsRequest;

    /**
     * When true, onResume fetches the discovery. setDiscoveryId and showAllComments set it. It is
     * cleared when a parcelled discovery is rendered or when any detail response arrives.
     */
    private boolean mNeedsToLoad = true;
    /**
     * Set by onDoubleTap just before thank() and read by finishThank so a double-tap thank never
     * shows the double-tap tooltip. thank() resets it at its end.
     */
    private boolean mThankIsDoubleTap;
    /**
     * Tooltip state created in finishThank. collapseToolTipSpace later removes mToolTipView.
     */
    private ToolTip mTooltip;
    private ToolTipView mToolTipView;

    private ToolTipRelativeLayout mToolTipRelativeLayout;

    /**
     * The bundle is expected to hold "discovery", "discovery_id" or both, as read in
     * onActivityCreated.
     */
    public static DiscoveryDetailFragment newInstance(Bundle args) {
        DiscoveryDetailFragment discoveryDetail = new DiscoveryDetailFragment();
        discoveryDetail.setArguments(args);
        return discoveryDetail;
    }

    /**
     * Both the id and the parcelled discovery are stored, so onActivityCreated renders right away
     * and no fetch is needed.
     */
    public static DiscoveryDetailFragment newInstance(Discovery discovery) {
        DiscoveryDetailFragment discoveryDetail = new DiscoveryDetailFragment();
        Bundle args = new Bundle();
        args.putString("discovery_id", discovery.getId());
        args.putParcelable("discovery", discovery);
        discoveryDetail.setArguments(args);
        return discoveryDetail;
    }

    /**
     * Only inflates the layout. All view wiring waits for onActivityCreated, where getView() is
     * available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.discovery_detail, container, false);
    }

    /**
     * The photo view must be found before render(), which loads into it. setDiscoveryId sets
     * mNeedsToLoad to true, so clearing it has to come after that call. With only an id, nothing
     * is rendered here and onResume starts the fetch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDiscoveryImageView = (AsyncDiscoveryImageView) getView().findViewById(R.id.discovery_detail_photo);

        if (getArguments() != null) {
            mDiscovery = getArguments().getParcelable("discovery");
            if (mDiscovery != null) {
                setDiscoveryId(mDiscovery.getId());
                mNeedsToLoad = false;
                render();
            } else {
                setDiscoveryId(getArguments().getString("discovery_id"));
            }
        }

        // The swipe hint shows only inside the pager activity and only once: the flag is written
        // false right after it first appears.
        SharedPreferences prefs =
                getActivity().getApplicationContext().getSharedPreferences(Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE);
        boolean showHint = prefs.getBoolean(Const.Preferences.SHOW_SWIPE_HINT, true);

        if (showHint && getActivity() instanceof DiscoveryPagerActivity) {
            showSwipeHint();
            prefs.edit().putBoolean(Const.Preferences.SHOW_SWIPE_HINT, false).apply();
        }
        // Without a parcelled discovery the slug is unknown yet, so a fixed path is recorded
        // instead.
        if (mDiscovery != null) {
            String trackingScreen = "/discovery/" + mDiscovery.getSlug();
            MainBrowseActivity.recordScreen(trackingScreen, getActivity());
        } else {
            String trackingScreen = "/discovery/fromNotification";
            MainBrowseActivity.recordScreen(trackingScreen, getActivity());
        }
    }

    /**
     * Runs after onActivityCreated, so mDiscoveryId is already set when the fetch starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mNeedsToLoad) {
            requestJSONData();
        }
    }

    /**
     * Cancels the detail request and every tagged image request, so no callback touches the views
     * after destruction. It then registers the fragment with the leak watcher.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.cancelRequest(mDetailsRequest);
        RequestManager.cancelRequestsWithTag(mRequestTag);
        RefWatcher refWatcher = OblelioApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

    /**
     * The home button returns to an existing MainBrowseActivity. CLEAR_TOP with SINGLE_TOP drops
     * the activities above it instead of starting a new one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent homeIntent = new Intent(getActivity(), MainBrowseActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Builds a GET for /discoveries/<id>.json with version=3. The response is handled by
     * mDetailRequestListener.
     */
    private void requestJSONData() {
        if (mDetailsRequest != null)
            RequestManager.cancelRequest(mDetailsRequest);
        mDetailsRequest = new GetRequest("/discoveries/" + mDiscoveryId + ".json");
        mDetailsRequest.setParam("version", "3");
        RequestManager.executeHttpRequest(mDetailsRequest, mDetailRequestListener);
        OblelioApplication.log(TAG, "Discovery detail => " + mDetailsRequest.getIdentifier());
    }

    /**
     * Returns true only when the server status is ok and setFromJSON accepts the discovery object
     * under results. mDiscovery is replaced by a fresh object before parsing, so it changes even
     * when setFromJSON fails. The action bar title is updated only while an activity is attached.
     * A JSONException is logged and yields false.
     */
    private boolean parseDiscoveryResponse(JSONObject responseJSON) {
        boolean parsedSuccessfully = false;
        try {
            if (JSONUtil.isServerOk(responseJSON)) {
                JSONObject discoveryJSON = responseJSON.getJSONObject("results").getJSONObject("discovery");
                mDiscovery = new Discovery();
                // The server's count already holds a thank made here, so it is not added again.
                mHackedThank = false;
                if (mDiscovery.setFromJSON(discoveryJSON)) {
                    parsedSuccessfully = true;
                    Activity activity = getActivity();
                    if (activity != null) {
                        ActionBar actionBar = getActivity().getActionBar();
                        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
                        title.setText(mDiscovery.getPlaceName());
                    }
                }
            }
        } catch (JSONException e) {
            OblelioApplication.log(TAG, "Error parsing discovery detail json => " + e.toString());
            e.printStackTrace();
        }
        return parsedSuccessfully;
    }

    /**
     * Called both on first display and after every reload. The photo starts loading only when the
     * view holds no discovery yet, so a reload does not restart the image. Double-tap handling is
     * attached on every call.
     */
    private void render() {
        if (mDiscoveryImageView != null && mDiscoveryImageView.getDiscovery() == null) {
            mDiscoveryImageView.loadImage(mDiscovery, AsyncDiscoveryImageView.ImagePlacement.DISCOVERY_DETAIL);
            mDiscoveryImageView.setRequestTag(mRequestTag);
        }
        if (mDiscoveryImageView != null) {
            mDiscoveryImageView.enableDoubleClick(getActivity(), this);
        }


        renderLocationAndBodyText();

        // render user stuff
        View.OnClickListener userClickListener = new UserClickListener(mDiscovery.getUserId());
        // As with the photo, the user image is loaded only once. The click listener is replaced on
        // each render.
        AsyncUserImageView userPhoto = (AsyncUserImageView) getView().findViewById(R.id.discovery_detail_user_photo);
        if (userPhoto.getUser() == null) {
            userPhoto.loadImage(mDiscovery.getUser(), AsyncUserImageView.Size.LARGE);
            userPhoto.setRequestTag(mRequestTag);
        }
        userPhoto.setOnClickListener(userClickListener);

        Typeface bold = OblelioApplication.getDefaultFontBold();
        TextView userName = (TextView) getView().findViewById(R.id.discovery_detail_username);
        userName.setTypeface(bold);
        userName.setText(mDiscovery.getUsername());
        userName.setOnClickListener(userClickListener);

        // Render stats area
        renderStats();

        // Render comments
        ArrayList<Comment> topComments = mDiscovery.getTopComments();
        // Example: 40 comments with 3 top comments and an empty full list shows "View all 40
        // comments" and renders the 3. After showAllComments reloads, the full list size equals
        // 40, so the link hides and all 40 are drawn. With a count of 0, the comment box is left
        // as it is.
        ArrayList<Comment> comments = mDiscovery.getComments();
        int commentCount = mDiscovery.getCommentCount();

        TextView showAllCommentsTextView = (TextView) getView().findViewById(R.id.discovery_detail_show_comments_link);
        showAllCommentsTextView.setTypeface(bold);

        if (commentCount > 0) {
            if (comments.size() == commentCount) {
                showAllCommentsTextView.setVisibility(View.GONE);
                clearComments();
                renderComments(comments, comments.size());
            } else {
                if (topComments.size() < commentCount) {
                    showAllCommentsTextView.setText("View all " + commentCount + " comments");
                    showAllCommentsTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAllComments();
                        }
                    });
                    showAllCommentsTextView.setVisibility(View.VISIBLE);
                }
                if (topComments.size() > 0) {
                    clearComments();
                    renderComments(topComments, MAX_COMMENTS_BEFORE_SHOW_BUTTON);
                }
            }
        }

        renderButtons();
        renderLists();
    }

    /**
     * The lists section hides when the total is 0. Otherwise the extra count is the total minus
     * the best lists shown, for example 7 total and 3 best gives 4. With no best lists, all of the
     * total counts as extra.
     */
    private void renderLists() {
        if (mDiscovery.getTotalListCount() == 0) {
            getView().findViewById(R.id.discovery_detail_list_layout).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.discovery_detail_list_layout).setVisibility(View.VISIBLE);
            LinkedTextView listsText = (LinkedTextView) getView().findViewById(R.id.discovery_detail_lists_text);
            listsText.setTypeface(OblelioApplication.getDefaultFont());
            listsText.setTextSize(TEXT_SIZE_IN_SP);
            int extraListCount = mDiscovery.getTotalListCount();
            if (mDiscovery.getBestLists() != null)
                extraListCount = mDiscovery.getTotalListCount() - mDiscovery.getBestLists().size();
            listsText.setText(getResources(), mDiscovery.getBestLists(), extraListCount, mDiscovery.getId());
        }
    }

    private void renderStats() {
        int thankCount = mDiscovery.getThankCount();
        // finishThank never changes the thank count, so a local thank is added here until a reload
        // brings the server's count. For example, a server count of 4 plus a local thank shows 5.
        // Unthanking clears mHackedThank, or lowers the count when the thank was already counted in
        // it.
        if (mHackedThank) {
            thankCount++;
        }
        LinkedTextView thankCountView = (LinkedTextView) getView().findViewById(R.id.discovery_detail_thanks);
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.discovery_detail_thank_layout);
        // With no thanks at all, including no local thank, the whole thanks row is hidden.
        if (thankCount == 0) {
            container.setVisibility(View.GONE);
        } else {
            thankCountView.setTypeface(OblelioApplication.getDefaultFontBold());
            container.setVisibility(View.VISIBLE);
            // Show names if you have 1-10, otherwise show a plural number of people
            if (thankCount < 11 && mDiscovery.getThankerCount() > 0) {
                thankCountView.setText(mDiscovery.getThankers());
            } else {
                // The count is passed both as the plural quantity and as the format argument, for
                // example 12 picks the plural form and shows 12.
                String thanks =
                        getResources().getQuantityString(R.plurals.numberOfThanks, thankCount, thankCount);
                thankCountView.setText(thanks);
            }
        }

        // The nearby row's listener is set again on every render and opens the grid for this
        // discovery's place.
        TextView nearbyText = (TextView) getView().findViewById(R.id.discovery_detail_nearby_text);
        nearbyText.setTypeface(OblelioApplication.getDefaultFont(), Typeface.BOLD);
        LinearLayout nearbyLayout = (LinearLayout) getView().findViewById(R.id.discovery_detail_nearby_layout);
        nearbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mint.leaveBreadcrumb("Nearby clicked");
                jumpToNearby();
            }
        });
    }

    /**
     * The user is the owner only when logged in and the discovery's user id matches the auth uid,
     * compared without case. The button then edits instead of thanking. Otherwise the icon shows
     * thanked if either the server flag or a local thank is set.
     */
    private void renderButtons() {
        boolean isOwner;
        if (mDiscovery == null || !AuthManager.get().isAuthenticated() || mDiscovery.getUserId() == null) {
            isOwner = false;
        } else {
            isOwner = mDiscovery.getUserId().equalsIgnoreCase(AuthManager.get().getUid());
        }

        // Set the state of the thanks button.
        ImageButton thankEditButton = (ImageButton) getView().findViewById(R.id.discovery_detail_thank_or_edit_button);
        if (isOwner) {
            thankEditButton.setImageDrawable(getResources().getDrawable(R.drawable.discovery_detail_edit));
        } else if (!mDiscovery.isThanked() && !mHackedThank) {
            thankEditButton.setImageDrawable(getResources().getDrawable(R.drawable.discovery_detail_thank));
        } else {
            thankEditButton.setImageDrawable(getResources().getDrawable(R.drawable.discovery_detail_thanked));
        }
        // Ownership is captured at render time, so the listener keeps this choice until
        // renderButtons runs again.
        final boolean showEdit = isOwner;
        thankEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showEdit)
                    edit();
                else
                    thank();
            }
        });

        // Comment, share and add-to-list listeners are replaced on each render. Each handler
        // checks login itself where it needs it.
        ImageButton commentButton = (ImageButton) getView().findViewById(R.id.discovery_detail_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });

        ImageButton shareButton = (ImageButton) getView().findViewById(R.id.discovery_detail_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        Button addToListButton = (Button) getView().findViewById(R.id.discovery_detail_add_to_list_button);
        addToListButton.setTypeface(OblelioApplication.getDefaultFontBold());
        addToListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToList();
            }
        });
    }

    /**
     * Fills the body, "at" plus the place name, the vicinity, the map button and the relative
     * creation time from mDiscovery.
     */
    private void renderLocationAndBodyText() {
        Typeface normal = OblelioApplication.getDefaultFont();
        Typeface bold = OblelioApplication.getDefaultFontBold();


        LinkedTextView body = (LinkedTextView) getView().findViewById(R.id.discovery_detail_body);
        body.setText(mDiscovery.getBody());
        body.setTypeface(normal);
        body.setTextColor(getResources().getColor(R.color.oblelio_main_text));

        TextView placeName = (TextView) getView().findViewById(R.id.discovery_detail_place_name);
        placeName.setText("at " + mDiscovery.getPlaceName());
        placeName.setTypeface(bold);

        TextView placeLocation = (TextView) getView().findViewById(R.id.discovery_detail_place_location);
        placeLocation.setText(mDiscovery.getVicinity());
        placeLocation.setTypeface(normal);

        Button mapText = (Button) getView().findViewById(R.id.discovery_detail_map_text);
        mapText.setTypeface(bold);
        mapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        TextView createdAt = (TextView) getView().findViewById(R.id.discovery_detail_created_at);
        createdAt.setText(mDiscovery.getShortCreatedAtRelative());
        createdAt.setTypeface(bold);
    }

    /**
     * Hides the link and spins the loader, then refetches the whole discovery to get the full
     * comment list. The response listener stops the spinner on success. Setting mNeedsToLoad makes
     * a resume before the response fetch again.
     */
    private void showAllComments() {
        getView().findViewById(R.id.discovery_detail_show_comments_link).setVisibility(View.GONE);
        ImageView spinner = (ImageView) getView().findViewById(R.id.discovery_detail_loading_spinner);
        spinner.setVisibility(View.VISIBLE);
        Animation myRotation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.clockwise_rotation);
        spinner.startAnimation(myRotation);
        mNeedsToLoad = true;
        requestJSONData();
    }

    /**
     * Removing all children also removes an open comment field, which is why the flag is reset
     * here.
     */
    private void clearComments() {
        LinearLayout commentsBox = (LinearLayout) getView().findViewById(R.id.discovery_detail_comments_box);
        commentsBox.removeAllViews();
        mShowingCommentField = false;
        commentsBox.setVisibility(View.GONE);
    }

    /**
     * Draws the last count comments in order. For example, 20 comments with a count of 15 start at
     * index 5 and draw indexes 5 to 19. A count larger than the list is clamped to its size. The
     * local comment is appended only when the list is non-empty and its last entry is not equal to
     * it.
     */
    private void renderComments(ArrayList<Comment> comments, int count) {
        int totalComments = comments.size();
        int renderCount = count;
        if (renderCount > totalComments)
            renderCount = totalComments;
        int commentStart = totalComments - renderCount;

        for (int iComment = commentStart; iComment < totalComments; iComment++) {
            renderComment(comments.get(iComment));
        }

        if (mHackedInComment != null && totalComments > 0) {
            if (!mHackedInComment.equals(comments.get(totalComments - 1)))
                renderComment(mHackedInComment);
        }
    }

    /**
     * Appends one row to the end of the comment box: a small comment icon and the linked comment
     * text. The box is made visible, because clearComments may have hidden it.
     */
    private void renderComment(Comment comment) {
        LinearLayout commentsBox = (LinearLayout) getView().findViewById(R.id.discovery_detail_comments_box);
        commentsBox.setVisibility(View.VISIBLE);
        LinearLayout commentLayout = new LinearLayout(getActivity());
        commentLayout.setOrientation(LinearLayout.HORIZONTAL);
        commentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        commentLayout.setPadding(0, 0, 0, 13);
        commentsBox.addView(commentLayout);

        ImageView commentPicture = new ImageView(getActivity());
        commentPicture.setImageResource(R.drawable.discovery_detail_comment_small);
        commentPicture.setPadding(0, 5, 10, 0);
        commentLayout.addView(commentPicture);

        LinkedTextView commentTextView = new LinkedTextView(getActivity());
        commentTextView.setTextColor(getResources().getColor(R.color.oblelio_main_text));
        commentTextView.setTypeface(OblelioApplication.getDefaultFont());
        commentTextView.setText(comment);
        commentTextView.setTextSize(TEXT_SIZE_IN_SP);
        commentLayout.addView(commentTextView);
    }

    /**
     * Skipped when the fragment is detached, because the intent needs an activity context.
     */
    private void jumpToNearby() {
        // jump to nearby places view
        Activity parent = getActivity();
        if (parent != null) {
            startActivity(NearbyDiscoveryGridActivity.newIntent(parent, mDiscovery.getPlace()));
        }
    }

    /**
     * A logged-out user is sent to the auth dialog, and the launch happens later in
     * completeAction.
     */
    private void addToList() {
        if (!AuthManager.get().isAuthenticated()) {
            mAttemptedAction = AuthManager.Action.ADD_TO_LIST;
            AuthManager.get().showAuthenticationDialog(AuthManager.Action.ADD_TO_LIST, getActivity());
        } else {
            launchAddToListActivity();
        }
    }

    private void launchAddToListActivity() {
        startActivity(AddToListActivity.newIntent(getActivity(), mDiscoveryId));
    }

    /**
     * Toggles on the server flag mDiscovery.isThanked(). Unthanking posts to unvote with no
     * listener and updates the local state without waiting. The count drops by one only when no
     * local thank was pending, because a pending local thank was never part of the server count.
     * For example, a server count of 5 that includes this user becomes 4. Thanking needs a login,
     * so a logged-out user goes through the auth dialog and completeAction.
     */
    private void thank() {
        Mint.leaveBreadcrumb("Thank clicked");
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        if (mDiscovery.isThanked()) {
            easyTracker.send(MapBuilder.createEvent(
                    "discovery", "unthank_attempt", mDiscoveryId, null).build());
            PostRequest thankRequest =
                    new PostRequest("/discoveries/" + mDiscovery.getId() + "/unvote.json");
            thankRequest.addStringParam("category", "thanks");
            RequestManager.executeHttpRequest(thankRequest, (AsyncHttpListener) null);

            easyTracker.send(MapBuilder.createEvent("discovery", "unthank", mDiscoveryId, null).build());
            mDiscovery.setThanked(false);
            if (!mHackedThank)
                mDiscovery.setThankCount(mDiscovery.getThankCount() - 1);
            mHackedThank = false;
            UserTag user = new UserTag(AuthManager.get().getDisplayName(), AuthManager.get().getUid());
            mDiscovery.removeThanker(user);
            OblelioApplication.log(TAG, "Unthanking discovery");
            renderButtons();
            renderStats();
        } else {
            easyTracker.send(MapBuilder.createEvent(
                    "discovery", "thank_attempt", mDiscoveryId, null).build());
            if (!AuthManager.get().isAuthenticated()) {
                mAttemptedAction = AuthManager.Action.THANK;
                AuthManager.get().showAuthenticationDialog(AuthManager.Action.THANK, getActivity());
            } else {
                finishThank();
            }
        }
        // A double tap marks only the thank it started.
        mThankIsDoubleTap = false;
    }

    /**
     * Posts the vote with no listener and updates the screen at once. The heart throbs, and a
     * toast appears after 600 ms. mHackedThank makes renderStats show one extra thank until a
     * reload.
     */
    private void finishThank() {
        PostRequest thankRequest =
                new PostRequest("/discoveries/" + mDiscovery.getId() + "/vote.json");
        thankRequest.addStringParam("category", "thanks");
        thankRequest.addStringParam("simple", "true");
        RequestManager.executeHttpRequest(thankRequest, (AsyncHttpListener) null);

        Animation throb = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.heart_throb);
        final ImageButton heart =
                (ImageButton) getView().findViewById(R.id.discovery_detail_thank_or_edit_button);
        heart.startAnimation(throb);
        new CountDownTimer(600, 600) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                ToastHelper.showSuccessToast("Thanked!");
            }
        }.start();
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.send(MapBuilder.createEvent("discovery", "thank", mDiscoveryId, null).build());
        mHackedThank = true;
        mDiscovery.setThanked(true);
        UserTag user = new UserTag(AuthManager.get().getDisplayName(), AuthManager.get().getUid());
        mDiscovery.addThanker(user);
        OblelioApplication.log(TAG, "Updating buttons in finishThank");
        renderButtons();
        renderStats();

        // Count how many times a thank has been done by this phone, for purposes of showing double tap tooltip
        SharedPreferences prefs =
                getActivity().getApplicationContext().getSharedPreferences(Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE);
        // The stored count is read before it is incremented. For example, the 6th thank on this
        // device reads 5, which meets the tooltip condition below, and so does the 16th.
        int thankCountOnDevice = prefs.getInt(Const.Preferences.THANK_COUNT, 0);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(Const.Preferences.THANK_COUNT, thankCountOnDevice + 1).apply();
        // If 5 or 15 thanks were done before this one and it wasn't a double tap, show tooltip
        if ((thankCountOnDevice == 5 || thankCountOnDevice == 15) && !mThankIsDoubleTap) {
            mToolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.tooltipRelativeLayout);
            mTooltip = new ToolTip()
                    .withColor(getResources().getColor(R.color.oblelio_green))
                    .withTextColor(Color.WHITE)
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                    .withText(getResources().getString(R.string.discovery_double_tap_tip));
            mTooltip.withTypeface(OblelioApplication.getDefaultFont());
            // The tooltip points at the thank button and is removed after 3.5 seconds by
            // collapseToolTipSpace.
            mToolTipView = mToolTipRelativeLayout.showToolTipForView(mTooltip, getView().findViewById(R.id.discovery_detail_thank_or_edit_button));
            mToolTipView.setOnToolTipViewClickedListener(this);
            new CountDownTimer(3500, 3500) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    collapseToolTipSpace();
                }
            }.start();
        }
    }

    /**
     * The edit screen's result comes back in onActivityResult under REVIEW_DISCOVERY.
     */
    private void edit() {
        Mint.leaveBreadcrumb("Edti clicked");
        // Start edit discovery activity.
        startActivityForResult(ReviewDiscoveryActivity.newEditIntent(getActivity(), mDiscovery), Const.Activity.Record.REVIEW_DISCOVERY);
    }

    /**
     * Like thanking and adding to lists, commenting records the action first so a successful login
     * can replay it.
     */
    private void comment() {
        // If the user is not logged in, show the authentication dialog
        if (!AuthManager.get().isAuthenticated()) {
            mAttemptedAction = AuthManager.Action.COMMENT;
            AuthManager.get().showAuthenticationDialog(AuthManager.Action.COMMENT, getActivity());
        } else {
            showCommentField();
        }
    }

    /**
     * Does nothing when no field is open or the trimmed text is empty, and in that case the field
     * stays. Otherwise it removes the field, posts the comment with version=3 and shows it
     * locally.
     */
    private void sendComment() {
        LinearLayout commentsBox = (LinearLayout) getView().findViewById(R.id.discovery_detail_comments_box);
        LinearLayout commentField = (LinearLayout) commentsBox.findViewById(R.id.comment_field);
        if (commentField != null) {
            MentionCompleteTextView commentText = (MentionCompleteTextView) commentField.findViewById(R.id.mention_comment_field);
            String comment = commentText.getText().toString();
            comment = comment.trim();
            if (comment.length() != 0) {
                // Every '@' position is collected. Each position is later matched against the
                // display names that can be mentioned.
                ArrayList<Integer> atIndices = new ArrayList<Integer>();
                for (int i = 0; i < comment.length(); i++)
                    if (comment.charAt(i) == '@')
                        atIndices.add(i);

                commentsBox.removeView(commentField);
                mShowingCommentField = false;
                PostRequest commentRequest = new PostRequest("/discoveries/" + mDiscoveryId + "/add_comment.json");
                commentRequest.addStringParam("version", "3");
                commentRequest.addStringParam("body", comment);
                ArrayList<User> mentionedUsers = new ArrayList<User>();
                if (atIndices.size() > 0) {
                    List<UserTag> mentionables = getMentionables();
                    // Matching breaks at the first name that fits, so this order decides which
                    // name wins when several match at the same '@'.
                    Collections.sort(mentionables, UserTag.LargerNameComparitor);
                    List<UserTag> mentioned = new ArrayList<UserTag>();
                    for (Integer i : atIndices) {
                        if (comment.length() > i + 1) {
                            for (UserTag userTag : mentionables) {
                                String name = userTag.getDisplayName();
                                // The length check keeps the substring in range. For example, in
                                // "hi @Ann" (length 7) the '@' is at 3 and "Ann" has length 3.
                                // Since 3+3 < 7, substring(4,7) is compared without case. A user
                                // already matched is not added twice.
                                if (name.length() + i < comment.length()
                                        && comment.substring(i + 1, i + 1 + name.length()).equalsIgnoreCase(name)
                                        && !mentioned.contains(userTag)) {
                                    mentioned.add(userTag);
                                    User mentionedUser = new User();
                                    mentionedUser.setDisplayName(userTag.getDisplayName());
                                    mentionedUser.setId(userTag.getId());
                                    mentionedUsers.add(mentionedUser);
                                    break;
                                }
                            }
                        }
                    }
                    if (mentioned.size() > 0) {
                        // The mentions are sent as a hand-built JSON array, with quote() escaping
                        // each name and id, for example [{"display_name": "Ann", "id":"12"}].
                        String mentionString = "[";
                        for (int i = 0; i < mentioned.size(); i++) {
                            UserTag user = mentioned.get(i);
                            mentionString += "{\"display_name\": " + JSONObject.quote(user.getDisplayName()) +
                                    ", \"id\":" + JSONObject.quote(user.getId()) + "}";
                            if (i + 1 < mentioned.size())
                                mentionString += ",";
                        }
                        mentionString += "]";
                        commentRequest.addStringParam("mentions", mentionString);
                    }
                }
                // The request has no listener. The local comment carries only the sender's display
                // name, the body and the mentioned users, and it stays until a reload returns the
                // same comment.
                hideSoftKeyboard();
                RequestManager.executeHttpRequest(commentRequest);
                AuthManager manager = AuthManager.get();
                User self = new User();
                self.setDisplayName(manager.getDisplayName());
                mHackedInComment = new Comment();
                mHackedInComment.setUser(self);
                mHackedInComment.setBody(comment);
                mHackedInComment.setMentions(mentionedUsers);
                renderComment(mHackedInComment);
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("discovery", "comment", mDiscoveryId, null).build());
            }
        }
    }

    /**
     * The comment box is made visible on every call, but the field is inflated only once. The
     * mention adapter is built from getMentionables at this moment. The field is added at the end
     * of the box, below the rendered comments.
     */
    private void showCommentField() {
        LinearLayout commentsBox = (LinearLayout) getView().findViewById(R.id.discovery_detail_comments_box);
        commentsBox.setVisibility(View.VISIBLE);
        if (!mShowingCommentField) {
            mShowingCommentField = true;
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View commentField = inflater.inflate(R.layout.comment_field, commentsBox, false);

            List<UserTag> users = getMentionables();
            final UserTagAdapter adapter =
                    new UserTagAdapter(getActivity(), R.layout.usertag_list_item, users);
            mCommentEditText = (MentionCompleteTextView) commentField.findViewById(R.id.mention_comment_field);
            mCommentEditText.setAdapter(adapter);
            mCommentEditText.requestFocus();
            mCommentEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_box));
            mCommentEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Simulate a tap on the text box
                    mCommentEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                    mCommentEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
                }
            }, 200);
            // Sets the window's soft input mode to always visible. The delayed synthetic touch on
            // the text box above runs 200 ms later.
            showSoftKeyboard();
            ImageView atButton = (ImageView) commentField.findViewById(R.id.at_mention_button);
            atButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Mint.leaveBreadcrumb("New mention clicked");
                    mCommentEditText.startNewMention();
                }
            });
            Button sendButton = (Button) commentField.findViewById(R.id.comment_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Mint.leaveBreadcrumb("Send comment clicked");
                    sendComment();
                }
            });
            commentsBox.addView(commentField);
        }
    }

    /**
     * An owner shares without their own name. For example, another user's post gives the body, a
     * line " - name @ place" and the web URL. The place name is also the subject.
     */
    private void share() {
        String s;
        if (mDiscovery.getUser().getId().equals(AuthManager.get().getUid())) {
            s = " - @ " + mDiscovery.getPlaceName();
        } else {
            s = " - " + mDiscovery.getUsername() + " @ " + mDiscovery.getPlaceName();
        }
        String shareText = mDiscovery.getBody() + "\n" + s + "\n" + mDiscovery.getWebURL();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mDiscovery.getPlaceName());
        startActivity(Intent.createChooser(shareIntent, "Share Discovery"));

    }

    /**
     * The geo URI uses 0,0 as its centre and queries the photo's latitude and longitude. With no
     * map app installed, startActivity throws and an error toast is shown instead.
     */
    private void openMap() {
        Uri mapUri;
        try {
            mapUri = Uri.parse("geo:0,0?q=" + mDiscovery.getPhotoLat() + "," + mDiscovery.getPhotoLng());
            startActivity(new Intent(Intent.ACTION_VIEW, mapUri));
        } catch (ActivityNotFoundException e) {
            OblelioApplication.logError(TAG, "Error loading map for discovery: " + mDiscoveryId);
            ToastHelper.showErrorToast("Sorry we couldn't load the map.");
        }

    }

    /**
     * mNeedsToLoad is cleared before parsing, so a failed response is not refetched on the next
     * resume. Views are touched only while the fragment is visible. A successful parse while
     * hidden updates mDiscovery without redrawing.
     */
    private final RequestManager.RequestListener mDetailRequestListener = new RequestManager.RequestListener() {
        @Override
        public void onHttpResponse(Response response, Object data) {
            mNeedsToLoad = false;
            if (parseDiscoveryResponse((JSONObject) response.getProcessedResponse())) {
                if (isVisible()) {
                    ImageView spinner = (ImageView) getView().findViewById(R.id.discovery_detail_loading_spinner);
                    spinner.clearAnimation();
                    spinner.setVisibility(View.GONE);
                    render();
                }
            }
        }
    };

    /**
     * A successful login replays the saved action. A successful edit that reports the discovery
     * deleted passes the same result to the host activity and closes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == Const.Activity.AUTH_LOGIN_ACTION) {
            completeAction();
        } else if (requestCode == Const.Activity.Record.REVIEW_DISCOVERY && resultCode == Activity.RESULT_OK) {
            // Returning from editing the discovery
            if (data != null) {
                boolean isDeleted = data.getBooleanExtra("discovery_deleted", false);
                if (isDeleted) {
                    // Discovery deleted, kill the activity
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Because thank() toggles, a double tap on an already thanked discovery unthanks it.
     */
    public void onDoubleTap() {
        mThankIsDoubleTap = true;
        thank();
    }

    /**
     * The tooltip is only dismissed by the timer in finishThank. A click on it does nothing.
     */
    public void onToolTipViewClicked(ToolTipView toolTipView) {
    }

    /**
     * Called by the 3.5 second timer started when the tooltip is shown.
     */
    public void collapseToolTipSpace() {
        mToolTipView.remove();
    }

    /**
     * A new id always marks the data as stale. Callers that already hold the discovery clear the
     * flag afterwards.
     */
    private void setDiscoveryId(String discoveryId) {
        mDiscoveryId = discoveryId;
        mNeedsToLoad = true;
    }

    /**
     * Runs only after a RESULT_OK login. COMMENT, THANK and ADD_TO_LIST continue where the
     * logged-out attempt stopped, and any other value is logged.
     */
    private void completeAction() {
        OblelioApplication.log(TAG, "Completing action");
        AuthManager.Action action = mAttemptedAction;
        switch (action) {
            case COMMENT:
                showCommentField();
                break;
            case THANK:
                finishThank();
                break;
            case ADD_TO_LIST:
                launchAddToListActivity();
                break;
            default:
                OblelioApplication.logError(TAG, "Unhandled Action type when completing: " + action);
                break;
        }
    }

    /**
     * Order: the discovery owner (unless that is the current user), then followed users, then
     * commenters from the full list or, if that list is empty, the top comments. The LinkedHashSet
     * drops duplicates by UserTag equality and keeps the first occurrence's position.
     */
    private List<UserTag> getMentionables() {
        ArrayList<UserTag> users = new ArrayList<UserTag>();
        if (mDiscovery != null && AuthManager.get().isAuthenticated() && mDiscovery.getUserId() != null) {
            if (!mDiscovery.getUserId().equalsIgnoreCase(AuthManager.get().getUid())) {
                UserTag owner = new UserTag(mDiscovery.getUser().getDisplayName(),
                        mDiscovery.getUser().getId());
                users.add(owner);
            }
        }
        users.addAll(AuthManager.get().getFollowingList());
        List<Comment> comments = mDiscovery.getComments();
        if (comments.size() == 0)
            comments = mDiscovery.getTopComments();
        for (Comment comment : comments) {
            UserTag commenter = new UserTag(comment.getUser().getDisplayName(), comment.getUser().getId());
            users.add(commenter);
        }
        LinkedHashSet<UserTag> lhs = new LinkedHashSet<UserTag>();
        lhs.addAll(users);
        users.clear();
        users.addAll(lhs);
        return users;
    }

    /**
     * The user id is captured when render() runs, so the listener opens that user's detail screen.
     */
    private class UserClickListener implements View.OnClickListener {
        private String mUserId;

        public UserClickListener(String userId) {
            mUserId = userId;
        }

        @Override
        public void onClick(View v) {
            Mint.leaveBreadcrumb("User info clicked");
            startActivity(UserDetailActivity.newIntent(getActivity(), mUserId));
        }
    }

    /**
     * Sets the window's soft input mode to always visible with pan adjustment.
     */
    private void showSoftKeyboard() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Switches the mode to hidden and also asks the input method to hide using the comment field's
     * window token. That second step is skipped if no field was ever shown.
     */
    private void hideSoftKeyboard() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && mCommentEditText != null)
            imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
    }

    /**
     * Paging is turned off while the hint is shown. The first touch on the hint hides it, turns
     * paging back on and consumes the event.
     */
    private void showSwipeHint() {
        final DiscoveryPagerActivity parent = (DiscoveryPagerActivity) getActivity();
        parent.setPagingEnabled(false);
        final ImageView swipeHint = (ImageView) getView().findViewById(R.id.discovery_detail_swipe_hint);
        swipeHint.setVisibility(View.VISIBLE);
        swipeHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeHint.setVisibility(View.GONE);
                parent.setPagingEnabled(true);
                return true;
            }
        });
    }
}
