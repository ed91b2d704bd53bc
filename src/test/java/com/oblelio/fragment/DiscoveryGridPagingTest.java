/*
 * Checks that the nearby grid's endless adapter fetches discoveries in pages of 30 while showing
 * three per row, and that scrolling to the last row fetches the rest exactly once, in order.
 * Thirty-five discoveries are seeded at latitudes that rise from the located point, so
 * nearest-first order equals the order of creation.
 */
package com.oblelio.fragment;

import static com.oblelio.fragment.BrowseJobsTest.locate;
import static com.oblelio.fragment.BrowseJobsTest.mainScreen;
import static com.oblelio.fragment.BrowseJobsTest.tab;
import static org.junit.Assert.assertEquals;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.adapter.OblelioEndlessListAdapter;
import com.oblelio.model.Discovery;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The grid pages by discoveries while its rows hold three each. */
public class DiscoveryGridPagingTest extends AppTestSupport {
    @Test
    public void scrollingToTheEndLoadsTheNextPageWithoutRepeats() {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 35; i++) {
            // Each one a little farther north than the one before.
            server.addDiscovery(ann, server.addPlace("Spot " + i, "", 40.70 + i * 0.001, -74.0), "Spot " + i, photo(0x888888));
            expected.add("Spot " + i);
        }
        // The located point is the first spot itself, so distance grows with i.
        locate(40.70, -74.0);
        OblelioListFragment grid = tab(mainScreen(R.id.action_bar_nearby_button), "/discoveries/fast_nearby.json");
        OblelioEndlessListAdapter adapter = grid.getListAdapter();
        // A first page of 30 items fills 10 rows of three.
        waitUntil("first page", () -> adapter.getItems().size() == 30 && !adapter.isLoading());
        assertEquals(10, adapter.getCount());

        // Selecting the last row is what asks the adapter for the next page.
        grid.getListView().setSelection(adapter.getCount() - 1);
        waitUntil("second page", () -> adapter.getItems().size() == 35 && !adapter.isLoading());
        // 35 items make 11 full rows and one row of two, 12 in all.
        assertEquals(12, adapter.getCount());
        List<String> bodies = new ArrayList<>();
        for (Object d : adapter.getItems()) {
            bodies.add(((Discovery) d).getBody());
        }
        // Comparing the full ordered list catches repeats and gaps between the pages.
        assertEquals(expected, bodies);
    }
}
