package com.oblelio.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Use this to get a fragment without tabs. It is the counterpart of TabNavigationFragment: a
 * screen built on it puts the action bar back into standard navigation, which hides any tabs a
 * TabNavigationFragment left there.
 */
public class StandardNavigationFragment extends Fragment
{
	@Override public void onStart()
	{
		super.onStart();

		// Done on every start, like the tab set-up in TabNavigationFragment.onStart, so the mode
		// is right whichever screen was shown before.
		Activity activity = getActivity();
		ActionBar actionBar = activity == null ? null : activity.getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}
}
