/*
 * Shows a screen for choosing which of three servers the Request class uses, and for emptying the
 * image caches. Each radio button starts checked only when Request.getServer() equals that
 * button's constant at creation time. Each click applies its change straight away through a static
 * call and keeps no state in this activity. In this document the screen is opened only from
 * SettingsActivity, by a long press on the version label when the signed-in user is an admin.
 */
package com.oblelio.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.net.Request;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.DiskCache;
import com.oblelio.util.ToastHelper;

public class SecretConfigActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.secret_config);
	    ActionBarHelper.setupActionBar(this, getResources().getString(R.string.secret_config), false);
	    
	    Typeface normal = OblelioApplication.getDefaultFont();

	    TextView sourceTitle = (TextView) findViewById(R.id.config_radio_title);
	    sourceTitle.setTypeface(normal);
	    
	    // The server is read once, in onCreate, so the checked button shows the server as it was
	    // when the screen was built.
	    String baseServer = Request.getServer();
	    RadioButton prod = (RadioButton) findViewById(R.id.config_radio_prod);
	    prod.setTypeface(normal);
	    // The constant is the receiver of equals, so a null server leaves the button unchecked
	    // instead of throwing.
	    prod.setChecked(Const.Http.SERVER.equals(baseServer));
	    prod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch happens as soon as the button is clicked. There is no confirm or save
				// step.
				Request.useProdServer();
			}
		});
	    RadioButton beta = (RadioButton) findViewById(R.id.config_radio_beta);
	    beta.setTypeface(normal);
	    beta.setChecked(Const.Http.STAGING_SERVER.equals(baseServer));
	    beta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Request.useTestServer();
			}
		});
	    RadioButton anderson = (RadioButton) findViewById(R.id.config_radio_anderson);
	    anderson.setTypeface(normal);
	    // This button follows the same compare-then-click pattern as the two above, using a third
	    // server constant.
	    anderson.setChecked(Const.Http.ANDERSON_SERVER.equals(baseServer));
	    anderson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Request.useAndersonServer();
			}
		});

	    Button clearMem = (Button) findViewById(R.id.config_clear_memory);
	    clearMem.setTypeface(normal);
	    clearMem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This empties the shared in-memory image cache held by the application object.
				// The disk cache is left alone.
				OblelioApplication.getImageCache().evictAll();
				ToastHelper.showCenteredToast("Cleared memory cache!");
			}
		});
	    
	    Button clearDisk = (Button) findViewById(R.id.config_clear_disk);
	    clearDisk.setTypeface(normal);
	    clearDisk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This clears the disk cache singleton. The toast only says the call returned.
				DiskCache.getInstance().clear();
				ToastHelper.showCenteredToast("Cleared disk cache!");
			}
		});
	}
}
