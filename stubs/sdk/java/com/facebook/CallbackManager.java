// Stand-in for the Facebook SDK (a sign-in service that can't be had here).
// The result of the stand-in log-in screen reaches the registered callback when the
// activity forwards onActivityResult here, as with the real SDK.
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
        public LoginResult pending;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != FacebookActivity.REQUEST_CODE || callback == null || pending == null) {
                return false;
            }
            LoginResult result = pending;
            pending = null;
            if (resultCode == Activity.RESULT_OK) {
                AccessToken.setCurrentAccessToken(result.getAccessToken());
                callback.onSuccess(result);
            } else {
                callback.onCancel();
            }
            return true;
        }
    }
}
