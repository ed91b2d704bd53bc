/*
 * Binds Place rows into a layout whose root LinearLayout holds a name TextView at index 0 and a
 * detail TextView at index 1. Normal places show their name and long name. The place whose ID
 * equals PLACE_USER_GENERATED is shown as a prompt to add its name as a new place. A single
 * selected position, which starts at -1, gets a gray background. Every row, including the selected
 * one, reports as enabled.
 */
package com.oblelio.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.Place;

import java.util.List;

public class PlaceListAdapter extends ArrayAdapter<Place> {

    private final Context mContext;
    private final List<Place> places;
    private final LayoutInflater layoutInflator;
    /**
     * The value -1 matches no position, so at first no row is highlighted.
     */
    private int selectedIndex;

    public PlaceListAdapter(Context ctx, int viewResourceId, List<Place> items) {
        super(ctx, viewResourceId, items);
        this.places = items;
        mContext = ctx;
        selectedIndex = -1;
        layoutInflator = (LayoutInflater)this.getContext()
			       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {

            view = layoutInflator.inflate(R.layout.places_list_item, null);
        }

        Place place = places.get(position);

        // The inflated root must be a LinearLayout whose first two children are TextViews, because
        // the cast and the getChildAt indexes rely on that structure.
        LinearLayout linearView = (LinearLayout) view;
        TextView nameText = (TextView) linearView.getChildAt(0);
        // For example, a user-generated place named Cafe is shown as Add "Cafe", with Add a new
        // place beneath it. The same ID check decides the second line below.
        if (place.getID() == Place.PLACE_USER_GENERATED) {
            nameText.setText("Add \"" + place.getName() + "\"");
        } else {
            nameText.setText(place.getName());
        }
        nameText.setTypeface(OblelioApplication.getDefaultFontBold());

        if (place.getID() == Place.PLACE_USER_GENERATED) {
            TextView addressText = (TextView) linearView.getChildAt(1);
            addressText.setText("Add a new place");
            addressText.setTypeface(OblelioApplication.getDefaultFont());
        } else {
            TextView addressText = (TextView) linearView.getChildAt(1);
            addressText.setText(place.getLongName());
            addressText.setTypeface(OblelioApplication.getDefaultFont());
        }

        // Handling the selected state of disabled item
        if (position == selectedIndex) {
            final int colorDisabled = mContext.getResources().getColor(R.color.oblelio_background_gray);
            view.setBackgroundDrawable(new ColorDrawable(colorDisabled));
        } else {
            // The background is cleared for every row that is not selected, so a recycled view
            // that was highlighted before loses its gray.
            view.setBackgroundDrawable(null);
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Because every item is enabled, the gray selected row still takes clicks.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // This returns true for every position.
        return true;
    }

    /**
     * @param selectedIndex the selectedIndex to set
     */
    public void setSelectedIndex(int selectedIndex) {
        // Only the field is stored here, and nothing is notified. The highlight moves when getView
        // runs again for the affected rows.
        this.selectedIndex = selectedIndex;
    }
}
