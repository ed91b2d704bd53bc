/*
 * Drives the recording flows from the camera button and from shared photos through preview, place
 * picker and review, up to the upload reaching the stub server. Robolectric does not chain
 * activities, so each step drains the started intents with started(), builds the newest one with
 * next(), and results are fed back by hand with receiveResult. Test photos are JPEGs written to
 * the app's files directory, with optional Exif GPS tags that decide which places the picker
 * offers. Later tests cover the cross-post switches for Facebook, Twitter and Tumblr and the
 * sign-in screens they open. Server state and sign-in come from the shared support class.
 */
package com.oblelio.activity.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.NearbyDiscoveryGridActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.LoginActivity;
import com.oblelio.activity.auth.SignupActivity;
import com.oblelio.activity.auth.TumblrLoginActivity;
import com.oblelio.activity.auth.TwitterLoginActivity;
import com.oblelio.fragment.DiscoveryGridFragment;
import com.oblelio.model.Discovery;
import com.oblelio.util.ImageHelper;
import com.oblelio.view.AsyncDiscoveryImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 13-15: record a discovery from the camera button, share a photo in, cross-post. */
public class RecordDiscoveryTest extends AppTestSupport {

    /** The activities started since the last call, oldest first (Robolectric hands back the newest). */
    static List<String> started(Activity any, List<Intent> intents) {
        // Each call drains Robolectric's queue, so a second call returns an empty list unless
        // something new was started.
        List<String> classes = new ArrayList<>();
        for (Intent i = shadowOf(any).getNextStartedActivity(); i != null;
                i = shadowOf(any).getNextStartedActivity()) {
            // Inserting at index 0 reverses the newest-first order. If A then B were started, the
            // loop sees B, then A, and ends with [A, B]; intents and classes stay index-aligned.
            intents.add(0, i);
            // Implicit intents have no component, so their action, such as ACTION_GET_CONTENT,
            // stands in for the class name.
            classes.add(0, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return classes;
    }

    /** Builds the activity the app started last, with the app's intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        List<Intent> intents = new ArrayList<>();
        List<String> classes = started(from, intents);
        // The last entry is the newest start. With nothing started, get(-1) throws and fails the
        // test.
        assertEquals(type.getName(), classes.get(classes.size() - 1));
        return Robolectric.buildActivity(type, intents.get(intents.size() - 1)).setup().get();
    }

    /** Clicks the MenuButton of an action-bar item. */
    static void clickMenu(Activity activity, int itemId) {
        // The post and use-photo items carry a custom action view, so its inner button is clicked
        // rather than the menu item itself.
        shadowOf(activity).getOptionsMenu().findItem(itemId).getActionView()
                .findViewById(R.id.menuButton1).performClick();
    }

    /** A JPEG file of the app's, with Exif GPS tags when lat/lng are not 0. */
    static File jpegFile(String name, int rgb, double lat, double lng) throws Exception {
        byte[] bytes = photo(rgb);
        // The pair (0, 0) is treated as "no GPS"; the shared-photo tests pass it to get an
        // untagged file.
        if (lat != 0 || lng != 0) {
            TiffOutputSet exif = new TiffOutputSet();
            // setGPSInDegrees takes longitude first, then latitude.
            exif.setGPSInDegrees(lng, lat);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The lossless rewrite adds the Exif block without re-encoding the image, so the
            // file's bytes can be compared with what the server later serves.
            new ExifRewriter().updateExifMetadataLossless(bytes, out, exif);
            bytes = out.toByteArray();
        }
        // The file goes in the app's own files directory, so a file Uri to it can be opened by the
        // app under test.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Waits for the place list to hold the name, then taps its row. */
    static void tapPlace(PlacePickerActivity picker, String name) {
        ListView list = (ListView) picker.findViewById(R.id.place_picker_listview);
        // Place rows load asynchronously, so the test waits until some row shows the name before
        // looking for it.
        waitUntil("place " + name, () -> texts(list).contains(name));
        int row = 0;
        // row counts only the visible children. The loop relies on the earlier wait having found
        // the name, or getChildAt runs off the end.
        while (!texts(list.getChildAt(row)).contains(name)) {
            row++;
        }
        // Child index plus first visible position gives the adapter position; with position 3
        // first on screen and the name in child 1, item 4 is clicked.
        shadowOf(list).performItemClick(list.getFirstVisiblePosition() + row);
    }

    static ReviewDiscoveryActivity pickPlace(PlacePickerActivity picker, String name) {
        tapPlace(picker, name);
        // Tapping a place makes the picker start the review screen, which is built from that
        // intent.
        return next(picker, ReviewDiscoveryActivity.class);
    }

    /** The discovery the grid shows first. */
    static Discovery leftCell(DiscoveryGridFragment grid) {
        // getView with no convertView builds row 0 fresh from the adapter, so the cell reflects
        // the current data even before the list lays out.
        View row = grid.getListAdapter().getView(0, null, grid.getListView());
        return ((AsyncDiscoveryImageView) row.findViewById(R.id.discovery_grid_item_photo_left)).getDiscovery();
    }

    static byte[] servedPhoto(JSONObject discovery) throws Exception {
        // The photo is fetched by its photo_id, so tests can compare the served bytes with the
        // file that was picked.
        URL url = new URL("http://media1.photohost.example/T/" + discovery.getString("photo_id")
                + "/large.jpg");
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void postsAPickedJpegFromTheCameraButtonAndTheNearbyGridShowsIt() throws Exception {
        signIn("ann@example.com", "Ann Walker");
        // One place lies near the photo's GPS tags and one lies near the user, so the picker's
        // list shows which location it used.
        server.addPlace("Time Out Market", "Cais do Sodre, Lisbon", 38.7069, -9.1459);
        server.addPlace("Blue Bottle", "Midtown", 40.758, -73.9855);
        File jpeg = jpegFile("pick.jpg", 0x3366cc, 38.707, -9.146);

        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        main.findViewById(R.id.main_camera_button).performClick();
        ChooseSourceActivity choose = next(main, ChooseSourceActivity.class);
        choose.findViewById(R.id.choose_source_existing_button).performClick();
        IntentForResult picker = shadowOf(choose).getNextStartedActivityForResult();
        // Picking an existing photo starts an implicit GET_CONTENT request; the test answers it
        // with the JPEG's Uri and MIME type.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(choose).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(jpeg), "image/jpeg"));

        PreviewActivity preview = next(choose, PreviewActivity.class);
        clickMenu(preview, R.id.action_use_photo);
        // Places around the photo's GPS tags, not around the user (midtown Manhattan).
        PlacePickerActivity places = next(preview, PlacePickerActivity.class);
        ReviewDiscoveryActivity review = pickPlace(places, "Time Out Market");
        // The place near the user must be absent, which proves the list was centred on the photo's
        // tags.
        assertFalse(texts(places).contains("Blue Bottle"));
        assertTrue(texts(review).contains("Time Out Market"));

        // An empty caption is not posted.
        clickMenu(review, R.id.menu_item_post);
        // Idling the main looper for a second gives any posting work time to run before checking
        // that none happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(started(review, new ArrayList<>()).isEmpty());
        // No discovery may reach the server while the caption is empty.
        assertTrue(server.discoveryIds(null).isEmpty());

        ((EditText) review.findViewById(R.id.record_details_text)).setText("Custard tarts all day");
        clickMenu(review, R.id.menu_item_post);
        List<Intent> intents = new ArrayList<>();
        // A successful post starts the main screen and then the nearby grid, in that order.
        assertEquals(Arrays.asList(MainBrowseActivity.class.getName(),
                NearbyDiscoveryGridActivity.class.getName()), started(review, intents));
        // Built without running the main looper, so the upload's answer waits.
        ActivityController<NearbyDiscoveryGridActivity> nearby = Robolectric.buildActivity(
                NearbyDiscoveryGridActivity.class, intents.get(1)).create().start().resume();
        DiscoveryGridFragment grid = (DiscoveryGridFragment) nearby.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Before the upload answers, the grid's first cell is the local draft, which has no server
        // id yet.
        assertNull(leftCell(grid).getId());
        assertEquals("local_draft", leftCell(grid).getStatus());

        // Making the activity visible lets the waits below run the looper, so the upload
        // completes.
        nearby.visible();
        waitUntil("upload", () -> server.discoveryIds(null).size() == 1);
        String id = server.discoveryIds(null).get(0);
        // The first cell takes the server's id once the upload lands. The size check then shows
        // that the draft was replaced, not shown alongside.
        waitUntil("uploaded cell", () -> id.equals(leftCell(grid).getId()));
        assertEquals(1, grid.getDiscoveries().size());
        JSONObject held = server.discovery(id);
        assertEquals("Custard tarts all day", held.getString("body"));
        assertEquals("Time Out Market", held.getJSONObject("place").getString("name"));
        // The discovery's location comes from the photo's tag, 38.707, within 0.001.
        assertEquals(38.707, held.getJSONObject("location").getDouble("lat"), 0.001);
        // The served bytes must equal the file's, Exif included, so the photo was uploaded
        // unchanged.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), servedPhoto(held));
    }

    @Test
    public void aPhotoSharedInGoesToANewPlace() throws Exception {
        signIn("bob@example.com", "Bob Stone");
        // Passing 0, 0 writes no GPS tags.
        File jpeg = jpegFile("shared.jpg", 0xcc6633, 0, 0);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, share).setup().get();
        clickMenu(preview, R.id.action_use_photo);

        PlacePickerActivity places = next(preview, PlacePickerActivity.class);
        ((com.oblelio.view.SearchBar) places.findViewById(R.id.place_picker_searchbar))
                .getEditText().setText("Grandma's Porch");
        // Two seconds of idling lets the delayed place search run and list the offer to add a new
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The row that offers to add the typed name is picked, so the discovery goes to a new
        // place.
        ReviewDiscoveryActivity review = pickPlace(places, "Add \"Grandma's Porch\"");
        // Once the place row was tapped, Back asks before the draft is dropped; "No" stays.
        ((View) review.findViewById(R.id.record_final_review_location).getParent()).performClick();
        IntentForResult relocate = shadowOf(review).getNextStartedActivityForResult();
        // Cancelling the location picker still counts as having tapped the place row, which arms
        // the Back question.
        shadowOf(review).receiveResult(relocate.intent, Activity.RESULT_CANCELED, null);
        // Back is sent straight to onKeyDown, which is where the screen asks before dropping the
        // draft.
        review.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog abandon = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(review.getString(R.string.abandon_discovery), shadowOf(abandon).getMessage().toString());
        // The negative button is "No", so the review screen must stay open.
        abandon.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(review.isFinishing());
        ((EditText) review.findViewById(R.id.record_details_text)).setText("Lemonade");
        clickMenu(review, R.id.menu_item_post);

        waitUntil("upload", () -> server.discoveryIds(null).size() == 1);
        JSONObject held = server.discovery(server.discoveryIds(null).get(0));
        assertEquals("Lemonade", held.getString("body"));
        assertEquals("Grandma's Porch", held.getJSONObject("place").getString("name"));
        // Without GPS tags the photo is placed where the user is.
        assertEquals(40.758, held.getJSONObject("place").getJSONObject("location").getDouble("lat"), 0.001);
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), servedPhoto(held));
    }

    @Test
    public void aPhotoSharedFromTheGalleryIsReadWithEveryStreamClosed() throws Exception {
        byte[] jpeg = photo(0x993366);
        Uri shared = Uri.parse("content://media/external/images/media/7");
        // serveContent answers the content Uri with the JPEG and returns one flag array for each
        // stream the app opens.
        List<boolean[]> streams = serveContent(shared, jpeg);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, share).setup().get();
        assertNotNull(((ImageView) preview.findViewById(R.id.preview_image)).getDrawable());
        // The preview opens the shared Uri at least three times. Every one of those streams must
        // be closed afterwards.
        assertTrue(streams.size() >= 3);
        assertAllClosed(streams);
    }

    @Test
    public void aNonJpegPickShowsTheOnlyJpegsDialog() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.png");
        // A four-byte file with a PNG MIME type is enough to be rejected before any decoding.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        ChooseSourceActivity choose = Robolectric.buildActivity(ChooseSourceActivity.class).setup().get();
        choose.findViewById(R.id.choose_source_existing_button).performClick();
        IntentForResult picker = shadowOf(choose).getNextStartedActivityForResult();
        shadowOf(choose).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(png), "image/png"));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The rejection dialog's title is the only-JPEGs string.
        assertEquals(choose.getString(R.string.only_jpegs),
                shadowOf(dialog).getTitle().toString());
        // The preview must not be started for a non-JPEG pick.
        assertFalse(started(choose, new ArrayList<>()).contains(PreviewActivity.class.getName()));
    }

    /** Shares a JPEG in and picks Bryant Park, which the server holds; the review screen that opens. */
    static ActivityController<ReviewDiscoveryActivity> reviewOfASharedPhoto() throws Exception {
        // The photo carries no GPS tags, so the picker searches around the user, where the
        // callers' Bryant Park entry lies.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpegFile("cross.jpg", 0x66cc33, 0, 0)));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, share).setup().get();
        clickMenu(preview, R.id.action_use_photo);
        PlacePickerActivity places = next(preview, PlacePickerActivity.class);
        tapPlace(places, "Bryant Park");
        List<Intent> intents = new ArrayList<>();
        List<String> classes = started(places, intents);
        assertEquals(ReviewDiscoveryActivity.class.getName(), classes.get(classes.size() - 1));
        // Returns the controller instead of the activity, so callers can pause and resume the
        // screen; setup has already shown it.
        return Robolectric.buildActivity(ReviewDiscoveryActivity.class, intents.get(intents.size() - 1)).setup();
    }

    @Test
    public void aFacebookUserPostsOnceThroughTheGrantedPublishPermission() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.signup_facebook_button).performClick();
        grantFacebook(signup);
        waitUntil("signed in with Facebook", signup::isFinishing);
        String uid = AuthManager.get().getUid();
        server.addPlace("Bryant Park", "Midtown", 40.7536, -73.9832);
        ActivityController<ReviewDiscoveryActivity> c = reviewOfASharedPhoto();
        ReviewDiscoveryActivity review = c.get();
        // A user who signed up through Facebook starts with the Facebook switch on.
        assertTrue(((Switch) review.findViewById(R.id.record_final_review_share_facebook)).isChecked());
        ((EditText) review.findViewById(R.id.record_details_text)).setText("Chess in the park");

        // Post asks for publish_actions first; the screen posts when it comes back with it.
        clickMenu(review, R.id.menu_item_post);
        // Pausing, granting and resuming stand in for leaving the screen for the permission prompt
        // and coming back with the grant.
        c.pause();
        grantFacebook(review);
        c.resume();
        waitUntil("upload", () -> server.discoveryIds(uid).size() == 1);
        // The stored discovery carries the Facebook share flag.
        assertTrue(server.discovery(server.discoveryIds(uid).get(0)).getBoolean("share_fb"));
        List<String> opened = started(review, new ArrayList<>());
        // Exactly one nearby grid start shows the post ran once, not once on Post and again on
        // resume.
        assertEquals(1, opened.stream().filter(NearbyDiscoveryGridActivity.class.getName()::equals).count());

        // With the permission held, a review screen posts only when Post is tapped.
        waitUntil("draft moved", () -> !new File(ImageHelper.localDraftFileFullPath(review)).exists());
        ActivityController<ReviewDiscoveryActivity> again = reviewOfASharedPhoto();
        ((EditText) again.get().findViewById(R.id.record_details_text)).setText("Pigeons");
        // With the permission already held, a pause and resume alone must not post or start
        // anything.
        again.pause().resume();
        assertTrue(started(again.get(), new ArrayList<>()).isEmpty());
        clickMenu(again.get(), R.id.menu_item_post);
        // Tapping Post on the second screen uploads a second discovery for the same user.
        waitUntil("second upload", () -> server.discoveryIds(uid).size() == 2);
    }

    @Test
    public void theFacebookSwitchLinksFacebookToAnEmailUser() throws Exception {
        String uid = signIn("dan@example.com", "Dan Ito");
        server.addPlace("Bryant Park", "Midtown", 40.7536, -73.9832);
        ReviewDiscoveryActivity review = reviewOfASharedPhoto().get();
        Switch facebook = (Switch) review.findViewById(R.id.record_final_review_share_facebook);
        // A user who signed in by email starts with the Facebook switch off.
        assertFalse(facebook.isChecked());
        ((View) facebook.getParent()).performClick();
        // Clicking the switch's row starts the login screen for a result instead of flipping the
        // switch.
        IntentForResult started = shadowOf(review).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        login.findViewById(R.id.login_facebook_button).performClick();
        grantFacebook(login);
        waitUntil("Facebook linked", login::isFinishing);
        // Only the result code is returned; the login passes no data back.
        shadowOf(review).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        assertTrue(facebook.isChecked());
        assertTrue(AuthManager.get().hasFB());
        // The uid is unchanged, so Facebook was linked to the existing account, not used to create
        // a new one.
        assertEquals(uid, AuthManager.get().getUid());
        assertTrue(server.user(uid).getJSONObject("sharing").getBoolean("facebook"));
    }

    /** Links the network through its form, as the switch's sign-in asks. */
    static void link(ReviewDiscoveryActivity review, int switchId, Class<? extends Activity> form,
            int userField, int passwordField, String username) {
        ((View) review.findViewById(switchId).getParent()).performClick();
        IntentForResult started = shadowOf(review).getNextStartedActivityForResult();
        // The switch must open the sign-in form of its own network.
        assertEquals(form.getName(), started.intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(form, started.intent).setup().get();
        ((EditText) login.findViewById(userField)).setText(username);
        ((EditText) login.findViewById(passwordField)).setText("pw");
        // The submit button is chosen from the username field: the Twitter field means the Twitter
        // button, and any other field means Tumblr's.
        login.findViewById(userField == R.id.twitter_auth_username ? R.id.twitter_auth_button
                : R.id.tumblr_auth_button).performClick();
        // The form finishes only after its sign-in is answered.
        waitUntil("linked", login::isFinishing);
        // The form's result is fed back to the review screen, which turns the switch on.
        shadowOf(review).receiveResult(started.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
    }

    @Test
    public void crossPostingLinksTwitterAndTumblrAndSendsTheShareFlags() throws Exception {
        String uid = signIn("cat@example.com", "Cat Reyes");
        int park = server.addPlace("Bryant Park", "Midtown", 40.7536, -73.9832);
        ReviewDiscoveryActivity review = reviewOfASharedPhoto().get();
        Switch twitter = (Switch) review.findViewById(R.id.record_final_review_share_twitter);
        Switch tumblr = (Switch) review.findViewById(R.id.record_final_review_share_tumblr);
        assertFalse(twitter.isChecked() || tumblr.isChecked());

        // A cancelled sign-in leaves the switch off.
        ((View) tumblr.getParent()).performClick();
        IntentForResult cancelled = shadowOf(review).getNextStartedActivityForResult();
        // A cancelled result with no data must leave the switch off.
        shadowOf(review).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertFalse(tumblr.isChecked());

        link(review, R.id.record_final_review_share_twitter, TwitterLoginActivity.class,
                R.id.twitter_auth_username, R.id.twitter_auth_password, "catreyes");
        link(review, R.id.record_final_review_share_tumblr, TumblrLoginActivity.class,
                R.id.tumblr_auth_username, R.id.tumblr_auth_password, "catblog");
        assertTrue(twitter.isChecked() && tumblr.isChecked());
        // Linking stores each network's username in the user's sharing record on the server.
        JSONObject sharing = server.user(uid).getJSONObject("sharing");
        assertEquals("catreyes", sharing.getString("twitter"));
        assertEquals("catblog", sharing.getString("tumblr"));

        ((EditText) review.findViewById(R.id.record_details_text)).setText("Lunch on the lawn");
        clickMenu(review, R.id.menu_item_post);
        waitUntil("upload", () -> server.discoveryIds(uid).size() == 1);
        JSONObject held = server.discovery(server.discoveryIds(uid).get(0));
        assertEquals(park, held.getJSONObject("place").getInt("id"));
        // Each checked switch sends its share flag with the post; Facebook, left off, sends false.
        assertTrue(held.getBoolean("share_tw") && held.getBoolean("share_tu"));
        assertFalse(held.getBoolean("share_fb"));
    }
}
