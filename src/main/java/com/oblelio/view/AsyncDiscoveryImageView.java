package com.oblelio.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.Discovery;
import com.oblelio.net.AsyncHttpTask;
import com.oblelio.net.AsyncImageListener;
import com.oblelio.net.ImageRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.util.Const;
import com.oblelio.util.DiskCache;
import com.oblelio.util.ImageHelper;
import com.oblelio.util.SystemInfo;

import java.io.FileNotFoundException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds functionality for loading Discovery images asynchronously to the ImageView class.
 *
 */
public class AsyncDiscoveryImageView extends ImageView implements AsyncImageListener {

	private static final String TAG = AsyncDiscoveryImageView.class.getSimpleName();

	/**
	 * Each id is the edge length in pixels. get() matches by id, and FLEX_SIZE's 307 differs from
	 * every bucket, so get(307) returns FLEX_SIZE and each id maps to one constant.
	 */
	public enum ImageSize {
		// Size buckets of the media server, in pixels
		TINY_SIZE(102),
		SMALL_SIZE(202),
		MEDIUM_SIZE(306),
		LARGE_SIZE(612),
		XLARGE_SIZE(1224),
		// Special case. Keeps the upload image at the size given by its measure specs.
		FLEX_SIZE(307);

		private final int id;

		ImageSize(int value) {
			this.id = value;
		}

		public int getValue() {
			return id;
		}

		/**
		 * Any id not listed, e.g. 300, throws IllegalArgumentException instead of returning null.
		 */
		public static ImageSize get(int id) {
			for (ImageSize value : values()){
				if(value.id == id){
					return value;
				}
			}
			throw new IllegalArgumentException("Invalid id:" + id);
		}
	}

	public enum ImagePlacement {
		DISCOVERY_DETAIL,	// Stretch to fill screen
		DISCOVERY_GRID_CELL,
		DISCOVERY_LIST_ROW,
		EXPLORE_FULL,
		EXPLORE_QUARTER,
		EXPLORE_HALF,
		LIST_LIST_ITEM_PREVIEW,
		SUGGESTED_USERS_PREVIEW,
		UPLOAD,
		NOTIFICATION
	}

	private int mType; // 0 = http, 1 = local uri (gallery or camera), 2 = local file (draft)
	private ImageSize mImageSize = ImageSize.TINY_SIZE;
	private ImagePlacement mImagePlacement;
	private int mRequestedWidth;
	private int mRequestedHeight;
	private boolean mShouldCacheImage;
	private String mImageUrl;
	private Discovery mDiscovery;
	private AsyncHttpTask mTask;
	/**
	 * -1 is passed to requests when setRequestTag was never called.
	 */
	private int mRequestTag = -1;
	private AsyncDiscoveryImageViewListener asyncDiscoveryImageViewListener;

	public AsyncDiscoveryImageView(Context context) {
		super(context);
		mType = Const.Image.IMAGE_TYPE_WEB;
	}

	public AsyncDiscoveryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mType = Const.Image.IMAGE_TYPE_WEB;
	}

	// Image size bucket used for each placement in the app
	private static ConcurrentHashMap<ImagePlacement, ImageSize> mapping = new ConcurrentHashMap<>();

	/**
	 * Calculate the photo sizes values for each placement in the app.
	 * To be called once when the program starts.
	 */
	public static void calculateImageSizes() {

		// Must run before any loadImage call, or mapping.get returns null for every placement.
		// Density, width and wifi are read once, so the buckets reflect conditions at call time;
		// calling again overwrites them.
		float pixelsPerDp = SystemInfo.getScreenDensityMultiplier();
		int screenWidth = SystemInfo.getScreenWidth();
		boolean onWifi = SystemInfo.isOnWifi();

		///////// Initialize sizes in pixels

		int detailNewPixels = screenWidth;

		// Grid cell: a third of the screen width
		int gridCellPixels = screenWidth / 3;

		// Discovery List Row image = 130dp x 130dp
		int discoveryListPixels = (int) (130 * pixelsPerDp);

		// 82x82dp
		int listListPixels = (int) (82 * pixelsPerDp);

		// 82x82dp (Suggested users view)
		int suggestedUsersPixels = (int) (82 * pixelsPerDp);

		// 50x50dp
		int notificationPixels = (int) (50 * pixelsPerDp);

		// (use full width)
		int exploreFullPixels = screenWidth;

		// Half of the screen width
		int exploreHalfPixels = screenWidth / 2;

		// Quarter of the screen width
		int exploreQuarterPixels = screenWidth / 4;


		// Example on a 1080 px wide screen at density 3.0: detail 1080 gives XLARGE, grid 360
		// gives LARGE, list row 390 gives LARGE, 82dp (246) gives MEDIUM, half 540 gives LARGE,
		// quarter 270 gives MEDIUM.
		mapping.put(ImagePlacement.DISCOVERY_DETAIL, getProperBucket(detailNewPixels));
		mapping.put(ImagePlacement.DISCOVERY_GRID_CELL, getProperBucket(gridCellPixels));
		mapping.put(ImagePlacement.DISCOVERY_LIST_ROW, getProperBucket(discoveryListPixels));
		mapping.put(ImagePlacement.EXPLORE_FULL, getProperBucket(exploreFullPixels));
		mapping.put(ImagePlacement.EXPLORE_QUARTER, getProperBucket(exploreQuarterPixels));
		mapping.put(ImagePlacement.EXPLORE_HALF, getProperBucket(exploreHalfPixels));
		mapping.put(ImagePlacement.LIST_LIST_ITEM_PREVIEW, getProperBucket(listListPixels));
		mapping.put(ImagePlacement.SUGGESTED_USERS_PREVIEW, getProperBucket(suggestedUsersPixels));

		// UPLOAD is never derived from pixels, and reduceSize leaves FLEX_SIZE unchanged.
		mapping.put(ImagePlacement.UPLOAD, ImageSize.FLEX_SIZE);
		mapping.put(ImagePlacement.NOTIFICATION, getProperBucket(notificationPixels));

		///////// Override for mobile ----------------------------------------------------
		// If you're not on wifi, shrink it one reduced size.

		if (!onWifi) {
			// Every placement must already be in mapping. reduceSize switches on the value, and a
			// missing entry would throw NullPointerException.
			for (ImagePlacement placement : ImagePlacement.values()) {
				ImageSize tempSize = mapping.get(placement);
				tempSize = reduceSize(tempSize);
				mapping.put(placement, tempSize);
			}
		}

		logImageBuckets();
	}

	/**
	 * Returns the proper image bucket based on pixel size
	 * @param pixels size in pixels
	 * @return the smallest bucket that is not smaller than the given size
	 */
	private static ImageSize getProperBucket(int pixels) {
		// The comparisons are strict, so a size equal to a bucket stays in it: 612 gives LARGE,
		// 613 gives XLARGE. Anything up to 102, including 0 or negatives, gives TINY. FLEX_SIZE is
		// never returned.
		return  (pixels > ImageSize.LARGE_SIZE.getValue()) ? ImageSize.XLARGE_SIZE :
				(pixels > ImageSize.MEDIUM_SIZE.getValue()) ? ImageSize.LARGE_SIZE :
				(pixels > ImageSize.SMALL_SIZE.getValue()) ? ImageSize.MEDIUM_SIZE :
				(pixels > ImageSize.TINY_SIZE.getValue()) ? ImageSize.SMALL_SIZE :
						ImageSize.TINY_SIZE;
	}

	/**
	 * Supports mobile optimization by reducing the size of a bucket by one step.
	 * @param originalSize
	 */
	private static ImageSize reduceSize(ImageSize originalSize) {
		ImageSize size;
		// One step down, with TINY as the floor. A null argument throws NullPointerException.
		switch (originalSize) {
			case LARGE_SIZE:
				size = ImageSize.MEDIUM_SIZE;
				break;
			case XLARGE_SIZE:
				size = ImageSize.LARGE_SIZE;
				break;
			case TINY_SIZE:
				size = ImageSize.TINY_SIZE;
				break;
			case SMALL_SIZE:
				size = ImageSize.TINY_SIZE;
				break;
			case MEDIUM_SIZE:
				size = ImageSize.SMALL_SIZE;
				break;
			case FLEX_SIZE:
				size = ImageSize.FLEX_SIZE;
				break;
			default:
				size = ImageSize.TINY_SIZE;
				break;
		}
		return size;
	}

	public static void logImageBuckets() {
		for (ImagePlacement placement : ImagePlacement.values()) {
			// Throws if called before calculateImageSizes, since mapping.get returns null.
			OblelioApplication.log(TAG, placement.toString() + " is using " + mapping.get(placement).toString());
		}
	}

	/**
	 * Sets the tag passed on to the image requests of this view
	 * @param tag
	 */
	public void setRequestTag(int tag) {
		mRequestTag = tag;
	}

	public void loadImage(Discovery newDiscovery, ImagePlacement placement) {

		// A null discovery leaves the current image, URL and request untouched.
		if (newDiscovery == null) {
			OblelioApplication.logError(TAG, "Null discovery passed to ImageView");
			return;
		}

		mImagePlacement = placement;
		mImageSize = mapping.get(placement);

		// Get the image to display ---------------------------------------------------------------

		String imageURL = null;

		if (placement != ImagePlacement.UPLOAD) {

			imageURL = getPhotoURL(newDiscovery.getPhotoId(), mImageSize, placement);
		}
		else {

			// The draft sources are checked in order and the first match wins: a saved draft
			// "<id>.png", then a local_draft status with a source URL, then a content or file
			// source. The context must be an Activity.
			if (newDiscovery.getId() != null) {

				String fileName = newDiscovery.getId() + ".png";
				imageURL = ImageHelper.localDraftFilePathWithName((Activity)this.getContext(), fileName);
				mType = Const.Image.IMAGE_TYPE_LOCAL_FILE;
			}
			else if ((newDiscovery.getStatus() != null) &&
					(newDiscovery.getStatus().equalsIgnoreCase("local_draft")) &&
					(newDiscovery.getPhotoSourceUrl() != null)){

				imageURL = newDiscovery.getPhotoSourceUrl().toString();
				mType = Const.Image.IMAGE_TYPE_LOCAL_FILE;
			}
			else if ((newDiscovery.getPhotoSourceUrl() != null) &&
					(newDiscovery.getPhotoSourceUrl().getScheme().equalsIgnoreCase("content")) ||
					(newDiscovery.getPhotoSourceUrl() != null) &&
					(newDiscovery.getPhotoSourceUrl().getScheme().equalsIgnoreCase("file"))) {
				imageURL = newDiscovery.getPhotoSourceUrl().toString();
				mType = Const.Image.IMAGE_TYPE_CONTENT;
			}
		}

		// When no source matches, the previous image and request stay as they were.
		if (imageURL == null) {
			OblelioApplication.logError(TAG, "null imageURL");
			return;
		}

		// A URL equal to the current one reloads nothing and lets the running request continue.
		// mDiscovery changes only after the old request is detached.
		if (checkForNewURL(imageURL)) {
			cancelPreviousRequest();
			mDiscovery = newDiscovery;
			finishLoad();
		}
	}

	/**
	 * Loads the image from a bare URL
	 * @param bareURL
	 * @param placement
	 */
	public void loadImage(String bareURL, ImagePlacement placement) {
		if (bareURL == null) {
			return;
		}
		mImagePlacement = placement;
		mImageSize = mapping.get(placement);

		String imageURL = bareURL;
		// Detail view uses the fixed width variant of http images
		if ((mType == Const.Image.IMAGE_TYPE_WEB) && (placement == ImagePlacement.DISCOVERY_DETAIL)) {
			imageURL = imageURL.replace("large_2x.jpg", "fixedw_large_2x.jpg");
		}

		if (checkForNewURL(imageURL)) {
			cancelPreviousRequest();
			finishLoad();
		}
	}
	/**
	 * Returns the reference to the currently displayed discovery.
	 */
	public Discovery getDiscovery() {
		return mDiscovery;
	}

	/**
	 * Loads the image for the current URL according to its type.
	 */
	private synchronized void finishLoad() {

		if (mType == Const.Image.IMAGE_TYPE_WEB) {
			// If the image size is large (for detail view or upload),
			// assume the image won't be in memory and always go to the
			// server via request manager
			if ((mImagePlacement == ImagePlacement.DISCOVERY_DETAIL) ||
					(mImagePlacement == ImagePlacement.UPLOAD)) {

				mShouldCacheImage = true;
				setImageDrawable(getResources().getDrawable(R.drawable.discovery_loading_large));

				mRequestedWidth = SystemInfo.getScreenWidth();

				// In DiscoveryDetailActivity, the ImageView has width = match_parent and
				// height = wrap_content.  Ordinarily in Android, that results in a height of 0.
				// That's why onMeasure() is overridden below, to return a valid height.
				int height = (mDiscovery != null) ? mDiscovery.getHeightDim() : 0;

				// LARGE_IMAGE_MAX_DIM is a float, so the ratio keeps its fraction. Example: width
				// 1080 and height dim 306 give 306*2*(1080/612.0)+1 = 1081. The +1 keeps the
				// height at 1 or more when the height dim is 0.
				mRequestedHeight = (int)((height * 2 * (mRequestedWidth/(LARGE_IMAGE_MAX_DIM)))+1);
				ImageRequest req = new ImageRequest(mImageUrl, mRequestedWidth, mRequestedHeight);
				mTask = RequestManager.executeImageRequest(req, this, mImageUrl);
				mTask.setRequestTag(mRequestTag);
			}
			else {

				// Set bitmap from memory cache, if present
				mShouldCacheImage = true;

				// A memory hit notifies the listener at once and starts no request, so mTask stays
				// null.
				Bitmap thumbnailImage = OblelioApplication.getImageCache().get(mImageUrl);
				if (thumbnailImage != null) {
					setImageBitmap(thumbnailImage);
					if(asyncDiscoveryImageViewListener != null) {
						asyncDiscoveryImageViewListener.imageLoaded(this);
					}
				}
				else {

					// Set bitmap from disk cache, if present
					DiskCache diskCache = DiskCache.getInstance();
					if ((diskCache.usingDiskCache()) && (diskCache.containsKey(mImageUrl))) {
						Bitmap bitmap = diskCache.getBitmap(mImageUrl);
						if (bitmap != null) {
							setImageBitmap(bitmap);
							if(asyncDiscoveryImageViewListener != null) {
								asyncDiscoveryImageViewListener.imageLoaded(this);
							}
							// Returning here skips the placeholder colour and the network request.
							return;
						}
					}

					// If the previous steps didn't manage to load a cached bitmap, prepare
					// for server request by setting background color for given discovery
					if (mDiscovery != null) {
						setImageDrawable(null);
						try
						{
							// getColor() is read as hex digits without '#'. If parsing throws
							// IllegalArgumentException, the background falls back to gray.
							setBackgroundColor(Color.parseColor("#" + mDiscovery.getColor()));
						}
						catch(IllegalArgumentException e)
						{
							OblelioApplication.logError(TAG, "Couldn't parse color for discovery "+mDiscovery.getId());
							setBackgroundColor(Color.GRAY);
						}
					}
					else {
						setImageDrawable(getResources().getDrawable(R.drawable.discovery_loading_small));
					}

					// The request is square at the bucket size, e.g. 202x202 for SMALL_SIZE.
					mRequestedWidth = mImageSize.getValue();
					mRequestedHeight = mImageSize.getValue();
					ImageRequest req = new ImageRequest(mImageUrl, mRequestedWidth, mRequestedHeight);
					mTask = RequestManager.executeImageRequest(req, this, mImageUrl);
					mTask.setRequestTag(mRequestTag);
				}
			}
		}
		else if (mType == Const.Image.IMAGE_TYPE_CONTENT) {
			Uri imageUri = Uri.parse(mImageUrl);
			Bitmap imageBitmap = null;
			Context c = this.getContext();
			try {
				imageBitmap = ImageHelper.loadBitmapFromImageUri(c, imageUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (imageBitmap != null) {
				setImageBitmap(imageBitmap);
				// Rotate according to the image's orientation
				int rotation = ImageHelper.determineOrientation((Activity)c, imageUri);
				setRotation(rotation);
				if(asyncDiscoveryImageViewListener != null) {
					asyncDiscoveryImageViewListener.imageLoaded(this);
				}
			}
		}
		else if (mType == Const.Image.IMAGE_TYPE_LOCAL_FILE) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImageUrl, options);

			// Find the correct scale value. It should be a power of 2.
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			// Bitmaps are capped at 2048 px per side. Example: 5000x3000 needs scale 2, so
			// inSampleSize is 4 and the result is 1250x750. If the bounds decode fails, outWidth
			// is -1, the loop stops at scale 0, and the full decode returns null.
			int width = 2048;
			int height = 2048;
			int scale = 0;

			while (true) {
				if ((width_tmp >> scale) <= width
				&& (height_tmp >> scale) <= height) {
					break;
				}
				scale += 1;
			}

			options.inSampleSize = 1 << scale;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap imageBitmap = BitmapFactory.decodeFile(mImageUrl, options);

			if (imageBitmap != null) {
				setImageBitmap(imageBitmap);
				int rotation = ImageHelper.determineOrientationFromFile((Activity)this.getContext(), mImageUrl);
				setRotation(rotation);
				if(asyncDiscoveryImageViewListener != null) {
					asyncDiscoveryImageViewListener.imageLoaded(this);
				}
			}
			else {
				OblelioApplication.logError(TAG, "failure loading image from FILE url="+mImageUrl);
			}
		}
	}

	@Override
	public void onImageLoad(Bitmap image, Object data) {

		// data is the URL passed as the third argument of executeImageRequest.
		String imageURL = (String)data;

		if (image != null && imageURL != null) {
			synchronized(this) {
				mTask = null;
				// A late result for a URL no longer current is not shown, but it is still cached
				// below.
				if (imageURL.equalsIgnoreCase(mImageUrl)) {
					setImageBitmap(image);
					// This clears the placeholder colour set by finishLoad.
					setBackgroundColor(Color.TRANSPARENT);
				}
			}

			if (mShouldCacheImage == true) {
				OblelioApplication.getImageCache().put(imageURL, image);
			}

			// Hooks into image loading listener, which
			// could be null if none was added
			if(asyncDiscoveryImageViewListener != null) {
				asyncDiscoveryImageViewListener.imageLoaded(this);
			}
		}
	}

	/**
	 *
	 * @param discoveryId
	 * @param size
	 * @param placement
	 * @return {string} the photo url based on size bucket given and photo placement for the view
	 */
	private static String getPhotoURL(@NonNull String discoveryId, ImageSize size, ImagePlacement placement) {

		String imageURL = "http://media1.photohost.example/T/" + discoveryId;

		// DISCOVERY_DETAIL uses the fixedw_ variants from MEDIUM up. TINY and SMALL have none.
		// FLEX_SIZE falls to default and gets large.jpg.
		switch (size) {
			case TINY_SIZE:
				imageURL += "/thumb.jpg";
				break;
			case SMALL_SIZE:
				imageURL += "/thumb_2x.jpg";
				break;
			case MEDIUM_SIZE:
				if (placement == ImagePlacement.DISCOVERY_DETAIL) {
					imageURL += "/fixedw_large.jpg";
				}
				else {
					imageURL += "/large.jpg";
				}
				break;
			case LARGE_SIZE:
				if (placement == ImagePlacement.DISCOVERY_DETAIL) {
					imageURL += "/fixedw_large_2x.jpg";
				}
				else {
					imageURL += "/large_2x.jpg";
				}
				break;
			case XLARGE_SIZE:
				if (placement == ImagePlacement.DISCOVERY_DETAIL) {
					imageURL += "/fixedw_large_4x.jpg";
				}
				else {
					imageURL += "/large_4x.jpg";
				}
				break;

			default:
				imageURL += "/large.jpg";
				break;
		}

		return imageURL;
	}


	///////// Utility ----------------------------------------------------------------------------

	/*
	 * Cancel any currently active http request
	 */
	public synchronized void cancelPreviousRequest() {
		// This only detaches the listener. The task may still finish, but its result no longer
		// reaches this view.
		if (mTask != null) {
			mTask.removeListener(this);
			mTask = null;
		}
	}

	private synchronized boolean checkForNewURL(String imageURL) {
		// The comparison is case-sensitive. Any differing URL becomes current here, before loading
		// starts.
		if (mImageUrl != null && mImageUrl.equals(imageURL)) {
			return false;
		}
		else {
			mImageUrl = imageURL;
			return true;
		}
	}

	/**
	 * Let your activity know you've cleared the URL through other means
	 * (e.g. setImageResource()) and you're accepting no callback
	 */
	public synchronized void clearURL()
	{
		// After this, the next loadImage treats any URL as new.
		mImageUrl = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(mImageSize == ImageSize.FLEX_SIZE) {
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		// Detail ignores the width spec and uses the screen width. Its height uses the same
		// formula as the request, or is square when the height dim is 1 or less or there is no
		// discovery.
		if(mImagePlacement == ImagePlacement.DISCOVERY_DETAIL)
		{
			width = SystemInfo.getScreenWidth();
			// default height will be the square of screen width.
			height = width;
			if(mDiscovery != null && mDiscovery.getHeightDim() > 1)		// Ignore invalid height data
			{
				height = (int)((mDiscovery.getHeightDim() * 2 * (width/(LARGE_IMAGE_MAX_DIM)))+1);
			}
			setMeasuredDimension(width, height);
		}
		else if (mImagePlacement == ImagePlacement.EXPLORE_FULL) {
			width = SystemInfo.getScreenWidth();
			// Example: 1080 gives 712.
			height = (int) ((float)width * 0.66f);
			setMeasuredDimension(width, height);
		}
		else {
			if (mImagePlacement == ImagePlacement.EXPLORE_QUARTER) {
				float scrnWdth = SystemInfo.getScreenWidth();
				// Example: 1080 gives a 270x270 square.
				width = (int) (scrnWdth/4f);
				setMeasuredDimension(width, width);
			}
			height = MeasureSpec.getSize(heightMeasureSpec);
			// A height spec of 0 (e.g. wrap_content) makes the view square.
			if((width != 0) && (height == 0))
			{
				height = width;
			}
			setMeasuredDimension(width, height);
		}
	}
	// Reference width of large images, used to scale the detail height
	private static final float LARGE_IMAGE_MAX_DIM = 612f;

	/**
	 * Public interface to listen for double-tap events
	 *
	 */
	public static interface DoubleTapListener {
		public void onDoubleTap();
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private DoubleTapListener mDoubleTapListener;

		public void setmDoubleTapListener(DoubleTapListener doubleTapListener) {
			mDoubleTapListener = doubleTapListener;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Throws NullPointerException unless a non-null listener was set.
			mDoubleTapListener.onDoubleTap();
			return true;
		}
	}

	public void enableDoubleClick(final Context context, DoubleTapListener doubleTapListener) {

		super.setClickable(true);

		final GestureListener gl = new GestureListener();
		gl.setmDoubleTapListener(doubleTapListener);
		// The final true makes the detector ignore multitouch.
		final GestureDetector gd = new GestureDetector(context, gl, null, true);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so other click handling on this view never
				// fires; only double taps act.
				gd.onTouchEvent(event);
				return true;
			}
		});
	}

	public void addAsyncDiscoveryImageViewListener (AsyncDiscoveryImageViewListener asyncDiscoveryImageViewListener) {
		// Only one listener is held. Each call replaces it, and null removes it.
		this.asyncDiscoveryImageViewListener = asyncDiscoveryImageViewListener;
	}
}
