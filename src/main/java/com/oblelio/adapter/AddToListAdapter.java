package com.oblelio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.List;
import com.oblelio.util.OblelioUserListsCache;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.ListListItem;

import java.util.ArrayList;

/**
 * The lists a discovery can be added to: row 0 creates a new list, and row i is the signed-in
 * user's list i - 1. The lists come from OblelioUserListsCache. Programmatic lists (such as
 * "Discoveries I've Thanked") are filled by the server, so they are not offered.
 */
public class AddToListAdapter extends OblelioEndlessListAdapter implements OblelioUserListsCache.OblelioUserListsListener {
    private static final String TAG = AddToListAdapter.class.getSimpleName();

    private static final int VIEW_TYPE_CREATE = 0;
    private static final int VIEW_TYPE_LIST = 1;

    private final LayoutInflater mLayoutInflater;

    public AddToListAdapter(Activity activity) {
        super(activity, null, new ArrayList<List>());
        mLayoutInflater = LayoutInflater.from(activity);
    }

    /**
     * Counts the create row as well.
     */
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    /**
     * Indexes the lists alone, without the create row; a position past the end gives null.
     */
    @Override
    public Object getItem(int position) {
        return getSafeItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_CREATE : VIEW_TYPE_LIST;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView createView = (TextView) convertView;
            if (createView == null) {
                createView = (TextView) mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                createView.setTypeface(OblelioApplication.getDefaultFontBold());
                createView.setText(R.string.add_to_list_create_new);
            }
            return createView;
        }

        ListListItem listItemView = (ListListItem) convertView;
        if (listItemView == null) {
            listItemView = new ListListItem(getContext());
        }
        listItemView.populateWithList((List) getItem(position - 1));
        return listItemView;
    }

    /**
     * There is no endpoint; a refresh asks the cache instead.
     */
    @Override
    public void refresh() {
        loadItems(getPageSize(), 0);
    }

    /**
     * All of the lists come at once, so only the first load does anything.
     */
    @Override
    protected void loadItems(Integer pageSize, Integer offset) {
        if (offset == 0 && !isLoading()) {
            beginLoading();
            OblelioUserListsCache cache = OblelioUserListsCache.get();
            cache.setListener(this);
            cache.load();
        }
    }

    @Override
    public void onUserListsLoaded(boolean success) {
        if (success) {
            clear();
            for (List list : OblelioUserListsCache.get().getLists()) {
                if (!list.isProgrammaticList()) {
                    add(list);
                }
            }
            setAllItemsLoaded(true);
        } else {
            OblelioApplication.log(TAG, "Unable to load the user's lists");
            ToastHelper.showConnectionErrorToast();
        }

        // The cache may answer twice (held lists, then the server's), so loading ends once.
        if (isLoading()) {
            endLoading();
        }
        notifyDataSetChanged();
    }
}
