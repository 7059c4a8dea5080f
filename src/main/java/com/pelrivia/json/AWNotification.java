/*
 * A plain bean for one place notification: the place, message, points, due text, date and viewed
 * flag, each behind a getter and setter with no logic of its own.
 */
package com.pelrivia.json;

import java.io.Serializable;

/**
 * A pushed news letter of a place: kept in AWApplication.notifications by its newsletter id and
 * passed in broadcasts, hence Serializable.
 */
public class AWNotification implements Serializable {
	private int id;
	private Place place;
	private long date;
	private String message;
	private int points;
	private String due;
	/**
	 * Java's default makes a newly created notification unviewed until setViewed(true).
	 */
	private boolean viewed;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getDue() {
		return due;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
}
