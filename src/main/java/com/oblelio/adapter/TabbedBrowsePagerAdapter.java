package com.oblelio.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Supplies fragments for a ViewPager from an array of tab descriptors. Each tab's fragment is
 * created by class name along with its argument bundle. Titles and analytics screen names are
 * looked up by position in the same array.
 */
public class TabbedBrowsePagerAdapter extends FragmentStatePagerAdapter {
    private final Context mContext;
    private final TabbedBrowsePagerTab[] mTabItems;

    public TabbedBrowsePagerAdapter(Context context, FragmentManager fragmentManager, TabbedBrowsePagerTab[] tabItems) {
        super(fragmentManager);
        mContext = context;
        mTabItems = tabItems;
    }

    @Override
    public Fragment getItem(int i) {
        // Fragment.instantiate builds the fragment by its class name. So the tab class must be a
        // Fragment subclass with a public no-argument constructor, and its Bundle becomes the
        // fragment's arguments.
        return Fragment.instantiate(mContext, mTabItems[i].getTabClass().getName(), mTabItems[i].getArgs());
    }

    @Override
    public int getCount() {
        return mTabItems.length;
    }

    public String getTabTrackingString(int position) {
        // The position must be within 0 to getCount() - 1, or the array access throws.
        return mTabItems[position].getAnalyticsScreenName();
    }

    public String getTabTitle(int position) {
        return mTabItems[position].getTabTitle();
    }
}
