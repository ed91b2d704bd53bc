/*
 * Robolectric end-to-end tests of sign-up, log-in, account linking, password reset, terms, profile
 * edit and photo, and log-out. Each test drives real screens against the stub server and checks
 * both the UI and the user record the server stores. Screens are chained by hand: next builds
 * whatever the last screen started, finishInto waits for a child to finish and feeds its result to
 * its parent, and backTo pauses and resumes the main screen as if it came back to the front.
 * dialogTexts and toast read only the newest dialog or toast. AuthManager.get() holds the shared
 * sign-in state that tests read after each flow.
 */
package com.oblelio.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.oblelio.AppTestSupport;
import com.oblelio.R;
import com.oblelio.activity.CropProfileActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.SettingsActivity;
import com.oblelio.activity.UserDetailActivity;
import com.oblelio.fragment.OnboardingFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AuthJobsTest extends AppTestSupport {
    /**
     * Toast text expected after a failed email log-in.
     */
    private static final String LOGIN_ERROR = "Check your username and password";

    /** Builds the activity the screen started next (asserting its class) with the app's intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is taken off the queue, so the next call sees the following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the child to finish and hands its result to the screen that started it. */
    private static int finishInto(Activity child, Activity parent) {
        // Finishing waits on an asynchronous server reply, so the test polls isFinishing.
        waitUntil(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        int code = shadowOf(child).getResultCode();
        // The result is delivered against the intent that started the child, so the parent's
        // result handling runs; without this the parent never learns the child succeeded.
        shadowOf(parent).receiveResult(child.getIntent(), code, shadowOf(child).getResultIntent());
        // Returned so callers can assert RESULT_OK.
        return code;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list when there is no dialog or it was dismissed, so contains checks fail
        // instead of throwing.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : List.of();
    }

    private static String toast() {
        // The first text in the newest toast's view, or null before any toast; this lets waitUntil
        // poll with equals.
        return ShadowToast.getLatestToast() == null ? null
                : texts(ShadowToast.getLatestToast().getView()).get(0);
    }

    /** The main screen comes back to the front after a screen it started closed. */
    private static void backTo(ActivityController<MainBrowseActivity> c) {
        // Pausing then resuming stands in for a child screen closing; idling the main looper runs
        // the work the resume posts.
        c.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void tapMe(MainBrowseActivity main) {
        // The Me button sits in the action bar's custom view; idling lets the fragment change
        // finish before assertions.
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_me_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static SignupActivity signupScreen() {
        // Built with no intent, as a fresh start of the sign-up screen.
        return Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    @Test
    public void signUpByEmailFromTheMeTabAfterAnInvalidEmail() {
        ActivityController<MainBrowseActivity> c = Robolectric.buildActivity(MainBrowseActivity.class).setup();
        MainBrowseActivity main = c.get();
        tapMe(main);
        // Signed out, the Me tab shows the onboarding fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof OnboardingFragment);
        main.findViewById(R.id.onboarding_login).performClick();
        SignupActivity signup = next(main, SignupActivity.class);
        signup.findViewById(R.id.signup_email_button).performClick();
        EmailSignupActivity form = next(signup, EmailSignupActivity.class);
        type(form, R.id.email_signup_first, "Ann");
        type(form, R.id.email_signup_last, "Walker");
        // An address with no dot after the @ part, which the form rejects before any request.
        type(form, R.id.email_signup_email, "ann@example");
        type(form, R.id.email_signup_password, "secret");
        form.findViewById(R.id.email_signup_button).performClick();
        // The error dialog is shown through posted work, so the looper is idled first.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Please enter a valid email address."));
        assertFalse(form.isFinishing());

        type(form, R.id.email_signup_email, "ann@example.com");
        form.findViewById(R.id.email_signup_button).performClick();
        // Two results chain back: the email form finishes into sign-up, then sign-up finishes into
        // the main screen.
        assertEquals(Activity.RESULT_OK, finishInto(form, signup));
        assertEquals(Activity.RESULT_OK, finishInto(signup, main));
        // The uid AuthManager now holds finds the account the server created.
        JSONObject ann = server.user(AuthManager.get().getUid());
        assertEquals("Ann Walker", ann.optString("display_name"));
        assertEquals("ann@example.com", ann.optString("email"));
        backTo(c);
        // After the return, the Me tab reloads and shows the new name.
        waitUntil("Me tab", () -> texts(main).contains("Ann Walker"));
    }

    @Test
    public void logInByEmailAfterAWrongPassword() {
        String ann = server.addUser("ann@example.com", "secret", "Ann Walker");
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.signup_already_account_button).performClick();
        LoginActivity login = next(signup, LoginActivity.class);
        type(login, R.id.login_email, "ann@example.com");
        type(login, R.id.login_pass, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // The wrong password only produces a toast; the user stays signed out.
        waitUntil("login error", () -> LOGIN_ERROR.equals(toast()));
        assertFalse(AuthManager.get().isAuthenticated());

        type(login, R.id.login_pass, "secret");
        login.findViewById(R.id.login_button).performClick();
        // A successful log-in also closes the sign-up screen beneath it.
        assertEquals(Activity.RESULT_OK, finishInto(login, signup));
        assertTrue(signup.isFinishing());
        assertEquals(ann, AuthManager.get().getUid());
        assertTrue(AuthManager.get().hasEmail());
    }

    @Test
    public void facebookSignInThenLogInAgainAfterLogOutReachesTheSameAccount() {
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.signup_facebook_button).performClick();
        // grantFacebook completes the Facebook step for the screen that asked.
        grantFacebook(signup);
        waitUntil("signed in", signup::isFinishing);
        // No parent waits on this screen, so its own result code is read directly.
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertTrue(AuthManager.get().hasFB());
        String uid = AuthManager.get().getUid();
        assertEquals("facebook", server.user(uid).optString("login_method"));

        // A log-out drops the token; the next log-in's token carries the same Facebook user.
        AuthManager.get().logout();
        // A fresh log-in screen built after logout, with no intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook_button).performClick();
        grantFacebook(login);
        waitUntil("logged in", login::isFinishing);
        // The second token maps to the same server account.
        assertEquals(uid, AuthManager.get().getUid());
    }

    @Test
    public void twitterSignInThenLinkTumblr() {
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.signup_already_account_button).performClick();
        LoginActivity login = next(signup, LoginActivity.class);
        login.findViewById(R.id.login_twitter_button).performClick();
        TwitterLoginActivity twitter = next(login, TwitterLoginActivity.class);
        type(twitter, R.id.twitter_auth_username, "annw");
        type(twitter, R.id.twitter_auth_password, "pw");
        ((CheckBox) twitter.findViewById(R.id.twitter_auth_checkbox)).setChecked(true);
        twitter.findViewById(R.id.twitter_auth_button).performClick();
        assertEquals(Activity.RESULT_OK, finishInto(twitter, login));
        assertTrue(login.isFinishing());
        String uid = AuthManager.get().getUid();
        JSONObject ann = server.user(uid);
        assertEquals("twitter", ann.optString("login_method"));
        // The new Twitter account's following array starts with "editors".
        assertEquals("editors", ann.optJSONArray("following").optString(0));

        // The share switch asks for Tumblr through the same AuthManager call.
        assertFalse(AuthManager.get().ensureAuthenticatedWithType(24, login));
        TumblrLoginActivity tumblr = next(login, TumblrLoginActivity.class);
        type(tumblr, R.id.tumblr_auth_username, "annblog");
        type(tumblr, R.id.tumblr_auth_password, "pw");
        tumblr.findViewById(R.id.tumblr_auth_button).performClick();
        waitUntil("tumblr linked", tumblr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tumblr).getResultCode());
        assertTrue(AuthManager.get().hasTumblr());
        // Linking keeps the same uid and stores the typed blog name under sharing.tumblr.
        assertEquals(uid, AuthManager.get().getUid());
        assertEquals("annblog", server.user(uid).optJSONObject("sharing").optString("tumblr"));
    }

    @Test
    public void passwordResetForAnUnknownThenAKnownEmail() {
        server.addUser("ann@example.com", "secret", "Ann Walker");
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.signup_already_account_button).performClick();
        LoginActivity login = next(signup, LoginActivity.class);
        login.findViewById(R.id.login_forgot).performClick();
        EmailRecoverActivity recover = next(login, EmailRecoverActivity.class);
        type(recover, R.id.email_recover_email, "nobody@example.com");
        recover.findViewById(R.id.email_recover_button).performClick();
        // An unknown email produces a dialog, and the recover screen stays open for another try.
        waitUntil("no account", () -> dialogTexts().contains("No account uses that email."));
        assertFalse(recover.isFinishing());

        // Dismissing the dialog leaves dialogTexts empty until a new dialog shows.
        ShadowDialog.getLatestDialog().dismiss();
        type(recover, R.id.email_recover_email, "ann@example.com");
        recover.findViewById(R.id.email_recover_button).performClick();
        assertEquals(Activity.RESULT_OK, finishInto(recover, login));
        // The confirmation toast follows the recover screen's result; the log-in screen stays
        // open.
        assertEquals("Check your email for a link to reset your password.", toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void termsShowOnResumeAndCloseOnceTickedAndAccepted() {
        String ann = server.addUser("ann@example.com", "secret", "Ann Walker");
        server.addDiscovery(ann, server.addPlace("Blue Bottle", "Williamsburg", 40.71, -73.96), "Cold brew", photo(0x3366cc));
        // Terms not accepted, so the main screen starts TermsOfUseActivity once it has the user.
        server.setTermsAccepted(ann, false);
        logIn("ann@example.com");
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        waitUntil("terms screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        TermsOfUseActivity terms = next(main, TermsOfUseActivity.class);
        View go = terms.findViewById(R.id.btn_terms_continue);
        // A lone press before the box is ticked, then half a second of wall-clock time for any
        // reaction; the screen must stay open and the server unchanged.
        go.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        long end = System.currentTimeMillis() + 500;
        waitUntil("a moment", () -> System.currentTimeMillis() > end);
        assertFalse(terms.isFinishing());
        assertFalse(server.user(ann).optBoolean("terms_accepted"));

        // A tap's press, move and release send one accept.
        ((CheckBox) terms.findViewById(R.id.checkBoxTermsAccept)).setChecked(true);
        // A whole tap is sent as separate down, move and release events.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            go.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        }
        waitUntil("terms closed", terms::isFinishing);
        assertTrue(server.user(ann).optBoolean("terms_accepted"));
        // Waiting again after the close gives any extra accept request time to arrive before the
        // count.
        long later = System.currentTimeMillis() + 500;
        waitUntil("a moment", () -> System.currentTimeMillis() > later);
        // Exactly one POST in the stub's log; an accept fired by more than one of the three events
        // would raise the count.
        assertEquals(1, server.requests().stream().filter("POST 127.0.0.1/terms_accepted"::equals).count());
    }

    @Test
    public void editProfileFromSettingsShowsOnServerAndMeTab() {
        String ann = signIn("ann@example.com", "Ann Walker");
        ActivityController<MainBrowseActivity> c = Robolectric.buildActivity(MainBrowseActivity.class).setup();
        MainBrowseActivity main = c.get();
        tapMe(main);
        waitUntil("Me tab", () -> texts(main).contains("Ann Walker"));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.settings_edit_profile).performClick();
        EditProfileActivity edit = next(settings, EditProfileActivity.class);
        // The edit form is filled in with the current name.
        assertEquals("Ann Walker", ((EditText) edit.findViewById(R.id.edit_profile_name)).getText().toString());
        type(edit, R.id.edit_profile_name, "Ann Rivera");
        type(edit, R.id.edit_profile_location, "Brooklyn");
        type(edit, R.id.edit_profile_bio, "Coffee hunter");
        edit.findViewById(R.id.edit_profile_save).performClick();
        waitUntil("saved", edit::isFinishing);
        assertEquals("Profile updated", toast());
        JSONObject user = server.user(ann);
        assertEquals("Ann Rivera", user.optString("display_name"));
        // The location field is stored as home_town on the server.
        assertEquals("Brooklyn", user.optString("home_town"));

        backTo(c);
        // Back on the main screen, the Me tab shows the new name, location and bio together.
        waitUntil("Me tab updated", () -> texts(main).containsAll(List.of("Ann Rivera", "Brooklyn", "Coffee hunter")));
    }

    /** The signed-in user's own profile, opened as a user screen, once the server's answer is in. */
    private static ActivityController<UserDetailActivity> ownProfile(String id, String wanted) {
        // The lifecycle is driven step by step, and the controller is returned so tests can pause
        // and resume the screen later.
        ActivityController<UserDetailActivity> c = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent().putExtra("user_id", id)).create().visible().start().postCreate(null).resume();
        // Waits for the given text: the name when loading works, or the error message when it
        // fails.
        waitUntil(wanted, () -> texts(c.get()).contains(wanted));
        return c;
    }

    private static void saveBio(String bio) {
        // Built with no intent, it edits only the bio of the signed-in user.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit, R.id.edit_profile_bio, bio);
        edit.findViewById(R.id.edit_profile_save).performClick();
        waitUntil("saved", edit::isFinishing);
    }

    @Test
    public void aBioAddedToAnEmptyOneShowsOnTheOwnProfileOnReturn() {
        String ann = signIn("ann@example.com", "Ann Walker");
        ActivityController<UserDetailActivity> c = ownProfile(ann, "Ann Walker");
        saveBio("Coffee hunter");
        // Pause and resume stand in for coming back from the edit screen.
        c.pause().resume();
        assertTrue(texts(c.get()).contains("Coffee hunter"));
    }

    @Test
    public void editingAfterTheOwnProfileFailedToLoadKeepsItsScreen() throws Exception {
        String ann = signIn("ann@example.com", "Ann Walker");
        // The stub is stopped so the profile load fails. finally restarts it on the same port so
        // the save below and later tests have a server.
        server.stop();
        ActivityController<UserDetailActivity> c;
        try {
            c = ownProfile(ann, "Sorry! We couldn't load that profile!");
        } finally {
            server.start(Integer.getInteger("stub.port"));
        }
        saveBio("Coffee hunter");
        c.pause().resume();
        // The error screen is kept after resume even though the edit was saved.
        assertTrue(texts(c.get()).contains("Sorry! We couldn't load that profile!"));
    }

    @Test
    public void profilePhotoFromTheGalleryThroughTheCropScreen() throws Exception {
        String ann = signIn("ann@example.com", "Ann Walker");
        // Waits for AuthManager's user details, since getLargePhotoURL is read from them at the
        // end.
        waitUntil("user details", () -> AuthManager.get().getUser() != null && ann.equals(AuthManager.get().getUser().getId()));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        // A PNG from the gallery is turned down.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        Intent pick = pickFromGallery(edit);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(png), "image/png"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Sorry, only JPEG photos are supported."));
        // The refused pick starts no crop screen.
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().dismiss();

        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        // The photo bytes are written to the file that is offered as image/jpeg.
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            out.write(photo(0xcc3333));
        }
        pick = pickFromGallery(edit);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(jpeg), "image/jpeg"));
        CropProfileActivity crop = next(edit, CropProfileActivity.class);
        // The crop screen is measured, laid out and drawn before save, as a shown screen would be.
        draw(crop);
        crop.findViewById(R.id.crop_save_button).performClick();
        // The crop result goes back to the edit screen, which then uploads.
        finishInto(crop, edit);
        waitUntil("photo uploaded", () -> "Profile photo updated".equals(toast()));

        assertTrue(server.user(ann).optBoolean("has_avatar"));
        // The avatar the server now serves is fetched and decoded.
        try (InputStream in = new URL(AuthManager.get().getUser().getLargePhotoURL()).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            int centre = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
            // The check leaves room for JPEG loss: 0xcc3333 has red 0xcc (204, above 0xa0) and
            // blue 0x33 (51, below 0x60).
            assertTrue(Integer.toHexString(centre), (centre >> 16 & 0xff) > 0xa0 && (centre & 0xff) < 0x60);
        }
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedWithEveryStreamItOpenedClosed() throws Exception {
        signIn("ann@example.com", "Ann Walker");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.edit_profile_change_photo).performClick();
        // The test reaches the camera by clicking item 1 of the choice dialog, and the next line
        // checks its action.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] jpeg = photo(0xcc3333);
        // The list from serveContent is checked by assertAllClosed once the crop screen has drawn,
        // so streams opened to read the camera photo are covered.
        List<boolean[]> streams = serveContent(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg);
        // The camera result carries no data intent; the photo is at the URI given as EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        draw(next(edit, CropProfileActivity.class));
        assertAllClosed(streams);
    }

    /** Lays out and draws the screen as a 480x800 window would. */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the root to 480 by 800 whatever its layout asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    private static Intent pickFromGallery(EditProfileActivity edit) {
        edit.findViewById(R.id.edit_profile_change_photo).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choice dialog must be the gallery.
        assertEquals("Choose from gallery", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose).clickOnItem(0);
        // Robolectric records startActivityForResult in both the plain and the for-result queues;
        // removing the plain entry keeps a later next() from reading this pick instead of the crop
        // screen.
        shadowOf(edit).getNextStartedActivity();
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        return pick.intent;
    }

    @Test
    public void logOutFromSettingsAfterConfirming() {
        signIn("ann@example.com", "Ann Walker");
        ActivityController<MainBrowseActivity> c = Robolectric.buildActivity(MainBrowseActivity.class).setup();
        MainBrowseActivity main = c.get();
        tapMe(main);
        waitUntil("Me tab", () -> texts(main).contains("Ann Walker"));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.settings_log_out).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Are you sure you want to log out?"));
        // The positive button confirms the log-out.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, finishInto(settings, main));
        // Data "logout" on the result tells the main screen why settings closed.
        assertEquals("logout", shadowOf(settings).getResultIntent().getData().toString());
        assertFalse(AuthManager.get().isAuthenticated());
        backTo(c);
        // Signed out again, the main screen is back on onboarding.
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof OnboardingFragment);
    }
}
