package com.oblelio.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter that pages items in from an endpoint as the list scrolls. Subclasses make the request in
 * loadItems and bracket it with beginLoading and endLoading.
 */
public abstract class OblelioEndlessListAdapter extends ArrayAdapter {

    private int mPageSize = DEFAULT_PAGE_SIZE;
    private int mMaxItems = DEFAULT_MAX_ITEMS;
    private boolean mAllItemsLoaded;
    private String mEndpoint;
    private final Context mContext;
    private boolean mLoading;
    private OblelioDataObserver mDataObserver;
    private final ArrayList<?> mItems;

    private static final int DEFAULT_MAX_ITEMS = 250;
    private static final int DEFAULT_PAGE_SIZE = 25;

    public OblelioEndlessListAdapter(Activity activity, String endpoint, ArrayList<?> items) {
        super(activity, 0, items);

        mItems = items;
        mEndpoint = endpoint;
        mContext = activity;

    }

    /**
     * Access the list of items.
     *
     * @return the list of items
     */
    public ArrayList<?> getItems() {
        return mItems;
    }

    /**
     * Adds every item of the collection one by one through add.
     */
    @Override
    public void addAll(Collection collection) {

        // Each item goes through add, so the ArrayAdapter's backing list (the same list as mItems)
        // is updated one item at a time.
        for (Object item : collection) {
            add(item);
        }
    }

    public void refresh() {
        if (getEndpoint() != null) {
            // A refresh always asks for the first page at offset 0. With no endpoint it does
            // nothing.
            this.loadItems(getPageSize(), 0);
        }
    }

    public void loadMore(int position) {
        // load the more when we get near the end of the list
        if (position == getCount() - 2) {
            this.loadMore();
        }
    }

    /**
     * Returns the item at the given position, or null if the position is past the end of the
     * item list.
     *
     * @param position
     * @return
     */
    protected Object getSafeItem(int position) {
        Object item = null;
        // Positions at or beyond the end return null instead of throwing.
        if (position < mItems.size()) {
            item = mItems.get(position);
        }
        return item;
    }

    protected void loadMore() {
        // The offset is the current count, so with 25 rows loaded the next request starts at 25.
        // Loading stops once all items are loaded or the count reaches mMaxItems. A page can still
        // overshoot the cap: 240 rows plus a page of 25 gives 265.
        if (!mAllItemsLoaded && (getCount() < mMaxItems)) {
            this.loadItems(mPageSize, getCount());
        }
    }

    protected abstract void loadItems(
        Integer pageSize, Integer offset);

    /**
     * Sets the number of items which will be loaded at a time by the loadMore method.
     *
     * @param pageSize The number of items to load.
     */
    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Sets the max number of items which will be loaded by the adapter. No new items will be loaded
     * by the loadMore method if the current item count is equal to or greater than this value.
     *
     * @param maxItems The max number of items to load.
     */
    public void setMaxItems(int maxItems) {
        mMaxItems = maxItems;
    }

    public void setAllItemsLoaded(boolean allItemsLoaded) {
        mAllItemsLoaded = allItemsLoaded;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    /**
     * Called before the data loading request begins.
     */
    protected void beginLoading() {
        // Subclasses check this flag to avoid starting overlapping requests.
        mLoading = true;
        if (mDataObserver != null) {
            mDataObserver.onBeginLoading();
        }
    }

    /**
     * Called after the data loading request has finished.
     */
    protected void endLoading() {
        mLoading = false;

        if (mDataObserver != null) {
            mDataObserver.onEndLoading();
        }
    }

    /**
     * Sets an observer to be notified when data download is started. Only one observer may be
     * registered per adapter.
     *
     * @param dataObserver
     */
    public void registerOblelioDataObserver(OblelioDataObserver dataObserver) {
        // Replaces any earlier observer. Passing null stops notifications.
        mDataObserver = dataObserver;
    }

    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

}
