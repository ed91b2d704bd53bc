/*
 * Drives MainBrowseActivity's location checks against Robolectric's LocationManager shadow and
 * inspects the dialog fragments the activity adds to its support fragment manager. With no
 * provider turned on by the test, the screen asks through a services dialog, and the No answer is
 * saved in the "OblelioPreferences" shared preferences, so a second activity built in the same
 * test reads it and stays quiet. With the network provider on but no fix ever supplied, the
 * activity's location request runs out on the looper's fake clock and a single error dialog
 * appears.
 */
package com.oblelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.fragment.dialog.GenericErrorDialogFragment;
import com.oblelio.fragment.dialog.LocationServicesDialogFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The soft location gates of the main screen (job 3). */
public class LocationGateTest extends AppTestSupport {
    /**
     * The platform LocationManager of the Robolectric application, whose shadow lets a test turn
     * providers on.
     */
    private static LocationManager platform() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Gathers every GenericErrorDialogFragment the activity holds, so a count above one reveals a
     * dialog added twice.
     */
    private static List<GenericErrorDialogFragment> errorDialogs(MainBrowseActivity main) {
        List<GenericErrorDialogFragment> out = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GenericErrorDialogFragment) {
                out.add((GenericErrorDialogFragment) f);
            }
        }
        return out;
    }

    @Test
    public void withNetworkLocationOffTheDialogAsksUntilDenied() {
        // No provider is turned on here, and the first launch adds a
        // LocationServicesDialogFragment under the tag "dialog"; the cast fails the test if
        // another fragment holds that tag.
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        LocationServicesDialogFragment dialog =
                (LocationServicesDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.location_services_dialog_no_button).performClick();
        // Idling lets the work queued by the click run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSharedPreferences("OblelioPreferences", 0).getBoolean("location-services-denied", false));

        // A second launch in the same test reads the saved denial and adds no dialog.
        MainBrowseActivity again = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void withNoFixTheDefaultLocationErrorShows() {
        // With the network provider on, no services dialog is shown, yet no location is ever
        // supplied.
        shadowOf(platform()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(errorDialogs(main).isEmpty());

        // No provider answers within the request's time, so the default location stands in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // Exactly one error dialog must be shown, and the texts of its window must include the
        // location error title string.
        List<GenericErrorDialogFragment> shown = errorDialogs(main);
        assertEquals(1, shown.size());
        assertTrue(texts(shown.get(0).getDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.location_error_title)));
    }
}
