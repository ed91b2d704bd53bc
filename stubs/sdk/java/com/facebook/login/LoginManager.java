// Stand-in for the Facebook SDK (a sign-in service that can't be had here).
// A log-in opens the stand-in FacebookActivity for a result with a token made here; the screen
// makes it current, and the CallbackManager that the activity hands the result to calls back.
// The Facebook user is made once per install and kept in the app's private preferences; every
// token granted carries it as "<user>.<secret>", so the same user logs in again after a log-out.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    private static final long TOKEN_LIFETIME = 60L * 24 * 3600 * 1000;
    private static final String PREFS = "com.facebook", USER_KEY = "user";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) manager).callback = callback;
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
        String token = current != null && !current.isExpired() ? current.getToken()
                : user(activity) + "." + UUID.randomUUID().toString().replace("-", "");
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_TOKEN, token)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(granted))
                .putExtra(FacebookActivity.EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME),
                FacebookActivity.REQUEST_CODE);
    }

    private static String user(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String user = prefs.getString(USER_KEY, null);
        if (user == null) {
            user = "fb" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(USER_KEY, user).commit();
        }
        return user;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
