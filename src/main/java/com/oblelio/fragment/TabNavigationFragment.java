/*
 * Base for fragments that show pages in a ViewPager with matching action bar tabs, kept in sync in
 * both directions. A subclass's onCreateView calls this one, which inflates the layout, binds the
 * pager, installs the page listener and creates the TabListener, and then calls setupAdapter.
 * onStart switches the action bar to tab mode and rebuilds its tabs from the adapter. Swiping
 * selects the matching tab; selecting a tab records the screen, moves the pager and stores the
 * position; reselecting the stored tab refreshes that page's list.
 */
package com.oblelio.fragment;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.splunk.mint.Mint;
import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.adapter.TabbedBrowsePagerAdapter;
import com.oblelio.adapter.TabbedBrowsePagerTab;
import com.oblelio.util.Analytics;

/**
 * Use this to get a fragment that has tabs across the top and viewpager if desired.
 */
public abstract class TabNavigationFragment extends Fragment
{
	private static final String TAG = "TabNavigationFragment";

	/**
	 * Set by ButterKnife.bind in onCreateView and null before then, so setupAdapter must run after
	 * super.onCreateView.
	 */
	@BindView(R.id.view_pager) ViewPager mViewPager;
	private TabbedBrowsePagerAdapter mPagerAdapter;
	private TabListener mTabListener;
	/**
	 * Last position seen by onTabSelected, starting at 0; onTabReselected refreshes only when the
	 * tab matches it.
	 */
	private int mPreviousTabPosition;

	protected abstract String getLogTag();

	@Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_nested_tabs, container, false);

		ButterKnife.bind(this, view);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				// A page change can arrive when the activity is gone or before onStart has added
				// the tabs, so the count check and both catches keep a swipe from crashing;
				// failures are only logged.
				try {
					ActionBar actionBar = getActivity().getActionBar();
					if (actionBar.getTabCount() > position)
						actionBar.setSelectedNavigationItem(position);
				} catch (IllegalStateException e) {
					OblelioApplication.logError(TAG, "IllegalArgumentsException setting tab position in PageChangeListener");
				} catch (IndexOutOfBoundsException e) {
					OblelioApplication.logError(TAG, "OutOfBoundsException setting tab position");
				}
			}
		});

		mTabListener = new TabListener(getActivity());

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// watch this fragment for leaks
		RefWatcher refWatcher = OblelioApplication.getRefWatcher(getActivity());
		refWatcher.watch(this);
	}

	@Override public void onStart()
	{
		super.onStart();

		ActionBar actionBar = getActivity().getActionBar();
		// Rebuilt on every start because the action bar belongs to the activity, and other
		// fragments change its mode and tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// getPagerAdapter returns null unless setupAdapter ran first, so subclasses must call it
		// in onCreateView.
		setTabsOnActionbar(actionBar, getPagerAdapter(), getTabListener(), getActivity().getLayoutInflater());
	}

	protected TabbedBrowsePagerAdapter getPagerAdapter()
	{
		return mPagerAdapter;
	}

	protected ActionBar.TabListener getTabListener()
	{
		return mTabListener;
	}

	protected void setupAdapter(TabbedBrowsePagerTab[] tabs)
	{
		mPagerAdapter = new TabbedBrowsePagerAdapter(getActivity(), getChildFragmentManager(), tabs);
		mViewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * Sets up the actionbar with the tabs from the given adapter
	 */
	protected void setTabsOnActionbar(ActionBar actionBar, TabbedBrowsePagerAdapter adapter, ActionBar.TabListener listener, LayoutInflater inflater)
	{
		// Clearing first keeps a repeated onStart from adding duplicate tabs.
		actionBar.removeAllTabs();

		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Adding the pager's current tab selects it, which fires onTabSelected and records that
			// screen, so a rebuilt bar keeps the page shown.
			ActionBar.Tab tab = actionBar.newTab().setTabListener(listener);
			actionBar.addTab(tab, i == mViewPager.getCurrentItem());

			// Inflated without a parent; only the inner TextView becomes the tab's custom view.
			View viewCustom = inflater.inflate(R.layout.custom_action_bar_tabs, null);
			TextView tabCustom = (TextView) viewCustom.findViewById(R.id.custom_action_bar_tab);
			final String title = adapter.getTabTitle(i);
			tabCustom.setText(title);
			tabCustom.setGravity(Gravity.CENTER);
			tabCustom.setTypeface(OblelioApplication.getDefaultFontBold());
			tab.setCustomView(tabCustom);
		}
	}

	class TabListener implements ActionBar.TabListener
	{
		private final Context mContext;

		TabListener(Context context)
		{
			// Hold the application context rather than the activity
			mContext = context.getApplicationContext();
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			int position = tab.getPosition();
			// Leaves a breadcrumb in Mint's crash reports naming the subclass's tag and the tab
			// position.
			Mint.leaveBreadcrumb(getLogTag() + " tab #" + position + " clicked");
			// Tell google analytics about this tab
			Analytics.recordScreen(mPagerAdapter.getTabTrackingString(position), mContext);
			// Moving the pager completes the tab-to-page half of the sync; the page listener
			// covers the other half.
			mViewPager.setCurrentItem(position);
			mPreviousTabPosition = position;
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// refreshing the list
			int position = tab.getPosition();
			// only work if they clicked an already selected tab
			if (position == mPreviousTabPosition)
			{
				OblelioApplication.log(getLogTag(), "Reloading tab: " + position);
				// Assumes every tab's fragment is a OblelioListFragment. Any other type fails this
				// cast.
				OblelioListFragment fragment = (OblelioListFragment) mPagerAdapter.getItem(position);
				fragment.refresh();
			}
		}
	}
}
