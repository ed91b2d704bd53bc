/*
 * Binds three views of a user detail fragment's layout to that fragment's fields when constructed,
 * and clears them in unbind. Each view is looked up in the source view by id and checked against
 * the expected type. unbind works once; a second call throws because the target has been nulled.
 */
package com.oblelio.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oblelio.R;

public class UserDetailFragment_ViewBinding<T extends UserDetailFragment> implements Unbinder {
  protected T target;

  @UiThread
  public UserDetailFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field names are what appear in the error raised when a view is missing or has
    // another type.
    target.mLoadingIndicator = Utils.findRequiredViewAsType(source, R.id.oblelio_loading, "field 'mLoadingIndicator'", ProgressBar.class);
    target.mLoadingText = Utils.findRequiredViewAsType(source, R.id.user_detail_loading, "field 'mLoadingText'", TextView.class);
    target.mMainFrame = Utils.findRequiredViewAsType(source, R.id.user_detail_main_content, "field 'mMainFrame'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLoadingIndicator = null;
    target.mLoadingText = null;
    target.mMainFrame = null;

    // Nulling the target marks the bindings as cleared, which is what the check at the top of
    // unbind tests.
    this.target = null;
  }
}
