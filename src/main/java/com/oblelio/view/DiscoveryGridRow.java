/*
 * Lays out one row of a three-column discovery grid, each column an AsyncDiscoveryImageView
 * inflated from discovery_grid_item. setRow must be called before setDiscoveries, because the row
 * number is used to tag each newly loaded image view with its overall grid index.
 * setRowContainsPendingInLeftPosition makes the left cell load the on-device UPLOAD image and
 * registers the row as that view's listener, so imageLoaded can show a loading overlay over a
 * local draft. Cell sizes are computed from the screen width and cached in static fields shared by
 * every row.
 */
package com.oblelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblelio.R;
import com.oblelio.model.Discovery;
import com.oblelio.util.SystemInfo;
import com.oblelio.view.AsyncDiscoveryImageView.ImagePlacement;

public class DiscoveryGridRow extends LinearLayout implements AsyncDiscoveryImageViewListener
{
  /**
   * Column offsets added to mRow * IMAGES_PER_ROW to form the discovery_index tag; for example the
   * right cell of row 4 is tagged 4 * 3 + 2 = 14.
   */
  public static final int GRID_POSITION_LEFT = 0;
  public static final int GRID_POSITION_MIDDLE = 1;
  public static final int GRID_POSITION_RIGHT = 2;
  
  // Discovery data
  private Discovery mDiscoveryLeft;
  private Discovery mDiscoveryMiddle;
  private Discovery mDiscoveryRight;
  /**
   * Set by setRow and read only when setDiscoveries tags a newly bound cell, so reloadImages
   * leaves the tags as they were.
   */
  private int mRow;
  /**
   * When true, the left cell loads with ImagePlacement.UPLOAD and imageLoaded may show the loading
   * overlay.
   */
  private boolean mRowContainsPendingInLeftPosition;
  
  // Async image
  private AsyncDiscoveryImageView mDiscoveryPhotoLeft;
  private AsyncDiscoveryImageView mDiscoveryPhotoMiddle;
  private AsyncDiscoveryImageView mDiscoveryPhotoRight;
    
  // Layout constants
  private static final int IMAGES_PER_ROW = 3;
  /**
   * Static caches filled lazily by the getters below, where 0 marks a value not yet computed.
   */
  private static float mCellHeight;
  private static float mImagePadding;
  private static float mImageHeight;
  
  public DiscoveryGridRow(Context context)
  {
    super(context);
    init(context);
  }

  public DiscoveryGridRow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public DiscoveryGridRow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  public void init(Context context)
  {
    inflate(context, R.layout.discovery_grid_item, this);
    
    // TODO: Only do this once.
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT);
    // The row height is the computed image height, so the row is exactly one cell tall.
    params.height = (int)getCellHeight();
    this.setLayoutParams(params);

    // initialize photo image views
    mDiscoveryPhotoLeft = (AsyncDiscoveryImageView)findViewById(R.id.discovery_grid_item_photo_left);
    mDiscoveryPhotoMiddle = (AsyncDiscoveryImageView)findViewById(R.id.discovery_grid_item_photo_middle);
    mDiscoveryPhotoRight = (AsyncDiscoveryImageView)findViewById(R.id.discovery_grid_item_photo_right);
  }

  /**
   * Updates each of the three cells on its own. A cell reloads only when handed a non-null
   * Discovery that is a different object from the one it holds (compared by reference), so binding
   * the same objects again does no work. A null middle or right argument empties and hides that
   * cell, while a null left argument leaves the left cell as it was.
   */
  public void setDiscoveries(Discovery discoveryLeft, Discovery discoveryMiddle, Discovery discoveryRight, int requestTag)
  {
    // check if we already have images loaded for these discoveries
    if (mDiscoveryLeft != discoveryLeft && discoveryLeft != null)
    {
      // set discovery
      mDiscoveryLeft = discoveryLeft;
      
      ImagePlacement placement = ImagePlacement.DISCOVERY_GRID_CELL;
      // The pending flag affects only the left cell.
      if (mRowContainsPendingInLeftPosition)
      {
        // if the row contains a pending discovery, we need to load that discovery's on-device image
        placement = ImagePlacement.UPLOAD;
      }

      // load the image of the discovery           
      mDiscoveryPhotoLeft.loadImage(mDiscoveryLeft, placement);
      // Uses the mRow set before this call; for example the left cell of row 2 is tagged 6.
      mDiscoveryPhotoLeft.setTag(R.id.discovery_index, mRow * IMAGES_PER_ROW + GRID_POSITION_LEFT);
    }

    if (mDiscoveryMiddle != discoveryMiddle && discoveryMiddle != null)
    {
      // set discovery
      mDiscoveryMiddle = discoveryMiddle;

      // load the image of the discovery
      mDiscoveryPhotoMiddle.loadImage(mDiscoveryMiddle, ImagePlacement.DISCOVERY_GRID_CELL);
      mDiscoveryPhotoMiddle.setTag(R.id.discovery_index, mRow * IMAGES_PER_ROW + GRID_POSITION_MIDDLE);
      // Made visible again in case an earlier call with a null middle discovery hid it.
      mDiscoveryPhotoMiddle.setVisibility(VISIBLE);
    }
    else if (discoveryMiddle == null)
    {
      // An empty cell neither shows nor answers for the discovery it held before
      mDiscoveryMiddle = null;
      // Any in-flight load is cancelled before the URL is cleared and the view hidden. INVISIBLE
      // rather than GONE keeps the cell's space, so the other cells keep their columns.
      mDiscoveryPhotoMiddle.cancelPreviousRequest();
      mDiscoveryPhotoMiddle.clearURL();
      mDiscoveryPhotoMiddle.setVisibility(INVISIBLE);
    }

    if (mDiscoveryRight != discoveryRight && discoveryRight != null)
    {
      // set discovery
      mDiscoveryRight = discoveryRight;

      // load the image of the discovery
      mDiscoveryPhotoRight.loadImage(mDiscoveryRight, ImagePlacement.DISCOVERY_GRID_CELL);
      mDiscoveryPhotoRight.setTag(R.id.discovery_index, mRow * IMAGES_PER_ROW + GRID_POSITION_RIGHT);
      mDiscoveryPhotoRight.setVisibility(VISIBLE);
    }
    else if (discoveryRight == null)
    {
      // Same emptying steps as the middle cell.
      mDiscoveryRight = null;
      mDiscoveryPhotoRight.cancelPreviousRequest();
      mDiscoveryPhotoRight.clearURL();
      mDiscoveryPhotoRight.setVisibility(INVISIBLE);
    }
  }
  
  /**
   * Clears all image views contained in this grid row item
   */
  public void clearImages()
  {
    // A cell is cleared only when it has both a view and a discovery. The stored discoveries are
    // kept, so reloadImages can restore the images afterwards.
    if (mDiscoveryPhotoLeft != null & mDiscoveryLeft != null)
      mDiscoveryPhotoLeft.setImageDrawable(null);
    
    if (mDiscoveryPhotoMiddle != null & mDiscoveryMiddle != null)
      mDiscoveryPhotoMiddle.setImageDrawable(null);
    
    if (mDiscoveryPhotoRight != null & mDiscoveryRight != null)
      mDiscoveryPhotoRight.setImageDrawable(null);
  }
  
  /**
   * Loads every bound cell again, calling clearURL before each loadImage. The left cell repeats
   * the pending-upload placement choice from setDiscoveries. Tags and visibility are not changed.
   */
  public void reloadImages()
  {
    if (mDiscoveryPhotoLeft != null & mDiscoveryLeft != null)
    {
      mDiscoveryPhotoLeft.clearURL();
      
      ImagePlacement placement = ImagePlacement.DISCOVERY_GRID_CELL;
      if (mRowContainsPendingInLeftPosition)
      {
        // if the row contains a pending discovery, we need to load that discovery's on-device image
        placement = ImagePlacement.UPLOAD;
      }

      // load the image of the discovery           
      mDiscoveryPhotoLeft.loadImage(mDiscoveryLeft, placement);
    }
    
    if (mDiscoveryPhotoMiddle != null & mDiscoveryMiddle != null)
    {
      mDiscoveryPhotoMiddle.clearURL();
      mDiscoveryPhotoMiddle.loadImage(mDiscoveryMiddle, ImagePlacement.DISCOVERY_GRID_CELL);
    }
    
    if (mDiscoveryPhotoRight != null & mDiscoveryRight != null)
    {
      mDiscoveryPhotoRight.clearURL();
      mDiscoveryPhotoRight.loadImage(mDiscoveryRight, ImagePlacement.DISCOVERY_GRID_CELL);
    }    
  }
  
  public static float getImageMargin()
  {
    if (mImagePadding == 0f)
    {
      // One times the screen density multiplier, for example 2.0 when the multiplier is 2.
      mImagePadding = 1 * SystemInfo.getScreenDensityMultiplier();
    }
    return mImagePadding;
  }
  
  public static float getImageHeight()
  {
    if (mImageHeight == 0f)
    {
      float screenWidth = SystemInfo.getScreenWidth();
      // A third of the screen width minus three margins: a screen 720 px wide at multiplier 2
      // gives 240 - 6 = 234.
      mImageHeight = (screenWidth / IMAGES_PER_ROW) - (getImageMargin() * IMAGES_PER_ROW);
    }
    return mImageHeight;
  }
  
  /**
   * Same value as getImageHeight, cached in its own field. init uses it for the row height.
   */
  public static float getCellHeight()
  {
  	if (mCellHeight == 0f) {
  		mCellHeight = getImageHeight();
  	}
  	return mCellHeight;
  }

  /**
   * One listener serves all three cells. It can tell them apart by the discovery_index tag set in
   * setDiscoveries.
   */
  public void setDiscoveryClickListener(OnClickListener listener)
  {
    mDiscoveryPhotoLeft.setOnClickListener(listener);
    mDiscoveryPhotoMiddle.setOnClickListener(listener);
    mDiscoveryPhotoRight.setOnClickListener(listener);
  }

  public void setRow(int row)
  {
    mRow = row;
  }

  /**
   * Called back once this row is registered on the left image view. The overlay is sized to the
   * left image's measured size and raised above it only when the row is flagged pending, the
   * callback came from the left view, and that discovery's status equals local_draft ignoring
   * case. Any other callback hides it.
   */
  @Override
  public void imageLoaded(AsyncDiscoveryImageView imageView)
  {
    RelativeLayout loadingOverlay = (RelativeLayout) findViewById(R.id.discovery_grid_item_photo_left_loading_overlay);
    if (mRowContainsPendingInLeftPosition && imageView == mDiscoveryPhotoLeft && imageView.getDiscovery().getStatus().equalsIgnoreCase("local_draft"))
    {
      loadingOverlay.setVisibility(View.VISIBLE);
      loadingOverlay.setMinimumWidth(mDiscoveryPhotoLeft.getMeasuredWidth());
      loadingOverlay.setMinimumHeight(mDiscoveryPhotoLeft.getMeasuredHeight());
      loadingOverlay.bringToFront();
    }
    else
    {
      loadingOverlay.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * The flag must be set before the next setDiscoveries or reloadImages call, which read it to
   * choose the left cell's placement.
   */
  public void setRowContainsPendingInLeftPosition(boolean pending)
  {
    mRowContainsPendingInLeftPosition = pending;
    mDiscoveryPhotoLeft.addAsyncDiscoveryImageViewListener(this);
  }
}
