/*
 * Exercises profiles, following, super-following, follower lists, suggested users and user search
 * against the test server. seedAnn creates the profile owner, whose discoveries alternate between
 * two places, and keeps her id in the one field; user() and signIn add other people. A signed-in
 * action is checked twice: the button text changes at once, then count() is awaited until the
 * server agrees. A signed-out action instead answers a sign-in dialog; once signIn has run, a
 * RESULT_OK is handed back so the pending action completes.
 */
package com.oblelio.fragment;

import static com.oblelio.fragment.ListJobsTest.openNext;
import static com.oblelio.fragment.ListJobsTest.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.oblelio.AppTestSupport;
import com.oblelio.OblelioApplication;
import com.oblelio.R;
import com.oblelio.activity.CompactUserListActivity;
import com.oblelio.activity.DiscoveryListActivity;
import com.oblelio.activity.DiscoveryPagerActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.activity.search.UserSearchActivity;
import com.oblelio.model.Discovery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 16 to 22: profiles, follows, super-follows, follower lists, suggested users, search. */
public class PeopleJobsTest extends AppTestSupport {
    private String ann;

    /** Ann with discoveries at two places 3.47 miles apart (a range of 3 mi); ids newest first. */
    private List<String> seedAnn(int discoveries) {
        ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        int[] places = {server.addPlace("Blue Bottle", "Williamsburg", 40.71, -73.96),
            server.addPlace("Prospect Park", "Brooklyn", 40.6602, -73.969)};
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < discoveries; i++) {
            // Inserting each id at index 0 reverses creation order, so ids.get(0) is the last
            // created; even i goes to the first place, odd i to the second.
            ids.add(0, server.addDiscovery(ann, places[i % 2], "Cold brew " + i, photo(0x336600 + i)));
        }
        return ids;
    }

    private String user(String name) {
        // Builds the address from the name, lower-cased with spaces turned to dots.
        return server.addUser(name.toLowerCase().replace(' ', '.') + "@example.com", "pw", name);
    }

    private UserDetailActivity profile(String userId, String... wanted) {
        UserDetailActivity activity = launch(UserDetailActivity.class,
                new Intent().putExtra("user_id", userId));
        waitForTexts(activity, wanted);
        return activity;
    }

    /** A count the server holds for the user, or the length of a list of ids it holds. */
    private static int count(String userId, String key) {
        // optJSONArray gives null for a value that is not an array, so numeric keys fall through
        // to optInt, which gives 0 when the key is missing.
        JSONArray ids = server.user(userId).optJSONArray(key);
        return ids != null ? ids.length() : server.user(userId).optInt(key);
    }

    private static Button button(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Answers the dialog shown last with its positive button. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as recording the sign-in screen, before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickMe(MainBrowseActivity main) {
        // The Me button lives in the action bar's custom view, not in the activity layout.
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_me_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meTabShowsOnboardingWhenSignedOutAndOwnProfileWhenSignedIn() {
        MainBrowseActivity main = launch(MainBrowseActivity.class, new Intent());
        clickMe(main);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof OnboardingFragment);
        main.findViewById(R.id.onboarding_login).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), login.getComponent().getClassName());
        // The sign-in intent from onboarding carries the shouldGoHome flag set to true.
        assertTrue(login.getBooleanExtra("com.oblelio.shouldGoHome", false));

        String bob = signIn("bob@example.com", "Bob Stone");
        // The discovery is added after sign-in, so opening Me again shows a count of one.
        server.addDiscovery(bob, 0, "My first", photo(0x999999));
        clickMe(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof UserDetailFragment);
        waitForTexts(main, "Bob Stone", "1 Discoveries");
        // The follow button is hidden on one's own profile.
        assertEquals(View.GONE, main.findViewById(R.id.user_detail_follow_button).getVisibility());
    }

    @Test
    public void anotherUsersProfileShowsStatsAndBestDiscoveriesAndSeeAllListsAll() {
        List<String> ids = seedAnn(10);
        String carl = user("Carl Mint");
        // One follower and one thank give the "1" and "1 Thanks" stats.
        server.follow(carl, ann);
        server.thank(carl, ids.get(1));

        // The two places are 3.47 miles apart, shown as a range of "3 mi".
        UserDetailActivity activity = profile(ann, "Ann Walker", "1", "3 mi", "10 Discoveries",
                "1 Thanks");
        assertEquals(View.GONE,
                activity.findViewById(R.id.user_detail_superfollow_button).getVisibility());
        activity.findViewById(R.id.user_detail_discovery_0).performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscoveryPagerActivity.class.getName(), pager.getComponent().getClassName());
        ArrayList<Discovery> best = pager.getParcelableArrayListExtra("discoveries");
        // The best list holds nine of the ten and starts with the only thanked discovery, the
        // second newest.
        assertEquals(9, best.size());
        assertEquals(ids.get(1), best.get(0).getId());

        activity.findViewById(R.id.user_detail_discoveries_frame).performClick();
        DiscoveryListActivity all = openNext(activity, DiscoveryListActivity.class);
        ListView rows = all.findViewById(android.R.id.list);
        // The adapter is null until the list loads, hence the null check.
        waitUntil("all discoveries", () -> rows.getAdapter() != null && rows.getCount() == 10);
    }

    @Test
    public void followsAndUnfollowsFromTheProfile() {
        seedAnn(1);
        signIn("bob@example.com", "Bob Stone");
        UserDetailActivity activity = profile(ann, "Ann Walker", "Follow");
        Button followButton = button(activity, R.id.user_detail_follow_button);

        followButton.performClick();
        assertEquals("Following", followButton.getText().toString());
        waitUntil("followed", () -> count(ann, "followers_count") == 1);

        followButton.performClick();
        // Unfollowing asks for confirmation, while following above did not.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Follow", followButton.getText().toString());
        waitUntil("unfollowed", () -> count(ann, "followers_count") == 0);
    }

    @Test
    public void followsWhenTheFollowingListHoldsAUserWithNoName() {
        seedAnn(1);
        String bob = signIn("bob@example.com", "Bob Stone");
        server.follow(bob, user("Carl Mint"));
        // A follow of a user with no name is added alongside a named one.
        server.follow(bob, server.addUser("nameless@example.com", "pw", null));
        OblelioApplication.requestUserInformation();
        // The app's following list ends with one entry although the server holds two follows, and
        // following from the profile must still succeed.
        waitUntil("following list", () -> AuthManager.get().getFollowingList().size() == 1);
        button(profile(ann, "Ann Walker", "Follow"), R.id.user_detail_follow_button).performClick();
        waitUntil("followed", () -> count(ann, "followers_count") == 1);
    }

    @Test
    public void superFollowToggles() {
        seedAnn(1);
        String bob = signIn("bob@example.com", "Bob Stone");
        server.follow(bob, ann);
        UserDetailActivity activity = profile(ann, "Ann Walker", "Following");
        ToggleButton toggle = activity.findViewById(R.id.user_detail_superfollow_button);
        // Following does not check the super-follow toggle.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertTrue(texts(activity).contains("You will be notified whenever Ann Walker posts a discovery."));
        waitUntil("super-followed", () -> count(bob, "super_following") == 1);
        server.addDiscovery(ann, 0, "New one", photo(0x123456));
        // A new discovery notifies the super-follower, and the type of the newest notification is
        // pinned to 28.
        assertEquals(28, server.notifications(bob).optJSONObject(0).optInt("type"));

        toggle.performClick();
        assertFalse(toggle.isChecked());
        waitUntil("super-unfollowed", () -> count(bob, "super_following") == 0);
        // Undoing the super-follow keeps the plain follow, so the owner still has one follower.
        assertEquals(1, count(ann, "followers_count"));
    }

    @Test
    public void followersAndFollowingListShowTheRightUsersAndFollowFromARow() {
        seedAnn(1);
        String carl = user("Carl Mint"), dana = user("Dana Reed"), eve = user("Eve Stone");
        server.follow(carl, ann);
        server.follow(dana, ann);
        server.follow(ann, eve);
        signIn("bob@example.com", "Bob Stone");
        // The owner's stats read "2" followers and "1" following.
        UserDetailActivity activity = profile(ann, "Ann Walker", "2", "1");

        activity.findViewById(R.id.user_detail_stats_follower_button).performClick();
        CompactUserListActivity followers = openNext(activity, CompactUserListActivity.class);
        waitForTexts(followers, "Followers", "Carl Mint", "Dana Reed");
        assertFalse(texts(followers).contains("Eve Stone"));

        ListView rows = followers.findViewById(android.R.id.list);
        // Row 0 is expected to be the first follower added.
        Button carlsButton = rows.getChildAt(0).findViewById(R.id.user_search_list_item_follow_button);
        carlsButton.performClick();
        assertEquals("Following", carlsButton.getText().toString());
        waitUntil("followed from the list", () -> count(carl, "followers_count") == 1);
        // Unfollowing from a row takes no confirmation dialog, unlike on the profile.
        carlsButton.performClick();
        assertEquals("Follow", carlsButton.getText().toString());
        waitUntil("unfollowed from the list", () -> count(carl, "followers_count") == 0);

        activity.findViewById(R.id.user_detail_stats_following_button).performClick();
        CompactUserListActivity following = openNext(activity, CompactUserListActivity.class);
        waitForTexts(following, "Following", "Eve Stone");
        assertFalse(texts(following).contains("Carl Mint"));
    }

    @Test
    public void followingFromARecreatedListAsksToSignInThenFollows() {
        seedAnn(1);
        String carl = user("Carl Mint");
        server.follow(carl, ann);
        UserDetailActivity activity = profile(ann, "Ann Walker", "1");
        activity.findViewById(R.id.user_detail_stats_follower_button).performClick();
        // setup followed by recreate rebuilds the list screen, so the sign-in flow below runs on
        // the recreated instance.
        ActivityController<CompactUserListActivity> c = Robolectric.buildActivity(CompactUserListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        CompactUserListActivity followers = c.recreate().get();
        waitForTexts(followers, "Carl Mint");
        ListView rows = followers.findViewById(android.R.id.list);
        rows.getChildAt(0).findViewById(R.id.user_search_list_item_follow_button).performClick();
        // Signed out, the row's button opens the sign-in dialog first.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Intent signup = shadowOf(followers).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());

        signIn("bob@example.com", "Bob Stone");
        // The result comes back with null data, and the follow still has to complete.
        shadowOf(followers).receiveResult(signup, Activity.RESULT_OK, null);
        waitUntil("followed after sign-in", () -> count(carl, "followers_count") == 1);
    }

    @Test
    public void aCountOfZeroMakesTheStatUnclickable() {
        seedAnn(1);
        server.follow(ann, user("Eve Stone"));
        // "0" followers and "1" following.
        UserDetailActivity activity = profile(ann, "Ann Walker", "0", "1");
        activity.findViewById(R.id.user_detail_stats_follower_button).performClick();
        // A zero count leaves its stat doing nothing when clicked, while the nonzero one still
        // opens the list.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.user_detail_stats_following_button).performClick();
        assertEquals(CompactUserListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followingWhileSignedOutAsksToSignInThenFollows() {
        seedAnn(1);
        UserDetailActivity activity = profile(ann, "Ann Walker", "Follow");
        button(activity, R.id.user_detail_follow_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in to follow other Trovers.", shadowOf(dialog).getMessage().toString());
        confirm(dialog);
        Intent signup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // Declining to act until sign-in leaves the server count at 0.
        assertEquals(0, count(ann, "followers_count"));

        signIn("bob@example.com", "Bob Stone");
        shadowOf(activity).receiveResult(signup, Activity.RESULT_OK, null);
        // The button reads "Following" as soon as the result arrives, before the server confirms.
        assertEquals("Following", button(activity, R.id.user_detail_follow_button).getText().toString());
        waitUntil("followed after sign-in", () -> count(ann, "followers_count") == 1);
    }

    @Test
    public void suggestedUsersShowsUsersNotYetFollowed() {
        seedAnn(1);
        String carl = user("Carl Mint");
        // The second user posts a discovery, while the owner is followed by the signed-in user
        // below.
        server.addDiscovery(carl, 0, "Tacos", photo(0x884400));
        String bob = signIn("bob@example.com", "Bob Stone");
        server.follow(bob, ann);
        MainBrowseActivity main = launch(MainBrowseActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_recommended_users);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = null;
        // Keeps the last DialogFragment found, which is taken to be the suggestions dialog.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            dialog = f instanceof DialogFragment ? (DialogFragment) f : dialog;
        }
        View window = dialog.getDialog().getWindow().getDecorView();
        waitUntil("suggested users", () -> texts(window).contains("Carl Mint"));
        // A user already followed is left out of the suggestions.
        assertFalse(texts(window).contains("Ann Walker"));
    }

    @Test
    public void searchingByPartOfANameFindsTheUser() {
        seedAnn(1);
        user("Carl Mint");
        MainBrowseActivity main = launch(MainBrowseActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_user_search);
        UserSearchActivity search = openNext(main, UserSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_bar_edit_text)).setText("WALK");
        // Advancing the main looper's clock by one second runs any work the text change posted
        // with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForTexts(search, "Ann Walker");
        assertFalse(texts(search).contains("Carl Mint"));
    }
}
