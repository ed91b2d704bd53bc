/*
 * Base list fragment that connects an endless-loading adapter to a list screen and uses the empty
 * view and a progress bar to show loading state and results. The endpoint comes from the arguments
 * or saved state in onCreate and is written back in onSaveInstanceState. It is passed to the
 * adapter once one is attached. setListAdapter registers the fragment as the adapter's data
 * observer and starts the first load, so the adapter's onBeginLoading and onEndLoading callbacks
 * drive the indicator and message. The layout must contain android.R.id.empty as a TextView and a
 * ProgressBar with the loading id.
 */
package com.oblelio.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.leakcanary.RefWatcher;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.adapter.OblelioDataObserver;
import com.oblelio.adapter.OblelioEndlessListAdapter;

public abstract class OblelioListFragment extends ListFragment implements OblelioDataObserver {

    private OblelioEndlessListAdapter mListAdapter;
    private String mScope,mLocation, mEndpoint;
    private ProgressBar mLoadingIndicator;
    private int mListLayoutId = R.layout.oblelio_list;



    public OblelioListFragment() {


    }

    /**
     * Saved state takes precedence over the original arguments, so after recreation the endpoint
     * saved by onSaveInstanceState wins over the one first passed in.
     */
    public Bundle getLatestArguments(Bundle savedInstanceState) {

        return savedInstanceState == null ? getArguments() : savedInstanceState;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getLatestArguments(savedInstanceState);

        // With neither arguments nor saved state the endpoint stays null, and refresh() then does
        // nothing.
        if (args != null) {
            setEndpoint(args.getString("endpoint"));

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so getView() is the inflated list layout and the empty
        // TextView can be styled here.
        TextView message = (TextView) getView().findViewById(android.R.id.empty);

        Typeface bold = OblelioApplication.getDefaultFontBold();
        message.setTypeface(bold);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setListLayout only affects the layout if it is called before this method runs.
        View v = inflater.inflate(mListLayoutId, null);
        // This is the only place the indicator is assigned, and showLoadingIndicator and
        // hideLoadingIndicator both rely on it.
        mLoadingIndicator = (ProgressBar) v.findViewById(R.id.oblelio_list_loading);

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The fragment is handed to the leak watcher once it is destroyed, so it is reported if
        // something still holds it afterwards.
        RefWatcher refWatcher = OblelioApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This is stored under the same "endpoint" key that onCreate reads through
        // getLatestArguments, so the endpoint survives recreation.
        outState.putString("endpoint", mEndpoint);


    }

    public void setListAdapter(OblelioEndlessListAdapter listAdapter) {
        mListAdapter = listAdapter;
        // The observer is registered before refresh() is called, so the first load's begin and end
        // callbacks reach this fragment.
        mListAdapter.registerOblelioDataObserver(this);

        super.setListAdapter(listAdapter);

        // trigger initial load
        listAdapter.refresh();
    }

    @Override
    public OblelioEndlessListAdapter getListAdapter() {
        return mListAdapter;
    }

    public void refresh() {
        // Reloads are skipped while no endpoint is known.
        if (getEndpoint() != null)
            mListAdapter.refresh();
    }

    @Override
    public void onBeginLoading() {
        showLoadingIndicator();
    }

    @Override
    public void onEndLoading() {
        // Only an empty result replaces the loading text, and that text is set to "No Results".
        // With items present, the list hides the empty view instead.
        if (getListAdapter().getCount() == 0) {
            setMessage("No Results");
        }
        hideLoadingIndicator();
    }

    public void setMessage(String message) {
        // Messages are dropped while the fragment is not visible.
        if (isVisible()) {
            ((TextView)getView().findViewById(android.R.id.empty)).setText(message);
        }
    }

    public void showLoadingIndicator() {
        if (isVisible()) {
            setMessage(getResources().getString(R.string.loading));
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingIndicator() {
        mLoadingIndicator.setVisibility(View.GONE);
    }


    /**
     * Sets the scope of the list.
     */
    public void setScope(String scope) {
        mScope = scope;
    }

    public String getScope() {
        return mScope;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setEndpoint(String endpoint) {
        // A null endpoint is ignored and the previous one is kept. The adapter is updated only if
        // it already exists, because setListAdapter does not push mEndpoint to it.
        // UserListFragment gets around this by passing getEndpoint() to its adapter's constructor.
        if (endpoint != null) {
            mEndpoint = endpoint;
            if (getListAdapter() != null) {
                getListAdapter().setEndpoint(endpoint);
            }
        }
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setListLayout(int layoutId) {
        mListLayoutId = layoutId;
    }

}
