/*
 * Checks the server's mark-as-read call over HTTP. The constructor starts a fresh ApiServer on
 * port 0 from the shared stub data, and @After stops it. Because JUnit makes a new instance per
 * test, marks written here never reach another test. post sends the calls, and marks counts the
 * resulting rows in the server's notifications_read table.
 */
package apiserver;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationReadTest {
	private final ApiServer server;

	public NotificationReadTest() throws Exception {
		server = ApiServer.start(0, "stubs/apiserver/data.json");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** POSTs to the path as the user with the API key (none: no Authorization); the status and the answer. */
	private Object[] post(String path, String user, String apiKey) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		c.setRequestMethod("POST");
		if (user != null) {
			c.setRequestProperty("Authorization", "ApiKey " + user + ":" + apiKey);
		}
		// Statuses of 400 and up are read from the error stream, since getInputStream throws for
		// them; either body is parsed as JSON.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new Object[] {c.getResponseCode(), ApiServer.MAPPER.readTree(in)};
	}

	private int marks(int newsletterId, int userId) {
		int n = 0;
		// Counts rows matching both ids, so a duplicate mark would show as 2 rather than 1.
		for (JsonNode mark : server.table("notifications_read")) {
			if (mark.get("newsletter_id").asInt() == newsletterId && mark.get("user_id").asInt() == userId) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void readMarksTheNewsLetterOnceForTheUserAndRefusesUnknownNewsLettersAndStrangers() throws Exception {
		String anna = "anna.petrova", key = "5f2b9c1e7a4d4e0f9b3c8a6d2e1f0a11";
		Object[] answer = post("/api/notifications/7003/read/", anna, key);
		assertEquals(200, answer[0]);
		assertEquals("{\"viewed\":true}", answer[1].toString());
		// The same path without the trailing slash is accepted and adds no second mark.
		assertEquals(200, post("/api/notifications/7003/read", anna, key)[0]);
		assertEquals(1, marks(7003, 1));
		assertEquals(0, marks(7003, 2));

		assertEquals(200, post("/api/notifications/7001/read/", anna, key)[0]);
		assertEquals(1, marks(7001, 1));
		// Only user 1 posted here, so user 2's mark on 7001 comes from the data and is left
		// untouched.
		assertEquals(1, marks(7001, 2));

		// Newsletter 1 is not in the data, so the answer is 404.
		assertEquals(404, post("/api/notifications/1/read/", anna, key)[0]);
		assertEquals(401, post("/api/notifications/7002/read/", null, null)[0]);
		assertEquals(401, post("/api/notifications/7002/read/", anna, "wrong")[0]);
		// Neither refused call left a mark.
		assertEquals(0, marks(7002, 1));
	}
}
