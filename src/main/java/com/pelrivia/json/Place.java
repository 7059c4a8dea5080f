/*
 * Serializable model of one venue as JsonHelper.jsonObjectToPlace builds it: scalar details,
 * friend and location lists, and optional hot-hours and newsletter blocks. Optional blocks are
 * null when absent, so callers should check hasHotHours or hasNewsLetter before reading them. The
 * nested classes are Serializable too, so a whole Place can go through Java serialization, and
 * PlaceLocation writes and reads its own fields for that. Lists start empty and the getters return
 * the live lists, so changes made through them alter this Place.
 */
package com.pelrivia.json;

import com.google.android.gms.maps.model.LatLng;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Place implements Serializable {
	
	/**
	 * Friend name, picture and id; the package-private constructor limits creation to this
	 * package, as in JsonHelper.
	 */
	public static class AccountFriend implements Serializable {
		public String username;
		public String userpic;
		public String userId;
		
		AccountFriend(String username, String userpic, String userId) {
			this.username = username;
			this.userpic = userpic;
			this.userId = userId;
		}

	}
	
	public static class PlaceLocation implements Serializable {
		public LatLng location;
		public String address;
		public PlaceLocation(LatLng location, String address) {
			this.location = location;
			this.address = address;
		}
		// LatLng is not serializable, so the coordinates are written by hand
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeDouble(location.latitude);
			out.writeDouble(location.longitude);
			out.writeUTF(address);
		}
		
		/**
		 * Reads the two doubles in the order writeObject wrote them, latitude then longitude; a
		 * stream that ends before the address gives an empty address instead of failing.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			location = new LatLng(in.readDouble(), in.readDouble());
			try {
				address = in.readUTF();
			} catch (EOFException e) {
				address = "";
			}
		}
	}
	
	/**
	 * Window that earns bonus points; JsonHelper stores the times with their last three characters
	 * trimmed, and weekDays holds the server's day numbers.
	 */
	public static class HotHours implements Serializable {
		public int bonusPoints;
		public String sinceTime;
		public String untilTime;
		public List<Integer> weekDays;
	}
	
	public static class Reward implements Serializable {
		public int points;
		public int likesNumber;
		public boolean isLiked;
		public String title;
		public String conditions;
		public int commentsNumber;
		public int shares;
		/**
		 * Created empty so parsers can add friends directly without a null check.
		 */
		public List<Place.AccountFriend> friends = new ArrayList<Place.AccountFriend>();
		public String id;
	}
	
	public static class NewsLetter implements Serializable {
		public int points;
		public String dueDate;
	}
	
	private String address;
	private String logoUrl;
	private String title;
	private String type;
	private String shortDescription;
	/**
	 * These defaults stay when JSON parsing stops before these fields: -1 discount points and 0
	 * like points.
	 */
	int discountPoints = -1;
	int likePoints = 0;
	private List<AccountFriend> friends = new ArrayList<AccountFriend>();
	private List<PlaceLocation> locations = new ArrayList<PlaceLocation>();
	private int userPoints;
	private int visitPoints;
	private String siteUrl;
	private String fbUrl;
	private String fsUrl;
	private String phone;
	/**
	 * Null means no hot hours; hasHotHours tests this.
	 */
	private HotHours hotHours;
	/**
	 * Stays false unless, during parsing, some reward costs no more than userPoints.
	 */
	boolean enoughForReward;
	public static String FILTER_VISITED = "visited";
	private String id;
	private int companyId;
	private NewsLetter newsLetter;
	/**
	 * Boxed so that a missing distance can be stored as null.
	 */
	private Double distance;
	boolean hasRewards;
	
	public void addFriend(AccountFriend friend) {
		friends.add(friend);
	}
	
	public List<AccountFriend> getFriends() {
		return friends;
	} 
	
	/**
	 * Pairs a LatLng built from the coordinates with the address and appends it in call order.
	 */
	public void addLocation(String address, double lat, double lng) {
		locations.add(new PlaceLocation(new LatLng(lat, lng), address));
	}
	
	public List<PlaceLocation> getLocations() {
		return locations;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	
	public String getAddress() {
		return this.address;
		
	}
	
	public String getLogoUrl() {
		return this.logoUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public boolean hasHotHours() {
		return (hotHours != null);
	}
	
	public HotHours getHotHours() {
		return hotHours;
	}
	
	public void setHotHours(HotHours hotHours) {
		this.hotHours = hotHours;
	}

	public boolean isEnoughForReward() {
		return enoughForReward;
	}

	public void setEnoughForReward(boolean enoughForReward) {
		this.enoughForReward = enoughForReward;
	}

	public int getDiscountPoints() {
		return discountPoints;
	}

	public void setDiscountPoints(int discountPoints) {
		this.discountPoints = discountPoints;
	}

	public int getLikePoints() {
		return likePoints;
	}

	public void setLikePoints(int likePoints) {
		this.likePoints = likePoints;
	}

	
	/**
	 * Counts the entries of the friends list; there is no separate like counter.
	 */
	public int getLikesCount() {
		return friends.size();
	}
	
	public int getUserPoints() {
		return userPoints;
	}

	public void setUserPoints(int userPoints) {
		this.userPoints = userPoints;
	}
	
	public int getVisitPoints() {
		return visitPoints;
	}

	public void setVisitPoints(int visitPoints) {
		this.visitPoints = visitPoints;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getFbUrl() {
		return fbUrl;
	}

	public void setFbUrl(String fbUrl) {
		this.fbUrl = fbUrl;
	}

	public String getFsUrl() {
		return fsUrl;
	}

	public void setFsUrl(String fsUrl) {
		this.fsUrl = fsUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public NewsLetter getNewsLetter() {
		return newsLetter;
	}

	public void setNewsLetter(NewsLetter newsLetter) {
		this.newsLetter = newsLetter;
	}
	
	public boolean hasNewsLetter() {
		return newsLetter != null;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}
}
