package com.oblelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.activity.auth.OblelioAuthListener;
import com.oblelio.net.RequestManager;
import com.oblelio.stubserver.StubServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Base of the tests that run the app against the stub API server. The server runs once per JVM on
 * the port the build reserved (stub.port); the app reaches it through oblelio.server and the
 * HTTP proxy setting (see pom.xml). Each test starts from an empty server and a signed-out app.
 * All of them share one graphics mode, so that they share one sandbox and with it the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start(Integer.getInteger("stub.port"));
        }
        server.reset();
        // A request of an earlier test whose answer was never handled stays in RequestManager's
        // in-progress map, and a request of this test for the same URL would join it.
        Field inProgress = RequestManager.class.getDeclaredField("inProgress");
        inProgress.setAccessible(true);
        ((Map<?, ?>) inProgress.get(null)).clear();
        if (Boolean.getBoolean("debug.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AuthManager.get().logout();
    }

    @After
    public void signOut() {
        AuthManager.get().logout();
    }

    /** Runs the main looper until the condition holds, while the app's requests run. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the activity with its window attached before its fragments start. A device runs the
     * launch and the attach in one step, so no reply to a request the screen sent on its way up
     * can find it hidden; under setup() the looper runs between the steps, and such a reply is
     * dropped by the fragments' isVisible() checks (detail, profile, grid header).
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).create().visible().start().postCreate(null)
                .resume().topActivityResumed(true).get();
    }

    /** Signs the app in through AuthManager as an email user the server holds; returns the user id. */
    protected static String signIn(String email, String displayName) {
        final String id = server.addUser(email, "secret", displayName);
        logIn(email);
        return id;
    }

    /** Signs in as an account the server already holds, as LoginActivity would. */
    protected static void logIn(String email) {
        final boolean[] done = new boolean[1];
        AuthManager.get().loginEmail(email, "secret", new OblelioAuthListener() {
            @Override
            public void loginSucceeded() {
                done[0] = true;
            }

            @Override
            public void loginFailed() {
                throw new AssertionError("sign-in failed");
            }
        });
        waitUntil("sign-in", () -> done[0]);
    }

    /** Runs the stand-in Facebook log-in screen that the activity started and hands it the result. */
    protected static void grantFacebook(Activity from) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, started.intent).create().get();
        assertTrue(screen.isFinishing());
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Serves the bytes at the content Uri; each stream it opens adds an entry, set once closed. */
    protected static List<boolean[]> serveContent(Uri uri, byte[] bytes) {
        List<boolean[]> streams = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            boolean[] closed = new boolean[1];
            streams.add(closed);
            return new ByteArrayInputStream(bytes) {
                @Override
                public void close() {
                    closed[0] = true;
                }
            };
        });
        return streams;
    }

    protected static void assertAllClosed(List<boolean[]> streams) {
        assertFalse(streams.isEmpty());
        for (boolean[] closed : streams) {
            assertTrue(closed[0]);
        }
    }

    protected static byte[] photo(int rgb) {
        return StubServer.jpeg(64, 64, rgb);
    }
}
