// Stand-in for the Facebook SDK (a sign-in service that can't be had here).
// A log-in opens the stand-in FacebookActivity for a result; when the activity hands that
// result to its CallbackManager, the callback gets a token made here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    private static final long TOKEN_LIFETIME = 60L * 24 * 3600 * 1000;
    private static LoginManager instance;

    private CallbackManager.Impl callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbackManager = (CallbackManager.Impl) manager;
        callbackManager.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        HashSet<String> granted = new HashSet<String>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getPermissions() != null) {
            granted.addAll(current.getPermissions());
        }
        String token = current != null && !current.isExpired() ? current.getToken() : "fb" + UUID.randomUUID().toString().replace("-", "");
        callbackManager.pending = new LoginResult(new AccessToken(token, granted, System.currentTimeMillis() + TOKEN_LIFETIME));
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookActivity.REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
