/*
 * Signs in and sends a GET that leaves the app authenticated, then expects that after
 * server.reset() a GET, and likewise a POST after a new sign-in, leave AuthManager signed out.
 */
package com.oblelio.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblelio.AppTestSupport;
import com.oblelio.activity.auth.AuthManager;

import org.junit.Test;

/** A token the server no longer knows signs the app out, on the GET and on the POST path. */
public class UnauthorizedTest extends AppTestSupport {
    /**
     * Blocks until the listener fires, so each assertion runs after the response has been handled.
     */
    private static void send(Request request) {
        // A one-element array lets the anonymous listener set a flag that the local lambda can
        // read.
        final boolean[] answered = new boolean[1];
        RequestManager.executeHttpRequest(request, new RequestManager.RequestListener() {
            @Override
            public void onHttpResponse(Response response, Object data) {
                answered[0] = true;
            }
        });
        waitUntil("answer", () -> answered[0]);
    }

    @Test
    public void anUnknownTokenSignsTheAppOut() {
        signIn("ann@example.com", "Ann Walker");
        send(new GetRequest("/notifications.json"));
        assertTrue(AuthManager.get().isAuthenticated());

        server.reset();
        send(new GetRequest("/notifications.json"));
        assertFalse(AuthManager.get().isAuthenticated());

        // Signs in again because the GET path has just signed out, and without this the POST
        // assertion would pass without testing anything.
        signIn("ann@example.com", "Ann Walker");
        server.reset();
        send(new PostRequest("/notifications/mark_read.json"));
        assertFalse(AuthManager.get().isAuthenticated());
    }
}
