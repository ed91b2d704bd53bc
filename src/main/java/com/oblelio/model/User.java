/*
 * Holds a user profile read from JSON and passed between Android components as a Parcel or through
 * Java serialization. parseUser and parseUsers build instances by calling setFromJSON. setId also
 * derives both photo URLs from the id, so every path that sets the id refreshes them.
 * writeToParcel and readFromParcel must list fields in the same order. The preview URL list is not
 * part of the parcel.
 */
package com.oblelio.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.oblelio.util.SystemInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Id and display name start as empty strings rather than null.
	 */
	private String mId = "";
	private String mDisplayName = "";
	private String mHometown;
	private boolean mFollowing;
	private boolean mSuperFollowing;
	private String mPhotoURL;
	private String mLargePhotoURL;
	private String mEmail;
	private String mBio;
	private String mWebsite;
	private int mFollowerCount;
	private int mFollowingCount;
	private int mDiscoveryCount;
	private int mListCount;
	private int mThankCount;
	private int mRange;
	/**
	 * Null until setFromJSON finds a preview_urls array; it is not written to the Parcel.
	 */
	private ArrayList<String> mPreviewURLs;

	public User() {
	}

	private User(Parcel in) {
		this();
		readFromParcel(in);
	}

	/**
	 * Must read in the order writeToParcel writes. setId first fills both photo URLs from the id,
	 * and the parcelled URL values then overwrite them.
	 */
	public void readFromParcel(Parcel in) {
		setId(in.readString());
		mDisplayName = in.readString();
		mHometown = in.readString();
		mPhotoURL = in.readString();
		mLargePhotoURL = in.readString();
		mWebsite = in.readString();
		mBio = in.readString();
		mEmail = in.readString();
		mFollowerCount = in.readInt();
		mFollowingCount = in.readInt();
		mDiscoveryCount = in.readInt();
		mListCount = in.readInt();
		mThankCount = in.readInt();
		mRange = in.readInt();
		// Booleans travel as "true" or "false" text.
		mFollowing = Boolean.parseBoolean(in.readString());
		mSuperFollowing = Boolean.parseBoolean(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mDisplayName);
		dest.writeString(mHometown);
		dest.writeString(mPhotoURL);
		dest.writeString(mLargePhotoURL);
		dest.writeString(mWebsite);
		dest.writeString(mBio);
		dest.writeString(mEmail);
		dest.writeInt(mFollowerCount);
		dest.writeInt(mFollowingCount);
		dest.writeInt(mDiscoveryCount);
		dest.writeInt(mListCount);
		dest.writeInt(mThankCount);
		dest.writeInt(mRange);
		dest.writeString(Boolean.toString(mFollowing));
		dest.writeString(Boolean.toString(mSuperFollowing));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Returns null for null input. Otherwise it returns a User even when setFromJSON fails, in
	 * which case the User is only partly filled.
	 */
	public static User parseUser(JSONObject jsonUser)
	{
		if (jsonUser == null)
			return null;
		
		User parsedUser = new User();
		parsedUser.setFromJSON(jsonUser);
		
		return parsedUser;
	}

	/**
	 * Returns an empty list for null input; entries that are not JSON objects are skipped with a
	 * stack trace.
	 */
	public static ArrayList<User> parseUsers(JSONArray jsonUsers)
	{
		ArrayList<User> users = new ArrayList<User>();

		if(jsonUsers != null)
		{
			for(int i = 0; i < jsonUsers.length(); i++)
			{
				try
				{
					users.add(parseUser(jsonUsers.getJSONObject(i)));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		return users;
	}

	/**
	 * Sets the current object with the values contained in the passed in JSON object.
	 * @param jsonUser The JSON object holding the details of a user.
	 * @return <code>true</code> if the fields were successfully set, <code>false</code> if an exception/error occurred.
	 */
	public boolean setFromJSON(JSONObject jsonUser)
	{
		try
		{
			// id and display_name are required: if either is missing the method throws and returns
			// false, though setId may already have run. The other fields fall back to an empty
			// string or 0.
			setId(jsonUser.getString("id"));
			mDisplayName = jsonUser.getString("display_name");
			mHometown = jsonUser.optString("home_town", "");
			mWebsite = jsonUser.optString("website", "");
			mBio = jsonUser.optString("bio", "");
			mEmail = jsonUser.optString("email", "");
			mFollowerCount = jsonUser.optInt("followers_count", 0);
			mFollowingCount = jsonUser.optInt("following_count", 0);
			mDiscoveryCount = jsonUser.optInt("discoveries_count", 0);
			mListCount = jsonUser.optInt("list_count", 0);
			mThankCount = jsonUser.optInt("thanks", 0);
			mRange = jsonUser.optInt("range", 0);
			boolean follows = false;
			setPhotoURLs(mId);

			// current_user_following takes precedence over is_following; a value that is not
			// boolean is swallowed and leaves following false.
			try {
				if (jsonUser.has("current_user_following")) {
					follows = jsonUser.getBoolean("current_user_following");
				}
				else if (jsonUser.has("is_following")) {
					follows = jsonUser.getBoolean("is_following");
				}
			}
			catch (JSONException e) {
			}
			mFollowing = follows;

			boolean superFollows = false;
			try {
				if (jsonUser.has("current_user_super_following")) {
					superFollows = jsonUser.getBoolean("current_user_super_following");
				}
			}
			catch (JSONException e) {
			}
			mSuperFollowing = superFollows;

			// Preview URLs are appended to any list already held rather than replacing it. An
			// unreadable entry returns false after the earlier fields are set.
			if(jsonUser.has("preview_urls"))
			{
				JSONArray previews = jsonUser.optJSONArray("preview_urls");
				if(previews != null)
				{
					if(mPreviewURLs == null)
					{
						mPreviewURLs = new ArrayList<String>();
					}
					
					for(int i = 0; i < previews.length(); i++)
						mPreviewURLs.add(previews.getString(i));
						
				}
			}

			return true;

		} catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Derives both photo URLs from the id; a null id leaves the current URLs unchanged.
	 */
	public void setPhotoURLs(String id) {
		if (id != null) {
			mPhotoURL = "http://photos.example/prod.aws/members/" + id + "/facebook/mobile_2x.jpg";
			mLargePhotoURL = "http://photos.example/prod.aws/members/" + id + "/facebook/medium_sq.jpg";
		}
	}

	public String getLargePhotoURL() {
		return mLargePhotoURL;
	}

	public static int getLargePhotoSize() {
		// 200 above medium screen density, otherwise 100.
		return SystemInfo.getScreenDensity() > DisplayMetrics.DENSITY_MEDIUM ? 200 : 100;
	}

	public String getThumbPhotoURL() {
		return mPhotoURL;
	}

	public static int getThumbPhotoSize() {
		// 60 above medium screen density, otherwise 100.
		return SystemInfo.getScreenDensity() > DisplayMetrics.DENSITY_MEDIUM ? 60 : 100;
	}

	public ArrayList<String> getPreviewPhotoURLs() {
		return mPreviewURLs;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
		setPhotoURLs(id);
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getHometown() {
		return mHometown;
	}

	public void setHometown(String hometown) {
		mHometown = hometown;
	}

	public boolean isFollowing() {
		return mFollowing;
	}

	public void setFollowing(boolean following) {
		mFollowing = following;
	}

	public boolean isSuperFollowing() {
		return mSuperFollowing;
	}

	public void setSuperFollowing(boolean superFollowing)
	{
		this.mSuperFollowing = superFollowing;
	}

	public void setWebsite(String website)
	{
		mWebsite = website;
	}

	public String getWebsite()
	{
		return mWebsite;
	}

	public void setBio(String bio)
	{
		mBio = bio;
	}

	public String getBio()
	{
		return mBio;
	}

	/**
	 * The count getters box int fields, so they never return null.
	 */
	public Integer getFollowerCount()
	{
		return mFollowerCount;
	}

	public Integer getFollowingCount()
	{
		return mFollowingCount;
	}

	public Integer getDiscoveryCount()
	{
		return mDiscoveryCount;
	}

	public Integer getListCount()
	{
		return mListCount;
	}

	public Integer getThankCount()
	{
		return mThankCount;
	}



	public Integer getRange()
	{
		return mRange;
	}

	public String getEmail()
	{
		return mEmail;
	}



	public UserTag getTag() {
		// Returns a new tag on each call, holding the current display name and id.
		return new UserTag(mDisplayName, mId);
	}

	public String getRangeString() {
		// Appends " mi" to the range, so 5 gives "5 mi".
		return String.valueOf(mRange) + " mi";
	}

}
