/*
 * Pages list items in from a server endpoint and shows each one as a ListListItem row. Drawing a
 * row calls loadMore, and loadItems sends a GET with offset and limit parameters. The offset
 * travels with the request as callback data, so onHttpResponse knows which page it got back. An
 * offset of 0 is treated as a reload: the old rows are cleared and paging starts again. A page
 * holding fewer results than the page size of 250 marks the list as fully loaded.
 */
package com.oblelio.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.oblelio.OblelioApplication;
import com.oblelio.model.List;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.ListListItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListListAdapter extends OblelioEndlessListAdapter implements AsyncHttpListener {
    private static final String TAG = ListListAdapter.class.getSimpleName();

    public ListListAdapter(Activity activity, String endpoint) {
        super(activity, endpoint, new ArrayList<List>());
        // Each request asks for 250 rows, and this number is also the threshold onHttpResponse
        // uses to spot the final page.
        setPageSize(250);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every time a row is bound, its position goes to the base class's loadMore before the row
        // is filled, so scrolling is what drives paging.
        loadMore(position);

        // The cast works because this adapter only ever creates ListListItem rows, so every
        // recycled view is one of them.
        ListListItem listItemView = (ListListItem) convertView;

        if (listItemView == null) {
            listItemView = new ListListItem(getContext());
        }

        listItemView.populateWithList((List) getItem(position));
        return listItemView;
    }

    @Override
    protected void loadItems(Integer limit, Integer offset) {
        // The call is skipped while a load is marked in progress. beginLoading sets that mark, and
        // onHttpResponse calls endLoading on both its error path and its success path to clear it.
        if (!isLoading()) {
            beginLoading();
            GetRequest listRequest = new GetRequest(getEndpoint());
            listRequest.setParam("offset", offset.toString());
            listRequest.setParam("limit", limit.toString());
            // The offset is passed as callback data and comes back as the data argument of
            // onHttpResponse. That is how the response is matched to its page.
            RequestManager.executeHttpRequest(listRequest, this, offset);
            OblelioApplication.log(TAG, "ListListAdapter => request created => " + listRequest.getIdentifier());
        }
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        // This is the Integer offset that loadItems handed to executeHttpRequest.
        Integer offset = (Integer) data;

        if (res.hasError()) {
            OblelioApplication.log(TAG, "Unable to load lists from endpoint: " + getEndpoint());
            OblelioApplication.log(TAG, "Reason: " + res.getErr().logMessage());

            ToastHelper.showConnectionErrorToast();
            endLoading();

        } else {
            JSONObject json = (JSONObject) res.getProcessedResponse();
            OblelioApplication.log(TAG, "DiscoveryListAdapter => onHttpResponse offset => " + offset);

            // When the server does not report OK, no rows are changed, but loading still ends and
            // the list is notified.
            if (JSONUtil.isServerOk(json)) {

                // If this is a reload, clear all data
                if (offset == 0) {
                    clear();
                    // After a reload, paging has to be able to resume, so the all-loaded flag is
                    // reset before the new first page is judged.
                    setAllItemsLoaded(false);
                }

                try {
                    ArrayList<List> lists = List.parseLists(json.getJSONArray("results"));
                    addAll(lists);

                    // A short page means the end of the data. For example, 120 results against a
                    // page size of 250 sets all-loaded, while exactly 250 results leaves paging
                    // open.
                    if (lists.size() < getPageSize()) {
                        setAllItemsLoaded(true);
                    }

                } catch (JSONException e) {
                    // If parsing fails, this page's rows are dropped, but loading still ends below
                    // so later requests are not blocked.
                    OblelioApplication.log(TAG, "Error parsing lists from endpoint " + getEndpoint() + " => " + e.toString());
                    e.printStackTrace();
                }
            }
            endLoading();
            notifyDataSetChanged();
        }
    }
}
