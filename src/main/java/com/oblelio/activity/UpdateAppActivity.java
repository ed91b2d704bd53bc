package com.oblelio.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;

/**
 * Shown by MainBrowseActivity's kill switch when this version is no longer supported. It tells the
 * user to update and opens the app's store listing. It is started in a new task, so Back leaves
 * the app.
 */
public class UpdateAppActivity extends Activity {

    private static final String TAG = UpdateAppActivity.class.getSimpleName();
    private static final String STORE_URI = "market://details?id=com.oblelio";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_app);

        TextView title = (TextView) findViewById(R.id.update_app_title);
        title.setTypeface(OblelioApplication.getDefaultFontBold());

        TextView message = (TextView) findViewById(R.id.update_app_message);
        message.setTypeface(OblelioApplication.getDefaultFont());

        Button updateButton = (Button) findViewById(R.id.update_app_button);
        updateButton.setTypeface(OblelioApplication.getDefaultFont());
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URI)));
                } catch (ActivityNotFoundException e) {
                    OblelioApplication.logError(TAG, "No store app to open " + STORE_URI);
                }
            }
        });
    }
}
