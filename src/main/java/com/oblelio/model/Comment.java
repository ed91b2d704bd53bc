/*
 * Holds one comment: its text, creation time, author and mentioned users. It is filled either from
 * a JSON object through setFromJSON or from a Parcel, and the Parcel form writes and reads the
 * fields in one fixed order.
 */
package com.oblelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

  /**
   * Each comment rebuilt here starts from the no-arg constructor, so mMentions is a non-null list
   * before readTypedList fills it.
   */
  public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
    public Comment createFromParcel(Parcel in) {
      return new Comment(in);
    }

    public Comment[] newArray(int size) {
      return new Comment[size];
    }
  };

  private String mBody;
  private int mCreatedAt;
  private User mUser = new User();
  private ArrayList<User> mMentions = new ArrayList<User>();

  public Comment() {
    // no args required for json parsing
  }

  private Comment(Parcel in) {
    this();
    readFromParcel(in);
  }
  
  /**
   * Reads fields in the order writeToParcel writes them. Changing the order on one side only
   * shifts every later read onto the wrong values.
   */
  private void readFromParcel(Parcel in) {
    mBody = in.readString();
    mCreatedAt = in.readInt();
    // The author is written inline by its own writeToParcel, with no null marker, so it is read
    // back straight through User.CREATOR.
    mUser = User.CREATOR.createFromParcel(in);
    in.readTypedList(mMentions, User.CREATOR);
  }

  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mBody);
    dest.writeInt(mCreatedAt);
    mUser.writeToParcel(dest, flags);
    dest.writeTypedList(mMentions);
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * Gives null for a null object or when setFromJSON fails, so parseComments can drop that entry.
   */
  private static Comment parseComment(JSONObject commentJson) {
    Comment parsed = null;
    if (commentJson != null) {
      parsed = new Comment();    
      if (!parsed.setFromJSON(commentJson)) {
        parsed = null;
      }
    }
    return parsed;
  }

  /**
   * A null array gives an empty list. Elements that are not JSON objects are logged and skipped,
   * as are those that fail to parse, so the result can be shorter than the input.
   */
  public static ArrayList<Comment> parseComments(JSONArray commentsJson) {
    ArrayList<Comment> comments = new ArrayList<Comment>();
    if (commentsJson != null) {
      for (int i = 0; i < commentsJson.length(); i++) {
        try {
          Comment comment = parseComment(commentsJson.getJSONObject(i));
          if (comment != null) {
            comments.add(comment);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return comments;
  }

  /**
   * created_at_ts is the only required key. If it is missing, this returns false with mBody
   * already set. A missing body becomes an empty string.
   */
  public boolean setFromJSON(JSONObject commentJson) {
    boolean success = true;
    try {
      mBody = commentJson.optString("body", "");
      mCreatedAt = commentJson.getInt("created_at_ts");
      mUser = User.parseUser(commentJson.optJSONObject("user"));
      mMentions = User.parseUsers(commentJson.optJSONArray("mentions"));
    } catch (JSONException e) {
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  public void setBody(String body) {
    mBody = body;
  }

  public String getBody() {
    return mBody;
  }

  public void setUser(User user) {
    mUser = user;
  }

  public User getUser() {
    return mUser;
  }

  public ArrayList<User> getMentions() {
    return mMentions;
  }

  public void setMentions(ArrayList<User> mentions) {
    mMentions = mentions;
  }

  /**
   * Two comments are equal when their bodies and authors' display names match. Creation time and
   * mentions are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (getClass() != o.getClass()) return false;
    Comment c = (Comment) o;
    if (!c.getBody().equals(getBody())
        || !c.getUser().getDisplayName().equals(getUser().getDisplayName())) {
      return false;
    }
    return true;
  }
  
  /**
   * Hashing only the body stays consistent with equals, since equal comments share a body.
   */
  @Override
  public int hashCode() {
    // using only the comment body as hashcode
    return getBody().hashCode();
  }
}
