package com.oblelio.fragment;

import static com.oblelio.fragment.BrowseJobsTest.P1;
import static com.oblelio.fragment.BrowseJobsTest.P2;
import static com.oblelio.fragment.BrowseJobsTest.photoOf;
import static com.oblelio.fragment.BrowseJobsTest.shows;
import static com.oblelio.fragment.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.activity.DiscoveryDetailActivity;
import com.oblelio.activity.DiscoveryPagerActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.NearbyDiscoveryGridActivity;
import com.oblelio.activity.UriParseActivity;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.view.MentionCompleteTextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-9: a discovery's detail and pager, thank, comment with a mention, share, its place. */
public class DiscoveryDetailJobsTest extends AppTestSupport {
    /**
     * Owner id returned by the server; null until seed() runs, and reused as the mention target
     * and notification recipient.
     */
    private String ann;
    /**
     * Id of the seeded discovery, used to build the link and to read its thank and comment counts
     * back from the server.
     */
    private String brew;

    private void seed() {
        ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        // These coordinates reappear in the map intent checked below as 40.71,-73.96.
        int cafe = server.addPlace("Blue Bottle", "Brooklyn", 40.71, -73.96);
        brew = server.addDiscovery(ann, cafe, "Cold brew", photoOf(P1));
    }

    /** Opens the discovery as its oblelio:// link does, once it is drawn. */
    private static DiscoveryDetailActivity detail(String id) {
        // Starting from a link rather than an extra makes each detail test also cover reading the
        // id from the URI path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("oblelio://discoveries/" + id));
        UriParseActivity parse = Robolectric.buildActivity(UriParseActivity.class, link).setup().get();
        // UriParseActivity only records the intent it starts; launch then builds the detail screen
        // from that recorded intent.
        DiscoveryDetailActivity detail = launch(DiscoveryDetailActivity.class, shadowOf(parse).getNextStartedActivity());
        // Waiting for the place line as well as the body view means the discovery itself has
        // loaded, not just the layout.
        waitUntil("detail", () -> detail.findViewById(R.id.discovery_detail_body) != null
                && texts(detail).contains("at Blue Bottle"));
        return detail;
    }

    /**
     * Fakes a drag that starts at 90% of the width and makes ten moves of 8% each, 10 ms apart,
     * ending at 10%: on a 1000 px pager, x goes 900, 820, ..., 100. The up event follows 110 ms
     * after the down, and idling the main looper lets the pager settle before the caller reads its
     * current item.
     */
    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the thank row's texts joined with no separator, so any ", " between names comes from
     * the row itself; a hidden row gives an empty string rather than stale names.
     */
    private static String thankers(Activity detail) {
        View layout = detail.findViewById(R.id.discovery_detail_thank_layout);
        return layout.getVisibility() == View.VISIBLE ? String.join("", texts(layout)) : "";
    }

    @Test
    public void openingAFeedRowShowsItsDetailAndSwipingShowsTheNext() {
        seed();
        // The place and discovery added here come after the seeded ones, and the first page is
        // expected to show them, so a single swipe reaches the seeded discovery.
        int park = server.addPlace("Prospect Park", "Brooklyn", 40.66, -73.97);
        server.addDiscovery(ann, park, "Rowing", photoOf(P2));
        MainBrowseActivity main = BrowseJobsTest.mainScreen(R.id.action_bar_news_button);
        // tab picks the feed by the endpoint path it loads from.
        ListView all = BrowseJobsTest.tab(main, "/discoveries/fast_recent.json").getListView();
        waitUntil("feed", () -> all.getChildCount() == 2);
        // Clicking row 0 only records the pager intent; launch builds the pager from it.
        all.performItemClick(all.getChildAt(0), 0, 0);
        DiscoveryPagerActivity pager = launch(DiscoveryPagerActivity.class, shadowOf(main).getNextStartedActivity());
        View pages = pager.findViewById(R.id.discovery_pager);
        waitUntil("first page", () -> texts(pager).containsAll(java.util.Arrays.asList("Prospect Park", "Rowing",
                "Ann Walker", "at Prospect Park")) && shows(pager.findViewById(R.id.discovery_detail_photo), P2));

        // The first time, the swipe hint holds the pager still until it is touched.
        swipeLeft(pages);
        assertEquals(0, ((android.support.v4.view.ViewPager) pages).getCurrentItem());
        View hint = pages.findViewById(R.id.discovery_detail_swipe_hint);
        // Any down touch on the hint hides it, after which the identical swipe does move to page
        // 1.
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, hint.getVisibility());
        swipeLeft(pages);
        assertEquals(1, ((android.support.v4.view.ViewPager) pages).getCurrentItem());
        // The action bar title follows the page shown, so after the swipe it names the seeded
        // place.
        assertEquals("Blue Bottle", text(pager.getActionBar().getCustomView(), R.id.action_bar_title));
    }

    @Test
    public void thankAndUnthankChangeTheThanksOnScreenAndOnTheServer() throws Exception {
        seed();
        String bob = server.addUser("bob@example.com", "pw", "Bob Stone");
        // Thanked before signing in, so the screen opens with exactly one thanker.
        server.thank(bob, brew);
        signIn("me@example.com", "Me Myself");
        DiscoveryDetailActivity detail = detail(brew);
        assertEquals("Bob Stone", thankers(detail));

        // The row updates at once, while the server is only checked after a wait, because the
        // request completes later.
        detail.findViewById(R.id.discovery_detail_thank_or_edit_button).performClick();
        assertEquals("Bob Stone, Me Myself", thankers(detail));
        // 2 is the seeded thank plus this one.
        waitUntil("thank on the server", () -> server.discovery(brew).optInt("thank_count") == 2);

        // The same button undoes the thank, bringing the row and the count back to the seeded
        // state.
        detail.findViewById(R.id.discovery_detail_thank_or_edit_button).performClick();
        assertEquals("Bob Stone", thankers(detail));
        waitUntil("unthank on the server", () -> server.discovery(brew).optInt("thank_count") == 1);
    }

    @Test
    public void thankingSignedOutAsksToSignInThenCompletesTheThank() {
        // No signIn here, so the thank button has to ask for sign-in first.
        seed();
        DiscoveryDetailActivity detail = detail(brew);
        detail.findViewById(R.id.discovery_detail_thank_or_edit_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sign in to thank discoveries.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog button posted, so the sign-up start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signUp = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(SignupActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(5, signUp.requestCode);
        // Nothing reaches the server while signed out.
        assertEquals(0, server.discovery(brew).optInt("thank_count"));

        signIn("me@example.com", "Me Myself");
        // Signing in first and then delivering RESULT_OK makes the screen finish the pending thank
        // with no second click.
        shadowOf(detail).receiveResult(signUp.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Me Myself", thankers(detail));
        waitUntil("thank on the server", () -> server.discovery(brew).optInt("thank_count") == 1);
    }

    @Test
    public void aCommentWithAMentionReachesTheServerButAnEmptyOneIsNotSent() throws Exception {
        seed();
        signIn("me@example.com", "Me Myself");
        DiscoveryDetailActivity detail = detail(brew);
        detail.findViewById(R.id.discovery_detail_comment_button).performClick();
        MentionCompleteTextView field = detail.findViewById(R.id.mention_comment_field);
        // Text made only of spaces counts as empty: the send does nothing and the field stays
        // attached.
        field.setText("   ");
        detail.findViewById(R.id.comment_send).performClick();
        assertTrue(field.isAttachedToWindow());

        field.setText("Thanks ");
        field.setSelection(field.length());
        // The mention button starts a mention at the cursor, and the typed fragment then narrows
        // the suggestions to the one matching user.
        detail.findViewById(R.id.at_mention_button).performClick();
        field.getText().append("an");
        waitUntil("suggestion", () -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        // Choosing the suggestion replaces the fragment with the full name and adds a trailing
        // space, as the next assertion shows.
        shadowOf(detail.getApplication()).getLatestListPopupWindow().performItemClick(0);
        assertEquals("Thanks @Ann Walker ", field.getText().toString());
        field.getText().append("for this");
        detail.findViewById(R.id.comment_send).performClick();
        // A sent comment closes the field, and the list row reads the author's name followed by
        // the body.
        assertFalse(field.isAttachedToWindow());
        assertTrue(texts(detail).contains("Me Myself Thanks @Ann Walker for this"));

        waitUntil("comment on the server", () -> server.discovery(brew).optInt("comment_count") == 1);
        JSONArray comments = server.discovery(brew).getJSONArray("comments");
        assertEquals("Thanks @Ann Walker for this", comments.getJSONObject(0).getString("body"));
        // The server keeps the body as plain text and records the mention separately, as the
        // mentioned user's id.
        assertEquals(ann, comments.getJSONObject(0).getJSONArray("mentions").getJSONObject(0).getString("id"));
        // The mention notifies the mentioned user, and the type of the first notification is
        // pinned to 17.
        assertEquals(17, server.notifications(ann).getJSONObject(0).getInt("type"));
    }

    @Test
    public void aWwwAddressInTheCaptionOrACommentKeepsTheSpaceOrLineBreakBeforeIt() {
        seed();
        // The same place name and coordinates are reused so that the place line detail() waits for
        // still appears.
        String menu = server.addDiscovery(ann, server.addPlace("Blue Bottle", "Brooklyn", 40.71, -73.96),
                "Menu at www.bluebottle.example", photoOf(P2));
        server.comment(ann, menu, "Beans:\nwww.beans.example");
        DiscoveryDetailActivity detail = detail(menu);
        // The comment loads after the body, so it gets its own wait.
        waitUntil("comment", () -> texts(detail).toString().contains("beans.example"));
        // The failure message lists every text shown; the expected strings keep the space before
        // the first address and the line break before the second.
        assertTrue(texts(detail).toString(), texts(detail).containsAll(java.util.Arrays.asList(
                "Menu at www.bluebottle.example", "Ann Walker Beans:\nwww.beans.example")));
    }

    @Test
    public void shareAndThePlaceStartTheirIntents() {
        seed();
        DiscoveryDetailActivity detail = detail(brew);
        detail.findViewById(R.id.discovery_detail_share_button).performClick();
        // The share button starts a chooser, and the send intent sits inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is the body, a line break, " - " owner " @ " place, a line break, then the
        // url the server holds for the discovery.
        assertEquals("Cold brew\n - Ann Walker @ Blue Bottle\n" + server.discovery(brew).optString("url"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.discovery_detail_map_text).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        // The geo URI puts the place's coordinates in the query and 0,0 as the centre.
        assertEquals("geo:0,0?q=40.71,-73.96", map.getDataString());
        // With no maps app the user is told so.
        shadowOf(detail.getApplication()).checkActivities(true);
        detail.findViewById(R.id.discovery_detail_map_text).performClick();
        // checkActivities(true) makes Robolectric refuse intents that nothing handles, so the
        // second map click fails and the screen shows this toast instead.
        assertEquals("Sorry we couldn't load the map.", text(ShadowToast.getLatestToast().getView(), R.id.message));

        detail.findViewById(R.id.discovery_detail_nearby_layout).performClick();
        // The nearby row opens a grid centred on the discovery's place.
        NearbyDiscoveryGridActivity nearby = launch(NearbyDiscoveryGridActivity.class, shadowOf(detail).getNextStartedActivity());
        waitUntil("grid around the place", () -> BrowseJobsTest.gridShows(nearby.findViewById(android.R.id.list),
                new String[] {"Cold brew"}, new int[] {P1}));
        assertTrue(texts(nearby).contains("Blue Bottle"));
    }
}
