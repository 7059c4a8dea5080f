/*
 * Checks the points arithmetic over HTTP as user 2, on a fresh ApiServer per test. call sends one
 * authorised request and records its status in a field, so the test can check refusals whose body
 * it ignores. pointsAtBlueCup reads the caller's points at place 1 before and after each step.
 */
package apiserver;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The server's points arithmetic over HTTP: a like counts once, a use deducts, a use beyond the points is refused. */
public class PointsRulesTest {
	private static final String IVAN = "ivan.sokolov:8c3e1a9b2f6d4c7e8a0b1c2d3e4f5a22";
	private final ApiServer server;

	public PointsRulesTest() throws Exception {
		server = ApiServer.start(0, "stubs/apiserver/data.json");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Set by every call before its body is read; it holds the last call's status.
	 */
	private int status;

	private JsonNode call(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "ApiKey " + IVAN);
		if (body != null) {
			c.setDoOutput(true);
			// The stream is written without being closed; the request goes out when the response
			// code is read.
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return new ObjectMapper().readTree(in);
	}

	private int pointsAtBlueCup() throws Exception {
		return call("GET", "/api/places/1/", null).get("user_points").asInt();
	}

	@Test
	public void aUseDeductsTheRewardsPointsWhileTheyLastAndALikeAddsTheLikePointsOnce() throws Exception {
		String at = "{\"latitude\": 55.7617, \"longitude\": 37.6085}";
		assertEquals(60, pointsAtBlueCup());
		assertEquals("{\"status\":\"success\",\"success\":true,\"user_points\":30}",
				call("POST", "/api/rewards/102/use/", at).toString());
		// Reward 102 costs 30 points: 60 becomes 30, then 0.
		assertEquals(0, call("POST", "/api/rewards/102/use/", at).get("user_points").asInt());
		call("POST", "/api/rewards/102/use/", at);
		// A third use finds 0 points, fewer than 30, and is refused with 400; the points stay 0.
		assertEquals(400, status);
		assertEquals(0, pointsAtBlueCup());

		// The first like adds 10 points.
		assertEquals("{\"success\":true,\"points\":10}", call("POST", "/api/places/1/like/", null).toString());
		assertEquals(10, pointsAtBlueCup());
		// A second like answers points 0 and leaves the total at 10.
		assertEquals("{\"success\":true,\"points\":0}", call("POST", "/api/places/1/like/", null).toString());
		assertEquals(10, pointsAtBlueCup());
	}
}
