/*
 * Binds suggested-user rows with a thumbnail, name, hometown, a bio capped at 300 characters, up
 * to three preview photos, and a follow button. Tapping a preview photo opens the user's profile.
 * When the user is not signed in, the follow button shows a sign-in dialog instead. When signed
 * in, it flips the button's look, adjusts mFollowedCount, flips the user's following flag, and
 * posts follow or unfollow with no response listener. Both the button's look and its listener are
 * reset on every bind, so recycled rows reflect the current user.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.model.User;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.AsyncUserImageView;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersListAdapter extends ArrayAdapter<User> {

    private final List<User> mItems;
    /**
     * The constructor casts ctx, so the adapter must be created with an Activity.
     */
    private final Activity mParent;
    /**
     * This is a net count of follow-button taps while signed in: plus one for each Follow and
     * minus one for each unfollow, starting from 0. It goes negative if someone who was already
     * being followed is unfollowed. For example, one tap on such a row gives -1.
     */
    private int mFollowedCount;

    public SuggestedUsersListAdapter(Context ctx, int viewResourceId, List<User> newItems) {
        super(ctx, viewResourceId, newItems);
        this.mItems = newItems;
        this.mParent = (Activity) ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.suggested_user_list_item, null);
        }

        final User user = mItems.get(position);

        AsyncUserImageView userPhoto = (AsyncUserImageView) v.findViewById(R.id.suggested_user_image);
        userPhoto.loadImage(user, AsyncUserImageView.Size.THUMBNAIL);

        TextView name = (TextView) v.findViewById(R.id.suggested_user_name);
        name.setTypeface(OblelioApplication.getDefaultFontBold());
        name.setText(user.getDisplayName());

        TextView location = (TextView) v.findViewById(R.id.suggested_user_location);
        location.setTypeface(OblelioApplication.getDefaultFontBold());
        location.setText(user.getHometown());

        TextView bio = (TextView) v.findViewById(R.id.suggested_user_bio);
        bio.setTypeface(OblelioApplication.getDefaultFont());

        // For example, a bio of 450 characters is shown as its first 300 characters plus "...",
        // which makes 303. A bio of exactly 300 characters is shown whole.
        if (user.getBio().length() > 300) {
            bio.setText(user.getBio().substring(0, 300) + "...");
        } else {
            bio.setText(user.getBio());
        }

        // Each of the three slots checks the list size before reading its index. URLs beyond the
        // third are ignored.
        ArrayList<String> photoUrls = user.getPreviewPhotoURLs();

        // One listener is shared by all three preview photos, and each opens the same user's
        // detail screen.
        View.OnClickListener photoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.startActivity(UserDetailActivity.newIntent(mParent, user.getId()));
            }
        };

        AsyncDiscoveryImageView photo1 = (AsyncDiscoveryImageView) v.findViewById(R.id.suggested_user_photo_one);
        if (photoUrls.size() > 0) {
            photo1.setVisibility(View.VISIBLE);
            photo1.loadImage(photoUrls.get(0), AsyncDiscoveryImageView.ImagePlacement.SUGGESTED_USERS_PREVIEW);
            photo1.setOnClickListener(photoListener);
        } else {
            photo1.setVisibility(View.GONE);
        }

        AsyncDiscoveryImageView photo2 = (AsyncDiscoveryImageView) v.findViewById(R.id.suggested_user_photo_two);
        if (photoUrls.size() > 1) {
            photo2.setVisibility(View.VISIBLE);
            photo2.loadImage(photoUrls.get(1), AsyncDiscoveryImageView.ImagePlacement.SUGGESTED_USERS_PREVIEW);
            photo2.setOnClickListener(photoListener);
        } else {
            photo2.setVisibility(View.GONE);
        }

        AsyncDiscoveryImageView photo3 = (AsyncDiscoveryImageView) v.findViewById(R.id.suggested_user_photo_three);
        if (photoUrls.size() > 2) {
            photo3.setVisibility(View.VISIBLE);
            photo3.loadImage(photoUrls.get(2), AsyncDiscoveryImageView.ImagePlacement.SUGGESTED_USERS_PREVIEW);
            photo3.setOnClickListener(photoListener);
        } else {
            photo3.setVisibility(View.GONE);
        }

        Button followButton = (Button) v.findViewById(R.id.suggested_user_follow_button);
        followButton.setTypeface(OblelioApplication.getDefaultFontBold());
        followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!AuthManager.get().isAuthenticated()) {
                    showAuthenticationDialog();
                } else {
                    Button button = (Button) v;

                    // The button's label decides its new look and the counter. The user's
                    // isFollowing flag decides which request is sent. Both are set from
                    // isFollowing at bind time below, so they start out matching.
                    if ("Follow".equals(button.getText())) {
                        button.setText("Following");
                        button.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray));
                        button.setTextColor(getContext().getResources().getColor(R.color.oblelio_button_text));
                        mFollowedCount++;
                    } else {
                        button.setText("Follow");
                        button.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_default));
                        button.setTextColor(Color.WHITE);
                        mFollowedCount--;
                    }

                    PostRequest toggleRequest;

                    // The flag is flipped before the request is sent, and nothing restores it if
                    // the POST fails.
                    if (user.isFollowing()) {
                        user.setFollowing(false);
                        toggleRequest = new PostRequest("/users/" + user.getId() + "/unfollow.json");
                    } else {
                        user.setFollowing(true);
                        toggleRequest = new PostRequest("/users/" + user.getId() + "/follow.json");

                    }
                    // Passing a null listener means the reply is not handled here.
                    RequestManager.executeHttpRequest(toggleRequest, (AsyncHttpListener) null);
                }
            }
        });

        // The look is set after the listener is attached, on every bind. A recycled button
        // therefore shows this user's state.
        if (user.isFollowing()) {
            followButton.setText("Following");
            followButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray));
            followButton.setTextColor(getContext().getResources().getColor(R.color.oblelio_button_text));
        } else {
            followButton.setText("Follow");
            followButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_default));
            followButton.setTextColor(Color.WHITE);
        }

        return v;

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public int getFollowedCount() {
        return mFollowedCount;
    }

    public void showAuthenticationDialog() {

        // Built on the parent Activity with THEME_TRADITIONAL. Sign in opens SignupActivity, and
        // Cancel cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mParent, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(mParent.getResources().getString(R.string.sign_in));
        builder.setMessage(mParent.getResources().getString(R.string.sign_in_to_follow));
        builder.setPositiveButton(mParent.getResources().getString(R.string.sign_in),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent authIntent = new Intent(mParent, SignupActivity.class);
                        mParent.startActivity(authIntent);
                    }
                });
        builder.setNegativeButton(mParent.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
