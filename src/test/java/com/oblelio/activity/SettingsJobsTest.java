/*
 * Robolectric tests of the settings screen opened from the main screen's menu. They cover the rows
 * shown when signed out, the policy and notices screens, the feedback and invite intents, and an
 * admin-only config screen that switches the request server and empties the image caches.
 * openSettings builds MainBrowseActivity, clicks its settings item and builds the started
 * SettingsActivity through next. It keeps the main screen in a field so tests can still click its
 * menu later. The config screen changes a static server field on Request, so the @After hook
 * writes that field back for every later test.
 */
package com.oblelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.view.View;
import android.widget.RadioButton;

import com.oblelio.AppTestSupport;
import com.oblelio.OblelioApplication;
import com.oblelio.R;
import com.oblelio.net.GetRequest;
import com.oblelio.net.Request;
import com.oblelio.util.Const;
import com.oblelio.util.DiskCache;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsJobsTest extends AppTestSupport {
    /**
     * Expected subject on both feedback paths: the mailto subject from the settings row, and
     * EXTRA_SUBJECT from the main menu's chooser.
     */
    private static final String SUBJECT = "Oblelio for Android version " + OblelioApplication.getVersionName();

    /**
     * Set by openSettings; tests use it to click the main screen's own menu items (feedback,
     * invite, notifications) while settings is open.
     */
    private MainBrowseActivity main;

    private SettingsActivity openSettings() {
        main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return next(main, SettingsActivity.class);
    }

    /** Builds the screen the activity started last. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // starts in order; if nothing was started the intent is null and the test fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the started intent hands its extras to the new screen, as a real start
        // would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @After
    public void backToTheStubServer() throws Exception {
        // baseServer is static, so a server picked in one test would stay for the next; it is set
        // back to the stub address from the oblelio.server system property.
        Field base = Request.class.getDeclaredField("baseServer");
        base.setAccessible(true);
        // The null target is allowed because the field is static.
        base.set(null, System.getProperty("oblelio.server"));
    }

    @Test
    public void settingsShowTheVersionAndOpenThePolicyAndNoticesButNoAccountRowsSignedOut() {
        SettingsActivity settings = openSettings();
        assertTrue(texts(settings).contains("Oblelio " + OblelioApplication.getVersionName()));
        // Signed out, the notification-settings and log-out rows are hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_notification_settings).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_log_out).getVisibility());

        settings.findViewById(R.id.settings_privacy_policy).performClick();
        PrivacyPolicyActivity policy = next(settings, PrivacyPolicyActivity.class);
        assertTrue(texts(policy).contains(policy.getString(R.string.privacy_policy_text)));
        // The same settings screen starts the notices screen, and next reads that second start
        // after the policy one was taken.
        settings.findViewById(R.id.settings_legal_notices).performClick();
        NoticesActivity notices = next(settings, NoticesActivity.class);
        assertTrue(texts(notices).contains(notices.getString(R.string.legal_notices_text)));
    }

    @Test
    public void inviteAndFeedbackFillInTheTextAndTheAddress() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_send_feedback).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The settings row sends ACTION_VIEW with the address and subject in a mailto URI. The
        // main menu, checked next, wraps ACTION_SENDTO in a chooser and puts the subject in an
        // extra.
        MailTo to = MailTo.parse(mail.getDataString());
        assertEquals("feedback@mail.example", to.getTo());
        assertEquals(SUBJECT, to.getSubject());

        shadowOf(main).clickMenuItem(R.id.menu_send_feedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("feedback@mail.example", MailTo.parse(send.getDataString()).getTo());
        assertEquals(SUBJECT, send.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(main).clickMenuItem(R.id.menu_invite);
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals(main.getString(R.string.invite_friends_subject), invite.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.invite_friends_body), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAdminSwitchesWhereNewRequestsGoAndClearsTheCaches() throws Exception {
        // An admin whose terms are already accepted, so no terms screen gets in the way after
        // logIn.
        String id = server.addUser("root@example.com", "secret", "Root Admin");
        server.setAdmin(id, true);
        server.setTermsAccepted(id, true);
        logIn("root@example.com");
        SettingsActivity settings = openSettings();
        // performLongClick returns true because the long press is handled; for an admin it starts
        // SecretConfigActivity.
        assertTrue(settings.findViewById(R.id.settings_version).performLongClick());
        SecretConfigActivity config = next(settings, SecretConfigActivity.class);
        // The test starts pointed at the stub server, so the prod radio is off.
        assertFalse(((RadioButton) config.findViewById(R.id.config_radio_prod)).isChecked());

        config.findViewById(R.id.config_radio_beta).performClick();
        // The radio click changes Request.getServer right away, with no restart.
        assertEquals(Const.Http.STAGING_SERVER, Request.getServer());
        shadowOf(main).clickMenuItem(R.id.menu_notifications);
        next(main, NotificationsActivity.class);
        // The stub's request log records host and path, so opening notifications shows that new
        // requests now go to the staging host.
        waitUntil("a request to staging", () -> server.requests()
                .contains("GET staging1.photoapp-test.example/notifications.json"));

        // Nothing may reach the Anderson address: only the URL a new request would use is read.
        config.findViewById(R.id.config_radio_anderson).performClick();
        // getIdentifier is read from a freshly built GetRequest: it gives the full URL with the
        // chosen base, followed by a query after "?".
        assertTrue(new GetRequest("/notifications.json").getIdentifier().startsWith("http://10.0.1.13:3000/notifications.json?"));
        config.findViewById(R.id.config_radio_prod).performClick();
        assertEquals(Const.Http.SERVER, Request.getServer());
        // Beta is clicked last, so reopening the config screen must show beta checked; the choice
        // outlives the screen.
        config.findViewById(R.id.config_radio_beta).performClick();
        settings.findViewById(R.id.settings_version).performLongClick();
        SecretConfigActivity again = next(settings, SecretConfigActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.config_radio_beta)).isChecked());

        // One 8x8 bitmap goes into the memory cache, so a size of 0 afterwards shows the clear
        // worked.
        OblelioApplication.getImageCache().put("photo", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        String url = "http://media1.photohost.example/T/p1/large.jpg";
        // The disk cache is keyed by the image URL.
        DiskCache.getInstance().put(url, photo(0x336699));
        assertTrue(DiskCache.getInstance().containsKey(url));
        config.findViewById(R.id.config_clear_memory).performClick();
        assertEquals(0, OblelioApplication.getImageCache().size());
        config.findViewById(R.id.config_clear_disk).performClick();
        assertEquals("Cleared disk cache!", ShadowToast.getTextOfLatestToast());
        assertFalse(DiskCache.getInstance().containsKey(url));
        // The request log never holds the host of the third radio, because only an identifier was
        // built while it was selected.
        assertFalse(server.requests().toString().contains("10.0.1.13"));
    }

    @Test
    public void aNonAdminsLongPressOnTheVersionDoesNothing() {
        // A plain signed-in user, not an admin, with terms accepted.
        server.setTermsAccepted(signIn("ann@example.com", "Ann Walker"), true);
        SettingsActivity settings = openSettings();
        // The long press is still handled and returns true, but nothing is started.
        assertTrue(settings.findViewById(R.id.settings_version).performLongClick());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
