/*
 * Shows users as rows with a photo, a name and a follow toggle, and pages the list in from the
 * endpoint held by the endless base adapter. getView asks the base class to load more as rows near
 * the end are drawn; the base class then calls loadItems with a page size (50 here) and an offset,
 * which sends a GET and hands the offset along as request data so onHttpResponse gets it back.
 * onHttpResponse clears the list for offset 0, appends the parsed users, marks the list complete
 * when a page comes back short, and ends the loading state on both its error and success paths. A
 * follow tap while signed out stores that row's button and user and shows a sign-in dialog;
 * finishFollow later completes that stored follow.
 */
package com.oblelio.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.model.User;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.AsyncUserImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends OblelioEndlessListAdapter implements AsyncHttpListener {
    private LayoutInflater mLayoutInflator;
    private Activity mActivity;
    /**
     * The button and user from the last follow tap made while signed out; finishFollow reads both,
     * and both stay null until such a tap happens.
     */
    private Button mPendingFollowButton;
    private User mPendingFollowUser;

    private final static String TAG = UserListAdapter.class.getSimpleName();

    /**
     * Starts with an empty list shared with the base adapter, so users only arrive through
     * loadItems responses; the page size is raised from the base default of 25 to 50.
     */
    public UserListAdapter(Activity activity, String endpoint) {
        super(activity, endpoint, new ArrayList<User>());
        mActivity = activity;

        mLayoutInflator = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        setPageSize(50);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Paging is checked before binding: the base loadMore(position) fires only when position
        // equals getCount() - 2, so with 50 users drawing row 48 requests offset 50, unless all
        // items are loaded, the base maximum is reached or a load is already running.
        this.loadMore(position);

        // A recycled row keeps the look of the user it last showed, so each branch below sets
        // visibility, text, background and color again.
        ViewGroup view = (ViewGroup) convertView;

        if (view == null) {
            view = (ViewGroup) mLayoutInflator.inflate(R.layout.user_search_list_item, null);
        }

        final User user = (User) getItem(position);

        if (user != null) {
            final AsyncUserImageView image = (AsyncUserImageView) view.findViewById(R.id.user_search_list_item_image);
            TextView name = (TextView) view.findViewById(R.id.user_search_list_item_name);
            final Button followButton = (Button) view.findViewById(R.id.user_search_list_item_follow_button);

            followButton.setTypeface(OblelioApplication.getDefaultFontBold());

            image.loadImage(user, AsyncUserImageView.Size.THUMBNAIL);

            name.setText(user.getDisplayName());
            name.setTypeface(OblelioApplication.getDefaultFontBold());

            // The signed-in user's own row hides the toggle; INVISIBLE keeps its space so the row
            // layout does not shift.
            if ((AuthManager.get().isAuthenticated() && AuthManager.get().getUid().equals(user.getId()))) {
                followButton.setVisibility(View.INVISIBLE);
            } else {
                // The label doubles as state: the click handler compares it with "Follow" to
                // choose the restyle, so these strings must match the one checked there.
                if (user.isFollowing()){
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setText("Following");
                    followButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray));
                    followButton.setTextColor(getContext().getResources().getColor(R.color.oblelio_button_text)); 
                } else if (!user.isFollowing()) { 
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setText("Follow");
                    followButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_default));
                    followButton.setTextColor(Color.WHITE); 
                }
                
            }
            /*
             * Keeps the follow button from taking focus away from the row.
             */
            view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // A fresh listener is set on every bind, replacing the one left on a recycled row, so
            // the captured user and button belong to this bind.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed out: nothing is sent here; the row is remembered for finishFollow and
                    // the user is asked to sign in.
                    if (!AuthManager.get().isAuthenticated()) {
                        mPendingFollowButton = followButton;
                        mPendingFollowUser = user;
                        showAuthenticationDialog();
                    } else {

                        // The restyle follows the button's current label, then the model flag is
                        // flipped and the endpoint chosen from isFollowing as it was before the
                        // tap; e.g. a user not yet followed gets "Following", setFollowing(true)
                        // and a POST to /users/<id>/follow.json.
                        Button button = (Button) v;
                        if ("Follow".equals(button.getText())) {
                            button.setText("Following");
                            button.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray));
                            button.setTextColor(getContext().getResources().getColor(R.color.oblelio_button_text)); 
                        } else {
                            button.setText("Follow");
                            button.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_default));
                            button.setTextColor(Color.WHITE); 
                        }

                        PostRequest toggleRequest;
                        if (user.isFollowing()) {
                            user.setFollowing(false);
                            toggleRequest = new PostRequest("/users/" + user.getId() + "/unfollow.json");
                        } else {
                            user.setFollowing(true);
                            toggleRequest = new PostRequest("/users/" + user.getId() + "/follow.json");
                        }
                        // No listener is passed, so nothing here reacts to the response; button
                        // and model were already changed before the request is sent.
                        RequestManager.executeHttpRequest(toggleRequest, (AsyncHttpListener) null);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Calls made while a load is running are dropped, so repeated triggers while scrolling don't
     * stack requests; beginLoading sets the flag isLoading reads, and onHttpResponse clears it
     * through endLoading.
     */
    @Override
    protected void loadItems(Integer pageSize, Integer offset) {
        if (!isLoading()) {
            this.beginLoading();

            GetRequest userRequest = new GetRequest(this.getEndpoint());

            // Offset and limit go out as query parameters, and the offset also rides along as the
            // request data so the response handler knows which page returned.
            userRequest.setParam("offset", offset.toString());
            userRequest.setParam("limit", pageSize.toString());

            // load the users
            RequestManager.executeHttpRequest(userRequest, this, offset);
            
            OblelioApplication.log(TAG, "loadItems req => " + userRequest.getIdentifier());
        }
    }

    /**
     * data is the Integer offset passed to executeHttpRequest in loadItems.
     */
    @Override
    public void onHttpResponse(Response res, Object data) {

        // fetch any required info out of the request
        Integer offset = (Integer) data;

        if (res.hasError()) {
            OblelioApplication.log(TAG, "Unable to load discoveries from endpoint: " + this.getEndpoint());
            OblelioApplication.log(TAG, "Reason: " + res.getErr().logMessage());
            ToastHelper.showConnectionErrorToast();
            
            /* reset the loading flag */
            this.endLoading();
        } else {
            JSONObject json = (JSONObject) res.getProcessedResponse();
            
            // When the server status check fails nothing is cleared or added, but loading still
            // ends and the list is redrawn below.
            if (JSONUtil.isServerOk(json)) {
                // Offset 0 means a first page or refresh: old rows are dropped and allItemsLoaded
                // reset so paging can run again for the new results.
                if (offset == 0) {
                    // clear the existing data when creating a new query
                    this.clear();
                    setAllItemsLoaded(false);
                }
                try {
                    JSONObject resultsJSON = json.getJSONObject("results");
                    ArrayList<User> usersArray = User.parseUsers(resultsJSON
                        .getJSONArray("users"));

                    // store loaded users
                    this.addAll(usersArray);

                    // A short page marks the end: with a page size of 50, 30 users sets
                    // allItemsLoaded and the base loadMore stops; exactly 50 leaves it false, so
                    // the next trigger makes one more request.
                    if (usersArray.size() < this.getPageSize()) {
                        this.setAllItemsLoaded(true);
                    }
                } catch (JSONException e) {
                    // A parse failure adds nothing from this page and leaves allItemsLoaded as it
                    // was; loading still ends below.
                    OblelioApplication.log(TAG, "Error parsing discoveries from endpoint "
                        + this.getEndpoint() + " => " + e.toString());
                    e.printStackTrace();
                }
            }

            /* reset the loading flag */
            this.endLoading();
            this.notifyDataSetChanged();
        }

    }
    
    /**
     * Sign-in starts SignupActivity for a result with request code 0 through the hosting activity,
     * so the result goes to that activity rather than to this adapter; cancel only dismisses the
     * dialog.
     */
    public void showAuthenticationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_TRADITIONAL);

        builder.setTitle(mActivity.getResources().getString(R.string.sign_in));
        builder.setMessage(mActivity.getResources().getString(R.string.sign_in_to_follow));
        builder.setPositiveButton(mActivity.getResources().getString(R.string.sign_in),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent authIntent = new Intent(mActivity, SignupActivity.class);
                    mActivity.startActivityForResult(authIntent, 0);
                }
            });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();

        alert.show();

    }
    
    /**
     * Always marks the stored user as followed and posts a follow, never an unfollow, whatever the
     * button showed; it needs a prior signed-out tap because both pending fields start null.
     */
    public void finishFollow() {
        mPendingFollowButton.setText("Following");
        mPendingFollowButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray));
        mPendingFollowButton.setTextColor(getContext().getResources().getColor(R.color.oblelio_button_text)); 
        mPendingFollowUser.setFollowing(true);

        PostRequest toggleRequest;
        toggleRequest = new PostRequest("/users/" + mPendingFollowUser.getId() + "/follow.json");
        RequestManager.executeHttpRequest(toggleRequest, (AsyncHttpListener) null);
    }
}
