/*
 * Lets the signed-in user edit the profile text fields and replace the profile photo, sending each
 * change to the server and copying accepted text changes into AuthManager. onCreate fills the
 * fields from AuthManager, and save sends them all in one PUT request. A new photo can come from a
 * linked Facebook or Twitter account through a server-side POST. It can also come from the camera
 * or the gallery, in which case it passes through CropProfileActivity and onActivityResult before
 * submitImage uploads it. The imageUri field carries the picture's location across those activity
 * round trips, and every network call runs in an AsyncTask that reports back on the UI thread.
 */
package com.oblelio.activity.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.CropProfileActivity;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.fragment.UserDetailFragment;
import com.oblelio.model.User;
import com.oblelio.net.PostRequest;
import com.oblelio.net.PutRequest;
import com.oblelio.net.Request;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.ImageHelper;
import com.oblelio.util.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Activity for editing the user's profile. Uses EditText fields to change user
 * fields. Responsible for saving the change to the server and in memory.
 * 
 */
public class EditProfileActivity extends OblelioAuthActivity {
	/**
	 * Id passed to showDialog and matched in onCreateDialog; any other id makes onCreateDialog
	 * throw.
	 */
	private static final int CHANGE_PHOTO_DIALOG = 0;
	/**
	 * Set by takePhoto or from a gallery or crop result, and read when the next activity result
	 * arrives; it is the only state linking the camera, crop and upload steps.
	 */
	private Uri imageUri;
	private EditText mNameEditText;
	private EditText mLocationEditText;
	private EditText mEmailEditText;
	private EditText mWebsiteEditText;
	private EditText mBioEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth_edit_profile);

		MainBrowseActivity.recordScreen("/edit_profile", this);

		Typeface normal = OblelioApplication.getDefaultFont();
		Typeface bold = OblelioApplication.getDefaultFontBold();

		TextView changeProfilePhoto = (TextView) findViewById(R.id.edit_profile_change_photo);
		changeProfilePhoto.setTypeface(normal);
		changeProfilePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePhoto();
			}
		});

		// Each field starts from the values AuthManager holds, so save sends every field back,
		// changed or not.
		mNameEditText = (EditText) findViewById(R.id.edit_profile_name);
		mNameEditText.setTypeface(normal);
		mNameEditText.setText(AuthManager.get().getDisplayName());

		mLocationEditText = (EditText) findViewById(R.id.edit_profile_location);
		mLocationEditText.setTypeface(normal);
		mLocationEditText.setText(AuthManager.get().getLocation());

		mEmailEditText = (EditText) findViewById(R.id.edit_profile_email);
		mEmailEditText.setTypeface(normal);
		mEmailEditText.setText(AuthManager.get().getEmail());

		mWebsiteEditText = (EditText) findViewById(R.id.edit_profile_website);
		mWebsiteEditText.setTypeface(normal);
		mWebsiteEditText.setText(AuthManager.get().getWebsite());

		mBioEditText = (EditText) findViewById(R.id.edit_profile_bio);
		mBioEditText.setTypeface(normal);
		mBioEditText.setText(AuthManager.get().getBio());

		Button saveButton = (Button) findViewById(R.id.edit_profile_save);
		saveButton.setTypeface(bold);

		ActionBarHelper.setupActionBar(this, getResources().getString(R.string.edit_profile), false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP with SINGLE_TOP returns to an existing MainBrowseActivity and removes the
			// activities stacked above it, rather than starting a second instance.
			Intent homeIntent = new Intent(this, MainBrowseActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(homeIntent);
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void changePhoto() {
		showDialog(CHANGE_PHOTO_DIALOG);
	}

	/**
	 * Reads the text on the UI thread and captures it in the task, so the in-memory copy is later
	 * set to exactly what was sent.
	 */
	public void save(View button) {
		String name = mNameEditText.getText().toString();
		String location = mLocationEditText.getText().toString();
		String email = mEmailEditText.getText().toString();
		String website = mWebsiteEditText.getText().toString();
		String bio = mBioEditText.getText().toString();

		PutRequest updateRequest = new PutRequest("/users/" + AuthManager.get().getUid() + ".json");
		updateRequest.addStringParam("user_doc[display_name]", name);
		updateRequest.addStringParam("user_doc[hometown]", location);
		updateRequest.addStringParam("user_doc[email]", email);
		updateRequest.addStringParam("user_doc[website]", website);
		updateRequest.addStringParam("user_doc[bio]", bio);

		// doInBackground runs the request off the UI thread; onPostExecute runs back on it, so it
		// may touch AuthManager and show toasts.
		AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return !Request.execute(updateRequest).hasError();
			}

			@Override
			protected void onPostExecute(Boolean isOk) {
				// AuthManager is updated only after the server accepts the change; on error the
				// in-memory profile stays as it was.
				if (isOk) {
					UserDetailFragment.setProfileEditted();
					AuthManager auth = AuthManager.get();
					auth.setDisplayName(name);
					auth.setLocation(location);
					auth.setEmail(email);
					auth.setWebsite(website);
					auth.setBio(bio);
					ToastHelper.showEditProfileSuccessToast();
				} else {
					ToastHelper.showConnectionErrorToast();
				}
				// Runs on success and failure alike, so a failed save also closes the screen and
				// drops the typed edits.
				finish();
			}
		};
		saveTask.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case CHANGE_PHOTO_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Change your profile photo");

			// Activity's managed dialogs are built once per id and then reused, so these flags are
			// read only when the dialog is first shown in this activity.
			final boolean hasFB = AuthManager.get().hasFB();
			final boolean hasTwitter = AuthManager.get().hasTwitter();
			
			CharSequence[] items;
			// Options are ordered so that gallery and camera are always the last two and Facebook,
			// when present, is first.
			if (hasFB && hasTwitter)
				items = new CharSequence[] { "Use Facebook Photo", "Use Twitter Photo", "Choose from gallery",
						"Take photo" };
			else if (hasFB)
				items = new CharSequence[] { "Use Facebook Photo", "Choose from gallery", "Take photo" };
			else if (hasTwitter)
				items = new CharSequence[] { "Use Twitter Photo", "Choose from gallery", "Take photo" };
			else
				items = new CharSequence[] { "Choose from gallery", "Take photo" };
			
			final int len = items.length;
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Counting from the end keeps each action's index the same however many
					// options are shown. With all four options, tapping which=1 (Twitter) gives
					// 4-1-1=2; with only Facebook, tapping which=0 gives 3-0-1=2 as well, and case
					// 2 then picks by hasTwitter.
					int reverseIdx = len-which-1;
					switch (reverseIdx) { // Reverse idx matches that order of the dialog list (backwards)
						case 0:
							takePhoto();
							return;
						case 1:
							choosePhoto();
							return;
						case 2:
							if (hasTwitter)
								chooseTwitterPhoto();
							else 
								chooseFbPhoto();
							return;
						// Reached only when both accounts are linked, since only then are there
						// four items.
						case 3:
							chooseFbPhoto();
							return;
					}
					throw new IllegalArgumentException("This shouldn't have happened");
				}
			});
			
			AlertDialog dialog = builder.create();
			return dialog;
		default:
			throw new IllegalArgumentException("Unhandled case statement!");
		}
	}

	private void chooseFbPhoto() {
		// Asks the server to take the picture from the linked Facebook account; no image data is
		// sent from the device.
		final PostRequest useFbRequest = new PostRequest("/users/" + AuthManager.get().getUid()
				+ "/use_facebook_profile_pic.json");
		startUploadingSpinner();

		AsyncTask<Void, Void, Boolean> uploadTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return !Request.execute(useFbRequest).hasError();
			}

			@Override
			protected void onPostExecute(Boolean isOk) {
				if (isOk) {
					onPhotoReplaced();
				} else {
					ToastHelper.showConnectionErrorToast();
				}
				// The spinner started above is stopped on both outcomes.
				stopSpinner();
			}
		};
		uploadTask.execute();
	}
	
	private void chooseTwitterPhoto() {
		// Same flow as chooseFbPhoto, against the Twitter endpoint.
		final PostRequest useTwitterRequest = new PostRequest("/users/" + AuthManager.get().getUid()
				+ "/use_twitter_profile_pic.json");
		startUploadingSpinner();

		AsyncTask<Void, Void, Boolean> uploadTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return !Request.execute(useTwitterRequest).hasError();
			}

			@Override
			protected void onPostExecute(Boolean isOk) {
				if (isOk) {
					onPhotoReplaced();
				} else {
					ToastHelper.showConnectionErrorToast();
				}
				stopSpinner();
			}
		};
		uploadTask.execute();
	}

	private void takePhoto() {
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Inserts an empty MediaStore entry to get a content URI for the camera app to write into;
		// it is kept in imageUri so onActivityResult can crop it or delete it.
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(imageCaptureIntent, Const.Activity.IMAGE_CAPTURE);
	}

	private void choosePhoto() {
		// The picked image comes back to onActivityResult under IMAGE_SELECT.
		ImageHelper.launchPhotoPicker(this, Const.Activity.IMAGE_SELECT);
	}

	/**
	 * Request codes: 1 is the camera, 3 is the gallery picker, and 4 is the crop screen. They must
	 * match the codes passed to startActivityForResult and launchPhotoPicker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Launch CropProfileActivity if image was taken with camera
		if (requestCode == Const.Activity.IMAGE_CAPTURE && resultCode == RESULT_OK) {
			Intent i = new Intent(this, CropProfileActivity.class);
			i.setData(imageUri);
			i.putExtra("cropMode", true);
			startActivityForResult(i, Const.Activity.IMAGE_CROP);
		}
		// Launch CropProfileActivity if image was chosen from gallery
		else if (requestCode == Const.Activity.IMAGE_SELECT && resultCode == RESULT_OK) {
			// Gallery images that are not JPEG are refused with a dialog and never reach the crop
			// screen.
			if (ImageHelper.isJPEG(this, data)) {
				imageUri = data.getData();
				Intent i = new Intent(this, CropProfileActivity.class);
				i.setData(imageUri);
				i.putExtra("cropMode", true);
				startActivityForResult(i, Const.Activity.IMAGE_CROP);
			} else {
				showJpegOnlyDialog();
			}
		}
		// Delete the saved image if user cancelled and photo was taken
		if (requestCode == Const.Activity.IMAGE_CAPTURE && resultCode != RESULT_OK) {
			// This is a separate if, not an else: a cancelled or failed capture removes the empty
			// entry that takePhoto inserted.
			getContentResolver().delete(imageUri, null, null);
		}
		// Submit cropped image
		if (requestCode == Const.Activity.IMAGE_CROP && resultCode == RESULT_OK) {
			// The crop screen returns the URI of the cropped image, which replaces the earlier one
			// before the upload.
			imageUri = data.getData();
			submitImage();
		}
	}

	private void submitImage() {
		// The auth token is sent in the query string of the upload URL.
		PostRequest uploadRequest = new PostRequest("/users/" + AuthManager.get().getUid()
				+ "/upload_profile_pic.json?auth_token=" + AuthManager.get().getToken());

		// Open the saved image
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(imageUri);
		} catch (FileNotFoundException e) {
			// If the image can't be opened, the method returns quietly, with no upload, spinner or
			// toast.
			return;
		}

		// Processing image
		BitmapFactory.Options opt = new BitmapFactory.Options();

		// The image is decoded fully into memory and then re-encoded as JPEG at
		// Const.Image.QUALITY, so the bytes sent are the recompressed bitmap rather than the
		// original file.
		Bitmap image = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1), opt);
		IOUtils.closeQuietly(is);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, Const.Image.QUALITY, bao);

		uploadRequest.addByteArrayParam("user_doc[profile_image]", bao.toByteArray(), "image/jpg", "image.jpg");

		// The spinner starts only after decoding and compression have finished on the UI thread.
		startUploadingSpinner();

		AsyncTask<Void, Void, Boolean> uploadTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return !Request.execute(uploadRequest).hasError();
			}

			@Override
			protected void onPostExecute(Boolean isOk) {
				if (isOk) {
					onPhotoReplaced();
				} else {
					ToastHelper.showConnectionErrorToast();
				}
				stopSpinner();
			}
		};
		uploadTask.execute();
	}

	private void showJpegOnlyDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
		SpannableString title = OblelioApplication
				.getStyledTitleString(getResources().getString(R.string.only_jpegs));

		final ForegroundColorSpan whitespan = new ForegroundColorSpan(Color.WHITE);
		// SPAN_INCLUSIVE_INCLUSIVE from 0 to the title's length colours the whole title white.
		title.setSpan(whitespan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		TextView tv = new TextView(this);
		tv.setText(title);
		tv.setTextSize(19);
		tv.setPadding(0, 10, 0, 10);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		dialogBuilder.setTitle(title);
		// The dialog is not cancelable, so the OK button is the only way to dismiss it.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		Dialog onlyJpegsDialog = dialogBuilder.create();
		onlyJpegsDialog.show();
	}

	private void onPhotoReplaced() {
		User user = AuthManager.get().getUser();
		// Drops both cached photo URLs so the next load fetches the new picture instead of showing
		// the stale bitmap.
		OblelioApplication.getImageCache().remove(user.getLargePhotoURL());
		OblelioApplication.getImageCache().remove(user.getThumbPhotoURL());
		ToastHelper.showProfileImageSuccessToast();
		// TODO: Make UserDetailFragment reload the new photo
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so that analytics can track the time spent on this
		// screen.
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
		// Reports app activation to Facebook app events on every resume, using the app id from
		// resources.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
	}
}
