package com.oblelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Base of the activities that host support fragments. Analytics stay with the subclasses.
 */
public class OblelioFragmentActivity extends FragmentActivity {

    /**
     * A saved state takes precedence over the launch extras, so an endpoint saved in
     * onSaveInstanceState wins over the original "endpoint" extra. Null when there are neither.
     */
    public Bundle getLatestArguments(Bundle savedInstanceState) {
        return savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
    }

    /**
     * FragmentActivity only routes results of requests that a fragment started itself. Requests
     * started on the activity for a fragment's sake (such as sign-in, request code 5, started by
     * AuthManager) are passed on here to the fragments the user can see, so for example
     * DiscoveryDetailFragment resumes the action that needed the sign-in. Subclasses that
     * override this must call super for that to happen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests a fragment started carry its index in the upper 16 bits and were delivered by
        // super already.
        if ((requestCode & 0xffff0000) != 0) {
            return;
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // The user-visible hint leaves out the off-screen pages of a pager, which did not
            // ask for anything.
            if (fragment != null && fragment.isAdded() && fragment.getUserVisibleHint()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
