/*
 * Finds users by name. Each search bar search sends a GET for the first 50 matching users and
 * passes the query along as the request's state. onHttpResponse uses that state to drop any answer
 * whose query no longer matches the search bar's text. A matching answer refills mUsers in place
 * for the adapter and then shows or hides the message view. Returning from another activity with
 * RESULT_OK runs the last search again, and clearing the bar empties the list and shows the
 * prompt.
 */
package com.oblelio.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.adapter.UserSearchAdapter;
import com.oblelio.model.User;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.ToastHelper;
import com.oblelio.view.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds users by name. Typing in the search bar asks the server for up to 50 matching users; a
 * tap on a row opens that user's profile, and each row carries its own follow button.
 */
public class UserSearchActivity extends Activity implements AsyncHttpListener, SearchBar.SearchBarListener {

    private static final String TAG = UserSearchActivity.class.getSimpleName();

    private SearchBar mSearchBar;
    private TextView mMessageView;
    private UserSearchAdapter mAdapter;
    /**
     * The adapter holds this same list object, so it is changed in place and then notified.
     */
    private final List<User> mUsers = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_search);
        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.user_search), false);
        MainBrowseActivity.recordScreen("/user_search", this);

        mSearchBar = (SearchBar) findViewById(R.id.user_search_searchbar);
        mSearchBar.setSearchBarListener(this);
        mSearchBar.setHint(getResources().getString(R.string.user_search_hint));

        mMessageView = (TextView) findViewById(R.id.user_search_message);
        mMessageView.setTypeface(OblelioApplication.getDefaultFont());

        // The adapter is given mUsers itself, so later clear and addAll calls only need
        // notifyDataSetChanged to show up.
        mAdapter = new UserSearchAdapter(this, R.layout.user_search_list_item, mUsers);
        ListView listView = (ListView) findViewById(R.id.user_search_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position at or past the end of mUsers is ignored, so mUsers.get never goes out
                // of range.
                if (position < mUsers.size()) {
                    startActivity(UserDetailActivity.newIntent(UserSearchActivity.this, mUsers.get(position)));
                }
            }
        });

        // Shows the soft keyboard when the screen opens, so the user can type into the search bar
        // straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void executeSearch(String query) {
        GetRequest searchRequest = new GetRequest("/users/search.json");
        // The query is URI-encoded before it is set. With offset 0 and limit 50, only the first 50
        // matches are ever asked for, and there is no paging.
        searchRequest.setParam("q", Uri.encode(query));
        searchRequest.setParam("offset", "0");
        searchRequest.setParam("limit", "50");
        // The query travels with the request, so an answer to an older query can be told apart.
        RequestManager.executeHttpRequest(searchRequest, this, query);

        // Only onHttpResponse stops the spinner, and only for the answer to the current text. A
        // stale answer leaves it spinning for the newer request.
        mSearchBar.startSpinner();
    }

    // Implementation of SearchBar.SearchBarListener
    public void onSearchBarSearch(String query) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("user_search", "search_query", query, null).build());
        executeSearch(query);
    }

    public void onSearchBarClear() {
        mUsers.clear();
        mAdapter.notifyDataSetChanged();
        // The prompt replaces any "no results" text left from the last search.
        mMessageView.setText(getResources().getString(R.string.user_search_prompt));
        mMessageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHttpResponse(Response res, Object data) {
        // Only the answer to the text now in the search bar is shown.
        if (data == null || !data.equals(mSearchBar.getLastSearchString())) {
            return;
        }
        // This is reached only after the query check, so an outdated answer never stops the
        // spinner meant for the newer request.
        mSearchBar.stopSpinner();

        if (res.hasError()) {
            // On a network error the previous results stay on screen, and only a toast is shown.
            ToastHelper.showConnectionErrorToast();
            return;
        }

        JSONObject response = (JSONObject) res.getProcessedResponse();
        // When the server status is not OK, the list and message stay as they were, even though
        // the spinner has already stopped.
        if (JSONUtil.isServerOk(response)) {
            // The list is cleared before parsing. If parsing fails, the list ends up empty and the
            // "no results" message is shown.
            mUsers.clear();
            try {
                mUsers.addAll(User.parseUsers(response.getJSONObject("results").getJSONArray("users")));
            } catch (JSONException e) {
                OblelioApplication.log(TAG, "Error parsing user search data => " + e.toString());
            }
            mAdapter.notifyDataSetChanged();

            // For example, a query with no matches gives 0 users and shows no_results, while 3
            // matches hide the message view.
            if (mUsers.size() == 0) {
                mMessageView.setText(getResources().getString(R.string.no_results));
                mMessageView.setVisibility(View.VISIBLE);
            } else {
                mMessageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A follow tap while signed out goes through sign-in first. Afterwards the search runs again,
     * so the follow buttons show the signed-in user's state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String lastSearch = mSearchBar.getLastSearchString();
        // Any request code counts here, and RESULT_OK alone triggers the rerun. An empty or null
        // last search sends nothing.
        if (resultCode == RESULT_OK && lastSearch != null && lastSearch.length() > 0) {
            executeSearch(lastSearch);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainBrowseActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainBrowseActivity, and
                // SINGLE_TOP reuses that instance instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics activity session. It is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports an app activation to Facebook app events on every resume, using the app_id
        // string resource.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
    }
}
