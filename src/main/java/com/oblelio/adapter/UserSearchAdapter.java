/*
 * Binds a fixed list of users to rows with a photo, a name and a follow toggle, with no paging.
 * getView reads users straight from the list given to the constructor, restyles recycled rows from
 * each user's isFollowing flag and hides the toggle on the signed-in user's own row. A tap goes
 * through AuthManager.ensureAuthenticated with the FOLLOW action and the parent activity; only
 * when that returns true is the button restyled, the user's flag flipped and a follow or unfollow
 * POST sent.
 */
package com.oblelio.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.User;
import com.oblelio.net.PostRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.view.AsyncUserImageView;

import java.util.List;

public class UserSearchAdapter extends ArrayAdapter<User> {

    /**
     * The constructor's list itself; getView indexes it directly instead of calling getItem.
     */
    private List<User> items;
    private LayoutInflater layoutInflator;
    /**
     * Handed to ensureAuthenticated on each follow tap.
     */
    private Activity parentActivity;
    
    public UserSearchAdapter(Activity act, int textViewResourceId, List<User> objects) {
      super(act, textViewResourceId, objects);
      items = objects;
      parentActivity = act;
      layoutInflator = (LayoutInflater) getContext().getSystemService(
    	      Context.LAYOUT_INFLATER_SERVICE);
    
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, 
            android.view.ViewGroup parent) 
    {
      // A recycled row keeps the previous user's look, so the branches below set visibility, text,
      // background and color again.
      ViewGroup view = (ViewGroup) convertView;

      if (view == null) {
        view = (ViewGroup) layoutInflator.inflate(R.layout.user_search_list_item, null);
      }

      final User user = items.get(position);
      if (user != null) {
        AsyncUserImageView image = (AsyncUserImageView) view.findViewById(R.id.user_search_list_item_image);
        TextView name = (TextView) view.findViewById(R.id.user_search_list_item_name);
        final Button followButton = (Button) view.findViewById(R.id.user_search_list_item_follow_button);

        followButton.setTypeface(OblelioApplication.getDefaultFontBold());
        
        image.loadImage(user, AsyncUserImageView.Size.THUMBNAIL);

        name.setText(user.getDisplayName());
        name.setTypeface(OblelioApplication.getDefaultFontBold());
        
        // The signed-in user's own row hides the toggle; INVISIBLE keeps its space in the layout.
        if ((AuthManager.get().isAuthenticated() && AuthManager.get().getUid().equals(user.getId()))) {
            followButton.setVisibility(View.INVISIBLE);
        } else {
            // The label doubles as state: the click handler compares it with "Follow", so these
            // strings must match.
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
            // A new listener replaces the one left on a recycled row, so the captured user and
            // button belong to this bind.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this returns false nothing on the row or the user changes; what happens
                    // instead is left to AuthManager.
                    if (AuthManager.get().ensureAuthenticated(AuthManager.Action.FOLLOW, parentActivity)) {
                        Button button = (Button) v;
                        // Restyle follows the button's label, while the endpoint follows
                        // isFollowing before the flip; e.g. a followed user becomes "Follow",
                        // setFollowing(false) and a POST to /users/<id>/unfollow.json.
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
                        // Sent with no listener, so the response is not handled here and the
                        // change shown on the row stays.
                        RequestManager.executeHttpRequest(toggleRequest);
                    }
                }
            });
        }

      return view;
    }

  }
