package com.oblelio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.view.ImageCropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image whose Uri is the intent data. On save it returns the cropped file's Uri with
 * RESULT_OK and finishes.
 */
public class CropProfileActivity extends Activity {
	
	private ImageCropView cropView;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// This is a crop page for a selected image.
		setContentView(R.layout.crop_profile);
	
		String path = "/crop_profile";
		MainBrowseActivity.recordScreen(path, this);
		
		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.move_and_scale), false);
		
		// retrieve the Uri of our original image from our intent data
		Uri uri = getIntent().getData();
		
		// load image into the cropping view and display
		cropView = (ImageCropView) findViewById(R.id.crop_view);
		cropView.setImageURI(this, uri);
		
		// attach a click event to the next button (save)
		Button saveButton = (Button) findViewById(R.id.crop_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNext();
			}
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent intent = new Intent(this, MainBrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	public void onNext()
	{
		// show a progress "hourglass" dialog
		this.showProgressDialog();
		
		// run cropping operation in the background and notify us when done
		AsyncTask<Void, Void, File> cropImageTask = new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				// Cropping runs on the worker thread, so the progress dialog keeps drawing while
				// it works.
				Bitmap croppedImage = cropView.getCroppedImage();
				
				// The name is fixed, so each crop overwrites the previous file. getFileStreamPath
				// and openFileOutput resolve to the same private file.
				String filename = "discovery_cropped_image.png";
				File outputFile = getFileStreamPath(filename);
				
		        try (FileOutputStream writer = openFileOutput(filename, Context.MODE_PRIVATE)) {
	                // PNG is lossless, so the quality value of 100 has no effect.
	                croppedImage.compress(Bitmap.CompressFormat.PNG, Const.Image.QUALITY, writer);
		        } catch (IOException e) {
		        	OblelioApplication.logError("CropActivity", "Could not write the cropped image");
		        	e.printStackTrace();
		        }
		        
		        // The pixels are freed only after compress has written them. The bitmap must not
		        // be used after this.
		        croppedImage.recycle();
		        
		        return outputFile;
			}
			
			@Override
			protected void onPostExecute(File result) {
				
				// hide the processing dialog
				hideProgressDialog();
				
				// return the file which we've just created
				Intent intent = new Intent();
				// This runs on the main thread, so the result is set and the activity is finished
				// there.
				intent.setData(Uri.fromFile(result));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		};
		
		cropImageTask.execute();
	}

	public void showProgressDialog()
	{
		// The dialog is cancelable, so the user can dismiss it with Back. The task still runs and
		// finishes the activity when it is done.
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, true);
	}
	
	public void hideProgressDialog()
	{
		// This guard makes the call harmless when the dialog was never shown or is already gone.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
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

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
    }
}
