/*
 * Holds a place record as returned by the places endpoint, with nested types for its coordinates,
 * hot-hours bonus window, extra locations and newsletter. The class and each nested type implement
 * Serializable, so the whole record can be serialized together.
 */
package com.pelrivia.util;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AWPlace implements Serializable {
	public String resource_uri;
	public String site;
	public String short_description;
	public String type;
	public String logo;
	public String address;
	public String phone;
	public int user_points;
	public int like_points;
	public String company_id;
	public int place_visit_points;
	public List<Locations> locations;
	public String facebook;
	public String foursquare;
	public HotHours hot_hours;
	public Location location;
	public NewsLetter news_letter;
	public String title;

	
	/**
	 * Returns the first run of digits enclosed by slashes in resource_uri, e.g. "/api/places/42/"
	 * gives "42". When there is no such match, find() returns false and group(1) throws
	 * IllegalStateException.
	 */
	public String getPlaceId() {
		Pattern p = Pattern.compile("/(\\d+)/");
		Matcher m = p.matcher(resource_uri);
		m.find();
		return m.group(1);
	}


	public static class Location implements Serializable {
		public double latitude;
		public double longitude;
	}


	public static class HotHours implements Serializable {
		public int bonus_points;
		public String until_time;
		public int[] weekdays;
		public String since_time;
	}


	public static class Locations implements Serializable {
		public double latitude;
		public double longitude;
		public String address;
	}
	
	public static class NewsLetter implements Serializable {
		public String due_date;
		public int points;
	}
}
