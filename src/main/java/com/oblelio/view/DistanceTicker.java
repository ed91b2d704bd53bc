/*
 * Shows how far away a place is: a formatted number, a units caption, and a picture of a way to
 * travel that distance. setPlace chooses between the current-location views and the jump-to views
 * that show the place's long name. setDistance reads that choice to pick its caption view and
 * wording, so the place should be set before the distance that goes with it. init starts on the
 * current location at distance 0.
 */
package com.oblelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.Place;
import com.oblelio.util.Const;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DistanceTicker extends RelativeLayout
{
  /**
   * Decides which caption view and which wording setDistance uses.
   */
  private Place mPlace;

  private TextView mTickerDistanceTextView;
  private TextView mTickerTextView;
  private ImageView mTickerImageView;
  private TextView mTickerJumpToTextView;
  private TextView mTickerJumpToPlaceTextView;
  
  /**
   * Upper bounds in miles, checked in order in setDistance: up to 1 walking, up to 2 skateboard,
   * up to 5 bike, up to 350 car, and beyond that the fly drawable.
   */
  private static final double WALK_CUTOFF = 1.0;				// In miles
  private static final double SKATE_CUTOFF = 2.0;
  private static final double BIKE_CUTOFF = 5.0;
  private static final double DRIVE_CUTOFF = 350.0;
  
  public DistanceTicker(Context context)
  {
    super(context);
    init();
  }

  public DistanceTicker(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public DistanceTicker(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  public void init()
  {
    inflate(getContext(), R.layout.distance_ticker, this);
    
    mTickerDistanceTextView = ((TextView)findViewById(R.id.grid_overlay_distance));
    mTickerTextView = ((TextView)findViewById(R.id.grid_overlay_text));
    mTickerImageView = ((ImageView)findViewById(R.id.grid_overlay_image));
    mTickerJumpToTextView = ((TextView)findViewById(R.id.grid_jumpto_overlay_text));
    mTickerJumpToPlaceTextView = ((TextView)findViewById(R.id.grid_overlay_place));
    
    // The place must be set first, because setDistance reads mPlace.
    setPlace(Place.getCurrentLocation());
    
    setDistance(0);
  }
  
  public void setPlace(Place place)
  {
    mPlace = place;
    if (mPlace.getIsCurrentLocation())
    {
      mTickerImageView.setVisibility(View.VISIBLE);
      mTickerTextView.setVisibility(View.VISIBLE);
      mTickerJumpToTextView.setVisibility(View.GONE);
      mTickerJumpToPlaceTextView.setVisibility(View.GONE);
    }
    else
    {
      mTickerImageView.setVisibility(View.GONE);
      mTickerTextView.setVisibility(View.GONE);
      mTickerJumpToTextView.setVisibility(View.VISIBLE);
      mTickerJumpToPlaceTextView.setText(mPlace.getLongName());
      mTickerJumpToPlaceTextView.setVisibility(View.VISIBLE);
    }
    forceLayout();
  }
  
  public Place getPlace()
  {
    return mPlace;
  }
  
  /**
   * Takes kilometers, and negative values are treated as 0. The icon is always chosen from miles,
   * whatever units are displayed.
   */
  public void setDistance(double kilometers)
  {
    if (kilometers < 0)
    {
      kilometers = 0;
    }
    
    // Miles are computed even in metric locales, because the icon cutoffs are in miles.
    double miles = kilometers * Const.Distance.KILOMETERS_TO_MILES_MULT;
    
    TextView ticker;
    String strtick;
    double distance;
    
    if (mPlace.getIsCurrentLocation())
    {
    	ticker = mTickerTextView;
    }
    else
    {
	    ticker = mTickerJumpToTextView;
    }

    String milesString = getResources().getString(R.string.ticker_miles_away);
    String milesSingle = getResources().getString(R.string.ticker_miles_from);
    String kmString = getResources().getString(R.string.ticker_km_away);
    String kmSingle = getResources().getString(R.string.ticker_km_from);

    // Metric locales show kilometers and all others show miles. The "away" captions go with the
    // current location and the "from" captions with any other place.
    if (OblelioApplication.localeUsesMetricUnits())
    {
    	distance = kilometers;
    	strtick = kmString;
      if (!mPlace.getIsCurrentLocation()) { strtick = kmSingle; }
    }
    else
    {
    	distance = miles;
    	strtick = milesString;
      if (!mPlace.getIsCurrentLocation()) { strtick = milesSingle; }
    }
    
    // update the distance string
    NumberFormat formatter;
    // Fewer decimals as the number grows: 3.456 shows as 3.46, 42.37 as 42.4 and 150.6 as 151.
    // Exactly 10 still gets two decimals.
    if (distance <= 10)
      formatter = new DecimalFormat("#0.00");
    else if (distance < 100)
      formatter = new DecimalFormat("#0.0");
    else
      formatter = new DecimalFormat("#0");
    mTickerDistanceTextView.setText(formatter.format(distance));
    ticker.setText(strtick);
    forceLayout();
    
    // update the distance image
    if (miles <= WALK_CUTOFF)       	((ImageView)findViewById(R.id.grid_overlay_image)).setImageDrawable(getResources().getDrawable(R.drawable.ticker_walking_man));
    else if (miles <= SKATE_CUTOFF)   ((ImageView)findViewById(R.id.grid_overlay_image)).setImageDrawable(getResources().getDrawable(R.drawable.ticker_skateboard));
    else if (miles <= BIKE_CUTOFF)  ((ImageView)findViewById(R.id.grid_overlay_image)).setImageDrawable(getResources().getDrawable(R.drawable.ticker_bike));
    else if (miles <= DRIVE_CUTOFF) ((ImageView)findViewById(R.id.grid_overlay_image)).setImageDrawable(getResources().getDrawable(R.drawable.ticker_car)); 
    else                  ((ImageView)findViewById(R.id.grid_overlay_image)).setImageDrawable(getResources().getDrawable(R.drawable.ticker_fly)); 
  }
  
}
