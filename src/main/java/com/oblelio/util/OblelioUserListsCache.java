package com.oblelio.util;

import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.List;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in user's own lists, loaded from /users/{uid}/lists.json. The lists belong to
 * the user they were loaded for, so another sign-in never sees them. One reader at a time is told
 * when they change.
 */
public class OblelioUserListsCache implements AsyncHttpListener {
    private static final String TAG = OblelioUserListsCache.class.getSimpleName();

    /**
     * All of a user's lists come in one page.
     */
    private static final int MAX_LISTS = 250;

    private static OblelioUserListsCache globalUserListsCache;

    private ArrayList<List> mLists = new ArrayList<List>();
    /**
     * The user whose lists are held, or null before the first load.
     */
    private String mListsUid;
    /**
     * Held weakly, so a reader that is gone (such as a closed screen's adapter) is not kept alive.
     */
    private WeakReference<OblelioUserListsListener> mListener = new WeakReference<OblelioUserListsListener>(null);

    /**
     * Told when a load of the lists has finished.
     */
    public interface OblelioUserListsListener {
        /**
         * @param success false when the request failed; the lists held before are kept
         */
        void onUserListsLoaded(boolean success);
    }

    private OblelioUserListsCache() {
    }

    public synchronized static OblelioUserListsCache get() {
        if (globalUserListsCache == null) {
            globalUserListsCache = new OblelioUserListsCache();
        }
        return globalUserListsCache;
    }

    /**
     * Replaces the reader told about loads.
     */
    public void setListener(OblelioUserListsListener listener) {
        mListener = new WeakReference<OblelioUserListsListener>(listener);
    }

    /**
     * The signed-in user's lists, or an empty list when none are held for that user.
     */
    public ArrayList<List> getLists() {
        if (hasListsOfCurrentUser()) {
            return mLists;
        }
        return new ArrayList<List>();
    }

    /**
     * Tells the reader at once about lists already held for the signed-in user, then loads them
     * again, so a reader sees the held lists first and the server's afterwards.
     */
    public void load() {
        if (hasListsOfCurrentUser()) {
            notifyListener(true);
        }
        refresh();
    }

    /**
     * Loads the signed-in user's lists again, for example after a discovery was added to one of
     * them. Does nothing while signed out.
     */
    public void refresh() {
        if (!AuthManager.get().isAuthenticated()) {
            return;
        }
        String uid = AuthManager.get().getUid();
        GetRequest listsRequest = new GetRequest("/users/" + uid + "/lists.json");
        listsRequest.setParam("offset", "0");
        listsRequest.setParam("limit", Integer.toString(MAX_LISTS));
        // The uid travels as request data, so a reply for a user who has since signed out is
        // dropped.
        RequestManager.executeHttpRequest(listsRequest, this, uid);
        OblelioApplication.log(TAG, "User lists => " + listsRequest.getIdentifier());
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        String uid = (String) data;

        if (res.hasError()) {
            OblelioApplication.log(TAG, "Unable to load the user's lists: " + res.getErr().logMessage());
            notifyListener(false);
            return;
        }

        JSONObject json = (JSONObject) res.getProcessedResponse();
        boolean success = false;
        if (JSONUtil.isServerOk(json) && uid.equals(AuthManager.get().getUid())) {
            try {
                mLists = List.parseLists(json.getJSONArray("results"));
                mListsUid = uid;
                success = true;
            } catch (JSONException e) {
                OblelioApplication.log(TAG, "Error parsing the user's lists => " + e.toString());
                e.printStackTrace();
            }
        }
        notifyListener(success);
    }

    private boolean hasListsOfCurrentUser() {
        return mListsUid != null && AuthManager.get().isAuthenticated()
            && mListsUid.equals(AuthManager.get().getUid());
    }

    private void notifyListener(boolean success) {
        OblelioUserListsListener listener = mListener.get();
        if (listener != null) {
            listener.onUserListsLoaded(success);
        }
    }
}
