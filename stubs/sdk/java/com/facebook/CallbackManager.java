// Stand-in for the Facebook SDK (a sign-in service that can't be had here).
// The result of the stand-in log-in screen reaches the callback registered on this manager when
// the activity forwards onActivityResult here, as with the real SDK; by then the screen has made
// its token the current one.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        public FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != FacebookActivity.REQUEST_CODE || callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK && AccessToken.getCurrentAccessToken() != null) {
                callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
            } else {
                callback.onCancel();
            }
            return true;
        }
    }
}
