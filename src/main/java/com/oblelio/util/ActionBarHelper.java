package com.oblelio.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;

/**
 * Sets up the custom action bar of the titled screens: the action_bar_title layout with the
 * screen's title and a home icon that returns to MainBrowseActivity.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
        // disabling constructor
    }

    /**
     * Safe to call again on the same activity (DiscoveryGridFragment calls it after every page
     * load): the custom view is inflated once and later calls only update it.
     *
     * @param activity the activity whose platform action bar is set up
     * @param title the text shown in action_bar_title
     * @param inRecordFlow true on the steps of posting a discovery (Preview, Review), whose menus
     *            carry MenuButton actions to go on: there the home icon is hidden, so the draft is
     *            only left through Back (which Review guards with a confirmation) and not dropped
     *            by a jump home.
     */
    public static void setupActionBar(final Activity activity, String title, boolean inRecordFlow) {
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }

        View customView = actionBar.getCustomView();
        // Another custom view (or none) is replaced; our own is reused.
        if (customView == null || customView.findViewById(R.id.action_bar_title) == null) {
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            // A custom view replaces the default home icon and title, so Up is handled by the
            // image's click listener below.
            actionBar.setCustomView(LayoutInflater.from(activity).inflate(R.layout.action_bar_title, null), params);
            customView = actionBar.getCustomView();
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView titleView = (TextView) customView.findViewById(R.id.action_bar_title);
        titleView.setTypeface(OblelioApplication.getDefaultFont());
        titleView.setText(title);

        ImageView homeIcon = (ImageView) customView.findViewById(R.id.action_bar_home_icon);
        if (inRecordFlow) {
            homeIcon.setVisibility(View.GONE);
            homeIcon.setOnClickListener(null);
        } else {
            homeIcon.setVisibility(View.VISIBLE);
            homeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MainBrowseActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainBrowseActivity instead
                    // of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            });
        }
    }
}
