/*
 * Tests adding a discovery to the signed-in user's lists from its detail screen, and browsing
 * another user's lists as a list and then as a grid, checking both the screens and the server's
 * record. seed() stores the owner and discovery ids in fields that detail() and listsOnServer()
 * read. openNext and waitForTexts are static so PeopleJobsTest can reuse them. Each new screen is
 * built from the intent the previous screen recorded on a click.
 */
package com.oblelio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.activity.AddToListActivity;
import com.oblelio.activity.DiscoveryDetailActivity;
import com.oblelio.activity.DiscoveryGridActivity;
import com.oblelio.activity.ListListActivity;
import com.oblelio.activity.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: adding a discovery to a list, and browsing a user's lists as grids. */
public class ListJobsTest extends AppTestSupport {
    private String ann;
    private String discovery;

    private void seed() {
        ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        int cafe = server.addPlace("Blue Bottle", "Williamsburg", 40.71, -73.96);
        discovery = server.addDiscovery(ann, cafe, "Best cold brew in town", photo(0x3366cc));
    }

    /** Starts the activity the given one started last, with the intent it built. */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Checking the target class first makes a wrong screen fail here, not later as a cast
        // error or a timed-out wait.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Waits until the activity shows all the texts. */
    static void waitForTexts(Activity activity, String... wanted) {
        try {
            waitUntil(String.join(", ", wanted), () -> texts(activity).containsAll(List.of(wanted)));
        } catch (AssertionError e) {
            // Rethrows with the texts actually shown, so a failed wait reports what the screen
            // held.
            throw new AssertionError(e.getMessage() + " in " + texts(activity));
        }
    }

    private DiscoveryDetailActivity detail() {
        DiscoveryDetailActivity activity = launch(DiscoveryDetailActivity.class,
                new Intent().putExtra("discovery_id", discovery));
        waitForTexts(activity, "Best cold brew in town");
        return activity;
    }

    /** Opens "Add to list" from the detail screen and waits for the signed-in user's lists. */
    private AddToListActivity addToList(String... titles) {
        DiscoveryDetailActivity detail = detail();
        detail.findViewById(R.id.discovery_detail_add_to_list_button).performClick();
        AddToListActivity activity = openNext(detail, AddToListActivity.class);
        waitForTexts(activity, titles);
        return activity;
    }

    private static void click(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // No row view is passed, only the position and its id; position 0 is the "+ Create new
        // list" entry.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private static void createList(AddToListActivity activity, String title) {
        // Row 0 opens a dialog whose view is the title field; the positive button saves, and the
        // screen finishes once the new list holds the discovery.
        click(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("list created", activity::isFinishing);
    }

    private static String toast() {
        // The first text of the latest toast, which is the "Added to ..." message.
        return texts(ShadowToast.getLatestToast().getView()).get(0);
    }

    private List<String> listsOnServer() throws JSONException {
        // Titles come back in the order the server keeps them in lists_summary.
        JSONArray summary = server.discovery(discovery).getJSONArray("lists_summary");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < summary.length(); i++) {
            titles.add(summary.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void addsADiscoveryToAnExistingAndANewListFromItsDetailScreen() throws Exception {
        seed();
        String bob = signIn("bob@example.com", "Bob Stone");
        server.addList(bob, "Coffee Spots");

        // Because the create entry takes row 0, the existing list is at position 1.
        AddToListActivity add = addToList("+ Create new list", "Coffee Spots");
        click(add, 1);
        waitUntil("added", add::isFinishing);
        assertEquals("Added to Coffee Spots", toast());
        assertEquals(List.of("Coffee Spots"), listsOnServer());

        // The second screen must already show the list added to above.
        createList(addToList("Coffee Spots"), "Brunch");
        assertEquals("Added to Brunch", toast());
        assertEquals(List.of("Coffee Spots", "Brunch"), listsOnServer());
        // The discovery's owner is told of each addition.
        assertEquals(2, server.notifications(ann).length());

        DiscoveryDetailActivity again = detail();
        // The detail screen lists the discovery's lists joined by ", ", in the order they were
        // added.
        assertTrue(texts(again).toString(), texts(again).contains("Coffee Spots, Brunch"));
    }

    @Test
    public void aTitleUnderThreeCharactersIsSavedAsUntitled() throws Exception {
        seed();
        signIn("bob@example.com", "Bob Stone");
        // "  ab " trims to two characters, under three, so it is saved as Untitled; " Tea " trims
        // to three and is kept, as the next toast shows.
        createList(addToList("+ Create new list"), "  ab ");
        assertEquals("Added to Untitled", toast());
        createList(addToList("Untitled"), " Tea ");
        assertEquals("Added to Tea", toast());
        assertEquals(List.of("Untitled", "Tea"), listsOnServer());
    }

    @Test
    public void theNewListsTitleFieldAsksTheKeyboardForTextWithCapitalWords() {
        seed();
        signIn("bob@example.com", "Bob Stone");
        click(addToList("+ Create new list"), 0);
        EditorInfo keyboard = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the input type the title field asks
        // for.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, keyboard.inputType);
    }

    @Test
    public void browsesAUsersListsAndOpensOneAsAGridWithItsHeader() {
        seed();
        // Four lists plus the one added next make five, matching the "See all 5 lists" text.
        for (String title : new String[] {"Parks", "Bars", "Museums", "Coffee"}) {
            server.addList(ann, title);
        }
        String coffee = server.addList(ann, "Cold Brew");
        server.addToList(coffee, discovery);

        UserDetailActivity profile = launch(UserDetailActivity.class,
                new Intent().putExtra("user_id", ann));
        waitForTexts(profile, "See all 5 lists");
        profile.findViewById(R.id.user_detail_list_button).performClick();
        ListListActivity lists = openNext(profile, ListListActivity.class);
        waitForTexts(lists, "Bars", "Coffee", "Cold Brew");
        ListView rows = lists.findViewById(android.R.id.list);
        assertEquals(5, rows.getCount());
        // Sorted by title the lists are Bars, Coffee, Cold Brew, Museums, Parks, so position 2 is
        // the list that holds the discovery; the grid's header confirms it.
        click(lists, 2);
        DiscoveryGridActivity grid = openNext(lists, DiscoveryGridActivity.class);
        waitForTexts(grid, "Cold Brew", "1 discoveries");
        ListView cells = grid.findViewById(android.R.id.list);
        assertTrue(cells.getAdapter().getCount() > 0);
    }

    @Test
    public void aRowScrolledInForAListOfFourShowsAllFourPreviews() {
        seed();
        String four = server.addList(ann, "Four photos");
        int park = server.addPlace("Prospect Park", "Brooklyn", 40.66, -73.97);
        for (int i = 0; i < 4; i++) {
            server.addToList(four, server.addDiscovery(ann, park, "Photo " + i, photo(0x33aa33)));
        }
        for (int i = 0; i < 6; i++) {
            // Sorted by title the six empty lists come first, pushing the four-photo list off the
            // first screen.
            server.addList(ann, "Empty " + i);
        }
        ListListActivity lists = launch(ListListActivity.class,
                new Intent().putExtra("endpoint", "/users/" + ann + "/lists.json"));
        waitForTexts(lists, "Empty 0");
        ListView rows = lists.findViewById(android.R.id.list);
        // Scrolls 200 px on each check until the row appears, so the row is bound as it scrolls
        // in, not at first layout.
        waitUntil("scrolled to the end", () -> {
            rows.scrollListBy(200);
            return texts(rows).contains("Four photos");
        });
        // The last child is the row that just scrolled in.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        for (int id : new int[] {R.id.list_list_item_preview_photo_one, R.id.list_list_item_preview_photo_two,
                R.id.list_list_item_preview_photo_three, R.id.list_list_item_preview_photo_four}) {
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        }
    }
}
