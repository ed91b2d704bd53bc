/*
 * Shows a photo behind a fixed square crop frame, lets the user drag it with one finger or
 * pinch-scale it with two, and renders the framed region into a 612x612 bitmap. setImageURI must
 * be called before the first draw, because onDraw decodes the bitmap lazily from that URI through
 * the stored activity's content resolver. onMeasure places the square, centred vertically, and
 * clears imageHasDrawn so the next onDraw refits imageDrawArea. That rect is the state shared by
 * touch handling, the snap animation and getCroppedImage. When the dragging finger lifts, validate
 * animates the rect back within width and crop-square limits through a SnapAnimation that edits
 * imageDrawArea in place.
 */
package com.oblelio.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.util.Const;
import com.oblelio.util.ImageHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ImageCropView extends View {

    private static final String TAG = ImageCropView.class.getSimpleName();
    //relative limits on how large/small the photo can be sized
    private static final double MAX_OVERSCALE         = 0.3;
    private static final double MAX_UNDERSCALE        = 0.3;
    //by how much the image is scaled per pinch/zoom pixel
    private static final double SCALE_SENSITIVITY     = 0.005;

    private static final int INVALID_POINTER_ID = -1;

    /**
     * A square of side min(width, height), centred vertically and inset one pixel at left and
     * right; outerAreaTop and outerAreaBottom are the shaded bands above and below it.
     */
    private Rect cropSquare = new Rect();
    private Rect outerAreaTop = new Rect();
    private Rect outerAreaBottom = new Rect();

    /**
     * isDragging and isScaling drive which branch ACTION_MOVE takes; a second finger stops the
     * drag before the scale starts.
     */
    private boolean isDragging;
    private boolean isScaling;
    /**
     * Set by stopScale and stopDrag and cleared at the end of validate; they tell validate which
     * correction to compute.
     */
    private boolean scaleNeedsValidation;
    private boolean dragNeedsValidation;
    /**
     * Computed in onDraw once per layout; scaleImage clamps the draw width into the range
     * [minWidth, maxWidth].
     */
    private int maxWidth;
    private int minWidth;
    /**
     * Snapshot taken by startScale; scaleImage works from this snapshot rather than from the
     * current rect, so repeated MOVE events don't compound.
     */
    private int scaleStartDist;
    private Point scaleStartCenter;
    /**
     * Fraction across and down the image at which the pinch centre started, used to keep that
     * point in place while scaling; e.g. a centre 100 px into a 400 px wide draw gives 0.25.
     */
    private double scaleCenterWidthPercentage;
    private double scaleCenterHeightPercentage;
    private int scaleStartOffsetX;
    private int scaleStartOffsetY;
    private int scaleStartDrawWidth;
    private int scaleStartDrawHeight;
    /**
     * Stores a pointer id rather than an index because indices shift as fingers go down and up;
     * ACTION_MOVE looks the index up again from this id.
     */
    private int dragPointerId = INVALID_POINTER_ID;
    /**
     * Finger position and imageDrawArea top-left at drag start; the new position is the start
     * offset plus the finger's total delta.
     */
    private double dragStartX;
    private double dragStartY;
    private double dragStartOffsetX;
    private double dragStartOffsetY;

    private Activity activity;
    private Bitmap image;
    /**
     * Used as a canvas rotation in degrees about the crop square centre, and to remap drag deltas
     * in onTouchEvent.
     */
    private int imageOrientation;
    /**
     * False means onDraw must refit imageDrawArea to the view; onMeasure resets it.
     */
    private boolean imageHasDrawn = false;
    //area that actually displays the image (including the parts off screen)
    private Rect imageDrawArea = new Rect();
    private Uri imageUri;
    /**
     * Height over width of the decoded bitmap, set in loadBitmapFromImageUri; scaleImage derives
     * the height change from the width change with it.
     */
    private double imageAspectRatio;

    private Paint cropAreaPaint = new Paint();
    private Paint outerAreaPaint;
    private Paint bitmapPaint;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param ctx the {@link Context}
     */
    public ImageCropView(Context ctx) {
        this(ctx, null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called when a view is
     * being constructed from an XML file, supplying attributes that were specified in the XML file.
     *
     * @param ctx the {@link Context}
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public ImageCropView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a theme attribute.
     *
     * @param ctx the {@link Context}
     * @param attrs the attributes of the XML tag that is inflating the view
     * @param defStyle an attribute in the current theme that contains a reference
     *     to a style resource that supplies default values for the view; use 0 to not look for a default
     */
    public ImageCropView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        cropAreaPaint.setStyle(Paint.Style.STROKE);
        cropAreaPaint.setColor(Color.WHITE);
        cropAreaPaint.setStrokeWidth(2);

        outerAreaPaint = new Paint();
        outerAreaPaint.setStyle(Paint.Style.FILL);

        outerAreaPaint.setColor(getContext().getResources().getColor(R.color.oblelio_main_text));

        // Filtering smooths the bitmap when it is drawn scaled into imageDrawArea or into the 612
        // px output.
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // E.g. a 720x1280 view gives squareSize 720, top (1280 - 720) / 2 = 280 and cropSquare (1,
        // 280)-(719, 1000).
        int squareSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        int top = (getMeasuredHeight() - squareSize) / 2;

        cropSquare.set(1, top, squareSize - 1, top + squareSize);
        outerAreaTop.set(0, 0, getMeasuredWidth(),top - 1);
        outerAreaBottom.set(0,top + squareSize + 1, squareSize, getMeasuredHeight());

        //the image draw area has to be computed again on the next draw
        imageHasDrawn = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Decoding is deferred to the first draw, so activity and imageUri must already be set by
        // then.
        if (image == null) {
            loadImage();
        }
        if (image == null) {
            //still failed
            OblelioApplication.logError(TAG, "Image not successfully loaded in crop view");
        } else {
            if (!imageHasDrawn) {
                // The image is fitted to the view width, then enlarged if it would be shorter than
                // the crop square, so it covers the square vertically. E.g. view 720 wide, square
                // 720, bitmap 2000x1000 (ratio 0.5): the height is 360 < 720, so the width becomes
                // 720 + 360 / 0.5 = 1440 and the height 720.
                double aspectRatio = ((double) image.getHeight()) / image.getWidth();
                int imageDrawWidth = getMeasuredWidth();
                int imageDrawHeight = (int)(imageDrawWidth * aspectRatio);
                if (cropSquare.height() > imageDrawHeight) {
                    imageDrawWidth = (int)(imageDrawWidth + ((cropSquare.height() - imageDrawHeight) / aspectRatio));
                    imageDrawHeight = (int)(imageDrawWidth * aspectRatio);
                }
                // The upper limit is tied to the bitmap's own pixel width, the lower one to the
                // fitted width.
                maxWidth = (int)(image.getWidth() * (1.0 + MAX_OVERSCALE));
                minWidth = (int)(imageDrawWidth * (1.0 - MAX_UNDERSCALE));

                // Centres the draw area on the view in both directions; in the example above left
                // = (720 - 1440) / 2 = -360.
                imageDrawArea.left = (getMeasuredWidth() - imageDrawWidth)/2;
                imageDrawArea.right = imageDrawArea.left + imageDrawWidth;
                imageDrawArea.top = (getMeasuredHeight() - imageDrawHeight)/2;
                imageDrawArea.bottom = imageDrawArea.top + imageDrawHeight;
                imageHasDrawn = true;
            }
            canvas.save();
            // Only the bitmap is rotated; the frame and bands are drawn after restore, unrotated.
            canvas.rotate(imageOrientation, cropSquare.exactCenterX(), cropSquare.exactCenterY());
            canvas.drawBitmap(image, null, imageDrawArea, bitmapPaint);
            canvas.restore();
            canvas.drawRect(cropSquare, cropAreaPaint);
            canvas.drawRect(outerAreaTop, outerAreaPaint);
            canvas.drawRect(outerAreaBottom, outerAreaPaint);
        }
    }

    /**
     * Only stores the values; the image is decoded on the next draw while the bitmap is still
     * null.
     */
    public void setImageURI(Activity parent, Uri newImageUri) {
        imageUri = newImageUri;
        activity = parent;
    }

    /**
     * On OutOfMemoryError it asks the application to free heap and retries once. A
     * FileNotFoundException on either attempt leaves image null, which onDraw then logs.
     */
    private void loadImage() {
        if (image == null) {
            imageOrientation = ImageHelper.determineOrientation(activity, imageUri);
            OblelioApplication.willAllocateBytes(4194304);
            try {
                loadBitmapFromImageUri(imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                //free up heap memory
                OblelioApplication.onLowHeapMemory();
                e.printStackTrace();
                //now try again
                try {
                    loadBitmapFromImageUri(imageUri);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    /**
     * Reads the stream twice: the first decode, with inJustDecodeBounds, fills only opt.outWidth
     * and outHeight. The stream is then reopened because that first pass consumed it.
     */
    public void loadBitmapFromImageUri(Uri uri) throws FileNotFoundException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream in = activity.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, opt);
        } finally {
            IOUtils.closeQuietly(in);
        }
        opt.inJustDecodeBounds = false;
        //if the image has more than 2048 * 2048 pixels, it is decoded at half size
        if (opt.outWidth * opt.outHeight > 2048 * 2048) {
            opt.inSampleSize = 2;
        }
        in = activity.getContentResolver().openInputStream(uri);
        try {
            image = BitmapFactory.decodeStream(in, null, opt);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // decodeStream returns null for data it cannot decode; image then stays null and
        // imageAspectRatio keeps its previous value.
        if (image != null) {
            imageAspectRatio = ((double) image.getHeight()) / image.getWidth();
        }
    }

    /**
     * Returns the MediaStore DATA column for the URI. It falls back to uri.getPath() when there is
     * no resolver, the query throws NullPointerException or returns no cursor, the column is
     * missing, the cursor is empty, or the stored value is null.
     */
    public String getPath(Uri uri) {
        String selectedImagePath = null;
        ContentResolver contentResolver = getContext().getContentResolver();
        if (contentResolver != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, projection, null, null, null);
            } catch (NullPointerException e) {
                OblelioApplication.logError(TAG, "MediaStore crashed trying to acquire Image");
            }

            if(cursor != null) {

                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the column is absent from the cursor.
                if (cursor.moveToFirst() && column_index != -1) {
                    selectedImagePath = cursor.getString(column_index);
                }

                cursor.close();
            }
        }

        //fall back to the path of the uri itself
        if (selectedImagePath == null) {
            selectedImagePath = uri.getPath();
        }
        return selectedImagePath;
    }

    /**
     * Returns only the cropped portion of the loaded image.
     * @return a 612x612 bitmap of the area inside the crop square
     */
    public Bitmap getCroppedImage() {
        // The black fill shows wherever the image does not reach the crop square.
        Bitmap croppedBitmap = Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888);
        Canvas croppedCanvas = new Canvas(croppedBitmap);
        croppedCanvas.drawColor(Color.BLACK);

        // Two copies of imageDrawArea: destRect becomes the overlap with the crop square mapped
        // into 612 px output space, and srcRect the same overlap mapped into bitmap pixels.
        Rect destRect = new Rect(imageDrawArea);
        Rect srcRect = new Rect(imageDrawArea);
        // intersect shrinks destRect to the overlap and returns false when there is none, which
        // leaves the output all black.
        if (destRect.intersect(cropSquare)) {
            // Offsets from the square's corner are scaled by 612 / square size; e.g. with a 720 px
            // tall square, an overlap starting 100 px below its top lands at 100 * 612 / 720 = 85.
            int scaledDestTop = (int) ((destRect.top - cropSquare.top) * (612.0 / cropSquare.height()));
            int scaledDestLeft = (int) ((destRect.left - cropSquare.left) * (612.0 / cropSquare.width()));
            int scaledDestWidth = (int) (destRect.width() * (612.0 / cropSquare.width()));
            int scaledDestHeight = (int) (destRect.height() * (612.0 / cropSquare.height()));
            destRect.top = scaledDestTop;
            destRect.left = scaledDestLeft;
            destRect.right = destRect.left + scaledDestWidth;
            destRect.bottom = destRect.top + scaledDestHeight;

            srcRect.intersect(cropSquare);
            // Offsets into the draw area are scaled by bitmap pixels per drawn pixel; e.g. a 2000
            // px wide bitmap drawn 1440 wide, with the overlap starting 360 px in, gives a source
            // left of 360 * 2000 / 1440 = 500.
            int scaledSrcTop = (int) ((srcRect.top - imageDrawArea.top) * (image.getHeight() / (double) imageDrawArea.height()));
            int scaledSrcLeft = (int) ((srcRect.left - imageDrawArea.left) * (image.getWidth() / (double) imageDrawArea.width()));
            int scaledSrcWidth = (int) (srcRect.width() * (image.getWidth() / (double) imageDrawArea.width()));
            int scaledSrcHeight = (int) (srcRect.height() * (image.getHeight() / (double) imageDrawArea.height()));
            srcRect.top = scaledSrcTop;
            srcRect.left = scaledSrcLeft;
            srcRect.right = srcRect.left + scaledSrcWidth;
            srcRect.bottom = srcRect.top + scaledSrcHeight;

            croppedCanvas.save();
            // Rotates about the output's centre, matching onDraw's rotation about the crop square
            // centre.
            croppedCanvas.rotate(imageOrientation, croppedCanvas.getClipBounds().exactCenterX(), croppedCanvas.getClipBounds().exactCenterY());
            croppedCanvas.drawBitmap(image, srcRect, destRect, bitmapPaint);
            croppedCanvas.restore();
        }
        return croppedBitmap;
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        // actionMasked strips the pointer-index bits so the POINTER_DOWN and POINTER_UP cases
        // match; the full action is kept to extract that index later.
        final int action = e.getAction();
        final int actionMasked = action & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // do the same as for ACTION_DOWN
            case MotionEvent.ACTION_DOWN: {
                // stop the animation if any
                clearAnimation();

                // A single finger starts a drag; a second finger during a drag switches to scaling
                // with pointers 0 and 1. The clearAnimation above cancels any running snap,
                // leaving imageDrawArea wherever it was stopped.
                if(!isDragging && e.getPointerCount() == 1) {
                    startDrag(e, 0);
                } else if(isDragging && e.getPointerCount() >= 2) {
                    stopDrag();
                    startScale(e);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if(isDragging) {
                    // Positions are computed from the drag start, not incrementally, so each MOVE
                    // sets an absolute position.
                    final int pointerIndex = e.findPointerIndex(dragPointerId);
                    //the drag direction depends on the rotation of the displayed image
                    if (imageOrientation == Const.Image.ORIENTATION_90) {
                        // imageDrawArea is in unrotated coordinates while the bitmap is shown
                        // rotated, so for 90 degrees finger motion along y moves the rect along x,
                        // and motion along x moves it along y in the opposite direction.
                        setImagePosition(imageDrawArea, (int)(dragStartOffsetX + e.getY(pointerIndex) - dragStartY),
                                (int)(dragStartOffsetY - e.getX(pointerIndex) + dragStartX));
                    } else if (imageOrientation == Const.Image.ORIENTATION_270) {
                        setImagePosition(imageDrawArea, (int)(dragStartOffsetX - e.getY(pointerIndex) + dragStartY),
                                (int)(dragStartOffsetY + e.getX(pointerIndex) - dragStartX));
                    } else if (imageOrientation == Const.Image.ORIENTATION_180) {
                        setImagePosition(imageDrawArea, (int)(dragStartOffsetX - e.getX(pointerIndex) + dragStartX),
                                (int)(dragStartOffsetY - e.getY(pointerIndex) + dragStartY));
                    } else {
                        setImagePosition(imageDrawArea, (int)(dragStartOffsetX + e.getX(pointerIndex) - dragStartX),
                                (int)(dragStartOffsetY + e.getY(pointerIndex) - dragStartY));
                    }
                } else if(isScaling) {
                    // Passes the change in finger distance in pixels; scaleImage turns it into a
                    // width change from the start snapshot.
                    scaleImage(imageDrawArea, scaleDist(e) - scaleStartDist, scaleStartCenter);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Lifting one of two scaling fingers resumes dragging with the other. The lifting
                // pointer's index comes from the action bits, and the other of indices 0 and 1 is
                // used.
                if(isScaling && e.getPointerCount() == 2) {
                    stopScale();
                    //continue dragging with the pointer that is still down
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if(pointerIndex == 0) {
                        pointerIndex = 1;
                    } else {
                        pointerIndex = 0;
                    }
                    startDrag(e, pointerIndex);
                } else if(isDragging && e.getPointerCount() == 1) {
                    stopDrag();
                    validate();
                }

                break;
            }

            default:
                break;
        }

        // Redraws after every event; returning true keeps the view receiving the rest of the
        // gesture.
        invalidate();

        return true;
    }

    /**
     * Moves the rect so its top-left corner is (x, y), keeping its width and height.
     */
    private void setImagePosition(Rect r, int x, int y) {
        int height = r.height();
        int width = r.width();

        r.top = y;
        r.bottom = y + height;
        r.left = x;
        r.right = x + width;
    }

    /**
     * E.g. start width 1000 and fingers 100 px further apart give widthFactor = 0.005 * 100 * 1000
     * = 500, so the width is 1500 unless clamped to maxWidth. With a centre fraction of 0.25, left
     * moves by 125, keeping the pinch point in place.
     */
    private void scaleImage(Rect r, int factor, Point scaleCenter) {
        int widthFactor = (int) ((SCALE_SENSITIVITY * factor) * scaleStartDrawWidth);

        // check bounds
        if((scaleStartDrawWidth + widthFactor) > maxWidth) {
            widthFactor = maxWidth - scaleStartDrawWidth;
        } else if(scaleStartDrawWidth + widthFactor < minWidth) {
            widthFactor = minWidth - scaleStartDrawWidth;
        }

        // The height change follows the bitmap's aspect ratio, so proportions are kept.
        int heightFactor = (int) (widthFactor * imageAspectRatio);

        int newLeft =  (int) (scaleStartOffsetX - (widthFactor * scaleCenterWidthPercentage));
        int newTop =   (int) (scaleStartOffsetY - (heightFactor * scaleCenterHeightPercentage));

        r.top = newTop;
        // The size is the start size plus the change, not the current rect's size, so results do
        // not build up across MOVE events.
        r.bottom = scaleStartDrawHeight + newTop + heightFactor;
        r.left = newLeft;
        r.right = scaleStartDrawWidth + newLeft + widthFactor;
    }

    /**
     * Computes a target from a copy of imageDrawArea and animates the live rect from its current
     * value to it. Scale corrections reuse scaleImage with the stored start snapshot, so they
     * apply only after a pinch.
     */
    private void validate() {
        Rect startRect = new Rect(imageDrawArea);
        Rect endRect = new Rect(imageDrawArea);

        int scale;
        if(scaleNeedsValidation) {
            // When the rect is wider than the bitmap's pixel width, scaleImage's formula is
            // inverted to get the distance change that yields exactly that width; e.g. start 1000,
            // bitmap 1200: (1200 - 1000) / (0.005 * 1000) = 40.
            if(endRect.width() > image.getWidth()) {
                scale = (int) ((image.getWidth() - scaleStartDrawWidth) / (SCALE_SENSITIVITY * scaleStartDrawWidth));
                scaleImage(endRect, scale, scaleStartCenter);
            }
            // minWidth / (1 - MAX_UNDERSCALE) gives back roughly the fitted width from onDraw, so
            // a pinch below it snaps back to about the fitted size.
            if(endRect.width() < minWidth / (1.0 - MAX_UNDERSCALE)) {
                scale = (int) (-(scaleStartDrawWidth - minWidth / (1.0 - MAX_UNDERSCALE)) / (SCALE_SENSITIVITY * scaleStartDrawWidth));
                scaleImage(endRect, scale, scaleStartCenter);
            }
        }
        if(dragNeedsValidation) {
            int finalLeft = endRect.left;
            int finalTop = endRect.top;

            // Horizontal limits apply only when the image is at least as wide as the view.
            // Vertically the top is kept at or above the crop square's top and the bottom at or
            // below its bottom; the bottom check is applied last, so it wins.
            if(endRect.width() >= getMeasuredWidth()) {
                if(endRect.left > 0) {
                    finalLeft = 0;
                }
                if(endRect.right < getMeasuredWidth()) {
                    // Shifts the rect by the gap at the right; e.g. view 720, left -800, right 640
                    // gives finalLeft = -800 + 720 - 640 = -720, so right becomes 720.
                    finalLeft = (endRect.left + getMeasuredWidth() - endRect.right);
                }
            }
            if(endRect.top > cropSquare.top) {
                finalTop = cropSquare.top;
            }
            if(endRect.bottom < cropSquare.bottom) {
                finalTop = cropSquare.bottom - endRect.height();
            }

            setImagePosition(endRect, finalLeft, finalTop);
        }

        // The animation writes into imageDrawArea itself, so each frame's draw shows the
        // interpolated rect.
        Animation snapAnimation = new SnapAnimation(imageDrawArea, startRect, endRect);
        startAnimation(snapAnimation);

        scaleNeedsValidation = false;
        dragNeedsValidation = false;
    }

    /**
     * Records the pointer and the rect's current top-left corner so ACTION_MOVE can compute
     * absolute positions.
     */
    private void startDrag(MotionEvent e, int pointerIndex) {
        isDragging = true;
        dragPointerId = e.getPointerId(pointerIndex);
        dragStartX = e.getX(pointerIndex);
        dragStartY = e.getY(pointerIndex);
        dragStartOffsetX = imageDrawArea.left;
        dragStartOffsetY = imageDrawArea.top;
    }

    private void stopDrag() {
        isDragging = false;
        dragPointerId = INVALID_POINTER_ID;
        dragNeedsValidation = true;
    }

    /**
     * Distance and centre are taken from pointers 0 and 1; the percentages assume a non-empty
     * imageDrawArea.
     */
    private void startScale(MotionEvent e) {
        isScaling = true;
        scaleStartOffsetX = imageDrawArea.left;
        scaleStartOffsetY = imageDrawArea.top;
        scaleStartDrawWidth = imageDrawArea.width();
        scaleStartDrawHeight = imageDrawArea.height();
        scaleStartDist = scaleDist(e);
        scaleStartCenter = scaleCenter(e);
        scaleCenterWidthPercentage = ((double) (scaleStartCenter.x - imageDrawArea.left) / (double) imageDrawArea.width());
        scaleCenterHeightPercentage = ((double) (scaleStartCenter.y - imageDrawArea.top) / (double) imageDrawArea.height());
    }

    private void stopScale() {
        isScaling = false;
        scaleNeedsValidation = true;
    }

    private int scaleDist(MotionEvent e) {
        // Euclidean distance between pointers 0 and 1, truncated to whole pixels.
        return (int) Math.sqrt(Math.pow(e.getX(0) - e.getX(1), 2) + Math.pow(e.getY(0) - e.getY(1), 2));
    }

    private Point scaleCenter(MotionEvent e) {
        return new Point((int) ((e.getX(0) + e.getX(1)) / 2), (int) ((e.getY(0) + e.getY(1)) / 2));
    }

    // *******************************************************************************************
    // Snap Image to crop area animation
    // *******************************************************************************************
    private final class SnapAnimation extends Animation {

        /**
         * 400 ms with an overshoot interpolator, so the rect passes slightly beyond endRect before
         * settling on it.
         */
        private static final int ANIMATION_DURATION = 400;
        private static final float OVERSHOOT_TENSION = 1.2f;

        private final Rect animatedRect;
        private final Rect startRect;
        private final Rect endRect;

        private SnapAnimation(Rect animatedRectangle, Rect startRectangle, Rect endRectangle) {
            setDuration(ANIMATION_DURATION);
            setInterpolator(new OvershootInterpolator(OVERSHOOT_TENSION));
            animatedRect = animatedRectangle;
            startRect = startRectangle;
            endRect = endRectangle;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Each edge is interpolated linearly; while the overshoot pushes interpolatedTime
            // above 1, the rect moves past the target.
            animatedRect.top = startRect.top + (int) ((endRect.top - startRect.top) * interpolatedTime);
            animatedRect.bottom = startRect.bottom + (int) ((endRect.bottom - startRect.bottom) * interpolatedTime);
            animatedRect.left = startRect.left + (int) ((endRect.left - startRect.left) * interpolatedTime);
            animatedRect.right = startRect.right + (int) ((endRect.right - startRect.right) * interpolatedTime);
        }

        /**
         * Both false: the animation changes neither the view's bounds nor its matrix and only
         * edits the shared rect.
         */
        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }
    }
}
