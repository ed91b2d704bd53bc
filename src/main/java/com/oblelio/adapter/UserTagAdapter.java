/*
 * Supplies user-tag suggestions through a prefix Filter, showing each tag with its name and small
 * photo. mUserTags holds the full set copied at construction, while the adapter's own list is
 * replaced on every filter pass. performFiltering keeps tags whose display name starts with the
 * typed text, ignoring case, and publishResults swaps them in, falling back to the full set when
 * nothing matches or no text is given.
 */
package com.oblelio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.UserTag;
import com.oblelio.view.AsyncUserImageView;

import java.util.ArrayList;
import java.util.List;

public class UserTagAdapter extends ArrayAdapter<UserTag> {
    List<UserTag> mUserTags;
    private LayoutInflater layoutInflater;

    public UserTagAdapter(Context context, int textViewResourceId, List<UserTag> userTags) {
        super(context, textViewResourceId, userTags);
        // Copied so the full set survives publishResults, which clears the adapter's own list on
        // every pass.
        mUserTags = new ArrayList<UserTag>(userTags.size());
        mUserTags.addAll(userTags);

        layoutInflater = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.usertag_list_item, null);
        }

        // Reads from the filtered list the adapter currently holds, not from mUserTags.
        UserTag userTag = this.getItem(position);

        TextView displayName = (TextView) view.findViewById(R.id.usertag_display_name);

        displayName.setTypeface(OblelioApplication.getDefaultFontBold());
        displayName.setText(userTag.getDisplayName());

        AsyncUserImageView image = (AsyncUserImageView) view.findViewById(R.id.usertag_image);
        image.loadImage(userTag.getSmallPhotoURL());

        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private Filter mFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            UserTag userTag = (UserTag) resultValue;
            return userTag.getDisplayName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null constraint leaves count 0 and values null, which publishResults treats as
            // "show everything".
            if (constraint != null) {
                ArrayList<UserTag> suggestions = new ArrayList<UserTag>();

                // Prefix match ignoring case: with tags "Ana", "andre" and "Bo", typing "an" keeps
                // "Ana" and "andre".
                for (UserTag userTag : mUserTags) {
                    if (userTag.getDisplayName().toLowerCase()
                        .startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(userTag);
                    }
                }

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            if (results != null && results.count > 0) {
                // values is the ArrayList built in performFiltering whenever count is above 0.
                addAll((ArrayList<UserTag>) results.values);
            } else {
                // No match restores the full set, e.g. typing "zz" shows every tag rather than an
                // empty list.
                addAll(mUserTags);
            }
            notifyDataSetChanged();
        }
    };
}
