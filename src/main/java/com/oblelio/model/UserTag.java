/*
 * Pairs a user's display name with their id, with value equality on both fields and a comparator
 * that sorts tags with the longest name first.
 */
package com.oblelio.model;

import java.util.Comparator;

public class UserTag {

	private String mDisplayName;
	private String mId;

	/**
	 * Orders by the length of the upper-cased display name, longest first, then alphabetically by
	 * that name, then by id. For example, "Bob" sorts before "Al" because 3 - 2 = 1 is positive. A
	 * null name or id throws.
	 */
	public static Comparator<UserTag> LargerNameComparitor = new Comparator<UserTag>()
	{

		@Override
		public int compare(UserTag lhs, UserTag rhs) {

			String userName1 = lhs.getDisplayName().toUpperCase();
			String userName2 = rhs.getDisplayName().toUpperCase();
			int result = userName2.length() - userName1.length();
			if (result == 0) {
				result = userName1.compareTo(userName2);
				if (result != 0) {
					return result;
				}
				else {
					return lhs.getId().compareTo(rhs.getId());
				}
			}
			return result;
		}

	};

	public UserTag(String displayName, String id)
	{
		mDisplayName = displayName;
		mId = id;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public String getId()
	{
		return mId;
	}

	public String getSmallPhotoURL()
	{
		return "http://media.example/prod.aws/members/" + mId + "/facebook/mobile_2x.jpg";
	}
	
	/**
	 * Both fields must be non-null, because equals and hashCode call methods on them.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		if(o == null || getClass() != o.getClass())
			return false;
		
		UserTag userTag = (UserTag)o;

		if(!mDisplayName.equals(userTag.mDisplayName))
			return false;
		
		if(!mId.equals(userTag.mId))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result = mDisplayName.hashCode();
		result = 31*result + mId.hashCode();
		return result;
	}
}
