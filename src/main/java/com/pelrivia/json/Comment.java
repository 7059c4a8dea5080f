/*
 * Plain holder for one comment, filled by JsonHelper.jsonObjectToComment from server JSON.
 */
package com.pelrivia.json;

import android.text.format.Time;

public class Comment {
	public String userId;
	public String fullName;
	public String socialType;
	public String msg;
	public String userPictureUrl;
	public Time createdAt;
}
