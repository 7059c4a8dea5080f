/*
 * A mutable bean of a person's names, avatar, city and counters, each a plain field behind
 * accessors. NetworkManager builds the Authorization header of signed requests from the signed-in
 * profile's username and apiKey. Numeric fields read 0 until set.
 */
package com.pelrivia.json;

/**
 * A person as the server describes one: the signed-in user, a friend in the rating or a Facebook
 * friend to invite. id is the social network's id, serverId the server's user id.
 */
public class Profile {
	/**
	 * Values for the social set argument of JsonHelper's profile parsers; NetworkManager's friend
	 * lists always pass SET_FB.
	 */
	public static final String SET_FB = "fb";
	public static final String SET_VK = "vk";

	private long id;
	private long serverId;
	private String fullName;
	private String firstName;
	private String lastName;
	private String username;
	/**
	 * Together with username, forms the "ApiKey user:key" header of signed requests, so both must
	 * be set on the signed-in profile before any signed call.
	 */
	private String apiKey;
	private String logoUrl;
	private String city;
	private int points;
	private int advicesNum;
	private int placesNum;
	private int visitsNum;
	private int rewardsNum;
	private int rating;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getAdvicesNum() {
		return advicesNum;
	}

	public void setAdvicesNum(int advicesNum) {
		this.advicesNum = advicesNum;
	}

	public int getPlacesNum() {
		return placesNum;
	}

	public void setPlacesNum(int placesNum) {
		this.placesNum = placesNum;
	}

	public void setVisitsNum(int visitsNum) {
		this.visitsNum = visitsNum;
	}

	public int getRewardsNum() {
		return rewardsNum;
	}

	public void setRewardsNum(int rewardsNum) {
		this.rewardsNum = rewardsNum;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
}
