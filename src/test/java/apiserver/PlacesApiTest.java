/*
 * Checks the places list over HTTP. Each test starts a fresh ApiServer in @Before and stops it in
 * @After. It logs in through the Facebook login call to get an API key, then pages through the
 * list. Results are compared by title, distance order, page sizes, total count and the visited
 * filter.
 */
package apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The places list's rules over HTTP: the order by the nearest location, the pages and the visited filter.
 */
public class PlacesApiTest {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0, "stubs/apiserver/data.json");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Logs in with a Facebook token that the stub data knows. It returns username:api_key, the
	 * form the Authorization header takes.
	 */
	private String apiKey(String fbToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/login/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(("{\"social\":\"fb\",\"access_token\":\"" + fbToken + "\"}").getBytes("UTF-8"));
		out.close();
		JsonNode me = MAPPER.readTree(c.getInputStream());
		return me.get("user").get("username").asText() + ":" + me.get("api_key").asText();
	}

	private JsonNode places(String apiKey, String query) throws Exception {
		// Every request asks for pages of 20; callers append the offset, the location and the
		// filters.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/places/?limit=20&" + query)
				.openConnection();
		c.setRequestProperty("Authorization", "ApiKey " + apiKey);
		// The status is asserted before reading, since getInputStream throws on error statuses.
		assertEquals(200, c.getResponseCode());
		return MAPPER.readTree(c.getInputStream());
	}

	private static List<String> titles(JsonNode list) {
		List<String> titles = new ArrayList<String>();
		for (JsonNode place : list.get("objects")) {
			titles.add(place.get("title").asText());
		}
		return titles;
	}

	@Test
	public void placesComeByTheDistanceOfTheirNearestLocationInPagesOfTwenty() throws Exception {
		String anna = apiKey("fb-token-anna");
		// 28 Nevsky Ave is Blue Cup Coffee's fourth location; Neva Boats (26 Nevsky) is the next nearest.
		JsonNode first = places(anna, "offset=0&latitude=59.9358&longitude=30.3256");
		// 26 places in all: a full page of 20, then a second page of 6.
		assertEquals(26, first.get("meta").get("total_count").asInt());
		assertEquals(20, first.get("objects").size());
		assertEquals("Blue Cup Coffee", first.get("objects").get(0).get("title").asText());
		// The point lies exactly on one of the first place's locations. A place is measured from
		// its nearest location, so its distance is 0.
		assertEquals(0.0, first.get("objects").get(0).get("distance").asDouble(), 0);
		assertEquals("Neva Boats", first.get("objects").get(1).get("title").asText());
		double last = 0;
		for (JsonNode place : first.get("objects")) {
			// Distances never decrease within a page; last ends as the page's greatest distance.
			assertTrue(place.get("distance").asDouble() >= last);
			last = place.get("distance").asDouble();
		}
		JsonNode second = places(anna, "offset=20&latitude=59.9358&longitude=30.3256");
		assertEquals(6, second.get("objects").size());
		// The second page starts no nearer than where the first page ended.
		assertTrue(second.get("objects").get(0).get("distance").asDouble() >= last);
		List<String> all = titles(first);
		all.addAll(titles(second));
		// 26 distinct titles across both pages: no place is repeated and none is skipped.
		assertEquals(26, new java.util.HashSet<String>(all).size());
		// At Fresh Juice Bar, Blue Cup Coffee is 50 m away.
		assertEquals("Fresh Juice Bar", places(anna, "offset=0&latitude=55.76215&longitude=37.6085").get("objects").get(0).get("title").asText());
	}

	@Test
	public void visitedKeepsOnlyThePlacesThatTheUserOrTheGivenUserVisited() throws Exception {
		String anna = apiKey("fb-token-anna");
		JsonNode mine = places(anna, "offset=0&filter=visited&latitude=55.7617&longitude=37.6085");
		// Without a user parameter, the filter keeps the caller's own visits, 5 of them.
		assertEquals(5, mine.get("meta").get("total_count").asInt());
		// Compared as a list, so the order from the given point counts as well as the members.
		assertEquals(List.of("Blue Cup Coffee", "Green Leaf Salad Bar", "Sweet Tooth Ice Cream", "Samovar Tea House",
				"Page & Quill Books"), titles(mine));
		// Anna's points there, and her friends who have been there (Ivan and Maria, not Dmitry).
		assertEquals(120, mine.get("objects").get(0).get("user_points").asInt());
		assertEquals(2, mine.get("objects").get(0).get("friends").size());
		// Ivan (user 2) visited Iron Gym twice and Blue Cup and Urban Barber once: three places.
		JsonNode ivans = places(anna, "offset=0&filter=visited&user=2");
		assertEquals(3, ivans.get("meta").get("total_count").asInt());
		// No location is sent here, so only membership is checked, not order.
		assertTrue(titles(ivans).containsAll(List.of("Iron Gym", "Blue Cup Coffee", "Urban Barber")));
		// Dmitry (user 4) has no visits.
		assertEquals(0, places(anna, "offset=0&filter=visited&user=4").get("meta").get("total_count").asInt());
	}
}
