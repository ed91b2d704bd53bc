package com.oblelio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.oblelio.fragment.DiscoveryDetailFragment;
import com.oblelio.model.Discovery;

import java.util.ArrayList;

/**
 * One DiscoveryDetailFragment page per discovery. Only pages near the current one are kept, since
 * a pager may hold up to 41 discoveries.
 */
public class DiscoveryPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Discovery> mDiscoveries;

    public DiscoveryPagerAdapter(FragmentManager fragmentManager, ArrayList<Discovery> discoveries) {
        super(fragmentManager);
        mDiscoveries = discoveries;
    }

    @Override
    public Fragment getItem(int i) {
        // The whole discovery is passed, so the page renders without a network fetch.
        return DiscoveryDetailFragment.newInstance(mDiscoveries.get(i));
    }

    /**
     * A null list gives no pages.
     */
    @Override
    public int getCount() {
        return mDiscoveries == null ? 0 : mDiscoveries.size();
    }
}
