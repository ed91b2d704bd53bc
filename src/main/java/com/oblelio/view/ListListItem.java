/*
 * Binds one list's data into a row view with a list image, a title, a subtitle and up to four
 * preview photos. Setup inflates the layout, applies the bold default font to both text views and
 * gathers the four preview views in a fixed order. populateWithList then fills those views from
 * the list: it loads the list image only for the NONE type, loads one preview per URL, and hides
 * the preview slots that have no URL.
 */
package com.oblelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.List;

import java.util.ArrayList;

public class ListListItem extends LinearLayout {
    /**
     * Must equal the number of preview views added in init, because populateWithList calls get(i)
     * for every i below this value.
     */
    private static final int IMAGE_COUNT = 4;
    private ArrayList<AsyncDiscoveryImageView> mPreviewImageViews;
    private AsyncUserImageView mListImageView;
    private TextView mTitleView;
    private TextView mSubtitleView;
    /**
     * Any value other than NONE makes populateWithList leave the list image view untouched.
     */
    private SpecialListType mSpecialListType = SpecialListType.NONE;
    private List mList;

    public ListListItem(Context context) {
        super(context);
        init(context);
    }

    public ListListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors run this after super, so the child views exist before any populate
     * call.
     */
    private void init(Context context) {
        inflate(context, R.layout.list_list_item, this);

        mListImageView = (AsyncUserImageView) findViewById(R.id.list_list_item_list_image);

        mTitleView = (TextView) findViewById(R.id.list_list_item_title);
        mTitleView.setTypeface(OblelioApplication.getDefaultFontBold());
        mSubtitleView = (TextView) findViewById(R.id.list_list_item_subtitle);
        mSubtitleView.setTypeface(OblelioApplication.getDefaultFontBold());

        // Insertion order fixes the slot index, so preview URL i always goes to view i.
        mPreviewImageViews = new ArrayList<AsyncDiscoveryImageView>(IMAGE_COUNT);
        AsyncDiscoveryImageView view;
        view = (AsyncDiscoveryImageView) findViewById(R.id.list_list_item_preview_photo_one);
        mPreviewImageViews.add(0, view);
        view = (AsyncDiscoveryImageView) findViewById(R.id.list_list_item_preview_photo_two);
        mPreviewImageViews.add(1, view);
        view = (AsyncDiscoveryImageView) findViewById(R.id.list_list_item_preview_photo_three);
        mPreviewImageViews.add(2, view);
        view = (AsyncDiscoveryImageView) findViewById(R.id.list_list_item_preview_photo_four);
        mPreviewImageViews.add(3, view);
    }

    public void populateWithList(List list) {
        // A null list returns at once and leaves every view showing its previous content.
        if (list != null && list != mList) {
            if (mSpecialListType == SpecialListType.NONE) {
                mListImageView.loadImage(list.getListImageUrl());
            }
            AsyncDiscoveryImageView imageView;
            for (int i = 0; i < IMAGE_COUNT; i++) {
                imageView = mPreviewImageViews.get(i);
                imageView.cancelPreviousRequest();
                // With two preview URLs, slots 0 and 1 load images and slots 2 and 3 become
                // INVISIBLE, which keeps their space in the layout.
                if (i < list.getPreviewImageUrls().size()) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.loadImage(list.getPreviewImageUrls().get(i), AsyncDiscoveryImageView.ImagePlacement.LIST_LIST_ITEM_PREVIEW);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            mTitleView.setText(list.getTitle());
            mSubtitleView.setText(list.getSubtitle());
        }
    }

    public enum SpecialListType {
        NONE,
        NEARBY;
    }
}
