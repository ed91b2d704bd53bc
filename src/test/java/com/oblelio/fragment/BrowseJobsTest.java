/*
 * Covers the browsing screens against the stub server: the news feed's two tabs, the nearby grid
 * and its distance overlay, jump-to search with its recent-searches file, and routing of the app's
 * view links. Each test seeds users, places and discoveries, then finds the tab fragment it needs
 * by endpoint prefix and polls the screen with waitUntil until the asynchronous loads land. Photos
 * are told apart by sampling the centre pixel of the decoded bitmap against the colour each seeded
 * JPEG was drawn in. The device location is faked through the location manager's shadow before
 * screens that read it are built.
 */
package com.oblelio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.activity.DiscoveryDetailActivity;
import com.oblelio.activity.DiscoveryGridActivity;
import com.oblelio.activity.JumpToActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.NearbyDiscoveryGridActivity;
import com.oblelio.activity.UriParseActivity;
import com.oblelio.stubserver.StubServer;
import com.oblelio.view.AsyncDiscoveryImageView;
import com.oblelio.view.DiscoveryGridRow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2-4 and 36: the news feed, the nearby grid, jump to a place, oblelio:// links. */
public class BrowseJobsTest extends AppTestSupport {
    /** Photos told apart on screen by their colours. */
    static final int P1 = 0xd32f2f, P2 = 0x388e3c, P3 = 0x1976d2, P4 = 0xfbc02d;

    static byte[] photoOf(int rgb) {
        // Each seeded photo is a plain 60 by 60 JPEG of one colour.
        return StubServer.jpeg(60, 60, rgb);
    }

    /** True when the view shows the decoded photo of that colour. */
    static boolean shows(ImageView view, int rgb) {
        Drawable d = view.getDrawable();
        // A placeholder or an empty view, where getDrawable returns null, is not a BitmapDrawable,
        // so it counts as not showing the photo.
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The centre pixel is sampled, so edge artefacts from JPEG encoding do not matter.
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Shifts 0, 8 and 16 cover the blue, green and red bytes and skip alpha.
        for (int shift = 0; shift < 24; shift += 8) {
            // Up to 12 of drift per channel is allowed for JPEG loss; a pixel channel of 0xd0
            // against an expected 0xd3 passes, while a drift of 13 fails.
            if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** The device's network and GPS providers report a fix there. */
    static void locate(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled explicitly before fixes are simulated on it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location here = new Location(provider);
            here.setLatitude(lat);
            here.setLongitude(lng);
            // Each fix is stamped with the current time.
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(provider, here);
        }
    }

    static MainBrowseActivity mainScreen(int button) {
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        // The tab buttons live in the action bar's custom view, not in the activity's own layout.
        main.getActionBar().getCustomView().findViewById(button).performClick();
        // Idling runs the pending fragment transactions, so the tab pages exist before tab() looks
        // for them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The tab page of the main screen's fragment whose endpoint starts so. */
    static OblelioListFragment tab(MainBrowseActivity main, String endpoint) {
        // The top fragment holds the tab pages in its child fragment manager.
        Fragment top = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (Fragment f : top.getChildFragmentManager().getFragments()) {
            // A prefix match lets callers leave out trailing query parameters.
            if (f instanceof OblelioListFragment && ((OblelioListFragment) f).getEndpoint().startsWith(endpoint)) {
                return (OblelioListFragment) f;
            }
        }
        // Failing here names the endpoint that was missing.
        throw new AssertionError("no tab " + endpoint);
    }

    /** The seeded captions shown in the list, in screen order. */
    static List<String> captions(View list, List<String> all) {
        List<String> out = new ArrayList<>(texts(list));
        // retainAll keeps only the seeded captions, in screen order, and drops the other row text
        // such as user and place names.
        out.retainAll(all);
        return out;
    }

    /** The grid's photo cells, row by row. */
    static List<AsyncDiscoveryImageView> cells(ListView grid) {
        List<AsyncDiscoveryImageView> out = new ArrayList<>();
        // Only rows currently laid out are children, so cells scrolled off screen are not counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            DiscoveryGridRow row = (DiscoveryGridRow) grid.getChildAt(i);
            for (int id : new int[] {R.id.discovery_grid_item_photo_left, R.id.discovery_grid_item_photo_middle,
                    R.id.discovery_grid_item_photo_right}) {
                AsyncDiscoveryImageView cell = row.findViewById(id);
                // Cells with no discovery, such as the unused ones in a part-filled last row, are
                // skipped; four discoveries give three cells in row one and one in row two.
                if (cell.getDiscovery() != null) {
                    out.add(cell);
                }
            }
        }
        return out;
    }

    static boolean gridShows(ListView grid, String[] bodies, int[] widths) {
        List<AsyncDiscoveryImageView> cells = cells(grid);
        // The grid must show exactly as many cells as bodies, and each cell must match by index in
        // both caption and colour.
        if (cells.size() != bodies.length) {
            return false;
        }
        for (int i = 0; i < bodies.length; i++) {
            // widths holds colours, compared with shows() at the same index.
            if (!cells.get(i).getDiscovery().getBody().equals(bodies[i]) || !shows(cells.get(i), widths[i])) {
                return false;
            }
        }
        return true;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newsFeedTabsShowTheServersDiscoveriesNewestFirst() {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        String bob = server.addUser("bob@example.com", "pw", "Bob Stone");
        int cafe = server.addPlace("Blue Bottle", "Brooklyn", 40.71, -73.96);
        server.addDiscovery(ann, cafe, "Cold brew", photoOf(P1));
        server.addDiscovery(bob, cafe, "Pour over", photoOf(P2));
        server.addDiscovery(ann, cafe, "Iced latte", photoOf(P3));
        String me = signIn("me@example.com", "Me Myself");
        // After following one user, the following tab shows only that user's two discoveries,
        // while the all tab shows all three.
        server.follow(me, ann);

        MainBrowseActivity main = mainScreen(R.id.action_bar_news_button);
        ListView following = tab(main, "/discoveries/fast_recent_network.json").getListView();
        ListView all = tab(main, "/discoveries/fast_recent.json").getListView();
        List<String> bodies = Arrays.asList("Cold brew", "Pour over", "Iced latte");
        // Both tabs load asynchronously, so the test waits until each holds its expected count.
        waitUntil("both feeds", () -> captions(all, bodies).size() == 3 && captions(following, bodies).size() == 2);
        // Newest first, so the discovery added last comes first.
        assertEquals(Arrays.asList("Iced latte", "Cold brew"), captions(following, bodies));
        assertEquals(Arrays.asList("Iced latte", "Pour over", "Cold brew"), captions(all, bodies));
        assertTrue(texts(following).containsAll(Arrays.asList("Ann Walker", "Blue Bottle", "in Brooklyn")));
        // Photos decode after the captions show, so they get a wait of their own.
        waitUntil("photos", () -> shows(following.getChildAt(0).findViewById(R.id.discovery_row_photo), P3)
                && shows(all.getChildAt(1).findViewById(R.id.discovery_row_photo), P2));
    }

    @Test
    public void aThreeDigitPhotoColourStillShowsTheRowAndItsPhoto() {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        int cafe = server.addPlace("Blue Bottle", "Brooklyn", 40.71, -73.96);
        // The discovery is stored with a three-character colour string; the row and its photo must
        // still show.
        server.setColor(server.addDiscovery(ann, cafe, "Cold brew", photoOf(P1)), "FFF");
        signIn("me@example.com", "Me Myself");
        ListView all = tab(mainScreen(R.id.action_bar_news_button), "/discoveries/fast_recent.json").getListView();
        waitUntil("photo", () -> all.getChildCount() == 1
                && shows(all.getChildAt(0).findViewById(R.id.discovery_row_photo), P1));
    }

    @Test
    public void nearbyGridShowsNearestFirstWithTheDistance() {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        // 0.01 degrees of latitude is 1.11 km (0.69 miles).
        server.addDiscovery(ann, server.addPlace("Far", "", 40.73, -74.0), "Far", photoOf(P1));
        server.addDiscovery(ann, server.addPlace("Near", "", 40.71, -74.0), "Near", photoOf(P2));
        server.addDiscovery(ann, server.addPlace("Farther", "", 40.74, -74.0), "Farther", photoOf(P3));
        server.addDiscovery(ann, server.addPlace("Middle", "", 40.72, -74.0), "Middle", photoOf(P4));
        // The user stands 0.01 degrees south of Near, so the order by distance is Near, Middle,
        // Far, Farther.
        locate(40.70, -74.0);

        MainBrowseActivity main = mainScreen(R.id.action_bar_nearby_button);
        // The location goes into the endpoint as 40.7,-74.0, with the trailing zero dropped.
        OblelioListFragment grid = tab(main, "/discoveries/fast_nearby.json?version=6&location=40.7,-74.0");
        waitUntil("grid", () -> gridShows(grid.getListView(), new String[] {"Near", "Middle", "Far", "Farther"},
                new int[] {P2, P4, P1, P3}));
        // 0.69 miles is the distance to Near: 0.01 degrees of latitude is about 1.11 km.
        assertEquals("0.69", text(grid.getView(), R.id.grid_overlay_distance));
        assertEquals("miles away", text(grid.getView(), R.id.grid_overlay_text));
    }

    @Test
    public void jumpToAPlaceByNameShowsThatPlacesGrid() throws IOException {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        int falls = server.addPlace("Niagara Falls", "Ontario", 43.08, -79.07);
        server.addDiscovery(ann, falls, "Mist", photoOf(P3));
        server.addDiscovery(ann, server.addPlace("Blue Bottle", "Brooklyn", 40.71, -73.96), "Coffee", photoOf(P1));

        MainBrowseActivity main = mainScreen(R.id.action_bar_explore_button);
        // The explore page loads after the tab switch, so the test waits for its search bar.
        waitUntil("explore", () -> main.findViewById(R.id.explore_search_bar) != null);
        // Clicking the search bar starts the jump-to screen, whose intent is reused later.
        main.findViewById(R.id.explore_search_bar).performClick();
        Intent jump = shadowOf(main).getNextStartedActivity();
        JumpToActivity jumpTo = Robolectric.buildActivity(JumpToActivity.class, jump).setup().get();
        EditText box = jumpTo.findViewById(R.id.search_bar_edit_text);
        box.setText("nowhere at all");
        // Idling 800 ms lets the delayed search run after typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitUntil("no results", () -> texts(jumpTo).contains("No results"));
        // With no results, the list is hidden as well as the message being shown.
        assertEquals(View.GONE, jumpTo.findViewById(R.id.jumpto_listview).getVisibility());

        box.setText("niagara");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ListView places = jumpTo.findViewById(R.id.jumpto_listview);
        waitUntil("geocoded", () -> texts(places).contains("Niagara Falls, Ontario"));
        // The first row is the geocoded place; tapping it starts a grid for that place.
        places.performItemClick(places.getChildAt(0), 0, 0);
        Intent grid = shadowOf(jumpTo).getNextStartedActivity();
        NearbyDiscoveryGridActivity nearby = launch(NearbyDiscoveryGridActivity.class, grid);
        ListView cells = nearby.findViewById(android.R.id.list);
        // Both discoveries show, the one at the falls first, since the grid is centred on the
        // chosen place.
        waitUntil("place grid", () -> gridShows(cells, new String[] {"Mist", "Coffee"}, new int[] {P3, P1}));
        assertTrue(texts(nearby).contains("Niagara Falls, Ontario"));

        // The place is listed among the recent ones next time, and their file is closed again.
        JumpToActivity again = Robolectric.buildActivity(JumpToActivity.class, jump).setup().get();
        assertTrue(texts(again).containsAll(Arrays.asList("Recent Searches", "Niagara Falls, Ontario")));
        // Reading them must leave no descriptor open on the recent-choices file.
        assertEquals(0, openFiles("recent_jumpto_selections"));
    }

    /** How many descriptors this process holds open on files of that name. */
    private static long openFiles(String name) throws IOException {
        // Each entry in /proc/self/fd is a symbolic link to what the descriptor holds open; this
        // only works where that directory exists, as on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Matching on "/" plus the name keeps files that merely end in the same
                    // letters from counting.
                    return Files.readSymbolicLink(fd).toString().endsWith("/" + name);
                } catch (IOException e) {
                    // A descriptor that closes between listing and reading fails to resolve and is
                    // not counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void linksOpenTheScreensTheyName() {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        int cafe = server.addPlace("Blue Bottle", "Brooklyn", 40.71, -73.96);
        String brew = server.addDiscovery(ann, cafe, "Cold brew #coffee", photoOf(P1));
        String pour = server.addDiscovery(ann, cafe, "Pour over", photoOf(P2));
        String list = server.addList(ann, "Coffee spots");
        server.addToList(list, brew);

        Object[][] links = {
            {"oblelio://discoveries/" + brew, DiscoveryDetailActivity.class},
            {"oblelio://lists/" + list, DiscoveryGridActivity.class},
            {"oblelio://search/#coffee", NearbyDiscoveryGridActivity.class},
            {"oblelio://discoveries/network", MainBrowseActivity.class},
            {"oblelio://discoveries", MainBrowseActivity.class},
            {"oblelio://lists", MainBrowseActivity.class},
            {"oblelio://nowhere", MainBrowseActivity.class},
        };
        List<Activity> opened = new ArrayList<>();
        for (Object[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse((String) link[0]));
            UriParseActivity parse = Robolectric.buildActivity(UriParseActivity.class, view).setup().get();
            // The link screen routes and finishes at once, whatever the link.
            assertTrue(parse.isFinishing());
            Intent next = shadowOf(parse).getNextStartedActivity();
            // The link text is the failure message, so a wrong route names its link.
            assertEquals(link[0].toString(), ((Class<?>) link[1]).getName(), next.getComponent().getClassName());
            // Only the first three links, the detail, the list grid and the hashtag grid, are
            // launched; the rest are checked only for where they route.
            if (opened.size() < 3) {
                opened.add(launch((Class<? extends Activity>) link[1], next));
            }
        }
        waitUntil("detail", () -> texts(opened.get(0)).contains("Cold brew #coffee")
                && shows(opened.get(0).findViewById(R.id.discovery_detail_photo), P1));
        waitUntil("list grid", () -> texts(opened.get(1)).contains("Coffee spots")
                && gridShows(opened.get(1).findViewById(android.R.id.list), new String[] {"Cold brew #coffee"}, new int[] {P1}));
        // Back from the pager with a deletion, the list grid reloads around the current location.
        ListView listGrid = opened.get(1).findViewById(android.R.id.list);
        // A second discovery is added on the server, so a reload of the list grid is visible in
        // what it shows.
        server.addToList(list, pour);
        cells(listGrid).get(0).performClick();
        // Clicking a cell starts the pager; the test returns from it with the deleted flag set,
        // which makes the list grid reload.
        shadowOf(opened.get(1)).receiveResult(shadowOf(opened.get(1)).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("discovery_deleted", true));
        // The reload uses the current location, so a fix is supplied here.
        locate(40.71, -73.96);
        DiscoveryGridFragment grid = (DiscoveryGridFragment) ((android.support.v4.app.FragmentActivity) opened.get(1))
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // After the reload the endpoint carries the new location as a query parameter.
        waitUntil("re-centred", () -> grid.getEndpoint().equals("/lists/" + list + ".json?location=40.71,-73.96"));
        // The reloaded grid shows both discoveries, the newly added one first, and only counts
        // once the adapter has stopped loading.
        waitUntil("reloaded list", () -> gridShows(listGrid, new String[] {"Pour over", "Cold brew #coffee"},
                new int[] {P2, P1}) && !grid.getListAdapter().isLoading());
        // The hashtag grid shows only the discovery whose caption holds the tag.
        waitUntil("hashtag grid", () -> gridShows(opened.get(2).findViewById(android.R.id.list),
                new String[] {"Cold brew #coffee"}, new int[] {P1}));
    }
}
