/*
 * Robolectric tests of what the main screen does at launch. Signed out, it shows Explore built
 * from a user, place and discovery seeded on the stub server. The server's minimum Android version
 * decides whether the app is sent to UpdateAppActivity.
 */
package com.oblelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.fragment.ExploreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestSupport {
    /**
     * Used as the app's own version code: a minimum one above it must block, and a minimum equal
     * to it must not.
     */
    private static final int VERSION_CODE = 249;

    /**
     * One user, one place and one discovery, so Explore has an entry showing the user's name.
     */
    private void seedExplore() {
        String ann = server.addUser("ann@example.com", "pw", "Ann Walker");
        int cafe = server.addPlace("Blue Bottle", "Williamsburg", 40.71, -73.96);
        server.addDiscovery(ann, cafe, "Best cold brew in town", photo(0x3366cc));
    }

    @Test
    public void startsSignedOutToExploreBuiltFromTheServer() {
        seedExplore();
        ActivityController<MainBrowseActivity> c = Robolectric.buildActivity(MainBrowseActivity.class).setup();
        MainBrowseActivity activity = c.get();
        // The server's answer comes asynchronously, so the test polls for the section header.
        waitUntil("explore", () -> texts(activity).contains("TOP TROVERS"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ExploreFragment);
        assertTrue(texts(activity).toString(), texts(activity).contains("Ann Walker"));
    }

    @Test
    public void killSwitchSendsToUpdateScreenAndStaysInForce() {
        // One above the app's version, which forces the update screen.
        server.setMinimumAndroidVersion(VERSION_CODE + 1);
        MainBrowseActivity first = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        waitUntil("update screen", () -> {
            // peek leaves the intent in place, so polling does not throw away the start it is
            // waiting for.
            Intent next = shadowOf(first).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(UpdateAppActivity.class.getName());
        });
        // The next start is blocked before the server answers.
        server.setMinimumAndroidVersion(0);
        MainBrowseActivity second = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        // Read right after setup, before any answer with the lowered minimum could arrive, so the
        // update screen must come from the block kept by the first run.
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aMinimumAtTheAppsVersionLetsItRun() {
        server.setMinimumAndroidVersion(VERSION_CODE);
        seedExplore();
        MainBrowseActivity activity = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        waitUntil("explore", () -> texts(activity).contains("TOP TROVERS"));
        // Null means no screen was started, so no update screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
