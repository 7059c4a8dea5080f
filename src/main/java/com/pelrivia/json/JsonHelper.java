/*
 * Turns server JSON into the app's model objects: org.json objects become Place, Place.Reward,
 * Profile and Comment, and raw login-response text becomes FbProfile or VkProfile through
 * NetworkManager.mapper. Each static method builds a fresh object first and then fills it field by
 * field inside try blocks that swallow every Exception. A missing or malformed field never throws
 * to the caller; it only leaves that field, and every later one in the same block, at its default.
 * Callers therefore get a non-null object and must tolerate partly filled results. The methods
 * share no state and can be called in any order.
 */
package com.pelrivia.json;

import android.text.TextUtils;
import android.text.format.Time;

import com.pelrivia.util.NetworkManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
	
	/**
	 * Reads fields in order inside one outer try, so the first required key that is missing or of
	 * the wrong type ends parsing. Everything after that key keeps Place's defaults:
	 * discountPoints -1, empty lists and a null id.
	 */
	public static Place jsonObjectToPlace(JSONObject json) {
		Place place = new Place();
		try {
			place.setAddress(json.getString("address"));
			place.setLogoUrl(json.getString("logo"));
			place.setTitle(json.getString("title"));
			place.setType(json.getString("type"));
			place.setShortDescription(json.getString("short_description"));
			// Distance is optional: a missing or non-numeric value stores null instead of aborting
			// the whole place.
			try {
				place.setDistance(Double.valueOf(json.getDouble("distance")));
			} catch (Exception e) {
				place.setDistance(null);
			}

			place.setDiscountPoints(json.getInt("user_points"));
			place.setLikePoints(json.getInt("like_points"));

			 // Each friend entry needs full_name, userpic and user_id; one bad entry aborts the
			 // rest of the place, not just that friend.
			 JSONArray friendsArray = json.getJSONArray("friends");
			 for (int i = 0; i < friendsArray.length(); i++) {
				 JSONObject f = friendsArray.getJSONObject(i);
				 Place.AccountFriend friend = new Place.AccountFriend(
						 f.getString("full_name"),
						 f.getString("userpic"), 
						 f.getString("user_id"));
				 place.addFriend(friend);
			 }
			 
			 JSONArray locationsArray = json.getJSONArray("locations");
			 for (int i = 0; i < locationsArray.length(); i++) {
				 JSONObject l = locationsArray.getJSONObject(i);
				 place.addLocation(l.getString("address"), 
						 l.getDouble("latitude"), 
						 l.getDouble("longitude"));				 
			 }
			 
			 place.setUserPoints(json.getInt("user_points"));
			 place.setVisitPoints(json.getInt("place_visit_points"));
			 place.setSiteUrl(json.getString("site"));
			 place.setFbUrl(json.getString("facebook"));
			 place.setFsUrl(json.getString("foursquare"));
			 place.setPhone(json.getString("phone"));
			 
			 // Hot hours have their own try, so a missing, empty or malformed object leaves
			 // hotHours null (hasHotHours false) and parsing goes on.
			 try {
				 JSONObject  hotHoursJason = json.getJSONObject("hot_hours");
				 if (hotHoursJason.length() != 0) {
					 Place.HotHours hotHours = new Place.HotHours();
					 hotHours.bonusPoints = hotHoursJason.getInt("bonus_points");
					 
					 // drop the trailing seconds part (":ss")
					 String sinceTime = hotHoursJason.getString("since_time");
					 // Cuts the last three characters, e.g. "18:30:00" becomes "18:30"; a shorter
					 // string throws, and the catch below then drops the whole hot-hours object.
					 sinceTime = sinceTime.substring(0, sinceTime.length() - 3);
					 hotHours.sinceTime = sinceTime;
					 
					 String untilTime = hotHoursJason.getString("until_time");
					 untilTime = untilTime.substring(0, untilTime.length() - 3);
					 hotHours.untilTime = untilTime;
					 
					 JSONArray weekDays = hotHoursJason.getJSONArray("weekdays");
					 hotHours.weekDays =  new ArrayList<Integer>();
					 for (int i = 0; i < weekDays.length(); i++) 
						 hotHours.weekDays.add(weekDays.getInt(i));
					 
					 place.setHotHours(hotHours);
				 }
			 } catch (Exception e) {
			 }

			 place.setCompanyId(json.getInt("company_id"));
			 // The id is the first run of digits between two slashes, e.g. "/api/place/42/" gives
			 // "42". If nothing matches, group(1) throws and the outer catch skips the id, rewards
			 // and newsletter.
			 String resource_uri = json.getString("resource_uri");
	         Pattern pat = Pattern.compile("/(\\d+)/");
	         Matcher mat = pat.matcher(resource_uri);
	         mat.find();
	         String placeId = mat.group(1);
	 		 place.setId(placeId);
			 		
	         // enoughForReward is only ever set to true here: with userPoints 30 and reward points
	         // [50, 20], the second reward sets it, and with no affordable reward it stays false.
	         try {
	        	 JSONArray rewards = json.getJSONArray("rewards");
	        	 for (int i = 0; i < rewards.length(); i++) {
	        		 int rewardPoints = rewards.getJSONObject(i).getInt("points"); 
	        		 if (place.getUserPoints() >= rewardPoints)
	        			 place.setEnoughForReward(true);
	        	 }
			 } catch (Exception e) {
					
			 }
	        // The newsletter is optional like hot hours: if it is absent, empty or malformed it
	        // stays null and hasNewsLetter returns false.
	        try {
				JSONObject  newsLetterJson = json.getJSONObject("news_letter");
				if (newsLetterJson.length() != 0) {
					Place.NewsLetter newsLetter = new Place.NewsLetter();
					newsLetter.dueDate = newsLetterJson.getString("due_date");
					newsLetter.points = newsLetterJson.getInt("points");
					
					place.setNewsLetter(newsLetter);
				}
			} catch (Exception e) {
				
			}
		} catch (Exception e) {
		}
		return place;
	}
	
	/**
	 * Fills the reward in key order; after the first bad key the remaining fields stay at their
	 * defaults, and friends added before a bad entry are kept.
	 */
	public static Place.Reward jsonObjectToReward(JSONObject json) {
		Place.Reward reward = new Place.Reward();
		try {
			reward.conditions = json.getString("conditions");
			reward.title = json.getString("title");
			reward.points = json.getInt("points");
			reward.isLiked = json.getBoolean("is_liked");
			reward.likesNumber = json.getInt("likes");
			reward.commentsNumber = json.getInt("comments");
			reward.shares = json.getInt("shares");
			reward.id = json.getString("id");
			JSONArray friends = json.getJSONArray("friends");
			for (int i = 0; i < friends.length(); i++) {
				JSONObject f = friends.getJSONObject(i);
				 Place.AccountFriend friend = new Place.AccountFriend(
						 f.getString("full_name"),
						 f.getString("userpic"), 
						 f.getString("user_id"));
				 reward.friends.add(friend);
			}
		} catch (Exception e) {
		}
		return reward;
	}
	
	/**
	 * The id comes from social_id, falling back to facebook_id, and is left unset if neither
	 * parses. For Profile.SET_FB the picture URL is built from that id; otherwise the server keys
	 * full_name, userpic, profile_city, total_points and id are read.
	 */
	public static Profile jsonObjectToProfile(JSONObject json, String set) {
		Profile profile = new Profile();
		try {
			profile.setId(json.getLong("social_id"));
		} catch (Exception e) {
			try {
				profile.setId(json.getLong("facebook_id"));
			} catch (Exception e1) {
				
			}
		}
		try {
			if (!TextUtils.isEmpty(set) && set.equals(Profile.SET_FB)) {
				profile.setFullName(json.getString("name"));
				profile.setLogoUrl("http://graph.facebook.com/" + profile.getId() + "/picture?type=square");
			} else {
				profile.setFullName(json.getString("full_name"));
				profile.setLogoUrl(json.getString("userpic"));
				// A city sent as the text "null" is stored as an empty string.
				profile.setCity(
						json.getString("profile_city").equals("null") ? "" : json.getString("profile_city"));
				profile.setPoints(json.getInt("total_points"));
				profile.setServerId(json.getLong("id"));
			}
		} catch (Exception e) {
		}
		return profile;
	}
	
	public static Comment jsonObjectToComment(JSONObject json) {
		Comment comment = new Comment();
		try {
			comment.msg = json.getString("comment_text");
			comment.userPictureUrl = json.getString("userpic");
			comment.fullName = json.getString("full_name");
			comment.userId = json.getString("user_id");
			comment.socialType = json.getString("social_type");
			// timestamp is in seconds while Time.set takes epoch milliseconds, so 60 becomes
			// 60000.
			Time createdAt = new Time();
			int time = json.getInt("timestamp");
			createdAt.set(TimeUnit.SECONDS.toMillis(time));
			comment.createdAt = createdAt;
		} catch (Exception e) {
		}
		return comment;
	}
	
	/**
	 * Only Profile.SET_FB fills fields; Profile.SET_VK, any other value, null or an empty set all
	 * return a blank Profile.
	 */
	public static Profile jsonObjectToPeopleProfile(JSONObject json, String set) {
		Profile profile = new Profile();
		if (!TextUtils.isEmpty(set)) {
			if (set.equals(Profile.SET_FB)) {
				try {
					profile.setServerId(json.getLong("id"));
					profile.setFullName(json.getString("full_name"));
					profile.setAdvicesNum(json.getInt("advices"));
					profile.setPlacesNum(json.getInt("places"));
					profile.setVisitsNum(json.getInt("visits"));
					profile.setRewardsNum(json.getInt("rewards_count"));
					profile.setRating(json.getInt("rating"));
					profile.setLogoUrl(json.getString("userpic"));
				} catch (Exception e) {
				}
			} else if (set.equals(Profile.SET_VK)) {
				
			}
		}
		return profile;
	}

	
	/**
	 * Parses the text into nested maps holding a top-level api_key, a user map and a social_user
	 * map. A missing sub-map, or a value of a type other than the cast expects, throws and leaves
	 * the later fields unset.
	 */
	@SuppressWarnings("unchecked")
	public static FbProfile deserializeMyself(String jsonText) {
		FbProfile fbProfile = new FbProfile();
		try {
			Map<String, Object> map = NetworkManager.mapper.readValue(jsonText, Map.class);
			Map<String, Object> userMap = (Map<String, Object>) map.get("user");
			Map<String, Object> socialMap = (Map<String, Object>) map.get("social_user");

			fbProfile.setFullName((String) socialMap.get("name"));
			fbProfile.setId((Integer) userMap.get("id"));
			fbProfile.setLogoUrl((String) socialMap.get("userpic_url"));

			fbProfile.setApiKey((String) map.get("api_key"));
			fbProfile.setUsername((String) userMap.get("username"));
			fbProfile.setFacebookId((String) socialMap.get("id"));
			fbProfile.setFirstName((String) userMap.get("first_name"));
			fbProfile.setLastName((String) userMap.get("last_name"));

			// Only empties the parsed maps; values already copied into fbProfile are unaffected.
			map.clear();
			userMap.clear();
			socialMap.clear();
		} catch (Exception e) {
		}

		return fbProfile;
	}
	
	/**
	 * Same response shape as deserializeMyself, but it takes the names and the photo_50 picture
	 * from social_user instead of user.
	 */
	@SuppressWarnings("unchecked")
	public static VkProfile vkDeserializeMyself(String jsonText) {
		VkProfile vkProfile = new VkProfile();
			try {
				Map<String, Object> map = NetworkManager.mapper.readValue(jsonText, Map.class);
				Map<String, Object> userMap = (Map<String, Object>) map.get("user");
				Map<String, Object> socialMap = (Map<String, Object>) map.get("social_user");
				
				vkProfile.setFullName((String) socialMap.get("name"));
				vkProfile.setId((Integer) userMap.get("id"));
				vkProfile.setApiKey((String) map.get("api_key"));
				vkProfile.setUsername((String) userMap.get("username"));
				// String.valueOf accepts a numeric uid; a missing uid becomes the text "null"
				// rather than a Java null.
				vkProfile.setVkId(String.valueOf(socialMap.get("uid")));
				vkProfile.setFirstName((String) socialMap.get("first_name"));
				vkProfile.setLastName((String) socialMap.get("last_name"));
				vkProfile.setLogoUrl((String) socialMap.get("photo_50"));
				
				map.clear();
				userMap.clear();
				socialMap.clear();
			} 
			catch (Exception e) {
			}
		return vkProfile;
	}

}
