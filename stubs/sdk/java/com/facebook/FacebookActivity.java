// Stand-in for the Facebook SDK's log-in screen (a sign-in service that can't be had here):
// it grants the log-in at once, and the token the stand-in LoginManager made for it becomes the
// current token as the screen finishes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;

public class FacebookActivity extends Activity {
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_TOKEN = "token", EXTRA_PERMISSIONS = "permissions", EXTRA_EXPIRES = "expires";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        AccessToken.setCurrentAccessToken(new AccessToken(request.getStringExtra(EXTRA_TOKEN),
                new HashSet<String>(request.getStringArrayListExtra(EXTRA_PERMISSIONS)),
                request.getLongExtra(EXTRA_EXPIRES, 0)));
        setResult(RESULT_OK);
        finish();
    }
}
