/*
 * Holds a friend's id and name; a non-null internalId marks the friend as having the application.
 */
package com.aldemex.communications.facebook;

public class FacebookFriend implements Comparable {

	public String id;
	public String name;
	public String internalId = null;

	public boolean hasApplication() {
		return (internalId != null);
	}

	public int compareTo(Object o) {
		FacebookFriend fItem = (FacebookFriend) o;
		// Friends without internalId sort first; two friends in the same group compare equal.
		if (internalId == null && fItem.internalId != null) {
			return -1;
		} else if (internalId != null && fItem.internalId == null) {
			return 1;
		}
		return 0;
	}

}
