/*
 * Loads a profile image into the view. It tries the in-memory image cache first, then the disk
 * cache, and otherwise sends a network request whose callback, onImageLoad, displays and caches
 * the result. Both public loadImage overloads pick a URL and call checkForNewURL, which stores the
 * URL and filters out repeats. They then detach the previous task with cancelPreviousRequest
 * before running the private loadImage. mImageURL and mTask are shared between callers and the
 * request callback, so they are read and written under the view's lock.
 */
package com.oblelio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.model.User;
import com.oblelio.net.AsyncHttpTask;
import com.oblelio.net.AsyncImageListener;
import com.oblelio.net.ImageRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.util.DiskCache;

/**
 * Adds asynchronous profile image loading from the API / disk cache to the ImageView class.
 *
 */
public class AsyncUserImageView extends ImageView implements AsyncImageListener {
	
	private static final String TAG = AsyncUserImageView.class.getSimpleName();
	
	public enum Size
	{
		LARGE,
		THUMBNAIL
	}

	private Size mImageSize = Size.THUMBNAIL;	
	private int mRequestedWidth;
	private int mRequestedHeight;
	private User mUser;
	private String mImageURL;
	private AsyncHttpTask mTask;
	/**
	 * Passed to every request task this view starts; -1 until setRequestTag is called.
	 */
	private int mRequestTag = -1;
	
	public AsyncUserImageView(Context context) {
        super(context);
    }

    public AsyncUserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AsyncUserImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    public void setRequestTag(int tag) {
    	mRequestTag = tag;
    }
    
	public void loadImage(User user, Size userImageSize)
	{			
		if (user == null) {
			return;
		}
		
		mImageSize = userImageSize;
		
		String imageURL;
		if (mImageSize == AsyncUserImageView.Size.LARGE)
			imageURL = user.getLargePhotoURL();
		else
			imageURL = user.getThumbPhotoURL();
		
		if (imageURL == null) {
			OblelioApplication.logError(TAG, "null imageURL");
			return;
		}
		
		mUser = user;
		// When it returns true, checkForNewURL has already stored imageURL in mImageURL. Calling
		// again with the same URL leaves the current bitmap or pending request as it is, even
		// though mImageSize was already updated above.
		if (checkForNewURL(imageURL)) 		
		{
			cancelPreviousRequest();
			synchronized(this)
			{
				mImageSize = userImageSize;				
			}
			loadImage();
		}
	}
	
	public void loadImage(String imageURL)
	{			
		if (imageURL == null) {
			return;
		}
				
		if (checkForNewURL(imageURL)) 
		{
			cancelPreviousRequest();
			synchronized(this)
			{				
				mImageURL = imageURL;
				// A bare URL is always requested at thumbnail dimensions.
				mImageSize = Size.THUMBNAIL;
			}
			loadImage();
		}
	}
	
	/**
	 * Returns the reference to the currently displayed user.
	 * 
	 * @return the current user, or null if none was set
	 */
	public User getUser() {
		return mUser;
	}
	
	/**
	 * Stops listening to the currently active request, if any.
	 */
	private synchronized void cancelPreviousRequest() {
		if (mTask != null)	{
			mTask.removeListener(this);
			mTask = null;
		}
	}	
	
	/*
	 * Loads the image for the current URL from the memory cache, the disk cache or the server.
	 */
	private synchronized void loadImage() {
		
		// The generic placeholder is set before any lookup, so the previous user's image is not
		// left showing while a request is pending.
		setImageDrawable(getResources().getDrawable(R.drawable.generic_user_image));
		
		// If mImageSize is null, the requested dimensions keep their values from the last load.
		if (mImageSize == Size.LARGE)
		{			
			mRequestedHeight = User.getLargePhotoSize();
			mRequestedWidth = User.getLargePhotoSize();
		}
		else if (mImageSize == Size.THUMBNAIL)
		{
			mRequestedHeight = User.getThumbPhotoSize();
			mRequestedWidth = User.getThumbPhotoSize();
		}
		
		// Check memory cache first
		
		Bitmap thumbnailImage = OblelioApplication.getImageCache().get(mImageURL);
		if (thumbnailImage != null) {
			setImageBitmap(thumbnailImage);
		}	
		else {
					
			// For the signed-in user the disk cache is never read, so the image comes from the
			// memory cache or the server.
			boolean isSelf = false;
			if (mUser != null)
			{
				if (mUser.getId().equals(AuthManager.get().getUid())) {
					isSelf = true;
				}
			}
			
			// Next, check disk cache (skipped for the signed-in user)
			
			DiskCache diskCache = DiskCache.getInstance();	
			if ((diskCache.usingDiskCache()) && (diskCache.containsKey(mImageURL)) && (isSelf == false))
			{			
				Bitmap bitmap = diskCache.getBitmap(mImageURL);
				if (bitmap != null) {
					setImageBitmap(bitmap);
					return;
				}		
			}
			
			// Next, ask the internet
			
			ImageRequest req = new ImageRequest(mImageURL, mRequestedWidth, mRequestedHeight);
			// The task is kept so that cancelPreviousRequest can remove this view as its listener
			// when the URL changes.
			mTask = RequestManager.executeImageRequest(req, this, mImageURL);
			mTask.setRequestTag(mRequestTag);
		}		
	}
	
	@Override
	public void onImageLoad(Bitmap image, Object data)
	{
		String imageURL = (String)data;
		// A null bitmap is dropped without caching. A bitmap for an older URL is still put in the
		// memory cache, but it is not displayed.
		if (image != null && imageURL != null)
		{
			synchronized(this)
			{
				mTask = null;
				if (mImageURL.equalsIgnoreCase(imageURL))
				{
					setImageBitmap(image);
				}
			}
			
			// Cache the loaded image
			OblelioApplication.getImageCache().put(imageURL, image);				
		}	
	}
	

	///////// Utility ----------------------------------------------------------------------------

	
	private synchronized boolean checkForNewURL(String imageURL)
	{
		// A null mImageURL, as on the first load or after a failed lookup, makes every URL count
		// as new.
		if (this.mImageURL != null) {
		
			if (this.mImageURL.equals(imageURL)) {
				return false;
			}
		}
		
		this.mImageURL = imageURL;
		return true;			
	}
}
