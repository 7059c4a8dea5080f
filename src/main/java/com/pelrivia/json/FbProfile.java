/*
 * A Profile that also holds the user's Facebook id as text, through a setter only.
 */
package com.pelrivia.json;

public class FbProfile extends Profile {

	/**
	 * The "id" of social_user, the user's Facebook id as text.
	 */
	private String facebookId;

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
}
