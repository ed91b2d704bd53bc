/*
 * Describes one tab with unchanging values: its title, its analytics screen name, its argument
 * Bundle and its fragment class. The constructor takes the title, then the screen name, then the
 * args, then the class.
 */
package com.oblelio.adapter;

import android.os.Bundle;

public class TabbedBrowsePagerTab {
    private final String mTabTitle;
    private final Class<?> mClass;
    private final Bundle mArgs;
    private final String mAnalyticsScreenName;

    public TabbedBrowsePagerTab(String tabTitle, String analyticsScreenName, Bundle args, Class<?> clss) {
        this.mTabTitle = tabTitle;
        this.mAnalyticsScreenName = analyticsScreenName;
        this.mClass = clss;
        this.mArgs = args;
    }

    public String getTabTitle() {
        return mTabTitle;
    }

    public Class<?> getTabClass() {
        return mClass;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public String getAnalyticsScreenName() {
        return mAnalyticsScreenName;
    }
}
