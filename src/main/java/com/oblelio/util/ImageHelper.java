/*
 * Turns a picked gallery image into a local JPEG draft. It launches the system picker and checks
 * the returned type. It copies the picked content into a cache-directory temp file, then reads
 * rotation and GPS position from that copy's Exif and produces a downsampled, upright bitmap.
 * rotateAndResetExifOrientation ties the steps together: loadBitmapFromImageUri decodes,
 * saveURItoFile and determineOrientationFromFile find the angle, the bitmap is rotated and written
 * to the draft path, and copyExifDataAndResetOrientation carries the source metadata over with
 * orientation forced to 1. The temp and draft files use fixed names in one cache directory, so
 * each call overwrites the results of earlier calls.
 */
package com.oblelio.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oblelio.OblelioApplication;
import com.oblelio.model.Discovery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Helper methods for picking, loading, rotating and storing images
 *
 * @see android.graphics.BitmapFactory
 */
public final class ImageHelper {
    
    private static final String TAG = ImageHelper.class.getSimpleName();
    
    private ImageHelper() {
        // disable constructor
    }
    
    /**
     * Both branches send ACTION_GET_CONTENT restricted to JPEG. From KitKat on, CATEGORY_OPENABLE
     * is added so only items that can be opened as a stream are offered, which the ContentResolver
     * copy in saveURItoFile relies on. The result comes back to the activity's onActivityResult
     * under requestCode.
     */
    public static void launchPhotoPicker(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/jpeg");
            activity.startActivityForResult(photoPickerIntent, requestCode);
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType("image/jpeg");
            activity.startActivityForResult(photoPickerIntent, requestCode);
        }
    }

    /**
     * Chooses a different request code on each side of KitKat so the result handler can tell which
     * picker variant answered. The two-argument overload makes the same version split again to
     * build the intent.
     */
    public static void launchPhotoPicker(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            launchPhotoPicker(activity, Const.Activity.Record.IMAGE_FROM_GALLERY);
        } else {
            launchPhotoPicker(activity, Const.Activity.Record.IMAGE_FROM_GALLERY_KITKAT);
        }
    }
    
    /**
     * Precondition: data.getData() must be non-null. For content URIs the type comes from the
     * ContentResolver, otherwise from the intent itself. A missing type counts as not JPEG, and
     * because the check is a substring match, a type that merely contains "image/jpeg" also
     * passes.
     */
    public static boolean isJPEG(Activity activity, Intent data) {
        String resolverType = null;
        if (data.getData().getScheme().contains("content")) {
            ContentResolver resolver = activity.getContentResolver();
            resolverType = resolver.getType(data.getData());
        } else {
            resolverType = data.getType();
        }
        if (resolverType == null || !resolverType.contains("image/jpeg")) {
            return false;
        }
        return true;
    }
    
    //Uris from the old gallery3d provider are rewritten
    //to point at the Google gallery3d provider instead
    public static Uri fixBadURIs(Activity activity, Uri data) {
        Uri retval = data;
        // The replace call rewrites every occurrence of the old authority text anywhere in the
        // string, not only at the start. An analytics event is sent each time a rewrite happens.
        if (data.toString()
                .startsWith("content://com.android.gallery3d.provider")) {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            easyTracker.send(MapBuilder.createEvent("app", "URI_rename", null, null).build());
            retval = Uri.parse(data.toString().replace(
                    "com.android.gallery3d", "com.google.android.gallery3d"));
        }
        
        return retval;
    }
    
    /**
     * Returns the MediaStore ORIENTATION value when it is non-zero, otherwise the angle from the
     * Exif of a local copy, otherwise 0. Query failures (null pointer or missing column) are
     * logged and treated as having no cursor, so the Exif fallback still runs. A null
     * ContentResolver skips both sources and returns 0.
     */
    public static int determineOrientation(Activity activity, Uri imageUri) {
        //system-dependent image rotation
        int imageOrientation = 0;
        ContentResolver contentResolver = activity.getContentResolver();
        if (contentResolver != null) {
            String[] projection = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor cursor = null;
            try {
                cursor = MediaStore.Images.Media.query(contentResolver, imageUri, projection);
            } catch (NullPointerException e) {
                OblelioApplication.logError(TAG, "MediaStore crashed trying to acquire Image");
                cursor = null;
            } catch (IllegalArgumentException e) {
                OblelioApplication.logError(TAG,
                        "MediaStore couldn't find ORIENTATION column");
                cursor = null;
            }
            
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Only the first row is read; an empty cursor leaves the angle at 0.
                    cursor.moveToFirst();
                    try {
                        imageOrientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                    } catch (IllegalStateException e) {
                        OblelioApplication.logError(TAG,
                                "MediaStore couldn't get ORIENTATION index");
                    }
                }
                // Closed whether or not a row could be read.
                cursor.close();
            }
            
            // Fall back to the Exif data of a local copy of the image
            String filename = localTempFileFullPath(activity);
            // The copy runs even when MediaStore already gave an angle, so the temp file is
            // rewritten on every call that has a resolver. It is only read when the MediaStore
            // value is 0.
            saveURItoFile(activity, imageUri, filename);
            if (imageOrientation == 0 && filename != null) {
                imageOrientation = determineOrientationFromFile(activity, filename);
            }
        }
        return imageOrientation;
    }
    
    /**
     * Maps the Exif orientation tag to a rotation angle. Only the three pure rotations and the
     * transpose case give a non-zero result. Mirror-only and other flags fall to default and
     * return 0, as do a missing tag, a null filename or an IOException when opening the file.
     * Example: a tag equal to ORIENTATION_ROTATE_270 yields Const.Image.ORIENTATION_270.
     */
    public static int determineOrientationFromFile(Activity activity, String filename) {
        int imageOrientation = 0;
        
        // helper for rotating photos
        // handles systems that don't use MediaSource with ORIENTATION object
        if (filename != null) {
            try {
                ExifInterface exif = new ExifInterface(filename);
                String orientation_string = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (orientation_string != null) {
                    
                    int orientation_flag = Integer.parseInt(orientation_string);
                    switch (orientation_flag) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            imageOrientation = Const.Image.ORIENTATION_90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            imageOrientation = Const.Image.ORIENTATION_180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            imageOrientation = Const.Image.ORIENTATION_270;
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            imageOrientation = Const.Image.ORIENTATION_90; // ROTATE_90 + FLIP_HORIZONTAL
                            break;
                        default:
                            OblelioApplication.log(TAG,
                                    "didn't find an Exif value for orientation.");
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return imageOrientation;
    }
    
    /**
     * Loads the image, rotates it according to its Exif orientation and saves
     * it as the local draft file with the Exif orientation reset to 1
     *
     * @param context
     * @param imageUri
     * @return the rotated bitmap, or <tt>null</tt> if the image couldn't be loaded
     */
    public static Bitmap rotateAndResetExifOrientation(Context context,
                                                         Uri imageUri) {
        
    	// The context is cast to Activity for the path and copy helpers, so callers must pass an
    	// Activity. A FileNotFoundException while loading returns null before any file is touched.
    	Bitmap bitmap = null;
        try {
			bitmap = ImageHelper.loadBitmapFromImageUri(context, imageUri);
		} catch (FileNotFoundException e) {
			OblelioApplication.logError("UPLOADER","problem loading bitmap from stream source");
			e.printStackTrace();
			return null;
		}
        
        
        String tempFileName = ImageHelper.localTempFileFullPath((Activity) context);
        String draftFileName = ImageHelper.localDraftFileFullPath((Activity) context);
        // The angle is read from a byte copy of the source because the decoded bitmap carries no
        // Exif. The same copy later serves as the metadata source for the draft.
        saveURItoFile((Activity)context, imageUri, tempFileName);
        int degree = ImageHelper.determineOrientationFromFile((Activity)context, tempFileName);
        if (degree != 0 && bitmap != null) { 
	        Matrix matrix = new Matrix();
	        // Example: a 3000x2000 source arrives as 1500x1000 after loadBitmapFromImageUri
	        // samples it by 2. With 90 degrees, createBitmap returns a 1000x1500 bitmap.
	        matrix.postRotate(degree);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
	                true);
	        FileOutputStream out = null;
	        try {
	            out = new FileOutputStream(draftFileName);
	            // The rotated pixels are written as JPEG at Const.Image.QUALITY. This encoding
	            // carries no metadata, which is why the Exif copy follows.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, Const.Image.QUALITY, out);
	        } catch (FileNotFoundException e) {
	            OblelioApplication.logError("UPLOADER","problem saving rotated bitmap");
	        	e.printStackTrace();
	        } finally {
	            try {
	                if (out != null) {
	                    out.close();
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        // Must run after the stream is closed, because it reads the draft file and rewrites it
	        // in place. Its boolean result is not checked here; if copying fails, the draft stays
	        // as the freshly compressed JPEG.
	        copyExifDataAndResetOrientation(new File(tempFileName),new File(draftFileName), null);
        }
        else {
            // When no rotation is needed (or no bitmap was decoded), the unchanged source copy
            // becomes the draft by rename, keeping its original bytes and Exif.
            File tempFile = new File(tempFileName);
            tempFile.renameTo(new File(draftFileName));
        }
        return bitmap;
    }
    
    /**
     * Makes sure Exif orientation is properly reset to 1 after we rotate the
     * photo
     *
     * @param sourceFile
     * @param destinationFile
     * @param excludedFields Tags that should not be copied
     * @return Returns <tt>true</tt> if the algorithm is successful, or returns
     *         <tt>false</tt> otherwise
     */
    public static boolean copyExifDataAndResetOrientation(final File sourceFile,
                                                          final File destinationFile,
                                                          final List<TagInfo> excludedFields) {
        boolean success = true;
        // The rewritten file is built beside the destination under a ".tmp" suffix, so the
        // destination is only replaced after the rewrite has finished.
        final String tempFileName = destinationFile.getAbsolutePath() + ".tmp";
        File modifiedFile = null;
        OutputStream modifiedFileOutputStream = null;
        try {
            modifiedFile = new File(tempFileName);
            // 73 ('I') is the Intel byte order
            final TiffOutputSet sourceSet =
                    getSanselanOutputSet(sourceFile, TiffConstants.BYTE_ORDER_INTEL);
            // The destination set is read with the source's byte order as its default, so a
            // destination without Exif gets a matching set. A destination whose existing Exif uses
            // the other byte order makes the method return false without writing anything.
            final TiffOutputSet destSet =
                    getSanselanOutputSet(destinationFile, sourceSet.byteOrder);
            if (sourceSet.byteOrder != destSet.byteOrder) {
                success = false;
            } else {
                // Makes sure the destination set holds an Exif directory even when the source has
                // no directories to copy.
                destSet.getOrCreateExifDirectory();

                // Go through the fields of the Exif data from the "source" file
                // and add, or copy (override) to the "clean" Exif,
                // except the excluded fields and the orientation
                final List<?> directories = sourceSet.getDirectories();
                for (int i = 0; i < directories.size(); ++i) {
                    final TiffOutputDirectory outDir = (TiffOutputDirectory) directories.get(i);
                    // Directories are matched by type. One that cannot be added comes back as
                    // null, and its fields are skipped instead of aborting the copy.
                    final TiffOutputDirectory dstDir = getOrCreateExifDirectory(destSet, outDir);
                    if (dstDir != null) {
                        final List<?> destDirFields = outDir.getFields();
                        for (int j = 0; j < destDirFields.size(); ++j) {
                            final TiffOutputField field =
                                    (TiffOutputField) destDirFields.get(j);
                            if (excludedFields != null
                                    && excludedFields.contains(field.tagInfo)) {
                                // Removing the tag instead of just skipping it also clears any
                                // copy of that tag already present in the destination.
                                dstDir.removeField(field.tagInfo);
                            } else if (field.tagInfo.name.equals("Orientation")) {
                             // we don't write the orientation, so remove it
                             dstDir.removeField(field.tagInfo);
                            } else {
                                // The old field is removed first so the destination never holds
                                // two fields with the same tag.
                                dstDir.removeField(field.tagInfo);
                                dstDir.add(field);
                            }
                        }
                        // because we're reseting the orientation, this sets it back to one
                        TiffOutputField orientationField = TiffOutputField.create(
                                TiffConstants.EXIF_TAG_ORIENTATION, destSet.byteOrder,
                                Integer.valueOf(1));
                        // Runs once for each copied directory, so every such directory ends with
                        // an orientation of 1, not only the Exif one. Example: a source tagged
                        // ROTATE_90 produces a destination whose copied directories all say 1.
                        dstDir.add(orientationField);
                    }
                }

                modifiedFileOutputStream =
                        new BufferedOutputStream(new FileOutputStream(modifiedFile));
                // The lossless rewrite keeps the destination's image data byte for byte and
                // replaces only its Exif segment, writing the result into the temp file.
                new ExifRewriter().updateExifMetadataLossless(destinationFile,
                                                              modifiedFileOutputStream,
                                                              destSet);
                // Closed before the delete and rename so the temp file is complete on disk.
                modifiedFileOutputStream.close();

                // If the delete fails, the rename is skipped and the finally block removes the
                // temp file, leaving the destination as it was.
                final boolean originalFileDeleted = destinationFile.delete();
                if (originalFileDeleted) {
                    modifiedFile.renameTo(destinationFile);
                }
            }
        } catch (ImageReadException | IOException | ImageWriteException | NullPointerException e) {
            // Any read, write or null-pointer failure ends with false. Partial output is removed
            // in the finally block.
            OblelioApplication.logError(TAG, "Error trying to copy Exif data and reset orientation");
            success = false;
        } finally {
            if (modifiedFileOutputStream != null) {
                try {
                    modifiedFileOutputStream.close();
                } catch (final IOException ioe) {
                }
            }

            // If the file rename operation didn't work, delete the backup modified file
            if (modifiedFile != null && modifiedFile.exists()) {
                modifiedFile.delete();
            }
        }
        return success;
    }
    
    /**
     * Get the default Sanselan TiffOutputSet, which contains the Exif data
     * found in the JPEG file
     *
     * @param jpegImageFile A File object representing the JPEG from which the
     *            Exif metadata should be extracted
     * @param defaultByteOrder If there is no Exif metadata found, this method
     *            will construct its own TiffOutputSet using this byte order.
     * @return a TiffOutputSet representing Sanselan's Exif metadata for the
     *         given JPEG file
     * @throws ImageReadException
     * @throws IOException
     * @throws ImageWriteException
     */
    private static TiffOutputSet getSanselanOutputSet(final File jpegImageFile,
                                                      final int defaultByteOrder)
            throws IOException, ImageReadException, ImageWriteException {
        // Returns the file's Exif as a writable set, or an empty set when none can be built. The
        // empty set uses the Exif header's byte order if Exif was found, and defaultByteOrder
        // otherwise. The metadata is cast to JpegImageMetadata, so the file is expected to be a
        // JPEG.
        TiffImageMetadata exif = null;
        TiffOutputSet outputSet = null;

        // If we are given a valid JPEG
        final IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        if (jpegMetadata != null) {
            // Can return null if the JPEG has no Exif metadata
            exif = jpegMetadata.getExif();

            if (exif != null) {
                outputSet = exif.getOutputSet();
            }
        }

        // If JPEG file contains no Exif metadata, create the TiffOutputSet that
        // we
        // can write Exif fields to.
        if (outputSet == null) {
            final int byteOrder =
                    (exif != null) ? exif.contents.header.byteOrder
                                  : defaultByteOrder;
            outputSet = new TiffOutputSet(byteOrder);
        }
        return outputSet;
    }
    
    /**
     * Finds the directory of srcDir's type in outputSet, creating and adding an empty one if
     * absent. Returns null when adding fails, so the caller skips that directory.
     */
    private static TiffOutputDirectory getOrCreateExifDirectory(final TiffOutputSet outputSet,
                                                                final TiffOutputDirectory srcDir) {
        TiffOutputDirectory dir = outputSet.findDirectory(srcDir.type);
        if (dir == null) {
            dir = new TiffOutputDirectory(srcDir.type);
            try {
                outputSet.addDirectory(dir);
            } catch (final ImageWriteException e) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Uses the external cache directory when storage is mounted or built in (not removable),
     * otherwise the app's internal cache. The result has no trailing separator, which is why
     * localDraftFilePathWithName appends "/".
     */
    public static String localDraftFilePath (Activity activity) {
        StringBuilder tempFilePath = new StringBuilder();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !DiskCacheHelper.isExternalStorageRemovable()) {
            tempFilePath.append(DiskCacheHelper.getExternalCacheDir(activity).getPath());
        } else {
            tempFilePath.append(activity.getCacheDir().getPath());
        }
        return tempFilePath.toString();
    }

    /**
     * Example: a base of ".../cache" and the name "temp.png" give ".../cache/temp.png".
     */
    public static String localDraftFilePathWithName(Activity activity, String fileName) {
        StringBuilder tempFilePath = new StringBuilder();
        tempFilePath.append(ImageHelper.localDraftFilePath(activity)).append("/");
        tempFilePath.append(fileName);
        return tempFilePath.toString();
    }

    /**
     * Fixed name, so every draft replaces the previous one.
     */
    public static String localDraftFileFullPath(Activity activity) {
        return ImageHelper.localDraftFilePathWithName(activity, "local_draft.png");
    }

    /**
     * Fixed name shared by determineOrientation, rotateAndResetExifOrientation and
     * setLocationFromPhotoUrl, so each call overwrites the copy made by the last one.
     */
    public static String localTempFileFullPath(Activity activity) {
        return ImageHelper.localDraftFilePathWithName(activity, "temp.png");
    }

    /**
     * Copies the image behind data into tempFileName. Content URIs are streamed through the
     * ContentResolver; any other URI is treated as a file path and copied with copyFile. Errors
     * are only logged, so callers cannot tell whether the file was written, and a partial or
     * earlier file may remain. Null data or a null tempFileName lead to the else branch, where
     * getPath or the File constructor throws a NullPointerException that is not caught here.
     */
    public static void saveURItoFile(Activity activity, Uri data, String tempFileName) {
        //save URI to file path
        
        if (data != null && data.getScheme() != null && data.getScheme().contains("content") && tempFileName != null) {
            OblelioApplication.log(TAG, "Writing temporary file");
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                File cacheFile = new File(tempFileName);
                fos = new FileOutputStream(cacheFile);
                is = activity.getContentResolver().openInputStream(data);
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1 KB chunks until read reports end of stream with -1.
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
                // Closing explicitly lets close errors reach the IOException handler. The quiet
                // closes in finally cover streams left open by an earlier failure, and closing an
                // already closed stream has no effect.
                fos.close();
                is.close();
            } catch (FileNotFoundException e) {
                OblelioApplication.logError(TAG, "FileNotFoundException opening input stream for image");
            } catch (IOException e) {
                OblelioApplication.logError(TAG, "IOException opening input stream for image");
            } finally {
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(is);
            }
        }
        else {
            boolean success = false;
            try {
                copyFile(new File(data.getPath()), new File(tempFileName));
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (success) {
                OblelioApplication.log(TAG, "saved file uri to new file path");
            } else {
                OblelioApplication.logError(TAG, "failed to save file uri to file path");
            }
        }
    }
    
    /**
     * If src cannot be opened, FileNotFoundException is thrown before dst is created. A failure
     * while opening dst or copying still closes the input in finally. Any existing content of dst
     * is replaced.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        
    }
    
    /**
     * Copies GPS coordinates from the photo's Exif into the discovery. A URI that already points
     * at the draft file is read in place; any other source is first copied to the temp file.
     * Returns true only when Exif holds a position that lies outside the band around 0,0 checked
     * below.
     */
    public static boolean setLocationFromPhotoUrl(Activity activity, Discovery discovery) {
        boolean success = false;
        Uri imageUri = discovery.getPhotoSourceUrl();
        String filename = null;
        
        if (imageUri.getPath().equals(ImageHelper.localDraftFileFullPath(activity))) {
            filename = imageUri.getPath();
        } else {
            filename = ImageHelper.localTempFileFullPath(activity);
            ImageHelper.saveURItoFile(activity, imageUri, filename);
        }
        if (filename == null) {
            OblelioApplication.log(TAG, "Unable to read photo location from image");
            success = false;
        } else {
            OblelioApplication.log(TAG, "Reading photo location from image with URI: " + imageUri);
            try {
                ExifInterface exif = new ExifInterface(filename);
                float [] latlong = {0,0};
                if (exif.getLatLong(latlong)) {
                    // A position is rejected when both coordinates are strictly within 0.2 of
                    // zero. Example: (0.1, -0.05) is rejected, while (0.1, 12.5) is accepted
                    // because the longitude lies outside the band; exactly 0.2 also passes.
                    if (latlong[0] < .2 && latlong[0] > -.2 && latlong[1] < .2 && latlong[1] > -.2) {
                        success = false;
                    } else {
                        OblelioApplication.log(TAG, "Success reading LAT/LONG from image");
                        discovery.setPhotoLat(latlong[0]);
                        discovery.setPhotoLng(latlong[1]);
                        success = true;
                    }
    
                } else {
                    OblelioApplication.log(TAG, "Exif was unable to read photo location from image");
                    success = false;
                }
            } catch (IOException e) {
                OblelioApplication.logError(TAG, "IOException reading Exif data");
                success = false;
            }
        }
        return success;
    }

    /**
     * Loads the bitmap from a URI, downsampled to fit within 2048x2048.
     * Bitmaps created like this tend to be rotated.
     * Orientation needs to be read from exif to properly display
     *
     * @param context
     * @param uri
     * @return the loaded bitmap
     * @throws FileNotFoundException
     */
    public static Bitmap loadBitmapFromImageUri(Context context, Uri uri) throws FileNotFoundException {
        // Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the
        // dimensions; the second decodes at a power-of-two sample size so neither side exceeds
        // 2048.
        OblelioApplication.log("ImageHelper.loadBitmapFromImageUri","loading bitmap from Uri=" + uri.toString() +"from context=" + context.getContentResolver().toString());
        final int reqHeight = 2048;
        final int reqWidth = 2048;
        Bitmap image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        context = context.getApplicationContext();
        options.inJustDecodeBounds = true;

        // Each pass opens a fresh stream because the bounds pass consumes the first one. A
        // FileNotFoundException here propagates to the caller.
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        IOUtils.closeQuietly(in);

        options.inJustDecodeBounds = false;
        int scale = 0;
        // Example: a 5000-wide, 3000-high image gives 2500x1500 at shift 1, still wider than 2048,
        // then 1250x750 at shift 2, so inSampleSize becomes 4.
        while ((options.outHeight >> scale) > reqHeight || (options.outWidth >> scale) > reqWidth) {
            scale++;
        }
        options.inSampleSize = 1 << scale;
        options.inJustDecodeBounds = false;

        try {
            in = context.getContentResolver().openInputStream(uri);
            image = BitmapFactory.decodeStream(in, null, options);
        } catch (OutOfMemoryError e) {
            IOUtils.closeQuietly(in);
            OblelioApplication.onLowHeapMemory();
            try {
                in = context.getContentResolver().openInputStream(uri);
                image = BitmapFactory.decodeStream(in, null, options);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
        return image;
    }
}
