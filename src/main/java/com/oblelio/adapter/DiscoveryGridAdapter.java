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
import com.oblelio.view.DiscoveryGridRow;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages discoveries from the endpoint into a flat list and shows them as DiscoveryGridRows of
 * three. List positions count rows, while paging counts discoveries. A pending discovery (one still
 * uploading) is kept in the left cell of row 0 ahead of the loaded ones.
 */
public class DiscoveryGridAdapter extends OblelioEndlessListAdapter implements AsyncHttpListener {
    private static final String TAG = DiscoveryGridAdapter.class.getSimpleName();

    private static final int PICTURES_PER_ROW = 3;
    /**
     * The same cap as the base adapter's default; a page may still overshoot it.
     */
    private static final int MAX_ITEMS = 250;
    private static final int VIEW_TYPE_ROW = 0;
    private static final int VIEW_TYPE_PENDING_ROW = 1;

    private final ArrayList<Discovery> mDiscoveries;
    private final String mLocation;
    private final View.OnClickListener mDiscoveryClickListener;
    private final int mRequestTag;
    private Discovery mPendingDiscovery;
    private List mList;
    private boolean mAllLoaded;
    /**
     * Discoveries the server has sent so far, which is the next offset. The pending discovery is
     * not counted.
     */
    private int mLoadedCount;
    /**
     * Every row this adapter created, so their images can be released and loaded again.
     */
    private final ArrayList<DiscoveryGridRow> mRows = new ArrayList<DiscoveryGridRow>();

    /**
     * A fixed list of discoveries; with no endpoint nothing more is loaded.
     */
    public DiscoveryGridAdapter(Activity activity, ArrayList<Discovery> discoveries, String location,
                                View.OnClickListener discoveryClickListener, int requestTag) {
        this(activity, null, discoveries, location, null, discoveryClickListener, requestTag);
        mLoadedCount = discoveries.size();
        mAllLoaded = true;
    }

    public DiscoveryGridAdapter(Activity activity, String endpoint, String location, Discovery pendingDiscovery,
                                View.OnClickListener discoveryClickListener, int requestTag) {
        this(activity, endpoint, new ArrayList<Discovery>(), location, pendingDiscovery, discoveryClickListener, requestTag);
    }

    public DiscoveryGridAdapter(Activity activity, String endpoint, String location,
                                View.OnClickListener discoveryClickListener, int requestTag) {
        this(activity, endpoint, new ArrayList<Discovery>(), location, null, discoveryClickListener, requestTag);
    }

    private DiscoveryGridAdapter(Activity activity, String endpoint, ArrayList<Discovery> discoveries, String location,
                                 Discovery pendingDiscovery, View.OnClickListener discoveryClickListener, int requestTag) {
        super(activity, endpoint, discoveries);
        mDiscoveries = discoveries;
        mLocation = location;
        mPendingDiscovery = pendingDiscovery;
        mDiscoveryClickListener = discoveryClickListener;
        mRequestTag = requestTag;
        // Whole rows per page.
        setPageSize(10 * PICTURES_PER_ROW);

        if (mPendingDiscovery != null) {
            mDiscoveries.add(0, mPendingDiscovery);
        }
    }

    /**
     * The list a list endpoint sent back with its discoveries, or null.
     */
    public List getList() {
        return mList;
    }

    /**
     * Counts rows: 7 discoveries make 3 rows.
     */
    @Override
    public int getCount() {
        return (mDiscoveries.size() + PICTURES_PER_ROW - 1) / PICTURES_PER_ROW;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The row holding the pending discovery never trades views with the others.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0 && mPendingDiscovery != null) ? VIEW_TYPE_PENDING_ROW : VIEW_TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // May start the next page request when this row is near the end.
        loadMore(position);

        int first = position * PICTURES_PER_ROW;
        int cellCount = Math.min(PICTURES_PER_ROW, mDiscoveries.size() - first);

        // A recycled row is only taken when it never held more discoveries than this row needs.
        DiscoveryGridRow row;
        if (convertView instanceof DiscoveryGridRow && getFilledCellCount(convertView) <= cellCount) {
            row = (DiscoveryGridRow) convertView;
        } else {
            row = new DiscoveryGridRow(getContext());
            row.setDiscoveryClickListener(mDiscoveryClickListener);
            if (getItemViewType(position) == VIEW_TYPE_PENDING_ROW) {
                row.setRowContainsPendingInLeftPosition(true);
            }
            mRows.add(row);
        }
        // Remembers how many cells now hold a discovery.
        row.setTag(cellCount);

        // setRow must come before setDiscoveries, which tags the cells with their flat index.
        row.setRow(position);
        row.setDiscoveries(getDiscovery(first), getDiscovery(first + 1), getDiscovery(first + 2), mRequestTag);
        return row;
    }

    private static int getFilledCellCount(View row) {
        return row.getTag() == null ? 0 : (Integer) row.getTag();
    }

    private Discovery getDiscovery(int index) {
        return (Discovery) getSafeItem(index);
    }

    /**
     * The position counts rows, so the next page is asked for two rows before the end.
     */
    @Override
    public void loadMore(int position) {
        if (position == getCount() - 2) {
            loadMore();
        }
    }

    /**
     * The offset counts discoveries, not rows.
     */
    @Override
    protected void loadMore() {
        if (!mAllLoaded && mLoadedCount < MAX_ITEMS) {
            loadItems(getPageSize(), mLoadedCount);
        }
    }

    @Override
    public void setAllItemsLoaded(boolean allItemsLoaded) {
        super.setAllItemsLoaded(allItemsLoaded);
        mAllLoaded = allItemsLoaded;
    }

    @Override
    protected void loadItems(Integer pageSize, Integer offset) {
        // A call while a request is pending is dropped rather than queued. Without an endpoint
        // the grid shows only the discoveries it was given.
        if (!isLoading() && getEndpoint() != null) {
            beginLoading();
            GetRequest discoveryRequest = new GetRequest(getEndpoint());
            discoveryRequest.setParam("offset", offset.toString());
            discoveryRequest.setParam("limit", pageSize.toString());
            // Endpoints without a location (such as a list's path) get it as a parameter, so the
            // discoveries come back with their distances.
            if (mLocation != null && !getEndpoint().contains("location=")) {
                discoveryRequest.setParam("location", mLocation);
            }
            // GET tasks get no tag from RequestManager, so the task is tagged here for
            // cancelRequestsWithTag.
            AsyncHttpTask task = RequestManager.executeHttpRequest(discoveryRequest, this, offset);
            task.setRequestTag(mRequestTag);
            OblelioApplication.log(TAG, "DiscoveryGridAdapter => request created => " + discoveryRequest.getIdentifier());
        }
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        Integer offset = (Integer) data;

        if (res.hasError()) {
            OblelioApplication.log(TAG, "Unable to load discoveries from endpoint: " + getEndpoint());
            OblelioApplication.log(TAG, "Reason: " + res.getErr().logMessage());

            ToastHelper.showConnectionErrorToast();
            // The cells already shown are kept.
            endLoading();

        } else {
            JSONObject json = (JSONObject) res.getProcessedResponse();
            OblelioApplication.log(TAG, "DiscoveryGridAdapter => onHttpResponse offset => " + offset);

            if (JSONUtil.isServerOk(json)) {

                // If this is a reload, clear all data but the pending discovery
                if (offset == 0) {
                    clear();
                    mLoadedCount = 0;
                    setAllItemsLoaded(false);
                    if (mPendingDiscovery != null) {
                        add(mPendingDiscovery);
                    }
                }

                try {
                    JSONObject resultsJSON = json.getJSONObject("results");

                    // A list endpoint also sends the list itself, which the header shows.
                    List list = List.parseList(resultsJSON.optJSONObject("list"));
                    if (list != null) {
                        mList = list;
                    }

                    ArrayList<Discovery> discoveries = Discovery.parseDiscoveries(resultsJSON.getJSONArray("discoveries"));
                    mLoadedCount += discoveries.size();
                    for (Discovery discovery : discoveries) {
                        // Once uploaded, the pending discovery already stands in row 0.
                        if (!isPendingDiscovery(discovery)) {
                            add(discovery);
                        }
                    }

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

    private boolean isPendingDiscovery(Discovery discovery) {
        return mPendingDiscovery != null && mPendingDiscovery.getId() != null
            && mPendingDiscovery.getId().equals(discovery.getId());
    }

    /**
     * Puts the uploaded discovery in place of the pending one (or of the discovery with its id),
     * and drops any other copy of it that a page already brought.
     */
    public void onDiscoveryUpdated(Discovery discovery) {
        int index = -1;
        if (mPendingDiscovery != null) {
            mPendingDiscovery = discovery;
            index = 0;
        } else {
            for (int i = 0; i < mDiscoveries.size() && index < 0; i++) {
                if (discovery.getId() != null && discovery.getId().equals(mDiscoveries.get(i).getId())) {
                    index = i;
                }
            }
        }

        if (index >= 0) {
            mDiscoveries.set(index, discovery);
            for (int i = mDiscoveries.size() - 1; i > index; i--) {
                if (discovery.getId() != null && discovery.getId().equals(mDiscoveries.get(i).getId())) {
                    mDiscoveries.remove(i);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Releases the images of every row, keeping their discoveries for reloadImages.
     */
    public void unloadImages() {
        for (DiscoveryGridRow row : mRows) {
            row.clearImages();
        }
    }

    public void reloadImages() {
        for (DiscoveryGridRow row : mRows) {
            row.reloadImages();
        }
    }
}
