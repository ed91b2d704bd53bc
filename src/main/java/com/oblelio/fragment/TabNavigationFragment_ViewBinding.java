/*
 * Sets the view pager of a TabNavigationFragment from its inflated view when constructed, and
 * clears it again in unbind; each binding unbinds once, since a second call finds target null and
 * throws.
 */
package com.oblelio.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oblelio.R;

/**
 * Binds the required view pager of TabNavigationFragment. ButterKnife finds this class for
 * NewsFeedFragment and NearbyFragment through their superclass.
 */
public class TabNavigationFragment_ViewBinding<T extends TabNavigationFragment> implements Unbinder {
  protected T target;

  @UiThread
  public TabNavigationFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Fails at bind time if the layout has no R.id.view_pager of type ViewPager.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;

    this.target = null;
  }
}
