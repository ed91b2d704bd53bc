/*
 * Hosts the app's main screen and swaps one content fragment per mode (news, nearby, explore,
 * profile) into the window's content area, chosen by the icon tapped in a custom action bar.
 * onCreate wires the action bar icons, the notification badge and the camera button. It also sends
 * a configuration request whose response sets a version kill switch in shared preferences, and it
 * checks location services and Play Services. onResume refreshes location, the badge, push
 * registration and terms acceptance. Each mode change, and every resume through onPostResume, runs
 * validateView, which rebuilds the options menu, replaces the fragment, records an analytics
 * screen and re-highlights the icons. The mode and notification-screen flags are static fields, so
 * they are shared by every instance of the activity.
 */
package com.oblelio.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.splunk.mint.Mint;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.TermsOfUseActivity;
import com.oblelio.activity.record.ChooseSourceActivity;
import com.oblelio.activity.search.UserSearchActivity;
import com.oblelio.fragment.ExploreFragment;
import com.oblelio.fragment.NearbyFragment;
import com.oblelio.fragment.NewsFeedFragment;
import com.oblelio.fragment.OnboardingFragment;
import com.oblelio.fragment.UserDetailFragment;
import com.oblelio.fragment.dialog.GenericErrorDialogFragment;
import com.oblelio.fragment.dialog.LocationServicesDialogFragment;
import com.oblelio.fragment.dialog.SuggestedUsersDialogFragment;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.JSONUtil;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.notifications.OblelioGcmListenerService;
import com.oblelio.util.Analytics;
import com.oblelio.util.Const;
import com.oblelio.util.GcmRegistration;
import com.oblelio.util.SystemInfo;
import com.oblelio.util.ToastHelper;
import com.oblelio.util.OblelioLocationManager;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * The MainBrowseActivity is the root activity that contains the Explore, News, Nearby, and Me fragments.
 * <p/>
 */
public class MainBrowseActivity extends FragmentActivity implements
        View.OnClickListener, OblelioLocationManager.OblelioLocationListener, AsyncHttpListener,
        LocationServicesDialogFragment.Listener {

    /**
     * Log tag used by the log calls in onResume, validateView and checkKillSwitch.
     */
    private static final String TAG = "MainBrowseActivity";

    // The modes that we are in
    private enum Mode {NEWS_MODE, NEARBY_MODE, EXPLORE_MODE, PROFILE_MODE};
    /**
     * Static, so the value outlives a single instance, but onCreate overwrites it from the auth
     * state; onClick sets it and validateView and getCurrentModeTrackingString read it.
     */
    private static Mode mCurrentMode = Mode.EXPLORE_MODE;
    /**
     * Set only through setNotificationsActive; while true, the tracking string is "/notifications"
     * whatever the current mode is.
     */
    private static boolean mNotificationsActive = false;

    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;

    private Button mCameraButton;
    private TextView mNotificationText;

    /**
     * True for five seconds after the user enables location services from the dialog; during that
     * window onLocationUpdated does not show the default-location error.
     */
    private boolean mEnabledLocationServices;
    /**
     * True while the location services dialog opened in onCreate is up; onLocationServicesEnabled
     * clears it.
     */
    private boolean mShowingLocationServices;
    /**
     * Limits the default-location error dialog to one showing per activity instance.
     */
    private boolean mDisplayedDefaultLocationDialog;
    /**
     * Kept so onLocationServicesEnabled can dismiss the dialog it shows.
     */
    private LocationServicesDialogFragment mLocationServicesFragment;

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Registered in onCreate for local NOTIFICATION_RECEIVED broadcasts and unregistered in
     * onDestroy; each broadcast re-reads the unread count into the badge.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)  {
            setNotificationCount();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate but before setContentView, so the layout inflated below picks
        // up this theme.
        setTheme(R.style.Oblelio);

        // Crash reporting is initialised first so the breadcrumb left further down, and any later
        // crash, is recorded with the user attributes.
        OblelioApplication.initializeMint();
        AuthManager.get().initCrashAttributes();

        // Register to receive notification messages so we can update our badge count
        IntentFilter filter = new IntentFilter(OblelioGcmListenerService.NOTIFICATION_RECEIVED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, filter);

        // Check if we need to update or not.
        getSupportedVersion();

        // The same "OblelioPreferences" file holds "kill-switch" and "app-version", which
        // onHttpResponse and checkKillSwitch read and write.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("OblelioPreferences", 0);
        // Read before the dialog decision below, so a user who has once denied location services
        // is not asked again on later launches.
        boolean deniedLocationServices = prefs.getBoolean(Const.Preferences.LOCATION_SERVICES_DENIED, false);

        Mint.leaveBreadcrumb("MainBrowseActivity onCreate, authenticated: " + AuthManager.get().isAuthenticated());
        setContentView(R.layout.main_browse);
        mFragmentManager = getSupportFragmentManager();

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        // A transparent icon keeps the home slot enabled by the display options below while
        // showing nothing in it.
        mActionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        mActionBar.setCustomView(R.layout.action_bar_icons);
        // DISPLAY_SHOW_CUSTOM makes the custom view with the four mode icons and the badge
        // visible; without it the findViewById calls below would work on a hidden view.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

        // Check whether the user should be able to see content.
        checkKillSwitch();

        // The dialog is offered only when network location is off and the user has not denied it
        // before; mShowingLocationServices then holds off the default-location error in
        // onLocationUpdated.
        OblelioLocationManager locMan = OblelioLocationManager.get();
        if (!locMan.isNetworkLocationEnabled() && !deniedLocationServices) {
            mShowingLocationServices = true;
            showLocationServicesDialog();
        }

        // Check that the user has the latest version of Google Play Services.
        checkPlayServices();

        // Chosen anew in each onCreate, so a value left in the static field by an earlier instance
        // is discarded: signed-in users start on the news feed, others on explore.
        if (AuthManager.get().isAuthenticated()) {
            mCurrentMode = Mode.NEWS_MODE;
        } else {
            mCurrentMode = Mode.EXPLORE_MODE;
        }

        // Done before the icon listeners are set; it changes only how the action bar lays out
        // tabs, not the custom view.
        forceTabs();

        // All four mode icons share this activity's onClick, which maps the view id to a Mode.
        mActionBar.getCustomView().findViewById(R.id.action_bar_news_button).setOnClickListener(this);
        mActionBar.getCustomView().findViewById(R.id.action_bar_me_button).setOnClickListener(this);
        mActionBar.getCustomView().findViewById(R.id.action_bar_nearby_button).setOnClickListener(this);
        mActionBar.getCustomView().findViewById(R.id.action_bar_explore_button).setOnClickListener(this);

        // The round camera button opens the same source chooser as the photo menu item.
        mCameraButton = (Button) findViewById(R.id.main_camera_button);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mint.leaveBreadcrumb("Photo circle button pushed");
                startActivity(new Intent(MainBrowseActivity.this, ChooseSourceActivity.class));
            }
        });

        // The badge lives inside the custom action bar view; tapping it opens the notifications
        // screen.
        mNotificationText = (TextView) mActionBar.getCustomView().findViewById(R.id.action_bar_notification_count);
         mNotificationText.setTypeface(OblelioApplication.getDefaultFont());
         mNotificationText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
             Intent intent = new Intent(MainBrowseActivity.this, NotificationsActivity.class);
             startActivity(intent);
           }
         });
         // Sets the first value; the broadcast receiver and onResume keep it current afterwards.
         setNotificationCount();

        // Check if anything changed
        validateView();
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        // The receiver is unregistered before super.onDestroy, which pairs it with the
        // registration in onCreate so the destroyed activity receives no more badge updates.
        super.onDestroy();
    }

    /**
     * Calls the hidden setHasEmbeddedTabs(false) on the action bar implementation by reflection.
     * getDeclaredMethod looks only at the runtime class itself, not its superclasses, so if that
     * class does not declare the method, the exception is printed and the action bar keeps its
     * default layout. Any other failure is handled the same way.
     */
    private void forceTabs() {
        try {
            Method setHasEmbeddedTabsMethod = mActionBar.getClass()
                    .getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(mActionBar, false);
        } catch (Exception e) {
            // Handle not being able to force the setting.
            e.printStackTrace();
        }
    }

    /**
     * Runs on every onResume, but only for signed-in users whose discovery count is above zero. It
     * sends GET /terms_accepted and opens TermsOfUseActivity only when status is "OK"
     * (case-insensitive) and terms_accepted is false.
     */
    private void pollForTermsOfServiceApprovedAndShowModal() {
        final AuthManager authMan = AuthManager.get();
        if (authMan.isAuthenticated() && authMan.getDiscoveryCount() > 0) {
            GetRequest termsCheck = new GetRequest("/terms_accepted");
            RequestManager.executeHttpRequest(termsCheck, new AsyncHttpListener() {
                @Override
                public void onHttpResponse(Response res, Object data) {
                    // A null processed body ends the check silently; a missing status or
                    // terms_accepted key throws JSONException, which is printed and otherwise
                    // ignored.
                    JSONObject json = (JSONObject) res.getProcessedResponse();
                    if (json != null) {
                        try {
                            if (json.getString("status").equalsIgnoreCase("OK")) {
                                if (!json.getBoolean("terms_accepted")) {
                                    // We need to display the terms
                                    Intent intent = new Intent(MainBrowseActivity.this, TermsOfUseActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Check if the user needs to update or not.
     */
    private void getSupportedVersion() {
        // Check the current supported version using an HTTP GET call
        GetRequest versionCheck = new GetRequest("/app/configuration.json");
        // This will invoke the onHttpResponse call back.
        RequestManager.executeHttpRequest(versionCheck, this);
    }

    /**
     * Sole callback for the configuration request from getSupportedVersion. Example:
     * results.android is 42 and the installed versionCode is 40, so the kill switch is set, 40 is
     * stored as app-version and checkKillSwitch launches the update screen; with versionCode 42 or
     * higher the switch is cleared.
     */
    @Override
    public void onHttpResponse(Response res, Object data) {
        // An error response leaves the stored preferences as they were, so a kill switch set by an
        // earlier response stays on.
        if (!res.hasError()) {
            //Parsing is automatically done by the framework.
            JSONObject json = (JSONObject) res.getProcessedResponse();

            if (JSONUtil.isServerOk(json)) {
                try {
                    // The lowest supported Android version is found under results.android.
                    int lowestVersion = json.getJSONObject("results").getInt("android");

                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int version = pInfo.versionCode;

                    // Check if the kill switch should be implemented.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("OblelioPreferences", 0);
                    SharedPreferences.Editor prefEditor = prefs.edit();

                    // The comparison is strict: an installed version equal to the lowest supported
                    // one is allowed to run.
                    if (version < lowestVersion) {
                        // apply updates the in-memory preferences at once, so the checkKillSwitch
                        // call below already sees both the flag and the stored version it compares
                        // against.
                        prefEditor.putBoolean("kill-switch", true).apply();
                        prefEditor.putInt("app-version", version).apply();

                        // You might need to update this instance immediately.
                        checkKillSwitch();
                    } else {
                        // Turn the kill switch off
                        prefEditor.putBoolean("kill-switch", false).apply();
                    }
                } catch (JSONException | PackageManager.NameNotFoundException ex) {
                    // A body without results.android, or a failed package lookup, leaves the
                    // kill-switch preferences untouched.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // The menu depends on the auth state; validateView calls invalidateOptionsMenu, so this
        // reruns and the items reappear or hide after sign-in or sign-out.
        if (!AuthManager.get().isAuthenticated()) {
            // Hide Notifications and suggested users when not authenticated
            MenuItem item = menu.findItem(R.id.menu_notifications);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.menu_recommended_users);
            if (item != null) {
                item.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so every listed id counts as handled; only unknown ids fall through to
        // the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_photo:
                Mint.leaveBreadcrumb("Photo menu item pushed");
                startActivity(new Intent(this, ChooseSourceActivity.class));
                break;

            case R.id.menu_notifications:
                Mint.leaveBreadcrumb("Notifications menu item pushed");
                startActivity(new Intent(this, NotificationsActivity.class));
                break;

            case R.id.menu_settings:
                Mint.leaveBreadcrumb("Settings menu item pushed");
                // Started for a result with request code 0; any auth change made there is picked
                // up on return because onPostResume reruns validateView.
                startActivityForResult(SettingsActivity.newIntent(this), 0);
                break;

            // Uses a generic plain-text send intent, so the user picks which app carries the
            // invitation.
            case R.id.menu_invite:
                String subject = getResources().getString(R.string.invite_friends_subject);
                String text = getResources().getString(R.string.invite_friends_body);
                Intent inviteIntent = new Intent(Intent.ACTION_SEND);
                inviteIntent.setType("text/plain");
                inviteIntent.putExtra(Intent.EXTRA_TEXT, text);
                inviteIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                startActivity(inviteIntent);
                break;

            case R.id.menu_user_search:
                Mint.leaveBreadcrumb("User Search menu item pushed");
                startActivity(new Intent(this, UserSearchActivity.class));
                break;

            case R.id.menu_recommended_users:
                Mint.leaveBreadcrumb("Suggested users menu item pushed");
                showSuggestedUsersDialog();
                break;

            case R.id.menu_send_feedback:
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject
                // carries the app's version name so feedback can be matched to a build.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Oblelio for Android version " + OblelioApplication.getVersionName());
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Maps the tapped icon to a mode and rebuilds the screen. An unmatched id leaves the mode
     * unchanged, but validateView still runs and replaces the fragment with a new one for the same
     * mode. The icon for the current mode is made non-clickable, so tapping it does not reach this
     * method.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_news_button:
                mCurrentMode = Mode.NEWS_MODE;
                break;
            case R.id.action_bar_nearby_button:
                mCurrentMode = Mode.NEARBY_MODE;
                break;
            case R.id.action_bar_explore_button:
                mCurrentMode = Mode.EXPLORE_MODE;
                break;
            case R.id.action_bar_me_button:
                mCurrentMode = Mode.PROFILE_MODE;
                break;
        }

        validateView();
    }

    /**
     * For each of the four icons, gives the current mode's icon the highlight background and makes
     * it non-clickable, and clears and re-enables the other three. One PaintDrawable instance is
     * shared, but at most one button holds it at a time. The deprecation warning is suppressed
     * because setBackgroundDrawable is deprecated.
     */
    @SuppressWarnings("deprecation")
    private void setHighlightedIconButton() {
        // Set the selected state
        View iconContainer = mActionBar.getCustomView();

        PaintDrawable selectedBackground = new PaintDrawable(
                getResources().getColor(R.color.oblelio_selected_icon_background));

        ImageButton button = (ImageButton) iconContainer.findViewById(R.id.action_bar_news_button);

        if (mCurrentMode == Mode.NEWS_MODE) {
            button.setBackgroundDrawable(selectedBackground);
            button.setClickable(false);
        } else {
            button.setBackgroundDrawable(null);
            button.setClickable(true);
        }

        button = (ImageButton) iconContainer.findViewById(R.id.action_bar_nearby_button);
        if (mCurrentMode == Mode.NEARBY_MODE) {
            button.setBackgroundDrawable(selectedBackground);
            button.setClickable(false);
        }
        else {
            button.setBackgroundDrawable(null);
            button.setClickable(true);
        }

        button = (ImageButton) iconContainer.findViewById(R.id.action_bar_explore_button);
        if (mCurrentMode == Mode.EXPLORE_MODE) {
            button.setBackgroundDrawable(selectedBackground);
            button.setClickable(false);
        }
        else {
            button.setBackgroundDrawable(null);
            button.setClickable(true);
        }

        button = (ImageButton) iconContainer.findViewById(R.id.action_bar_me_button);
        if (mCurrentMode == Mode.PROFILE_MODE) {
            button.setBackgroundDrawable(selectedBackground);
            button.setClickable(false);
        }
        else {
            button.setBackgroundDrawable(null);
            button.setClickable(true);
        }
    }

    /**
     * Shows the application's unread count in the badge, formatted with the default locale, and
     * hides the badge at zero. For example, 3 shows "3" and makes it visible, and 0 sets it to
     * GONE. Called from onCreate, onResume and the notification receiver.
     */
    public void setNotificationCount() {
        int unread = OblelioApplication.getUnreadNotifications();
        mNotificationText.setText(String.format(Locale.getDefault(), "%d", unread));
        if (unread == 0) {
            mNotificationText.setVisibility(View.GONE);
        }
        else {
            mNotificationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, since it reads only the static flags. The notifications flag takes precedence over
     * the mode, and each mode maps to a fixed path used as the analytics screen name.
     */
    private static String getCurrentModeTrackingString() {
        String s;
        if (mNotificationsActive) {
            s = "/notifications";
        }
        else {
            switch (mCurrentMode) {
                case NEWS_MODE:
                    s = "/newsfeed";
                    break;

                case NEARBY_MODE:
                    s = "/nearby";
                    break;

                case EXPLORE_MODE:
                    s = "/explore";
                    break;

                case PROFILE_MODE:
                    s = "/profile";
                    break;

                default:
                    s = "";
            }
        }

        return s;
    }

    /**
     * Affects only screen names computed after the call; it does not trigger a refresh itself.
     */
    public static void setNotificationsActive(boolean notificationsActive) {
        mNotificationsActive = notificationsActive;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Activates app-event logging for the app id string each time the activity comes to the
        // foreground.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));

        // Trigger a location refresh if ours hasn't updated in an hour.
        OblelioLocationManager locationManager = OblelioLocationManager.get();
        // The threshold is 60 * 60000 = 3,600,000 ms. This activity is the update listener and
        // onPause removes it, so refreshed locations reach onLocationUpdated only while the
        // activity is resumed.
        if (!locationManager.hasFreshLocation(60 * 60000)) {
            // If the location is older than 1 hr, try and refresh it.
            OblelioApplication.log(TAG, "Forcing a location refresh");
            locationManager.requestLocationUpdate(this);
        }

        // Update the badge.
        setNotificationCount();

        // Check that the user has the latest version of Google Play Services.
        checkPlayServices();

        // Registration is requested on every resume, not only once in onCreate.
        GcmRegistration.registerGcm(this);

        // Ask the server if the user has approved the TOS
        pollForTermsOfServiceApprovedAndShowModal();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If we exit this activity, then there is no need to be listening for further updated from it.
        OblelioLocationManager.get().removeUpdates(this);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-resolvable error shows the
     * system dialog with PLAY_SERVICES_RESOLUTION_REQUEST. Any other error shows a toast, leaves a
     * breadcrumb and finishes the activity. It runs from both onCreate and onResume, so the first
     * launch checks twice.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        boolean isGooglePlayServiceAvailable = true;

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                ToastHelper.showCenteredToast("Until you update your Google Play Services, Oblelio cannot run on this phone");
                Mint.leaveBreadcrumb("Google Play Services out of date.");
                finish();
            }
            isGooglePlayServiceAvailable = false;
        }
        return isGooglePlayServiceAvailable;
    }

    /**
     * Shows the location error once per instance, when the location manager has fallen back to its
     * default location. It stays silent while the location services dialog is up or within five
     * seconds of the user enabling services, because a fix may not have arrived yet. It also sends
     * a location_failure event tagged with the device name.
     */
    @Override
    public void onLocationUpdated(Location location) {
        OblelioLocationManager locMan = OblelioLocationManager.get();

        if (!mShowingLocationServices && !mEnabledLocationServices) {
            if (locMan.usingDefaultLocation() && !mDisplayedDefaultLocationDialog) {
                mDisplayedDefaultLocationDialog = true;
                EasyTracker easyTracker = EasyTracker.getInstance(this);
                easyTracker.send(MapBuilder.createEvent("app",
                        "location_failure",
                        android.os.Build.DEVICE, null).build());

                String title = getResources().getString(R.string.location_error_title);
                String error = getResources().getString(R.string.location_error_message);
                GenericErrorDialogFragment.showErrorDialog(getSupportFragmentManager(), title, error);
            }
        }
    }

    /**
     * Runs validateView on every resume, so the current mode's fragment is recreated each time the
     * activity returns. On first start it runs twice, once from onCreate and once here.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // And we'll force a refresh here in case the auth state changed though other means
        validateView();
    }

    /**
     * This is an adhoc way of refreshing the view when the auth state changes or other state changes that
     * impact the main fragment.
     */
    private void validateView() {
        // Triggers onCreateOptionsMenu again so the auth-dependent menu items match the current
        // state.
        invalidateOptionsMenu();

        Fragment fragment = null;
        boolean authenticated = AuthManager.get().isAuthenticated();
        String modeName;
        // Taken from getCurrentModeTrackingString, so the notifications flag can override the mode
        // path in the analytics screen name.
        String screenName = getCurrentModeTrackingString();

        switch(mCurrentMode) {
            case NEWS_MODE:
              modeName = "News";
              screenName = getCurrentModeTrackingString();
              fragment = NewsFeedFragment.newInstance();
              break;

            case NEARBY_MODE:
              modeName = "Nearby";
              screenName = getCurrentModeTrackingString();
              fragment = NearbyFragment.newInstance();
              break;

            case EXPLORE_MODE:
              modeName = "Explore";
              screenName =  getCurrentModeTrackingString();
              fragment = ExploreFragment.newInstance();
              break;

            // Signed-out users get the onboarding fragment, and the screen name gains a suffix,
            // e.g. "/profile" becomes "/profile/onboarding".
            case PROFILE_MODE:
              modeName = "Profile";
              screenName = getCurrentModeTrackingString();
              if (authenticated) {
                // User is signed in, show their detail view.
                fragment = UserDetailFragment.newInstance();
              }
              else {
                // User is not signed in, show onboarding
                screenName += "/onboarding";
                fragment = OnboardingFragment.newInstance();
              }
              break;

            default:
            OblelioApplication.logError(TAG, "Invalid mode!");
            modeName = "";
            break;
        }

        // The fragment is null only in the default branch, which then leaves the displayed
        // fragment as it was.
        if (fragment != null) {
            displayFragment(fragment, modeName, screenName);
        }

        // Runs after the fragment swap so the highlighted icon always matches mCurrentMode.
        setHighlightedIconButton();
    }

    /**
     * Display the specified fragment, this will display a fragment that is modal or a main activity view.
     */
    private void displayFragment(@NonNull Fragment fragment, String modeName, String screenName) {
        // Leaves a breadcrumb and records the screen, then swaps the fragment. replace removes any
        // fragment previously added to android.R.id.content, and no back stack entry is added, so
        // Back leaves the activity rather than returning to the previous mode.
        Mint.leaveBreadcrumb(modeName + " mode clicked");
        recordScreen(screenName, this);

        mFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Sends a location_services_off analytics event, then in one transaction removes any fragment
     * tagged "dialog" and adds the new dialog under that tag, so two such dialogs never stack.
     * addToBackStack lets Back undo the dialog; show commits the transaction.
     */
    private void showLocationServicesDialog() {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("app", "location_services_off", Build.DEVICE, null).build());
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment prev = mFragmentManager.findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        mLocationServicesFragment = new LocationServicesDialogFragment();
        mLocationServicesFragment.show(ft, "dialog");
    }

    /**
     * Callback from the location services dialog. It dismisses the dialog, ends the showing state
     * and stops pending location requests. It then opens a five-second window, via
     * mEnabledLocationServices, during which onLocationUpdated will not report the default
     * location.
     */
    @Override
    public void onLocationServicesEnabled() {
        mLocationServicesFragment.dismiss();
        mEnabledLocationServices = true;
        mShowingLocationServices = false;
        // Stop any pending location requests
        OblelioLocationManager locMan = OblelioLocationManager.get();
        locMan.stopRequestedLocationUpdates();

        if (mEnabledLocationServices) {
            // With an interval equal to the total of 5000 ms, onTick does nothing useful and
            // onFinish fires once after five seconds, clearing the flag.
            new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    mEnabledLocationServices = false;
                }
            }.start();
        }
    }

    /**
     * Checks whether the kill-switch is turned on and then blocks the user by pushing them to the
     * client update screen.
     */
    public void checkKillSwitch () {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("OblelioPreferences", 0);
        boolean killSwitchOn = prefs.getBoolean(
                "kill-switch", false);
        if (killSwitchOn) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int version = pInfo.versionCode;

                if (prefs.contains("app-version")) {
                    // The default argument is never used, because contains was checked on the line
                    // above.
                    int storedVersion = prefs.getInt("app-version", version);
                    if (storedVersion == version) {
                        launchUpdateScreen();
                    }
                    else {
                        // The installed version changed, turn the kill switch off.
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putBoolean(
                                "kill-switch", false).apply();
                        prefEditor.putInt("app-version",
                                version).apply();
                    }
                }
            } catch (PackageManager.NameNotFoundException ex){
                // A failed package lookup leaves the kill switch as it is and does not block the
                // user.
                OblelioApplication.logError(TAG, "Couldn't read package version");
            }
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the current task, so this activity goes away and
     * the update screen is the only one left. A call from a background thread is posted to the UI
     * thread so startActivity always runs on the main thread.
     */
    public void launchUpdateScreen() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Intent home_intent = new Intent(this, UpdateAppActivity.class);
            home_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home_intent);
        }
        else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent home_intent = new Intent(MainBrowseActivity.this, UpdateAppActivity.class);
                    home_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(home_intent);
                }
            });
        }
    }

    /**
     * Static entry point so fragments and other classes can record a screen without holding this
     * activity; it forwards to Analytics.
     */
    public static void recordScreen (String screenName, Context context) {
        Analytics.recordScreen(screenName, context);
    }

    /**
     * Labels the timing with the connection type from SystemInfo, logs it in seconds and
     * milliseconds (e.g. 1500 ms logs "1.5 seconds (1500 ms)"), and sends a timing hit with the
     * connection type as category, the endpoint as name and success as label.
     */
    public static void recordTiming (Context ctx, String endpoint, long timing, String success) {
        String resource = (SystemInfo.isOnWifi() ? "wifi" : "cell");
        float seconds = timing / 1000.0f;
        OblelioApplication.log("Timing", seconds + " seconds (" + timing + " ms) [" + endpoint + "]: ");
        EasyTracker easyTracker = EasyTracker.getInstance(ctx);
        easyTracker.send(MapBuilder.createTiming(resource, timing, endpoint, success).build());
    }

    /**
     * Shows the suggested users dialog on this activity's support fragment manager.
     */
    private void showSuggestedUsersDialog() {
        SuggestedUsersDialogFragment.showSuggesetedUsersDialog(getSupportFragmentManager());
    }
}
