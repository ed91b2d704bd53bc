/*
 * Models one discovery post and moves it between server JSON and Android Parcels. setFromJSON
 * fills the fields from a response object, and parseDiscovery and parseDiscoveries wrap it for
 * single objects and arrays. writeToParcel and readFromParcel share one field order, so a
 * discovery can cross component boundaries intact. Display helpers derive values from stored
 * state: a compact age string from the creation timestamp, and a distance computed lazily from the
 * device's last known location and cached in mDist.
 */
package com.oblelio.model;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Pair;

import com.oblelio.OblelioApplication;
import com.oblelio.util.OblelioLocationManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discovery implements Parcelable {

  // Status of a discovery kept as a local draft
  public static final String IMAGE_STATUS_LOCAL_DRAFT = "local_draft";

  private static final String TAG = Discovery.class.getSimpleName();

  public static final Parcelable.Creator<Discovery> CREATOR =
      new Parcelable.Creator<Discovery>() {
        public Discovery createFromParcel(Parcel in) {
          return new Discovery(in);
        }

        public Discovery[] newArray(int size) {
          return new Discovery[size];
        }
      };

  private String mId;
  private String mUserId;
  private String mUserName;
  private String mWebUrl;
  private String mSlug;
  private String mBody;
  private String mPhotoId;
  private String mUserPhotoUrl;
  private String mVicinity;
  private double mPhotoLat;
  private double mPhotoLng;
  /**
   * -1 marks a distance not yet known. getDist computes and caches a real value on first use, and
   * setDist can set one directly.
   */
  private double mDist = -1;
  private String mColor;
  private int mThankCount;
  private int mCommentCount;
  private int mViewCount;
  /**
   * In seconds: getShortCreatedAtRelative multiplies it by 1000 before comparing with the system
   * clock.
   */
  private long mCreatedTimestamp;
  private long mVisitedTimestamp;
  /**
   * Each tag holds a thanker's display name and id, the only two values carried through the
   * Parcel.
   */
  private ArrayList<UserTag> mThankers;
  private Place mPlace = new Place();
  private ArrayList<Comment> mComments;
  private ArrayList<Comment> mTopComments;
  private ArrayList<String> mNearbyDiscoveryImageUrls;
  /**
   * Each pair is a list title first and its id second, both in JSON parsing and in the Parcel
   * format.
   */
  private ArrayList<Pair<String,String>> mBestLists;

  private boolean mIsHot;
  private boolean mIsPending;
  private boolean mIsThanked;
  private User mUser;
  private int mTotalListCount;
  private String mStatus;
  private int mWidthDim;
  private int mHeightDim;
  private Uri mPhotoSourceUri;

  /**
   * Every list and the user start non-null. readFromParcel relies on this when filling them, and
   * getters such as getThankerCount work on a fresh instance.
   */
  public Discovery() {
    mUser = new User();
    mComments = new ArrayList<Comment>();
    mTopComments = new ArrayList<Comment>();
    mThankers = new ArrayList<UserTag>();
    mNearbyDiscoveryImageUrls = new ArrayList<String>();
    mBestLists = new ArrayList<Pair<String,String>>();
  }

  private Discovery(Parcel in) {
    this();
    readFromParcel(in);
  }

  /**
   * Must mirror writeToParcel field for field. Any field added, removed or moved has to change on
   * both sides.
   */
  private void readFromParcel(Parcel in) {
    mId = in.readString();
    mUserId = in.readString();
    mWebUrl = in.readString();
    mSlug = in.readString();
    mBody = in.readString();
    mUserName = in.readString();
    mPhotoId = in.readString();
    mUserPhotoUrl = in.readString();
    mVicinity = in.readString();
    mThankCount = in.readInt();
    mCommentCount = in.readInt();
    mViewCount = in.readInt();
    mVisitedTimestamp = in.readLong();
    mCreatedTimestamp = in.readLong();
    // The three flags travel as the strings written by Boolean.toString and are parsed back here.
    mIsHot = Boolean.parseBoolean(in.readString());
    mIsPending = Boolean.parseBoolean(in.readString());
    mIsThanked = Boolean.parseBoolean(in.readString());
    mPhotoLat = in.readDouble();
    mPhotoLng = in.readDouble();
    mDist = in.readDouble();
    mStatus = in.readString();
    mTotalListCount = in.readInt();
    mColor = in.readString();
    // User and Place are written inline by their own writeToParcel, so their CREATORs read them
    // directly with no null marker.
    mUser = User.CREATOR.createFromParcel(in);
    mPlace = Place.CREATOR.createFromParcel(in);
    in.readTypedList(mComments, Comment.CREATOR);
    in.readTypedList(mTopComments, Comment.CREATOR);
    in.readStringList(mNearbyDiscoveryImageUrls);
    // Best lists, then thankers, arrive as a count followed by that many string pairs. A count of
    // 0 keeps the empty list made by the constructor.
    int size = in.readInt();
    if (size >0) {
      mBestLists = new ArrayList<Pair<String,String>>(size);
      for (int i = 0; i < size; i++) {
        String title = in.readString();
        String id = in.readString();
        Pair<String,String> pair = new Pair<String,String>(title,id);
        mBestLists.add(pair);
      }      
    }

    size = in.readInt();
    if (size >0) {
      mThankers = new ArrayList<UserTag>(size);
      for (int i = 0; i < size; i++) {
        String name = in.readString();
        String id = in.readString();
        UserTag user = new UserTag(name, id);
        mThankers.add(user);
      }      
    }
    mWidthDim = in.readInt();
    mHeightDim = in.readInt();
    // Matches the static Uri.writeToParcel used as the last write.
    mPhotoSourceUri = Uri.CREATOR.createFromParcel(in);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mId);
    dest.writeString(mUserId);
    dest.writeString(mWebUrl);
    dest.writeString(mSlug);
    dest.writeString(mBody);
    dest.writeString(mUserName);
    dest.writeString(mPhotoId);
    dest.writeString(mUserPhotoUrl);
    dest.writeString(mVicinity);
    dest.writeInt(mThankCount);
    dest.writeInt(mCommentCount);
    dest.writeInt(mViewCount);
    dest.writeLong(mVisitedTimestamp);
    dest.writeLong(mCreatedTimestamp);
    dest.writeString(Boolean.toString(mIsHot));
    dest.writeString(Boolean.toString(mIsPending));
    dest.writeString(Boolean.toString(mIsThanked));
    dest.writeDouble(mPhotoLat);
    dest.writeDouble(mPhotoLng);
    dest.writeDouble(mDist);
    dest.writeString(mStatus);
    dest.writeInt(mTotalListCount);
    dest.writeString(mColor);
    mUser.writeToParcel(dest, flags);
    mPlace.writeToParcel(dest, flags);
    dest.writeTypedList(mComments);
    dest.writeTypedList(mTopComments);
    dest.writeStringList(mNearbyDiscoveryImageUrls);
    // A null mBestLists is sent as a count of 0, which the reader turns back into an empty list.
    if (mBestLists != null) {
      dest.writeInt(mBestLists.size());
      for (Pair<String, String> pair : mBestLists) {
        dest.writeString(pair.first);
        dest.writeString(pair.second);
      }
    } else {
      dest.writeInt(0);
    }

    dest.writeInt(mThankers.size());
    for (UserTag thanker : mThankers) {
      dest.writeString(thanker.getDisplayName());
      dest.writeString(thanker.getId());
    }
    dest.writeInt(mWidthDim);
    dest.writeInt(mHeightDim);
    
    Uri.writeToParcel(dest, mPhotoSourceUri);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * A null object gives null. Any other object gives a discovery whether or not setFromJSON
   * succeeded. Fields after the first failing key keep their defaults.
   */
  public static Discovery parseDiscovery(JSONObject discoveryJSON) {
    Discovery parsed = null;
    if (discoveryJSON != null) {
      parsed = new Discovery();
      parsed.setFromJSON(discoveryJSON);
    }
    return parsed;
  }

  /**
   * Elements that are not JSON objects are logged and skipped. The array itself must be non-null.
   */
  public static ArrayList<Discovery> parseDiscoveries(JSONArray discoveriesJSON) {
    ArrayList<Discovery> discoveries = new ArrayList<Discovery>();
    for (int i = 0; i < discoveriesJSON.length(); i++) {
      try {
        discoveries.add(Discovery.parseDiscovery(discoveriesJSON.getJSONObject(i)));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return discoveries;
  }

  /**
   * Keys read with a get call are required: id, status, user_id, url, body, user_name, vicinity,
   * created_at_ts, visit_date_ts, hot and list_count. A missing one throws, the method returns
   * false, and fields set before it stay set. Keys read with an opt call fall back to defaults.
   */
  public boolean setFromJSON(JSONObject discoveryJSON) {
    boolean success = true;
    try {
      mId = discoveryJSON.getString("id");
      mStatus = discoveryJSON.getString("status");
      mUserId = discoveryJSON.getString("user_id");
      mWebUrl = discoveryJSON.getString("url");
      // The slug is whatever follows the last slash. For example, a url ending in /d/abc gives
      // abc, and a url with no slash gives the whole string.
      if (mWebUrl != null) { mSlug = mWebUrl.substring(mWebUrl.lastIndexOf('/') + 1); } 
      mBody = discoveryJSON.getString("body");
      mUserName = discoveryJSON.getString("user_name");
      mUserPhotoUrl = discoveryJSON.optString("user_photo_url", null);
      // Dimensions are read only when photo_id is present. If photo_dims exists, it must contain
      // fixedw_large or the whole parse fails; a missing width or height becomes 0.
      if (discoveryJSON.has("photo_id")) {
        setPhotoId(discoveryJSON.getString("photo_id"));
        JSONObject photoDimsJSON = discoveryJSON.optJSONObject("photo_dims");
        if (photoDimsJSON != null) {
          JSONObject fixedDimsJSON = photoDimsJSON.getJSONObject("fixedw_large");
          if (fixedDimsJSON != null) {
            mWidthDim = fixedDimsJSON.optInt("width", 0);
            mHeightDim = fixedDimsJSON.optInt("height", 0);
          }
        }
      }
      mVicinity = discoveryJSON.getString("vicinity");
      mCreatedTimestamp = discoveryJSON.getLong("created_at_ts");
      mVisitedTimestamp = discoveryJSON.getLong("visit_date_ts");
      mThankCount = discoveryJSON.optInt("thank_count", 0);
      // The server may send this flag as a number or a boolean. 1 means thanked and any other
      // integer means not. A value of another type leaves mIsThanked unchanged.
      if (discoveryJSON.has("thanked")) {
        Object thankedObj = discoveryJSON.get("thanked");
        if (thankedObj instanceof Integer) {
          if (discoveryJSON.getInt("thanked") == 1) {
            mIsThanked = true;
          } else {
            mIsThanked = false;
          }
        } else if (thankedObj instanceof Boolean) {
          mIsThanked = discoveryJSON.getBoolean("thanked");
        }
      }
      mCommentCount = discoveryJSON.optInt("comment_count", 0);
      mViewCount = discoveryJSON.optInt("view_count", 0);
      mIsHot = discoveryJSON.getBoolean("hot");
      mTotalListCount = discoveryJSON.getInt("list_count");

      // With no photo_color, the stored colour is FFFFFF.
      mColor = discoveryJSON.optString("photo_color", "FFFFFF");

      JSONObject locationJSON = discoveryJSON.optJSONObject("location");
      if (locationJSON != null) {
        mPhotoLat = locationJSON.getDouble("lat");
        mPhotoLng = locationJSON.getDouble("lng");
      }

      JSONObject placeJSON = discoveryJSON.optJSONObject("place");
      if (placeJSON != null) {
        // When place is present, its id and name are required. Its location is optional and is
        // stored through the Place setters.
        mPlace.setID(placeJSON.getInt("id"));
        setPlaceName(placeJSON.getString("name"));
        JSONObject placeLocationJSON = placeJSON.optJSONObject("location");
        if (placeLocationJSON != null) {
          mPlace.setLatitude(placeLocationJSON.getDouble("lat"));
          setPlaceLng(placeLocationJSON.getDouble("lng"));
        }
      }

      // A present summary replaces the thankers list. Entries missing id or display_name are
      // skipped, while an element that is not an object fails the parse.
      JSONArray thankersJSON = discoveryJSON.optJSONArray("thankers_summary");
      if (thankersJSON != null) {
        mThankers = new ArrayList<UserTag>(thankersJSON.length());
        for (int i = 0; i < thankersJSON.length(); i++) {
          JSONObject thanker = thankersJSON.getJSONObject(i);
          if (thanker != null) {
            String id = thanker.optString("id", null);
            String name = thanker.optString("display_name", null);
            if (id != null && name != null) {
              UserTag user = new UserTag(name, id);
              mThankers.add(user);
            }
          }
        }
      }

      // Builds title/id pairs the same way as the thankers, replacing the constructor's empty list
      // only when lists_summary exists.
      JSONArray listSummaryJSON = discoveryJSON.optJSONArray("lists_summary");
      if (listSummaryJSON != null) {
        mBestLists = new ArrayList<Pair<String,String>>(listSummaryJSON.length());
        for (int i = 0; i < listSummaryJSON.length(); i++) {
          JSONObject list = listSummaryJSON.getJSONObject(i);
          if (list != null) {
            String id = list.optString("id", null);
            String title = list.optString("title", null);
            if (id != null && title != null) {
              Pair<String,String> pair = new Pair<String, String>(title, id);
              mBestLists.add(pair);
            }
          }
        }
      }

      // Appended to the existing list rather than replacing it, so URLs from an earlier call on
      // the same object remain.
      JSONArray nearbyDiscoveryImageUrlsJSON =
          discoveryJSON.optJSONArray("nearby_discovery_image_urls");
      if (nearbyDiscoveryImageUrlsJSON != null) {
        for (int i = 0; i < nearbyDiscoveryImageUrlsJSON.length(); i++) {
          mNearbyDiscoveryImageUrls.add(nearbyDiscoveryImageUrlsJSON.getString(i));
        }
      }
      // Without a user object, a minimal user is built from user_id and user_name so getUser is
      // not null after a successful parse.
      mUser = User.parseUser(discoveryJSON.optJSONObject("user"));
      if (mUser == null) {
        // Build a limited user object
        mUser = new User();
        mUser.setId(mUserId);
        mUser.setDisplayName(mUserName);
      }
      // The default of -1 leaves the distance for getDist to compute.
      setDist(discoveryJSON.optDouble("dist", -1));
      // A missing comments or top_comments array yields an empty list, because parseComments
      // treats null as empty.
      setComments(Comment.parseComments(discoveryJSON.optJSONArray("comments")));
      setTopComments(Comment.parseComments(discoveryJSON.optJSONArray("top_comments")));
    } catch (JSONException e) {
      OblelioApplication.log(TAG, "Failed to parse discovery json => " + discoveryJSON);
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * Picks the largest unit that fits the age. For example, 90 minutes gives 1h, 3 days gives 3d,
   * and 20 days gives 2w.
   */
  public String getShortCreatedAtRelative() {
    String formattedStr = "";
    // A creation time in the future makes diff negative, which falls into the first branch and
    // gives <1m.
    long diff = System.currentTimeMillis() - mCreatedTimestamp * 1000L;
    if (diff < DateUtils.MINUTE_IN_MILLIS) {
      formattedStr = "<1m";
    } else if (diff < DateUtils.HOUR_IN_MILLIS) {
      int minutes = (int) (diff / DateUtils.MINUTE_IN_MILLIS);
      formattedStr = Integer.toString(minutes) + "m";
    } else if (diff < DateUtils.DAY_IN_MILLIS) {
      int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
      formattedStr = Integer.toString(hours) + "h";
    } else if (diff < DateUtils.WEEK_IN_MILLIS) {
      int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
      formattedStr = Integer.toString(days) + "d";
    } else if (diff < 364 * DateUtils.DAY_IN_MILLIS) {
      int weeks = (int) (diff / DateUtils.WEEK_IN_MILLIS);
      formattedStr = Integer.toString(weeks) + "w";
    } else {
      formattedStr = "> 1y";
    }
    return formattedStr;
  }

  public String getBody() {
    return mBody == null ? "" : mBody;
  }

  public void setBody(String body) {
    mBody = body;
  }

  public String getUsername() {
    return mUserName;
  }

  public String getVicinity() {
    return mVicinity == null ? "" : mVicinity;
  }

  public void setPhotoId(String mPhotoId) {
    this.mPhotoId = mPhotoId;
  }

  public String getPhotoId() {
    return mPhotoId;
  }

  public String getPlaceName() {
    return mPlace.getName() == null ? "" : mPlace.getName();
  }

  public void setPlaceName(String place) {
    mPlace.setName(place);
  }

  public int getTotalListCount() {
    return mTotalListCount;
  }

  public int getThankCount() {
    return mThankCount;
  }

  public int getThankerCount() {
    return mThankers.size();
  }

  public void addThanker(UserTag thanker) {
    mThankers.add(thanker);
  }

  public ArrayList<UserTag> getThankers() {
    return mThankers;
  }

  public void removeThanker(UserTag thanker) {
    mThankers.remove(thanker);
  }

  public void setThankCount(int mThankCount) {
    this.mThankCount = mThankCount;
  }

  public int getCommentCount() {
    return mCommentCount;
  }

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    this.mId = id;
  }

  public String getStatus() {
    return mStatus;
  }

  public void setLocalDraftStatus() {
    mStatus = IMAGE_STATUS_LOCAL_DRAFT;
  }

  public String getWebURL() {
    return mWebUrl;
  }

  public String getSlug() {
    return mSlug;
  }

  public String getUserId() {
    return mUserId;
  }

  public void setPlaceLng(double placeLng) {
    mPlace.setLongitude(placeLng);
  }

  /**
   * A coordinate of exactly 0 counts as missing, so a photo on the equator or the prime meridian
   * reports no coordinates and getLocation returns null.
   */
  public boolean hasPhotoCoordinates() {
    return mPhotoLat != 0 && mPhotoLng != 0;
  }

  public Location getLocation() {
    Location loc = null;
    if (hasPhotoCoordinates()) {
      loc = new Location("");
      loc.setLatitude(mPhotoLat);
      loc.setLongitude(mPhotoLng);
    }
    return loc;
  }

  public double getPhotoLat() {
    return mPhotoLat;
  }

  public void setPhotoLat(double mPhotoLat) {
    this.mPhotoLat = mPhotoLat;
  }

  public double getPhotoLng() {
    return mPhotoLng;
  }

  public void setPhotoLng(double mPhotoLng) {
    this.mPhotoLng = mPhotoLng;
  }

  public ArrayList<Comment> getComments() {
    return mComments;
  }

  public ArrayList<Comment> getTopComments() {
    return mTopComments;
  }

  public void setComments(ArrayList<Comment> comments) {
    mComments = comments;
  }

  public void setTopComments(ArrayList<Comment> comments) {
    mTopComments = comments;
  }

  public ArrayList<Pair<String,String>> getBestLists() {
    return mBestLists;
  }

  /**
   * Computes only while mDist is still -1 and the location manager has some location. If the
   * device or photo location is missing, it returns 0 without caching, so a later call tries
   * again. With no location at all, it returns -1.
   */
  public double getDist() {
    if (mDist == -1 && OblelioLocationManager.get().hasAnyLocation()) {
      Location currentLocation = OblelioLocationManager.get().getLastKnownLocation();
      if (currentLocation == null || this.getLocation() == null) {
        return 0;
      }
      // distanceTo gives metres, so dividing by 1000 stores kilometres. For example, 2500 m
      // becomes 2.5.
      mDist = currentLocation.distanceTo(this.getLocation()) / 1000; // km
    }
    return mDist;
  }

  public void setDist(double distance) {
    mDist = distance;
  }

  public boolean isHot() {
    return mIsHot;
  }

  public boolean isThanked() {
    return mIsThanked;
  }
  
  public void setThanked(boolean isThanked) {
    mIsThanked = isThanked;
  }

  public User getUser() {
    return mUser;
  }

  public void setUser(User user) {
    mUser = user;
  }

  public Place getPlace() {
    return mPlace;
  }

  public void setPlace(Place place) {
    mPlace = place;
  }

  public int getHeightDim() {
    return mHeightDim;
  }

  public String getColor() {
    return mColor;
  }

  public void setPhotoSourceUrl(Uri sourceUrl) {
    mPhotoSourceUri = sourceUrl;
  }

  public Uri getPhotoSourceUrl() {
    return mPhotoSourceUri;
  }
}
