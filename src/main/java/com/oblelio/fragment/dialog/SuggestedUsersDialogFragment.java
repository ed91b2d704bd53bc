/*
 * Dialog that lists suggested users to follow, loaded from the server when its view is created.
 * onCreateView bolds the first phrase of the body text, attaches an adapter over a list the
 * fragment keeps, and sends a GET request. onHttpResponse refills that list and notifies the
 * adapter. On dismiss, if the user followed anyone and a parent list fragment was set with
 * setParent, that parent is refreshed. showSuggesetedUsersDialog does not set a parent itself.
 */
package com.oblelio.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.adapter.SuggestedUsersListAdapter;
import com.oblelio.fragment.DiscoveryListFragment;
import com.oblelio.model.User;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.ToastHelper;
import com.oblelio.util.OblelioLocationManager;
import com.oblelio.util.OblelioTypefaceSpan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedUsersDialogFragment extends DialogFragment
        implements AsyncHttpListener {

    private static final String TAG = SuggestedUsersDialogFragment.class.getSimpleName();

    /**
     * This is a plain field that is not saved in state, so after the system recreates the dialog
     * it is null and no parent refresh happens.
     */
    private DiscoveryListFragment mParent;
    private SuggestedUsersListAdapter mAdapter;
    /**
     * This list is passed to the adapter in onCreateView, and onHttpResponse refills it before
     * calling notifyDataSetChanged.
     */
    private ArrayList<User> mUsersArray;

    public static void showSuggesetedUsersDialog(FragmentManager fm) {

        SuggestedUsersDialogFragment dialog = new SuggestedUsersDialogFragment();

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    public void setParent(DiscoveryListFragment parent) {
        mParent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.suggested_users_dialog, null);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView title = (TextView)v.findViewById(R.id.suggested_users_title);
        title.setTypeface(OblelioApplication.getDefaultFontBold());

        TextView body = (TextView)v.findViewById(R.id.suggested_users_body);
        body.setTypeface(OblelioApplication.getDefaultFont());

        String buildFeed = getResources().getString(R.string.build_feed);
        String followFriends = getResources().getString(R.string.follow_friends);

        // The body is the two strings joined by a space, and only the first of them is then made
        // bold.
        Spannable bodyText = new SpannableStringBuilder(
                buildFeed + " " + followFriends);
        bodyText = getBoldSpannable(bodyText, buildFeed);
        body.setText(bodyText);

        // A new list and adapter are made each time the view is created, and each time loadData
        // fetches the users again.
        mUsersArray = new ArrayList<>();
        mAdapter = new SuggestedUsersListAdapter(getActivity(),
                R.layout.suggested_user_list_item, mUsersArray);

        ListView listView = (ListView)v.findViewById(R.id.suggested_users_listview);
        listView.setAdapter(mAdapter);

        // The request is sent only after the adapter is attached, so the response has a list and
        // adapter to fill.
        loadData();

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The parent reloads only if at least one user was followed, which avoids a needless
        // request when the dialog is closed without following anyone.
        if (mAdapter.getFollowedCount() > 0 && mParent != null) {
            mParent.refresh();
        }

        super.onDismiss(dialog);
    }

    private void loadData() {

        GetRequest usersRequest = new GetRequest("/users/suggested.json");
        // The request asks for up to 50 users and sends the location parameter supplied by the
        // location manager.
        usersRequest.setParam("limit", "50");
        usersRequest.setParam("location", OblelioLocationManager.get().getLocationParam());
        RequestManager.executeHttpRequest(usersRequest, this);
    }

    @Override
    public void onHttpResponse(Response res, Object data) {

        // A failed request shows the connection toast and closes the dialog if it is currently
        // showing.
        if (res.hasError()) {
            ToastHelper.showConnectionErrorToast();

            if (isVisible()) {
                dismiss();
            }
        }

        JSONObject json = (JSONObject)res.getProcessedResponse();
        // The list changes only for a server-ok response with a results.users array; otherwise it
        // keeps its previous contents.
        if (JSONUtil.isServerOk(json)) {
            try {
                JSONArray jsonUsers = json.getJSONObject("results").getJSONArray("users");
                ArrayList<User> users = User.parseUsers(jsonUsers);
                // The list is replaced rather than appended to, so a repeated response does not
                // duplicate users. It is cleared only once the users have parsed.
                mUsersArray.clear();
                for (User user : users) {
                    mUsersArray.add(user);
                }

                mAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // A parse failure is logged and the list is left as it was, because it is cleared
                // only after parsing succeeds.
                OblelioApplication.log(TAG, "Error parsing notification data => " + e.toString());
                e.printStackTrace();
            }
        }



    }

    /**
     * Bolds the first occurrence of target within text, so target must occur in text. For example,
     * a 12-character target at index 0 is spanned from 0 to 12. With SPAN_INCLUSIVE_INCLUSIVE,
     * text inserted at either edge of the span is bold as well.
     */
    private Spannable getBoldSpannable(Spannable text, String target) {

        OblelioTypefaceSpan bold = new OblelioTypefaceSpan("sans-serif",
                OblelioApplication.getDefaultFontBold());
        text.setSpan(bold, text.toString().indexOf(target),
                text.toString().indexOf(target) + target.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }


}
