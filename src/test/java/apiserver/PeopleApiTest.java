/*
 * Checks the friends, invite and profile calls over HTTP against the stub data. A fresh ApiServer
 * per test starts on port 0 and is stopped afterwards. call sends one authorised request with an
 * optional JSON body, and row flattens a friend into one comparable line. The test reads the
 * counts, changes the data through comment, visit and reward calls, and reads them again, so the
 * order of its calls matters.
 */
package apiserver;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The people calls over HTTP: the counts are computed from the data as it changes. */
public class PeopleApiTest {
	/**
	 * Each is a username:api-key pair, sent after "ApiKey " in the Authorization header.
	 */
	private static final String IVAN = "ivan.sokolov:8c3e1a9b2f6d4c7e8a0b1c2d3e4f5a22";
	private static final String MARIA = "maria.kuznetsova:1d4f7a2c9e8b4b6a9c3d5e7f1a2b3c33";
	private final ApiServer server;

	public PeopleApiTest() throws Exception {
		server = ApiServer.start(0, "stubs/apiserver/data.json");
	}

	@After
	public void stop() {
		server.stop();
	}

	private JsonNode call(String method, String path, String apiKey, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", "ApiKey " + apiKey);
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json");
			OutputStream out = http.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// Only the input stream is read, so any error status makes the call throw and fails the
		// test.
		return new ObjectMapper().readTree(http.getInputStream());
	}

	/** name advices places visits rewards_count rating */
	private static String row(JsonNode f) {
		// Numbers are appended as their JSON text, so 260 stays 260; a missing field prints as
		// null.
		return f.get("full_name").asText() + " " + f.get("advices") + " " + f.get("places") + " " + f.get("visits") + " "
				+ f.get("rewards_count") + " " + f.get("rating");
	}

	@Test
	public void friendsCountsFollowTheDataInRatingOrderAndFacebookFriendsExcludeAppUsers() throws Exception {
		JsonNode friends = call("GET", "/api/friends/", IVAN, null).get("objects");
		// User 2 has two app friends, listed by rating: 260 before 135.
		assertEquals(2, friends.size());
		// Anna visited one place twice: 5 places, 6 visits
		assertEquals("Anna Petrova 2 5 6 1 260", row(friends.get(0)));
		assertEquals(1, friends.get(0).get("id").asInt());
		assertEquals("Maria Kuznetsova 3 4 4 2 135", row(friends.get(1)));

		call("POST", "/api/rewards/101/comments/", MARIA, "{\"comment_text\": \"Try the cappuccino\"}");
		// a place visited before (+5 points) and a new one (+20), then a reward of 30 points
		call("POST", "/api/visit/create/", MARIA, "{\"company_id\": \"1\", \"force_visit\": \"true\"}");
		call("POST", "/api/visit/create/", MARIA, "{\"company_id\": \"4\", \"force_visit\": \"true\"}");
		call("POST", "/api/rewards/102/use/", MARIA, "{}");
		friends = call("GET", "/api/friends/", IVAN, null).get("objects");
		// Advices go 3 to 4 from the comment. Places go 4 to 5 and visits 4 to 6 from the two
		// check-ins. Rewards go 2 to 3 from the use. The rating is 135 + 5 + 20 − 30 = 130.
		assertEquals("Maria Kuznetsova 4 5 6 3 130", row(friends.get(1)));

		JsonNode invite = call("GET", "/api/friends/facebook/", IVAN, null).get("objects");
		// Of the Facebook friends, only the one without an app account is offered for invitation.
		assertEquals(1, invite.size());
		assertEquals("100004000000102", invite.get(0).get("facebook_id").asText());
		assertEquals("Pavel Morozov", invite.get(0).get("name").asText());

		JsonNode maria = call("GET", "/api/profile/3/", IVAN, null);
		assertEquals(100004000000003L, maria.get("social_id").asLong());
		assertEquals(3, maria.get("id").asInt());
		// friends holds the second read, so the profile's total_points must equal the updated
		// rating, 130.
		assertEquals(maria.get("total_points").asInt(), friends.get(1).get("rating").asInt());
		assertEquals("Ivan Sokolov", call("GET", "/api/profile/", IVAN, null).get("full_name").asText());
		// The other user's visited filter counts 5 places, matching the places column after the
		// new check-in.
		assertEquals(5, call("GET", "/api/places/?filter=visited&user=3", IVAN, null).get("meta").get("total_count").asInt());
	}
}
