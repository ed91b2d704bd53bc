/*
 * Checks push notifications from the point a message arrives to the point the user reads it. push
 * builds the intent a GCM message would carry and runs OblelioGcmListenerService on it at once;
 * the results are read from the NotificationManager shadow (the tray), OblelioApplication's unread
 * count and the badge in MainBrowseActivity's action bar. Other tests open NotificationsActivity
 * to read the notes the stub server holds, answer the follow toggle's confirmation dialog, turn
 * off one kind in NotificationControlsActivity, and run RegistrationIntentService to see the token
 * reach the server. Most tests sign in through AppTestSupport first, since a push that arrives
 * while signed out changes nothing.
 */
package com.oblelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.AppTestSupport;
import com.oblelio.OblelioApplication;
import com.oblelio.R;
import com.oblelio.notifications.OblelioGcmListenerService;
import com.oblelio.notifications.RegistrationIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NotificationJobsTest extends AppTestSupport {
    /**
     * The type values push puts into the payload; the last tests show that 0 and 999 are ignored.
     */
    private static final int THANK = 2, FOLLOW = 3;

    /** Hands the app's listener a message as the push platform would. */
    private static void push(int badge, String alert, int type) throws Exception {
        // The action and the "from" extra match what GCM delivers; the payload extra is a JSON
        // string such as {"badge":2,"alert":"...","type":3}.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "gcm");
        message.putExtra("payload", new JSONObject().put("badge", badge).put("alert", alert)
                .put("type", type).toString());
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, so the message is
        // handled on the test thread before push returns.
        Robolectric.buildService(OblelioGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /**
     * Counts the user's server notes whose "unread" flag is true; tests pass this as the badge so
     * the push agrees with the server.
     */
    private static int unreadOnServer(String userId) throws Exception {
        JSONArray notes = server.notifications(userId);
        int unread = 0;
        for (int i = 0; i < notes.length(); i++) {
            unread += notes.getJSONObject(i).getBoolean("unread") ? 1 : 0;
        }
        return unread;
    }

    /**
     * The notification posted under id 1, or null when none is posted.
     */
    private static android.app.Notification shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /** The title of the app's tray notification, or null when none shows. */
    private static String tray() {
        return shown() == null ? null : shown().extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString();
    }

    private static TextView badge(MainBrowseActivity main) {
        return (TextView) main.getActionBar().getCustomView().findViewById(R.id.action_bar_notification_count);
    }

    /**
     * Signs the first user in, marks the terms as accepted on the server, and adds a place and one
     * discovery; the discovery id comes back through the one-element array, since the method
     * returns the user id.
     */
    private static String signedInOwnerOfADiscovery(String[] discovery) {
        String ann = signIn("ann@example.com", "Ann Walker");
        server.setTermsAccepted(ann, true);
        int cafe = server.addPlace("Blue Bottle", "Williamsburg", 40.71, -73.96);
        discovery[0] = server.addDiscovery(ann, cafe, "Best cold brew in town", photo(0x3366cc));
        return ann;
    }

    @Test
    public void othersThanksAndFollowsShowWithTheBadgeAndOpeningTheListClearsIt() throws Exception {
        String[] disco = new String[1];
        String ann = signedInOwnerOfADiscovery(disco);
        String bob = server.addUser("bob@example.com", "pw", "Bob Stone");
        server.thank(bob, disco[0]);
        server.follow(bob, ann);
        // The controller is kept so the same activity can be paused and resumed later in the test.
        ActivityController<MainBrowseActivity> c = Robolectric.buildActivity(MainBrowseActivity.class).setup();
        MainBrowseActivity main = c.get();

        // With one thank and one follow on the server, the unread count is 2, so the tray title
        // reads "2 new notifications" rather than the alert text.
        push(unreadOnServer(ann), "Bob Stone is now following you.", FOLLOW);
        assertEquals("2 new notifications", tray());
        // The shadow gives the intent that the notification's PendingIntent would start when
        // tapped.
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), tap.getComponent().getClassName());
        TextView badge = badge(main);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // The badge click starts NotificationsActivity; pausing the main screen is what leaving it
        // would do, and it sets up the resume at the end.
        badge.performClick();
        c.pause();
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        waitUntil("the list", () -> texts(list).contains("Bob Stone is now following you."));
        assertTrue(texts(list).toString(), texts(list).contains("Bob Stone thanked you for your Blue Bottle discovery"));
        // Opening the list marks the notes read on the server; the lambda wraps the checked JSON
        // exception, because BooleanSupplier cannot throw it.
        waitUntil("marked read", () -> {
            try {
                return unreadOnServer(ann) == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The list also sets the app's unread count to 0 and removes the tray notification.
        assertEquals(0, OblelioApplication.getUnreadNotifications());
        assertNull(tray());
        // On resume the main screen reads the count again, and at 0 the badge is GONE.
        c.resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void anAnnouncementShowsItsBodyAndANewDiscoveryNoteNamingNoOneIsLeftOut() throws Exception {
        // The server then holds three notes for this user, one from the follow and two from
        // addNote, yet the ListView shows two rows, one of them carrying the first addNote text.
        String ann = signIn("ann@example.com", "Ann Walker");
        server.follow(server.addUser("bob@example.com", "pw", "Bob Stone"), ann);
        server.addNote(ann, 11, "Lists are here: collect places you love.", "http://oblelio.example/lists");
        server.addNote(ann, 28, "Best cold brew in town", "oblelio://discoveries/d1");
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitUntil("the list", () -> texts(list).contains("Bob Stone is now following you."));
        assertTrue(texts(list).toString(), texts(list).contains("Lists are here: collect places you love."));
        assertEquals(2, ((ListView) list.findViewById(R.id.notifications_listview)).getCount());
    }

    @Test
    public void answeringNoOrBackToUnfollowLeavesTheFollowToggleOn() throws Exception {
        String ann = signIn("ann@example.com", "Ann Walker");
        server.follow(server.addUser("bob@example.com", "pw", "Bob Stone"), ann);
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitUntil("the list", () -> texts(list).contains("Bob Stone is now following you."));
        // The first click turns the toggle on; each later click opens a dialog instead of turning
        // it off, answered once with the negative button and once by cancel, which stands for the
        // back key.
        CheckBox toggle = list.findViewById(R.id.notification_follow_button);
        toggle.performClick();
        assertTrue(toggle.isChecked());
        toggle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        toggle.performClick();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
    }

    @Test
    public void aKindSwitchedOffInNotificationSettingsLeavesTheTrayAlone() throws Exception {
        signedInOwnerOfADiscovery(new String[1]);
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        // The settings item starts SettingsActivity for a result, and that intent builds the
        // settings screen; the notification settings row then starts NotificationControlsActivity.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.settings_notification_settings).performClick();
        NotificationControlsActivity controls = Robolectric.buildActivity(NotificationControlsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        android.widget.Switch thanks = (android.widget.Switch) controls.findViewById(R.id.notif_thanks_switch);
        assertTrue(thanks.isChecked());
        // Turning off the thanks switch must stop thank pushes from reaching the tray.
        thanks.performClick();

        // The thank push posts nothing to the tray, yet the badge still takes its count of 1; a
        // follow push still posts, with a count of 2.
        push(1, "Bob Stone thanked you for your Blue Bottle discovery", THANK);
        assertNull(tray());
        assertEquals("1", badge(main).getText().toString());
        push(2, "Bob Stone is now following you.", FOLLOW);
        assertEquals("2 new notifications", tray());
    }

    @Test
    public void pushesSignedOutOrOfNoKnownKindChangeNothing() throws Exception {
        // The count is compared with its value before the pushes rather than with 0.
        int before = OblelioApplication.getUnreadNotifications();
        // While signed out, even a known kind is dropped.
        push(3, "Bob Stone is now following you.", FOLLOW);
        assertNull(tray());
        assertEquals(before, OblelioApplication.getUnreadNotifications());

        signIn("ann@example.com", "Ann Walker");
        // Type 0 and an unknown type are both dropped, even while signed in.
        push(3, "Welcome", 0);
        push(3, "Something new", 999);
        assertNull(tray());
        assertEquals(before, OblelioApplication.getUnreadNotifications());
    }

    @Test
    public void theMainScreenRegistersThePushTokenWithTheServer() throws Exception {
        String[] disco = new String[1];
        String ann = signedInOwnerOfADiscovery(disco);
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        // The main screen starts RegistrationIntentService; handleIntent runs the service on the
        // test thread.
        Intent register = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), register.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, register).create().handleIntent();
        // Asks InstanceID for the token of the app's sender id, to compare it with what the server
        // stored.
        String token = com.google.android.gms.iid.InstanceID.getInstance(main)
                .getToken(main.getString(R.string.gcm_defaultSenderId), "GCM", null);
        waitUntil("registration", () -> server.user(ann).optJSONArray("gcm_reg_ids").toString().contains(token));
    }
}
