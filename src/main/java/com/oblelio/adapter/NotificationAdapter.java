/*
 * Binds notification rows into a list. Each row gets a background that shows read or unread, a
 * description, an optional body, a relative date, and up to three interactive parts. If the
 * notification has a discovery, its photo opens the discovery detail screen. A user-education
 * notification makes the whole row open its URL. Any other notification shows a follow checkbox,
 * which is seeded from AuthManager's following list and asks for confirmation before unfollowing.
 * The sender's photo opens their profile, unless the sender is the signed-in user. Every click
 * sends an analytics event, and followUser and unfollowUser update local state as soon as the POST
 * is handed off, without checking the response.
 */
package com.oblelio.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.DiscoveryDetailActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.Notification;
import com.oblelio.model.User;
import com.oblelio.model.UserTag;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.AsyncUserImageView;
import com.oblelio.view.LinkedTextView;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    /**
     * This is the same list reference given to the ArrayAdapter superclass. getView and getCount
     * read it directly.
     */
    private final List<Notification> items;

    public NotificationAdapter(Context ctx, int viewResourceId, List<Notification> newItems) {
        super(ctx, viewResourceId, newItems);
        items = newItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated with no parent. Recycled views skip this step.
            v = vi.inflate(R.layout.notification_list_item, null);
        }

        final Notification notification = items.get(position);

        // If we haven't read the notification yet, show it as such.
        if (!notification.isRead()) {
            // Both branches set a color, so a recycled view never keeps the read state of the
            // notification it showed before.
            v.setBackgroundColor(getContext().getResources().getColor(R.color.oblelio_notifications_unread));
        } else {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.oblelio_background_white));
        }

        /* Fixes bug with recycling previous views associated click events */
        v.setOnClickListener(null);

        AsyncDiscoveryImageView discoveryPhoto = (AsyncDiscoveryImageView) v.findViewById(R.id.notification_photo);
        AsyncUserImageView userPhoto = (AsyncUserImageView) v.findViewById(R.id.notification_user_photo);
        LinkedTextView description = (LinkedTextView) v.findViewById(R.id.notification_description);
        final CheckBox followButton = (CheckBox) v.findViewById(R.id.notification_follow_button);

        final TextView body = (TextView) v.findViewById(R.id.notification_body);
        TextView date = (TextView) v.findViewById(R.id.notification_date);

        description.setTypeface(OblelioApplication.getDefaultFont());
        body.setTypeface(OblelioApplication.getDefaultFont());
        date.setTypeface(OblelioApplication.getDefaultFontBold());

        // LinkedTextView is given the whole notification rather than a string.
        description.setText(notification);

        // The body is hidden when it is null, empty, or the literal text "null". The null check
        // comes first, so length() is never called on a null body.
        if ((notification.getBody() == null) || ("null".equals(notification.getBody())) ||
                (notification.getBody().length() == 0)) {

            body.setVisibility(View.GONE);
        } else {
            // New-discovery notifications for super-followed users never show their body, even
            // when one is present.
            if (notification.getType() == Notification.NotificationType.SUPERFOLLOW_NEW_DISCOVERY) {
                body.setVisibility(View.GONE);
            } else {
                body.setVisibility(View.VISIBLE);
                body.setText(notification.getBody());
            }
        }

        date.setText(notification.getCreatedAtRelative());

        if (notification.getDiscovery() != null) {
            discoveryPhoto.setVisibility(View.VISIBLE);
            // Only notifications that have a discovery get the discovery image. The follow
            // checkbox is removed from the layout for them.
            discoveryPhoto.loadImage(notification.getDiscovery(), AsyncDiscoveryImageView.ImagePlacement.NOTIFICATION);

            discoveryPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The same notifications/notification_clicked event, labelled with the
                    // notification type, is sent from each of the three click paths in this
                    // method.
                    EasyTracker easyTracker = EasyTracker.getInstance(getContext());
                    easyTracker.send(MapBuilder.createEvent("notifications", "notification_clicked",
                            String.valueOf(notification.getType()), null).build());
                    // The adapter's context must be an Activity. Otherwise this cast, and the
                    // matching one for the user photo, throws.
                    getContext().startActivity(
                            DiscoveryDetailActivity.newIntent(((Activity) getContext()),
                                    notification.getDiscovery().getId()));
                }
            });

            followButton.setVisibility(View.GONE);

        } else {
            discoveryPhoto.setVisibility(View.GONE);
            // For education notifications, INVISIBLE keeps the checkbox's space in the layout
            // without showing it. This is the only branch that makes the whole row clickable;
            // every other branch leaves the null listener set above.
            if (notification.getType() == Notification.NotificationType.USER_EDUCATION) {
                followButton.setVisibility(View.INVISIBLE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyTracker easyTracker = EasyTracker.getInstance(getContext());
                        easyTracker.send(MapBuilder.createEvent("notifications", "notification_clicked",
                                String.valueOf(notification.getType()), null).build());
                        // When the URL is null, the click still logs the analytics event but opens
                        // nothing.
                        if (notification.getUrl() != null) {
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(notification.getUrl()));
                            getContext().startActivity(urlIntent);
                        }

                    }
                });
            } else {
                // In this branch the notification is expected to have a user, because
                // getUser().getTag() is called with no null check.
                followButton.setVisibility(View.VISIBLE);

                final User user = notification.getUser();
                UserTag tag = user.getTag();
                List<UserTag> followingList = AuthManager.get().getFollowingList();
                // Whether the user is followed is decided by whether the user's tag is in
                // AuthManager's following list, so it depends on how UserTag defines equality.
                boolean following = followingList.contains(tag);

                // The checked state is set on every bind, so a recycled checkbox shows the current
                // user's state and not a previous row's.
                followButton.setChecked(following);
                followButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // By the time OnClickListener runs, a CheckBox has already toggled itself.
                        // So checked means the user just ticked it, and unchecked means they
                        // cleared it.
                        boolean checked = followButton.isChecked();
                        if (checked) {
                            followUser(user);
                        } else {
                            // Unfollowing asks for confirmation. Only "Yes" sends the request;
                            // "No" or dismissing puts the toggle back on.
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Unfollow " + user.getDisplayName())
                                    .setMessage("Are you sure?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Unfollow runs only from the positive button. The box
                                            // stays cleared, which matches the new state.
                                            unfollowUser(user);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            followButton.setChecked(true);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            followButton.setChecked(true);
                                        }
                                    }).show();
                        }
                    }
                });
            }
        }

        // Compare ids by value so the current user's own photo is hidden
        if ((notification.getUser() != null)
                && !String.valueOf(notification.getUser().getId()).equals(String.valueOf(AuthManager.get().getUid()))) {
            // Both the photo and its click target come from notification.getUser(), which is read
            // again when the click happens rather than captured at bind time.
            userPhoto.setVisibility(View.VISIBLE);
            userPhoto.loadImage(notification.getUser(), AsyncUserImageView.Size.LARGE);
            userPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyTracker easyTracker = EasyTracker.getInstance(getContext());
                    easyTracker.send(MapBuilder.createEvent("notifications", "notification_clicked",
                            String.valueOf(notification.getType()), null).build());
                    getContext().startActivity(
                            UserDetailActivity.newIntent(((Activity) getContext()), notification.getUser().getId()));

                }
            });
        } else {
            userPhoto.setVisibility(View.GONE);
        }

        return v;

    }

    @Override
    public int getCount() {
        // The count comes from the shared list, so it always matches the positions getView reads.
        return items.size();
    }

    /**
     * The POST is handed to RequestManager with no listener. The analytics follow event, the
     * success toast, the user's following flag and AuthManager's addFollower all run straight
     * after, whatever the server replies.
     */
    private void followUser(User user) {
        PostRequest followRequest = new PostRequest("/users/" + user.getId() + "/follow.json");
        RequestManager.executeHttpRequest(followRequest);
        EasyTracker easyTracker = EasyTracker.getInstance(getContext());
        easyTracker.send(MapBuilder.createEvent("user", "follow", user.getId(), null).build());
        ToastHelper.showSuccessToast("You are now following " + user.getDisplayName());
        user.setFollowing(true);
        AuthManager.get().addFollower(user);
    }

    /**
     * This mirrors followUser, but it sends no analytics event and updates AuthManager through
     * removeFollower.
     */
    private void unfollowUser(User user) {
        PostRequest unfollowRequest = new PostRequest("/users/" + user.getId() + "/unfollow.json");
        RequestManager.executeHttpRequest(unfollowRequest);
        ToastHelper.showSuccessToast("You are no longer following " + user.getDisplayName());
        user.setFollowing(false);
        AuthManager.get().removeFollower(user);
    }
}
