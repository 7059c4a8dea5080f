/*
 * Checks the check-in rules over HTTP against a data file of their own, on a fresh ApiServer per
 * test. call sends one request with the given Authorization header and content type, and it
 * requires a 200 answer. checkIn posts a form to the create-visit call, and points reads the
 * caller's points at a place. Each test starts from the unchanged data, so a visit in one test
 * never counts as an earlier visit in another.
 */
package apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The check-in rules of the server replacement over HTTP (data: src/test/resources/checkin.json;
 * Blue Cup Coffee: 5 visit points, an hour between visits, locations 12 Tverskaya 55.7617,37.6085 and
 * 25 Pyatnitskaya 55.741,37.628; Anna holds 120 points there).
 */
public class VisitRulesTest {
	/**
	 * Whole Authorization header values, scheme included.
	 */
	private static final String ANNA = "ApiKey anna.petrova:5f2b9c1e7a4d4e0f9b3c8a6d2e1f0a11";
	private static final String IVAN = "ApiKey ivan.sokolov:8c3e1a9b2f6d4c7e8a0b1c2d3e4f5a22";
	private final ApiServer server;

	public VisitRulesTest() throws Exception {
		server = ApiServer.start(0, "src/test/resources/checkin.json");
	}

	@After
	public void stop() {
		server.stop();
	}

	private JsonNode call(String method, String path, String auth, String type, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", auth);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// Refusals such as too_far and wait still come with status 200; the verdict is the status
		// field in the body.
		assertEquals(200, c.getResponseCode());
		return new ObjectMapper().readTree(c.getInputStream());
	}

	private JsonNode checkIn(String auth, int company, double lat, double lng, boolean force) throws Exception {
		// Doubles are appended in Java's decimal form, e.g. 55.74325; force_visit is sent as true
		// or false.
		return call("POST", "/api/visit/create/", auth, "application/x-www-form-urlencoded", "company_id=" + company
				+ "&latitude=" + lat + "&longitude=" + lng + "&force_visit=" + force);
	}

	private int points(String auth, int company) throws Exception {
		return call("GET", "/api/places/" + company + "/", auth, null, null).get("user_points").asInt();
	}

	@Test
	public void aCheckInFartherThan300mFromEveryLocationIsTooFarUnlessForced() throws Exception {
		// 55.7797 is 0.018° of latitude north of the first location, about 2 km, beyond 300 m. The
		// points stay 120.
		JsonNode far = checkIn(ANNA, 1, 55.7797, 37.6085, false);
		assertEquals("too_far", far.get("status").asText());
		assertEquals(120, points(ANNA, 1));
		// The code resolves to place 1 and the distance rule still applies; the answer names the
		// place.
		JsonNode byCode = call("POST", "/api/visit/", ANNA, "application/json",
				"{\"code\": \"bluecup-7f3a21\", \"latitude\": \"55.7797\", \"longitude\": \"37.6085\", \"force_visit\": false}");
		assertEquals("too_far", byCode.get("status").asText());
		assertEquals("1", byCode.get("company_id").asText());

		// 55.74325 is 0.00225° north of the second location, about 250 m, within 300 m. That is a
		// repeat visit worth 5 points: 120 to 125.
		JsonNode nearSecond = checkIn(ANNA, 1, 55.74325, 37.628, false);
		assertEquals("success", nearSecond.get("status").asText());
		assertEquals(false, nearSecond.get("first_time").asBoolean());
		assertEquals(125, points(ANNA, 1));

		// Forcing skips the distance check. A first visit to place 2 leaves this user with 10
		// points there.
		JsonNode forced = checkIn(IVAN, 2, 55.7797, 37.6085, true);
		assertEquals("success", forced.get("status").asText());
		assertEquals(true, forced.get("first_time").asBoolean());
		assertEquals(10, points(IVAN, 2));
	}

	@Test
	public void anotherCheckInWithinTheMinimumTimeWaitsForTheTimeLeft() throws Exception {
		// 55.7621 is 0.0004° north of the first location, about 45 m.
		assertEquals("success", checkIn(ANNA, 1, 55.7621, 37.6085, false).get("status").asText());
		JsonNode again = checkIn(ANNA, 1, 55.7621, 37.6085, false);
		assertEquals("wait", again.get("status").asText());
		long left = again.get("time_left").asLong();
		// time_left counts down from the hour's 3600 seconds. The window of 10 seconds allows for
		// the time between the two calls.
		assertTrue(String.valueOf(left), left > 3590 && left <= 3600);
		assertEquals(125, points(ANNA, 1));
		JsonNode byCode = call("POST", "/api/visit/", ANNA, "application/json",
				"{\"code\": \"http://qr.example/api/qr/bluecup-7f3a21\", \"latitude\": \"55.7621\", \"longitude\": \"37.6085\", \"force_visit\": false}");
		assertEquals("wait", byCode.get("status").asText());
		assertEquals("1", byCode.get("company_id").asText());

		// The wait is per user and per place: another user at place 1, and the same user at place
		// 2, both succeed at once.
		assertEquals("success", checkIn(IVAN, 1, 55.7621, 37.6085, false).get("status").asText());
		assertEquals("success", checkIn(ANNA, 2, 55.7502, 37.5935, false).get("status").asText());
	}
}
