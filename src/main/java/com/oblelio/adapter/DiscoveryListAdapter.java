package com.oblelio.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.oblelio.OblelioApplication;
import com.oblelio.model.Discovery;
import com.oblelio.model.List;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.AsyncHttpTask;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.DiscoveryListItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages discoveries from the endpoint, one DiscoveryListItem per row. It is its own listener for
 * the page requests, and every request it makes carries the request tag it was given.
 */
public class DiscoveryListAdapter extends OblelioEndlessListAdapter implements AsyncHttpListener {
    private static final String TAG = DiscoveryListAdapter.class.getSimpleName();

    private final int mRequestTag;
    private List mList;

    public DiscoveryListAdapter(Activity activity, String endpoint, int requestTag) {
        super(activity, endpoint, new ArrayList<Discovery>());
        mRequestTag = requestTag;
    }

    /**
     * The list shown in the header. May be null, as for the news feed.
     */
    public void setList(List list) {
        mList = list;
    }

    /**
     * The list set by setList, or the one a list endpoint sent back with its discoveries.
     */
    public List getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // May start the next page request when this row is near the end.
        loadMore(position);

        DiscoveryListItem discoveryListItem = (DiscoveryListItem) convertView;

        if (discoveryListItem == null) {
            discoveryListItem = new DiscoveryListItem(getContext());
        }

        discoveryListItem.populateWithDiscovery((Discovery) getItem(position), mRequestTag);
        return discoveryListItem;
    }

    @Override
    protected void loadItems(Integer pageSize, Integer offset) {
        // A call while a request is pending is dropped rather than queued.
        if (!isLoading() && getEndpoint() != null) {
            beginLoading();
            GetRequest discoveryRequest = new GetRequest(getEndpoint());
            discoveryRequest.setParam("offset", offset.toString());
            discoveryRequest.setParam("limit", pageSize.toString());
            // GET tasks get no tag from RequestManager, so the task is tagged here for
            // cancelRequestsWithTag.
            AsyncHttpTask task = RequestManager.executeHttpRequest(discoveryRequest, this, offset);
            task.setRequestTag(mRequestTag);
            OblelioApplication.log(TAG, "DiscoveryListAdapter => request created => " + discoveryRequest.getIdentifier());
        }
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        Integer offset = (Integer) data;

        if (res.hasError()) {
            OblelioApplication.log(TAG, "Unable to load discoveries from endpoint: " + getEndpoint());
            OblelioApplication.log(TAG, "Reason: " + res.getErr().logMessage());

            ToastHelper.showConnectionErrorToast();
            // The rows already shown are kept.
            endLoading();

        } else {
            JSONObject json = (JSONObject) res.getProcessedResponse();
            OblelioApplication.log(TAG, "DiscoveryListAdapter => onHttpResponse offset => " + offset);

            if (JSONUtil.isServerOk(json)) {

                // If this is a reload, clear all data
                if (offset == 0) {
                    clear();
                    setAllItemsLoaded(false);
                }

                try {
                    JSONObject resultsJSON = json.getJSONObject("results");

                    // A list endpoint also sends the list itself, which the header shows.
                    List list = List.parseList(resultsJSON.optJSONObject("list"));
                    if (list != null) {
                        mList = list;
                    }

                    ArrayList<Discovery> discoveries = Discovery.parseDiscoveries(resultsJSON.getJSONArray("discoveries"));
                    addAll(discoveries);

                    // A short page marks the end of the data.
                    if (discoveries.size() < getPageSize()) {
                        setAllItemsLoaded(true);
                    }

                } catch (JSONException e) {
                    OblelioApplication.log(TAG, "Error parsing discoveries from endpoint " + getEndpoint() + " => " + e.toString());
                    e.printStackTrace();
                }
            }
            // Also reached when the server status is not OK or parsing fails, so later loads are
            // not blocked.
            endLoading();
            notifyDataSetChanged();
        }
    }
}
