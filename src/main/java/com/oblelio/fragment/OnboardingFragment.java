/*
 * Shows an onboarding screen with a styled title and text, a login button that opens
 * SignupActivity flagged to go home after login, and a camera button that opens
 * ChooseSourceActivity. onCreateView switches the action bar back to standard navigation before
 * inflating the layout. onDestroy hands the fragment to LeakCanary's RefWatcher.
 */
package com.oblelio.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.util.Const;

public class OnboardingFragment extends StandardNavigationFragment
{
	public static Fragment newInstance()
	{
		return new OnboardingFragment();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The activity is present during onCreateView; resetting the navigation mode keeps tabs
		// set by TabNavigationFragment.onStart from staying on the bar.
		final Activity activity = getActivity();
		// let's turn off the navigation
		activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		return inflater.inflate(R.layout.onboarding, container, false);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		TextView text = (TextView) getView().findViewById(R.id.onboarding_text);
		text.setTypeface(OblelioApplication.getDefaultFont());

		TextView title = (TextView) getView().findViewById(R.id.onboarding_title);
		title.setTypeface(OblelioApplication.getDefaultFontBold());
		title.setVisibility(View.VISIBLE);

		Button button = (Button) getView().findViewById(R.id.onboarding_login);
		button.setTypeface(OblelioApplication.getDefaultFontBold());
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// let's have login go straight into home
				Intent loginIntent = new Intent(getActivity(), SignupActivity.class);
				loginIntent.putExtra(Const.Activity.LOGIN_GOES_HOME, true);
				// Started from the activity rather than the fragment, so the result for request
				// code 0 goes to the activity's onActivityResult.
				getActivity().startActivityForResult(loginIntent, 0);
			}
		});

		// Set up the "camera" button
		Button cameraButton = (Button) getView().findViewById(R.id.onboarding_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ChooseSourceActivity.class));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// watch this fragment for leaks
		RefWatcher refWatcher = OblelioApplication.getRefWatcher(getActivity());
		// Watched after super.onDestroy, so LeakCanary reports if the fragment is still reachable
		// once destroyed.
		refWatcher.watch(this);
	}

}
