/*
 * Runs the owner's edit and delete flow against the stub server. A view link opens the detail
 * screen, whose edit button starts the review editor for a result. The editor picks the place
 * again through the place picker and posts the new caption, and the server's stored record is
 * checked. A second editor then tries a delete while the server is stopped and again once it is
 * running. The one-slot request array carries each editor's start request back out of the helper,
 * so the detail can later be handed the deleter's result against the request it made.
 */
package com.oblelio.activity.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.activity.DiscoveryDetailActivity;
import com.oblelio.activity.UriParseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: the owner edits a discovery's caption and deletes it from its detail screen. */
public class EditDiscoveryTest extends AppTestSupport {

    /** Taps the detail's edit button and opens the editor it asks for. */
    private static ReviewDiscoveryActivity edit(DiscoveryDetailActivity detail, IntentForResult[] request) {
        detail.findViewById(R.id.discovery_detail_thank_or_edit_button).performClick();
        // This pops the queued start request; storing it lets the test later call receiveResult
        // with the same intent, so the detail screen matches the result to its request.
        request[0] = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ReviewDiscoveryActivity.class.getName(), request[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(ReviewDiscoveryActivity.class, request[0].intent).setup().get();
    }

    @Test
    public void theOwnerEditsTheCaptionAndDeletesTheDiscovery() throws Exception {
        String uid = signIn("dan@example.com", "Dan Moss");
        int cafe = server.addPlace("Blue Bottle", "Williamsburg", 40.71, -73.96);
        int park = server.addPlace("Grand Ferry Park", "Williamsburg", 40.7155, -73.964);
        String id = server.addDiscovery(uid, cafe, "Old caption", photo(0x3366cc));
        UriParseActivity link = Robolectric.buildActivity(UriParseActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("oblelio://discoveries/" + id))).setup().get();
        DiscoveryDetailActivity detail = launch(DiscoveryDetailActivity.class,
                shadowOf(link).getNextStartedActivity());
        waitUntil("detail", () -> texts(detail).contains("Old caption"));

        IntentForResult[] request = new IntentForResult[1];
        ReviewDiscoveryActivity editor = edit(detail, request);
        // The sharing-preferences section must be hidden when an existing discovery is being
        // edited.
        assertEquals(View.GONE, editor.findViewById(R.id.record_final_review_sharing_preferences).getVisibility());
        ((EditText) editor.findViewById(R.id.record_details_text)).setText("New caption");
        // The place is picked again among those near the discovery, and handed back.
        ((View) editor.findViewById(R.id.record_final_review_location).getParent()).performClick();
        // Clicking the location row's parent starts the place picker for a result.
        IntentForResult where = shadowOf(editor).getNextStartedActivityForResult();
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, where.intent)
                .setup().get();
        RecordDiscoveryTest.tapPlace(picker, "Grand Ferry Park");
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results by itself, so the picker's result code and intent
        // are fed back by hand; this is how the editor learns the new place.
        shadowOf(editor).receiveResult(where.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertTrue(texts(editor).contains("Grand Ferry Park"));

        RecordDiscoveryTest.clickMenu(editor, R.id.menu_item_post);
        assertTrue(editor.isFinishing());
        // Posting the edit is asynchronous, so the test polls the server until the stored body
        // changes.
        waitUntil("edit saved", () -> "New caption".equals(server.discovery(id).optString("body")));
        assertEquals(park, server.discovery(id).getJSONObject("place").getInt("id"));
        assertEquals("public", server.discovery(id).getString("privacy"));

        // Overwrites request[0] with the deleter's start request, which is the one used at the end
        // to return the deletion to the detail.
        ReviewDiscoveryActivity deleter = edit(detail, request);
        // A delete that fails (the server is down) leaves the editor open.
        server.stop();
        try {
            deleter.findViewById(R.id.record_final_review_delete_button).performClick();
            // Confirms the delete question with its positive button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The latest dialog, shown after confirming, closing is taken as the sign that the
            // failed delete has been handled.
            waitUntil("delete failed", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Runs in finally so the server is back on the port from the stub.port property even
            // if the wait above times out.
            server.start(Integer.getInteger("stub.port"));
        }
        assertFalse(deleter.isFinishing());
        // The discovery must still be on the server after the failed attempt.
        assertNotNull(server.discovery(id));

        deleter.findViewById(R.id.record_final_review_delete_button).performClick();
        // The second click opens a fresh question dialog, so the latest one is read again.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete discovery?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleter finishes only after the server has accepted the delete.
        waitUntil("deleted", deleter::isFinishing);
        assertNull(server.discovery(id));
        // Returning the deleter's result to the detail makes the detail screen close, since its
        // discovery is gone.
        shadowOf(detail).receiveResult(request[0].intent, shadowOf(deleter).getResultCode(),
                shadowOf(deleter).getResultIntent());
        assertTrue(detail.isFinishing());
    }
}
