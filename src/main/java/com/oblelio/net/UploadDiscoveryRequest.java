/*
 * POST request that creates or updates a discovery. setDiscovery picks the create or update
 * endpoint from whether the discovery has an id. getRequest adds the form parameters and then lets
 * PostRequest build the HTTP request. Creates attach the draft photo file and are private, while
 * updates carry a put method override and are made public. getRequest returns null when the draft
 * image cannot be found or read.
 */
package com.oblelio.net;

import android.app.Activity;

import com.oblelio.OblelioApplication;
import com.oblelio.model.Discovery;
import com.oblelio.model.Place;
import com.oblelio.util.Const;
import com.oblelio.util.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpUriRequest;

public class UploadDiscoveryRequest extends PostRequest
{
	private static final String TAG = UploadDiscoveryRequest.class.getSimpleName();

	private final long creationTS;
	private Discovery discovery;
	private boolean shareOnFacebook;
	private boolean shareOnTwitter;
	private boolean shareOnTumblr;
	private Activity mActivity;
	
	public UploadDiscoveryRequest(Activity activity)
	{
		this.setEndpoint("/discoveries.json"); // default to upload endpoint
		
		// Dividing milliseconds by Const.Time.MS_TO_SECONDS gives seconds; sent as visit_date_ts,
		// so it records when this object was built, not when the upload runs.
		creationTS = System.currentTimeMillis() / Const.Time.MS_TO_SECONDS;
		
		mActivity = activity;
	}
	
	/**
	 * Must be called before getRequest, which dereferences discovery. Example: an id of 42 selects
	 * /discoveries/42.json.
	 */
	public void setDiscovery(Discovery d)
	{
		discovery = d;
		if(discovery.getId() != null) // update mode
		{
			this.setEndpoint("/discoveries/" + discovery.getId() + ".json");
		}
		else // create mode
		{
			this.setEndpoint("/discoveries.json");
		}
	}
	
	public void setShareOnFacebook(boolean flag)
	{
		shareOnFacebook = flag;
	}
	
	public void setShareOnTwitter(boolean flag)
	{
		shareOnTwitter = flag;
	}
	
	public void setShareOnTumblr(boolean flag)
	{
		shareOnTumblr = flag;
	}
	
	@Override
	public HttpUriRequest getRequest()
	{
		addStringParam("discovery[body]", discovery.getBody());

		Place place = discovery.getPlace();
		// A place with a real id is sent by id alone; any of the three sentinel ids means the
		// place is described by coordinates and name, with the sentinel id still sent as place_id.
		if(place.getID() != Place.PLACE_NEW && place.getID() != Place.PLACE_USER_GENERATED && place.getID() != Place.PLACE_UNDEFINED)
		{
			addStringParam("discovery[place_id]", Integer.toString(place.getID()));
		}
		else
		{
			addStringParam("place[lat]", Double.toString(place.getLatitude()));
			addStringParam("place[lng]", Double.toString(place.getLongitude()));
			addStringParam("place[name]", place.getName());
			addStringParam("discovery[place_id]", Integer.toString(place.getID()));
			
			// Send source information
			if (place.hasSource())
			{
				addStringParam("discovery[place_source]", place.getSource());
				addStringParam("discovery[place_source_id]", place.getSourceId());
				
				if (place.getSourceRaw() != null)
				{
					addStringParam("discovery[place_source_raw]", place.getSourceRaw().toString());
				}
			}
		}
		
		addStringParam("auto_rotate", "true");
		addStringParam("discovery[lat]", Double.toString(discovery.getPhotoLat()));
		addStringParam("discovery[lng]", Double.toString(discovery.getPhotoLng()));
		addStringParam("visit_date_ts", Long.toString(creationTS));
		addStringParam("discovery[terms]", "1");
		
		if(shareOnFacebook)
			addStringParam("discovery[share_fb]", "1");
		if(shareOnTwitter)
			addStringParam("discovery[share_tw]", "1");
		if(shareOnTumblr)
			addStringParam("discovery[share_tu]", "1");
		
		if(discovery.getId() == null) // create-only string parameters
		{
			addStringParam("discovery[privacy]", "private");
			
			// create-only byte array parameters
			
			String localDraftImage = ImageHelper.localDraftFileFullPath(mActivity);
			
			// Returning null makes Request.execute set ERROR_IMAGE_DECODE_FAILURE without posting
			// anything.
			if (localDraftImage == null)
			{
				return null;
			}
			
			File f = new File(localDraftImage);
			
			byte[] data = null;
			FileInputStream fileInput = null;
			
			try
			{
				fileInput = new FileInputStream(f);
				data = IOUtils.toByteArray(fileInput);
				fileInput.close();
			}
			catch (FileNotFoundException e1)
			{
				OblelioApplication.logError(TAG, "error opening draft discovery image from filesystem.");
				return null;
			}
			catch (IOException e)
			{
				OblelioApplication.logError(TAG, "error reading draft discovery image from filesystem.");
				return null;
			}
			catch(NullPointerException exc)
			{
				OblelioApplication.logError(TAG, "Error while converting bytes in upload");
				return null;
			}
			finally
			{
				// Closes the stream on the paths where reading throws before the close above;
				// closing again after that close does nothing.
				IOUtils.closeQuietly(fileInput);
			}
			
			addByteArrayParam("photo", data, "image/jpg", "image.jpg");
		}
		else
		{
			// The request still goes out as a POST; the _method field asks the server to treat it
			// as a PUT.
			addStringParam("_method", "put");

			addStringParam("discovery[privacy]", "public"); // updates mean make the discovery public. 
		}
		
		return super.getRequest();
	}
}
