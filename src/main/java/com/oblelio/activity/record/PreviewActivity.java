package com.oblelio.activity.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.Discovery;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.ImageHelper;
import com.oblelio.view.MenuButton;

/**
 * Activity allowing the user to preview what their photo will look like.
 * Also handles incoming photo sharing events from other apps.
 *
 */
public class PreviewActivity extends Activity {

	/**
	 * Tag for logging/debugging purposes.
	 */
	private static final String TAG = PreviewActivity.class.getSimpleName();
	
	/**
	 * The unfinished discovery to be used to pass data to the next
	 * step in the posting process.
	 */
	private Discovery discovery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_preview);
		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.preview), true);
		
		String trackingString = "/record_discovery_preview";
		MainBrowseActivity.recordScreen(trackingString, this);
		OblelioApplication.initializeMint();
		
		// Are we receiving an image through sharing from another app?
		String action = getIntent().getAction();
		// Only ACTION_SEND counts as a share from another app. A null action takes the in-app
		// path.
		boolean isExternal = action != null && Intent.ACTION_SEND.equals(action);

		Uri imageUri;
		// If we're receiving from an external app, take the shared stream
		if (isExternal) {
			// Shared images arrive in EXTRA_STREAM with no discovery attached, so a new one is
			// built around the shared URI.
			imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			discovery = new Discovery();
			discovery.setPhotoSourceUrl(imageUri);
			
			// Record that we are launched from outside the app.
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder
				.createEvent("discovery", "shared_to_app", null, null)
				.build());

		// When launching from the app, the discovery is passed along
		} else {
			// In-app launches must supply a "discovery" extra, because the next line dereferences
			// it.
			discovery = getIntent().getParcelableExtra("discovery");
			imageUri = discovery.getPhotoSourceUrl();
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.preview_image);
		// The preview is decoded from the original source URI, before the discovery is repointed
		// below. After that, the source is kept only in imageUri.
		Bitmap b = ImageHelper.rotateAndResetExifOrientation(this, imageUri);
		imageView.setImageBitmap(b);
		
		// Point the discovery at the local draft file
		discovery.setLocalDraftStatus();
		String draftFileName = ImageHelper.localDraftFileFullPath(this); 
		// The URI is parsed from a plain file path, so it has no scheme. Later steps receive the
		// draft path, not the source image.
		discovery.setPhotoSourceUrl(Uri.parse(draftFileName));
		
		OblelioApplication.initializeMint();
		AuthManager.get().initCrashAttributes();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview_menu, menu);
        
        MenuItem item = menu.findItem(R.id.action_use_photo);
        // The menu's action view must contain menuButton1, or the click listener cannot be
        // attached.
        MenuButton menuButton = (MenuButton) item.getActionView().findViewById(R.id.menuButton1);
        menuButton.setText(item.getTitle());
        menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Authenticate before the user can add a discovery.
		        if (AuthManager.get().isAuthenticated()) {
		            finishPreview();
		        } else {
					// Prompt the user to sign in.
		            AuthManager.get().showAuthenticationDialog(AuthManager.Action.POST_DISCOVERY, PreviewActivity.this);
		        }			
			}
		});
                
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Step 3 of new discovery functionality.  The main focus of this step is
	 * that it initiates the location picking.
	 */
	private void finishPreview() {
		Intent placePickerIntent = new Intent(this, PlacePickerActivity.class);
		// The discovery passed on carries the draft status and the draft file path.
		placePickerIntent.putExtra("discovery", discovery);
		startActivity(placePickerIntent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			finishPreview();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
	}
	
}
