/*
 * Shows one discovery as a list row: its photo, the author's name and thumbnail, relative time,
 * place, vicinity, body text and a corner icon for hot discoveries. init inflates
 * discovery_list_item and finds and styles the views once. populateWithDiscovery then fills them,
 * doing nothing when given the same Discovery object it already shows.
 */
package com.oblelio.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.Discovery;
import com.oblelio.util.Const;
import com.oblelio.view.AsyncDiscoveryImageView.ImagePlacement;
import com.oblelio.view.AsyncUserImageView.Size;

public class DiscoveryListItem extends RelativeLayout
{
  private AsyncDiscoveryImageView discoveryPhoto;
  private AsyncUserImageView userPhoto;
  private TextView userNameLbl;
  private TextView timestampLbl;
  private TextView placeLbl;
  private TextView bodyLbl;
  private TextView vicinityLbl;
  private ImageView featuredIcon;

  /**
   * Compared by reference in populateWithDiscovery, so an unchanged row reloads neither images nor
   * text.
   */
  private Discovery mDiscovery;

  public DiscoveryListItem(Context context)
  {
    super(context);
    init(context);
  }

  public DiscoveryListItem(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public DiscoveryListItem(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  public void init(Context context)
  {
    inflate(context, R.layout.discovery_list_item, this);
    
    Typeface font = OblelioApplication.getDefaultFont();
    Typeface boldFont = OblelioApplication.getDefaultFontBold();

    // initialize labels
    userNameLbl = (TextView) findViewById(R.id.discovery_row_username);
    userNameLbl.setTypeface(boldFont);
    
    timestampLbl = (TextView) findViewById(R.id.discovery_row_time);
    timestampLbl.setTypeface(boldFont);
    
    vicinityLbl = (TextView) findViewById(R.id.discovery_row_vicinity);
    vicinityLbl.setTypeface(boldFont);
    
    placeLbl = (TextView) findViewById(R.id.discovery_row_place);
    placeLbl.setTypeface(boldFont);
    
    bodyLbl = (TextView) findViewById(R.id.discovery_row_body);
    bodyLbl.setTypeface(font);

    // initialize featured icon image view
    featuredIcon = (ImageView) findViewById(R.id.discovery_row_photo_corner);
    
    // initialize async discovery image view
    // initialize async user image view
    discoveryPhoto = (AsyncDiscoveryImageView) findViewById(R.id.discovery_row_photo);
    userPhoto = (AsyncUserImageView) findViewById(R.id.discovery_row_user_photo);
    
    // Both image views start with the feed tag. populateWithDiscovery replaces it with the
    // caller's tag.
    discoveryPhoto.setRequestTag(Const.TagMask.FEED);
    userPhoto.setRequestTag(Const.TagMask.FEED);
  }

  /**
   * The caller's requestTag is applied to both image views right after their loads are started.
   */
  public void populateWithDiscovery(Discovery discovery, int requestTag)
  {
    if (mDiscovery != discovery)
    {
      mDiscovery = discovery;
      
      // load the image of the discovery
      discoveryPhoto.loadImage(mDiscovery, ImagePlacement.DISCOVERY_LIST_ROW);
      discoveryPhoto.setRequestTag(requestTag);
      
      // load the user's image
      userPhoto.loadImage(mDiscovery.getUser(), Size.THUMBNAIL);
      userPhoto.setRequestTag(requestTag);
      
      // set the text fields of the discovery
      String vicinity = mDiscovery.getVicinity();
      
      // getVicinity must not return null here. An empty vicinity clears the label rather than
      // showing a bare "in ".
      if (!vicinity.isEmpty())
      {
        vicinityLbl.setText("in " + vicinity);
      }
      else
      {
        vicinityLbl.setText("");
      }
      placeLbl.setText(mDiscovery.getPlaceName());
      // Newlines are dropped with no space put in their place, so "a\nb" becomes "ab".
      bodyLbl.setText(mDiscovery.getBody().replace("\n", ""));
      userNameLbl.setText(mDiscovery.getUsername());
      timestampLbl.setText(mDiscovery.getShortCreatedAtRelative());
      
      // show the featured discovery icon based on whether the existing discovery is hot or not
      if (mDiscovery.isHot())
      {
        featuredIcon.setVisibility(View.VISIBLE);
      }
      else
      {
        // INVISIBLE keeps the icon's space, so the row lays out the same whether or not the
        // discovery is hot.
        featuredIcon.setVisibility(View.INVISIBLE);
      }
    }
  }
}
