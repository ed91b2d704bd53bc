// Stand-in for the Facebook SDK's log-in screen (a sign-in service that can't be had here):
// it grants the log-in at once.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final int REQUEST_CODE = 64206;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
