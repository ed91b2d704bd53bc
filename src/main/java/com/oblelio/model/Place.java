/*
 * Holds a place (its id, names, coordinates and source record) that can move between Android
 * components as a Parcel and be stored through Java serialization. A Place is filled by a
 * constructor or by setFromJson. writeToParcel and the Parcel constructor must handle fields in
 * the same order. writeObject and readObject carry the raw source JSON as text after the default
 * fields. When a place is flagged as the current location, the coordinate getters ignore the
 * stored values and read the last known device location from OblelioLocationManager, so equals and
 * getLocationParam see live coordinates too.
 */
package com.oblelio.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.oblelio.util.OblelioLocationManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable, Serializable
{
	private static final String TAG = Place.class.getSimpleName();
	private static final long serialVersionUID = -9152724272066351295L;

	/**
	 * Id that setFromJson gives when the JSON has no id or a null one.
	 */
	public static final int PLACE_NEW = -1;
	/**
	 * Id that the name-only constructor gives.
	 */
	public static final int PLACE_UNDEFINED = -2;
	public static final int PLACE_USER_GENERATED = -3;

	private int mId;
	private String mName;
	private String mLongName;
	private String mVicinity;
	private double mLatitude;
	private double mLongitude;
	private boolean mIsCurrentLocation;
	private String mSource;
	private String mSourceId;
	// JSONObject is not Serializable; writeObject and readObject carry it as text.
	private transient JSONObject mSourceRaw;

	public Place(String name)
	{
		// Name-only place at coordinates 0,0.
		this(PLACE_UNDEFINED, name, 0, 0);
	}

	public Place(int id, String name, double latitude, double longitude)
	{
		mId = id;
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
		// The coordinate constructors start vicinity as empty, but the no-argument constructor
		// leaves it null.
		mVicinity = "";
		mIsCurrentLocation = false;
	}

	public Place(int id, String name, String longName, double latitude, double longitude)
	{
		mId = id;
		mName = name;
		mLongName = longName;
		mLatitude = latitude;
		mLongitude = longitude;
		mVicinity = "";
		mIsCurrentLocation = false;
	}

	/**
	 * Copies the keys present in pPlace onto this object and returns true. On a JSONException it
	 * returns false, and fields read before the failure stay changed. A key that is missing, or
	 * whose value reads as the text "null", leaves its field as it was; the exception is id, which
	 * then becomes PLACE_NEW.
	 */
	public boolean setFromJson(JSONObject pPlace)
	{
		try
		{
			// getString yields "null" for a JSON null, so this test skips null values as well as
			// absent keys.
			if(pPlace.has("id") && !"null".equals(pPlace.getString("id")))
				mId = pPlace.getInt("id");
			else
				mId = PLACE_NEW;

			if(pPlace.has("name") && !"null".equals(pPlace.getString("name")))
				mName = pPlace.getString("name");

			if(pPlace.has("address") && !"null".equals(pPlace.getString("address")))
				mLongName = pPlace.getString("address");

			if(pPlace.has("location") && !"null".equals(pPlace.getString("location")))
			{
				// A location without numeric lat and lng throws, and the method returns false.
				JSONObject location = pPlace.getJSONObject("location");
				mLatitude = location.getDouble("lat");
				mLongitude = location.getDouble("lng");
			}

			if(pPlace.has("source") && !"null".equals(pPlace.getString("source")))
				mSource = pPlace.getString("source");

			if(pPlace.has("source_id") && !"null".equals(pPlace.getString("source_id")))
				mSourceId = pPlace.getString("source_id");

			if(pPlace.has("source_raw") && !"null".equals(pPlace.getString("source_raw")))
				mSourceRaw = pPlace.getJSONObject("source_raw");

			return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public Place() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other.
	 */
	private Place(final Parcel in)
	{
		mId = in.readInt();
		mName = in.readString();
		mLongName = in.readString();
		mVicinity = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mIsCurrentLocation = Boolean.parseBoolean(in.readString());
		mSource = in.readString();
		mSourceId = in.readString();

		// An empty string marks a place with no raw source; text that fails to parse also leaves
		// mSourceRaw null.
		String jsonString = in.readString();
		if(!"".equals(jsonString))
		{
			try
			{
				mSourceRaw = new JSONObject(jsonString);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static Place getCurrentLocation()
	{
		// Marker place with id 0 whose coordinates follow the device; see getLatitude.
		Place p = new Place(0, "Current Location", 0, 0);
		p.setIsCurrentLocation();
		return p;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);
		dest.writeString(mName);
		dest.writeString(mLongName);
		dest.writeString(mVicinity);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		// The flag travels as "true" or "false" text and is read back with Boolean.parseBoolean.
		dest.writeString(Boolean.toString(mIsCurrentLocation));
		dest.writeString(mSource);
		dest.writeString(mSourceId);
		// A null raw source is written as an empty string, which the Parcel constructor treats as
		// absent.
		if(mSourceRaw != null)
			dest.writeString(mSourceRaw.toString());
		else
			dest.writeString("");
			
	}

	/**
	 * Writes the default fields, then the raw source as a JSON string or null; readObject reads
	 * them back in that order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(mSourceRaw != null ? mSourceRaw.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String jsonString = null;
		try
		{
			jsonString = (String) in.readObject();
		}
		catch (OptionalDataException e)
		{
			// written before source_raw was carried as text: it was null then
		}
		if(jsonString != null)
		{
			try
			{
				mSourceRaw = new JSONObject(jsonString);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>()
	{
		public Place createFromParcel(Parcel in)
		{
			return new Place(in);
		}

		public Place[] newArray(int size)
		{
			return new Place[size];
		}
	};

	/**
	 * Compares id, name, vicinity and the coordinates the getters return, so two current-location
	 * places are compared on live device coordinates. Long name, the source fields and the flag
	 * are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Place) {
			Place p = (Place) o;
			return p.getID() == this.mId &&
					TextUtils.equals(p.getName(), this.mName) &&
					TextUtils.equals(p.getVicinity(), this.mVicinity) &&
					p.getLatitude() == this.getLatitude() &&
					p.getLongitude() == this.getLongitude();
		} else {
			return false;
		}
	}

	/**
	 * Equal places have equal ids, so hashing on the id alone stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Builds and caches a long name on the first call when none was set. For example, name "Cafe"
	 * with vicinity "Main St" gives "Cafe Main St". A null vicinity, or one equal to the name,
	 * gives the name alone. The result is null when both the long name and the name are null.
	 */
	public String getLongName() {
		if (mLongName == null && mName != null) {
			if (mVicinity != null && !mName.equals(mVicinity)) {
				mLongName = mName + " " + mVicinity;
			} else {
				mLongName = mName;
			}
		}
		return mLongName;
	}

	public int getID() {
		return mId;
	}

	/**
	 * Returns the stored latitude unless this is the current location; then it returns the last
	 * known device latitude, or 0 when no fix is known.
	 */
	public double getLatitude() {
		double lat = mLatitude;
		Location l = OblelioLocationManager.get().getLastKnownLocation();
		if(mIsCurrentLocation == true)
		{
			if(l != null)
				lat = l.getLatitude();
			else
				lat = 0;
		}
		return lat;
	}

	/**
	 * Same rule as getLatitude, applied to longitude.
	 */
	public double getLongitude() {
		double lng = mLongitude;
		Location l = OblelioLocationManager.get().getLastKnownLocation();
		if(mIsCurrentLocation == true)
		{
			if(l != null)
				lng = l.getLongitude();
			else
				lng = 0;
		}
		return lng;
	}

	public String getLocationParam()
	{
		// Joins the getter values as "lat,lng": 1.5 and -2.0 give "1.5,-2.0".
		return Double.toString(getLatitude()) + "," +  Double.toString(getLongitude());
	}

	@Override
	public String toString() {
		return mName;
	}

	public void setID(int id)
	{
		this.mId = id;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public String getVicinity()
	{
		return mVicinity;
	}

	public boolean getIsCurrentLocation()
	{
		return mIsCurrentLocation;
	}

	/**
	 * Requests a location update from the manager, then marks this place so its getters return
	 * device coordinates.
	 */
	public void setIsCurrentLocation()
	{
		OblelioLocationManager.get().requestLocationUpdate();
		mIsCurrentLocation = true;
	}
	
	public boolean hasSource()
	{
		// True whenever a source string was set, even an empty one.
		return (mSource != null);
	}

	public String getSource() {
		return mSource;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public JSONObject getSourceRaw() {
		return mSourceRaw;
	}
	
	/**
	 * Places whose source is "oblelio" are always selectable. Others are selectable only when
	 * source_raw's types list holds one of the listed types. A missing or unreadable list gives
	 * false.
	 */
	public boolean isSelectable()
	{
		boolean isSelectable = true;
		
		if(!"oblelio".equals(mSource))
		{
			try
			{
				// A null mSourceRaw throws here as well, and the catch below turns that into
				// false.
				JSONArray types = mSourceRaw.getJSONArray("types");
			
				for(int i = 0; i < types.length(); i++)
				{
					String type = types.getString(i);
					if(type.contentEquals("establishment") ||
					   type.contentEquals("premise") || 
					   type.contentEquals("intersection") ||
					   type.contentEquals("neighborhood") ||
					   type.contentEquals("sublocality") ||
					   type.contentEquals("locality") ||
					   type.contentEquals("administrative_area_level_3") ||
					   type.contentEquals("administrative_area_level_2") ||
					   type.contentEquals("colloquial_area"))
						return true;
				}

				return false;
		
			} catch (Exception e) {
				return false;
			}
		}
		
		// Reached only when the source is "oblelio".
		return isSelectable;
	}
	
	/**
	 * Exact, case-sensitive search of source_raw's types list. A null raw source, a missing list
	 * or any other exception gives false.
	 */
	public boolean includesType(String t)
	{
		try
		{
			JSONArray types = mSourceRaw.getJSONArray("types");
		
			for(int i = 0; i < types.length(); i++)
			{
				String type = types.getString(i);
				if(type.contentEquals(t))
					return true;
			}
		} catch(Exception ex) {}

		return false;
	}
}
