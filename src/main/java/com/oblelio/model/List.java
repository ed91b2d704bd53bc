package com.oblelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblelio.OblelioApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Represents a list of discoveries
 */
public class List implements Parcelable, Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = List.class.getSimpleName();

    private String mId;
    private String mTitle;
    private String mSubtitle;
    /**
     * Starts as an empty User, and setFromJSON replaces it only when the JSON has an "owner"
     * object; writeToParcel calls into it, so it must be non-null when parceling.
     */
    private User mOwner = new User();
    private String mPath;
    private int mThankCount;
    private int mItemCount;
    private String mListImageUrl;
    /**
     * Starts empty so readFromParcel has an existing list to fill with readStringList.
     */
    private ArrayList<String> mPreviewImageUrls = new ArrayList<>();
    private boolean mProgrammaticList;
    private boolean mThanked;

    public List() {
    }

    /**
     * Used only by CREATOR; the field initializers have already supplied the owner and preview
     * list before readFromParcel overwrites them.
     */
    private List(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Reads id, title, subtitle, item count, thank count, image URL, path, the two flags, the
     * owner and the preview URLs, which is the order writeToParcel writes them in. The flags come
     * back through Boolean.parseBoolean, so any string other than "true" (ignoring case),
     * including null, gives false.
     */
    public void readFromParcel(Parcel in) {
        this.mId = in.readString();
        this.mTitle = in.readString();
        this.mSubtitle = in.readString();
        this.mItemCount = in.readInt();
        this.mThankCount = in.readInt();
        this.mListImageUrl = in.readString();
        this.mPath = in.readString();
        this.mProgrammaticList = Boolean.parseBoolean(in.readString());
        this.mThanked = Boolean.parseBoolean(in.readString());
        // The owner was written with User.writeToParcel and no class header, so it must be read
        // directly through User.CREATOR at this exact position.
        this.mOwner = User.CREATOR.createFromParcel(in);
        // Fills the existing mPreviewImageUrls list in place.
        in.readStringList(mPreviewImageUrls);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeInt(mItemCount);
        dest.writeInt(mThankCount);
        dest.writeString(mListImageUrl);
        dest.writeString(mPath);
        dest.writeString(Boolean.toString(mProgrammaticList));
        dest.writeString(Boolean.toString(mThanked));
        // The owner's fields are written inline here, between the flags and the preview URLs,
        // which readFromParcel mirrors.
        mOwner.writeToParcel(dest, flags);
        dest.writeStringList(mPreviewImageUrls);
    }

    public static final Parcelable.Creator<List> CREATOR = new Parcelable.Creator<List>() {
        public List createFromParcel(Parcel in) {
            return new List(in);
        }

        public List[] newArray(int size) {
            return new List[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parses a single list from a JSONObject; returns null if it can't be parsed.
     */
    public static List parseList(JSONObject listJSON) {
        if (listJSON == null) {
            return null;
        }

        List list = new List();
        if (list.setFromJSON(listJSON)) {
            return list;
        }
        return null;
    }

    /**
     * A null array yields an empty result. Elements that are not objects raise JSONException,
     * which is logged before the loop moves on, and elements that parseList rejects are skipped.
     * Neither case stops the remaining elements from being parsed.
     */
    public static ArrayList<List> parseLists(JSONArray listsJSON) {
        ArrayList<List> lists = new ArrayList<>();
        if (listsJSON != null) {
            for (int i = 0; i < listsJSON.length(); i++) {
                try {
                    List list = List.parseList(listsJSON.getJSONObject(i));
                    if (list != null) {
                        lists.add(List.parseList(listsJSON.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    OblelioApplication.logError(TAG, "JSON Exception in parseLists: " + e.getMessage());
                }
            }
        }
        Collections.sort(lists, new Comparator<List>() {

            @Override
            public int compare(List list1, List list2) {
                if ("Discoveries I've Thanked".equals(list1.getTitle())) {
                    return -1;
                }
                if ("Discoveries I've Thanked".equals(list2.getTitle())) {
                    return 1;
                }
                return list1.getTitle().compareToIgnoreCase(list2.getTitle());
            }
        });
        return lists;
    }

    /**
     * Returns false when "path" or "title" is missing (getString throws) or when the title is
     * filtered out. Every other key falls back to a default. Fields assigned before a failure stay
     * set on this instance.
     */
    public boolean setFromJSON(JSONObject listJSON) {
        try {
            this.setId(listJSON.optString("id", ""));
            this.setPath(listJSON.getString("path"));
            this.setItemCount(listJSON.optInt("item_count", 0));
            this.setThankCount(listJSON.optInt("thank_count", 0));
            this.setTitle(listJSON.getString("title"));
            // Depends on item_count having been read on the line above: item_count 7 with no
            // subtitle gives "7 discoveries".
            this.setSubtitle(listJSON.optString("subtitle", getItemCount() + " discoveries"));
            this.setProgrammaticList(listJSON.optBoolean("programmatic_list", false));
            this.setThanked(listJSON.optBoolean("thanked", false));

            JSONArray previewImageUrlsJSON = listJSON.optJSONArray("preview_image_urls");
            // Preview URLs are replaced only when the array is present; otherwise the current list
            // is kept.
            if (previewImageUrlsJSON != null) {
                ArrayList<String> previewImageUrls = new ArrayList<>();
                for (int i = 0; i < previewImageUrlsJSON.length(); i++) {
                    previewImageUrls.add(previewImageUrlsJSON.getString(i));
                }
                this.setPreviewImageUrls(previewImageUrls);
            }

            JSONObject ownerJSON = listJSON.optJSONObject("owner");
            if (ownerJSON != null) {
                this.setOwner(User.parseUser(ownerJSON));
            }

            // Picks the image from "thumbnail_url" first, then "image_url", then the owner's
            // thumbnail photo URL, then "". For example, JSON with no thumbnail_url and image_url
            // "a.jpg" gives "a.jpg". The null fallback is what makes an absent thumbnail_url
            // detectable.
            this.mListImageUrl = listJSON.optString("thumbnail_url", null);
            if (this.mListImageUrl == null) {
                this.setListImageUrl(listJSON.optString("image_url",
                        (getOwner() != null) ? getOwner().getThumbPhotoURL() : ""));
            }

            // Runs after every field has been assigned, so a rejected list is fully populated but
            // parseList still returns null for it.
            if (this.mTitle.contains("Lists I've Thanked")) {
                OblelioApplication.log(TAG, "Removing 'Lists I've Thanked'");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setOwner(User owner) {
        mOwner = owner;
    }

    public User getOwner() {
        return mOwner;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setThankCount(int thankCount) {
        mThankCount = thankCount;
    }

    public int getThankCount() {
        return mThankCount;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through.
     */
    public void setPreviewImageUrls(ArrayList<String> previewImageUrls) {
        mPreviewImageUrls = previewImageUrls;
    }

    public ArrayList<String> getPreviewImageUrls() {
        return mPreviewImageUrls;
    }

    public void setProgrammaticList(boolean programmaticList) {
        mProgrammaticList = programmaticList;
    }

    public boolean isProgrammaticList() {
        return mProgrammaticList;
    }

    public void setThanked(boolean thanked) {
        this.mThanked = thanked;
    }

    public boolean isThanked() {
        return mThanked;
    }

    public void setListImageUrl(String listImageUrl) {
        this.mListImageUrl = listImageUrl;
    }

    public String getListImageUrl() {
        return mListImageUrl;
    }
}
