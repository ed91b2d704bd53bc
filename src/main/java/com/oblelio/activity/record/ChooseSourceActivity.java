package com.oblelio.activity.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.model.Discovery;
import com.oblelio.net.AsyncImageListener;
import com.oblelio.net.ImageRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.util.ActionBarHelper;
import com.oblelio.util.Const;
import com.oblelio.util.ImageHelper;
import com.oblelio.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Activity allowing the user to select what kind of photo source to use before
 * passing it off to PreviewActivity.
 *
 */
public class ChooseSourceActivity extends Activity {

    /**
     * Tag used for logging.
     */
    private static final String TAG = ChooseSourceActivity.class.getSimpleName();

    /**
     * Used for the URI of the image either from the gallery intent for a
     * discovery or the image capture intent.
     */
    private Uri mImageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_source);

        String trackingString = "/record_discovery_choose_source";
        MainBrowseActivity.recordScreen(trackingString, this);

        // mImageUri must survive recreation. The camera writes to it while this activity may be
        // destroyed, and the request-code-3 path reads only mImageUri, not the result data.
        if (savedInstanceState != null) {
            String savedImageUri = savedInstanceState.getString("imageURI");
            if (savedImageUri != null) {
                mImageUri = Uri.parse(savedImageUri);
            }
        }

        ActionBarHelper.setupActionBar(this, getResources().getString(R.string.choose_source_title), false);
        Button takePictureButton = (Button) findViewById(R.id.choose_source_camera_button);
        takePictureButton.setTypeface(OblelioApplication.getDefaultFontBold());
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageCaptureActivity();
            }
        });

        // Don't enable this option if the device doesn't have a camera available.
        if (!isCameraAvailable()) {
            takePictureButton.setVisibility(View.GONE);
        }

        Button existingPictureButton = (Button) findViewById(R.id.choose_source_existing_button);
        existingPictureButton.setTypeface(OblelioApplication.getDefaultFontBold());
        existingPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String trackingString = "/record_discovery_choosing_from_gallery";
                MainBrowseActivity.recordScreen(trackingString, ChooseSourceActivity.this);

                // onActivityResult handles picker results under request codes 4 and 6, and the two
                // are processed the same way.
                ImageHelper.launchPhotoPicker(ChooseSourceActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent = new Intent(this, MainBrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            }

            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Did we finish our Image Capture activity properly?
        if (requestCode == Const.Activity.Record.IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            startPreviewActivity();
            return;

        // Did we get a photo back from the picker properly?
        } else if (requestCode == Const.Activity.Record.IMAGE_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            // A result with no data URI is silently ignored.
            mImageUri = data.getData();
            if (mImageUri != null) {
                // Fix URIs that we can readily determine belong to us
                mImageUri = ImageHelper.fixBadURIs(this, mImageUri);
                String uriScheme = mImageUri.getScheme();

                // If the photo is remote we need to download it.
                if ("http".equals(uriScheme) || "https".equals(uriScheme)) {
                    OblelioApplication.log(TAG, "Downloading photo");
                    EasyTracker easyTracker = EasyTracker.getInstance(this);
                    easyTracker.send(MapBuilder
                        .createEvent("photo_flow", "downloader_launched", null, null)
                        .build());

                    // The last argument makes the dialog cancelable. Cancelling only dismisses the
                    // dialog, and the listener still runs when the image arrives.
                    final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Downloading photo...", true, true);
                    RequestManager.executeImageRequest(new ImageRequest(mImageUri.toString()),
                            new AsyncImageListener() {
                        @Override
                        public void onImageLoad(Bitmap image, Object data) {
                            // The preview must receive the local file URI, not the remote one.
                            mImageUri = writeImageToDisk(image);
                            progressDialog.dismiss();
                            startPreviewActivity();
                        }
                    });

                // Otherwise we assume it's a local URI and check if the local
                // file is a JPEG and handle appropriately.
                } else {
                    // A local non-JPEG stops the flow at the dialog, and no preview is started.
                    if (ImageHelper.isJPEG(this, data)) {
                        startPreviewActivity();
                    } else {
                        showJpegOnlyDialog();
                    }
                }
            }

        } else if (requestCode == Const.Activity.Record.IMAGE_FROM_GALLERY_KITKAT && resultCode == Activity.RESULT_OK) {
            // Code 6 follows the same path as code 4 but sends no analytics event.
            mImageUri = data.getData();

            if (mImageUri != null) {
                int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                
                // Fix URIs that we can readily determine belong to us
                mImageUri = ImageHelper.fixBadURIs(this, mImageUri);
                String uriScheme = mImageUri.getScheme();          

                // If the photo is remote we need to download it.
                if ("http".equals(uriScheme) || "https".equals(uriScheme)) {
                    OblelioApplication.log(TAG, "Downloading photo");
                    final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Downloading photo...", true, true);
                    RequestManager.executeImageRequest(new ImageRequest(mImageUri.toString()),
                            new AsyncImageListener() {
                        @Override
                        public void onImageLoad(Bitmap image, Object data) {
                            mImageUri = writeImageToDisk(image);
                            progressDialog.dismiss();
                            startPreviewActivity();
                        }
                    });
                    // Otherwise we assume it's a local URI and check if the local
                    // file is a JPEG and handle appropriately.
                } else {
                    if (ImageHelper.isJPEG(this, data)) {
                        startPreviewActivity();
                    } else {
                        showJpegOnlyDialog();
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog alerting the user that this photo must be a JPEG.
     */
    private void showJpegOnlyDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);

        // Make the title white
        SpannableString title = OblelioApplication.getStyledTitleString(getResources().getString(R.string.only_jpegs));
        ForegroundColorSpan whitespan = new ForegroundColorSpan(Color.WHITE);
        // The span covers the whole title. INCLUSIVE_INCLUSIVE also colours text inserted at
        // either end.
        title.setSpan(whitespan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        
        TextView tv = new TextView(this);  
        tv.setText(title);
        tv.setTextSize(19);
        tv.setPadding(0,10,0,10);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        
        dialogBuilder.setTitle(title);
        // The dialog cannot be dismissed by back or an outside tap, so the user must press OK. The
        // OK handler does nothing beyond closing the dialog.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog onlyJpegsDialog = dialogBuilder.create();
        onlyJpegsDialog.show();
    }

    /**
     * Writes the given image to disk as a temporary file.
     *
     * @param image    The image we wish to write to file
     *
     * @return         The URI of the image that was written to disk.
     */
    private Uri writeImageToDisk(Bitmap image) {
        // A fixed name means each download overwrites the previous one. The file is app-private
        // through MODE_PRIVATE.
        String filePath = "downloaded_image.png";
        // getFileStreamPath resolves the same file that openFileOutput writes, so the returned URI
        // points at the written image.
        File tempImageFile = getFileStreamPath(filePath);
        try {
            FileOutputStream fos = openFileOutput(filePath, MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, Const.Image.QUALITY, fos);
            fos.close();
        } catch (IOException e) {
            OblelioApplication.logError(TAG, "Error writing image to disk");
            e.printStackTrace();
        }

        // The bitmap is recycled once compressed and must not be drawn or read after this.
        image.recycle();

        // The URI is returned even when the write failed.
        return Uri.fromFile(tempImageFile);
    }

    /**
     * Step 2 of new discovery functionality.  This activity only starts when
     * the image either comes from this app or from another app via the Android
     * sharing protocol.
     */
    private void startPreviewActivity() {
        String trackingString = "/record_discovery_preview_image";
        MainBrowseActivity.recordScreen(trackingString, this);

        // PreviewActivity reads this from the "discovery" extra whenever it was not launched with
        // ACTION_SEND.
        Discovery discovery = new Discovery();
        discovery.setPhotoSourceUrl(mImageUri);

        // Show preview of the chosen photo.
        Intent previewIntent = new Intent(this, PreviewActivity.class);
        previewIntent.putExtra("discovery", discovery);
        startActivity(previewIntent);
    }

    /**
     * Launches the image capture activity through Android.  On Intent return
     * comes photo verification.
     */
    private void startImageCaptureActivity() {
        String trackingString = "/record_discovery_taking_picture";
        MainBrowseActivity.recordScreen(trackingString, this);

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // An empty MediaStore row gives the camera a content URI to write into. If either
            // exception is thrown, a toast is shown and the camera is not launched.
            mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        }
        catch (IllegalStateException e) {
            // There was an error creating the URI for the file to write to
            String error = getResources().getString(R.string.choose_source_error_creating);
            ToastHelper.showErrorToast(error);
            return;
        }
        catch (UnsupportedOperationException e) {
            // There was an error creating the URI for the file to write to
            String error = getResources().getString(R.string.choose_source_error_creating);
            ToastHelper.showErrorToast(error);
            return;
        }

        // With EXTRA_OUTPUT set, the camera stores the image at mImageUri instead of returning it
        // in the result. Request code 3 must match the check in onActivityResult.
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(imageCaptureIntent, Const.Activity.Record.IMAGE_CAPTURE);
    }

    /**
     * Checks to see if there is a camera available for the device.
     *
     * @return    True if there is a camera available
     */
    private boolean isCameraAvailable() {
        final Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // MATCH_DEFAULT_ONLY limits the match to activities an implicit startActivity can actually
        // resolve to.
        final List<ResolveInfo> list = getPackageManager().queryIntentActivities(imageCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key must match the "imageURI" read in onCreate. A null URI is not saved.
        if (this.mImageUri != null) {
            bundle.putString("imageURI", this.mImageUri.toString());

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
