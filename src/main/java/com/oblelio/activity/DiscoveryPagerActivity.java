/*
 * Shows a swipeable pager over a list of Discovery items, starting at a given index, with the
 * current place name in a custom action bar. newIntent packs the list and the start index.
 * onCreate builds the adapter from them, installs the custom bar with a back icon that goes to
 * MainBrowseActivity, and attaches the pager. Each page selection then logs a breadcrumb and
 * analytics events and updates the title from mDiscoveries. setPagingEnabled turns swiping on the
 * DisableableViewPager on or off.
 */
package com.oblelio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.splunk.mint.Mint;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.adapter.DiscoveryPagerAdapter;
import com.oblelio.model.Discovery;
import com.oblelio.view.DisableableViewPager;

import java.util.ArrayList;

public class DiscoveryPagerActivity extends OblelioFragmentActivity {
	
    private static final String TAG = DiscoveryPagerActivity.class.getSimpleName();
	
	/**
	 * Created only when arguments are present; otherwise it stays null and the pager gets no
	 * adapter.
	 */
	DiscoveryPagerAdapter mAdapter;
	DisableableViewPager  mViewPager;
	/**
	 * The page listener and the title read from this same list, so its indexes must match the
	 * adapter's pages.
	 */
	ArrayList<Discovery>  mDiscoveries;
	TextView              mTitle;
	
	public static Intent newIntent(Activity activity, ArrayList<Discovery> discoveryList, int initialIndex) {
		Intent intent = new Intent(activity, DiscoveryPagerActivity.class);
		intent.putExtra("discoveries", discoveryList);
		intent.putExtra("index", initialIndex);
		return intent;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.discovery_pager);
		
		// Used when no arguments exist, so the pager opens on its first page.
		int initialIndex = 0;
		Bundle args = getLatestArguments(savedInstanceState);
		if (args != null) {
			mDiscoveries = args.getParcelableArrayList("discoveries");
			mAdapter = new DiscoveryPagerAdapter(getSupportFragmentManager(), mDiscoveries);
			initialIndex = args.getInt("index");
		}
		
		ActionBar actionBar = getActionBar();
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		// The custom view fills the bar, and the built-in home icon and title are hidden, so the
		// layout's own title and back icon take their place.
		actionBar.setCustomView(
				LayoutInflater.from(this).inflate(R.layout.action_bar_title,
				null), params);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		mTitle = (TextView) actionBar.getCustomView().findViewById(
				R.id.action_bar_title);
		mTitle.setTypeface(OblelioApplication.getDefaultFont());
		
		ImageView backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.action_bar_home_icon);
		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoveryPagerActivity.this, MainBrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This starts MainBrowseActivity with the same flags as the Up handlers in the
                // other activities; it does not call finish itself.
                startActivity(intent);
            }
        });
		
		mViewPager = (DisableableViewPager)findViewById(R.id.discovery_pager);
		mViewPager.setAdapter(mAdapter);
		// Must follow setAdapter, because the current item is set against the adapter's pages.
		mViewPager.setCurrentItem(initialIndex);
		
		// error checking
		if (mDiscoveries == null) {
		    OblelioApplication.logError(TAG, "empty discoveries array in DiscoveryPager");
		    // finish() does not stop this method. With a null list the get below throws
		    // NullPointerException, and the catch handles it.
		    finish();
		}
		
        try {
            // Only NullPointerException is caught here, from a null list or a null element at
            // initialIndex.
            mTitle.setText(mDiscoveries.get(initialIndex).getPlaceName());
        } catch (NullPointerException e) {
            OblelioApplication.logError(TAG, "Error getting place name in ViewPager, index is " + initialIndex);
            finish();
        }
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int index) {
				
				Mint.leaveBreadcrumb("Swipe to discovery: index " + index);
				
				// record tracker for page selection
				EasyTracker tracker = EasyTracker.getInstance(DiscoveryPagerActivity.this);
				tracker.send(MapBuilder.createEvent("swiper", "swiped", null, null).build());
				
				// record path for analytics tracking
				MainBrowseActivity.recordScreen("swiper/" + mDiscoveries.get(index).getSlug(), DiscoveryPagerActivity.this);
				
				// record reaching the last page for analytics
				if (index == mAdapter.getCount() - 1) {
					tracker.send(MapBuilder.createEvent("swiper", "end_of_list", null, null).build());
				}
				
				mTitle.setText(mDiscoveries.get(index).getPlaceName());
			}
		});
		
    }
	
	/**
	 * mViewPager is assigned in onCreate, so calling this before onCreate throws
	 * NullPointerException.
	 */
	public void setPagingEnabled(boolean enabled) {
		mViewPager.setPagingEnabled(enabled);
	}
}
