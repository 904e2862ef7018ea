/*
 * Tests URL forwarding end to end through a test node that is started once before any test runs.
 * Each test first grants a person URL service codes through the tranAuthManager RPC endpoint. It
 * then requests /url/data/{code} with that person as dranenexUserKey. It checks either the request
 * echoed back by the target or the status code in the refusal. The call window limit is shared by
 * the whole node, so the limit test puts it back in a finally block.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenex.http.transmit.TranLocalLimitCallManager;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransmitTest {

	/**
	 * The forwarding target; the assertions expect it to answer with the request's method, path
	 * and then the query or form body, for example "GET /t/code?x=1".
	 */
	private static final String TARGET = "http://127.0.0.1:" + TestNode.TARGET_PORT;

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
	}

	/**
	 * Calls a tranAuthManager method with activateKey "k". The codes are single-quoted JSON:
	 * either a map from code to target URL or a list of codes. They are URL-encoded because they
	 * hold quotes, braces, colons and slashes.
	 */
	static String call(String method, String person, String codes) throws Exception {
		return TestNode.get("/rpc/tranAuthManager/" + method + "?activateKey=k&personId=" + person + "&urlServiceCodes="
				+ URLEncoder.encode(codes, "UTF-8")).body();
	}

	static String status(String body) {
		// Takes the five characters after "status":", which is enough because the refusal codes
		// checked here, such as 30004, are five digits long.
		return body.substring(body.indexOf("\"status\":\"") + 10, body.indexOf("\"status\":\"") + 15);
	}

	@Test
	public void forwardsToThePermittedUrlAndRefusesOtherwise() throws Exception {
		String person = "tr-" + TestNode.RUN;
		String code = "code-" + TestNode.RUN;
		// Grants two codes: this test's code, pointing at the target, and "plain" with an empty
		// URL, which the plain check below expects to reach /default/plain.
		call("addUserUrlServiceCodes", person, "{'" + code + "':'" + TARGET + "/t/" + code + "','plain':''}");

		assertEquals("GET /t/" + code + "?x=1", TestNode.get("/url/data/" + code + "?dranenexUserKey=" + person + "&x=1").body());
		assertEquals("POST /t/" + code + " a=b", TestNode.post("/url/data/" + code, "dranenexUserKey=" + person + "&a=b",
				"Content-Type", "application/x-www-form-urlencoded").body());
		assertEquals("GET /default/plain", TestNode.get("/url/data/plain?dranenexUserKey=" + person).body());

		// The refusals each have their own code: 30001 for a user key that is not known, and 30004
		// for a code the person was never granted.
		assertEquals("30001", status(TestNode.get("/url/data/" + code + "?dranenexUserKey=nobody").body()));
		assertEquals("30004", status(TestNode.get("/url/data/other?dranenexUserKey=" + person).body()));

		// Disabling gives 30005, enabling forwards again, and deleting gives 30004 and also
		// removes the user_url row.
		call("disableUserUrlServices", person, "['" + code + "']");
		assertEquals("30005", status(TestNode.get("/url/data/" + code + "?dranenexUserKey=" + person).body()));
		call("enableUserUrlServices", person, "['" + code + "']");
		assertEquals("GET /t/" + code, TestNode.get("/url/data/" + code + "?dranenexUserKey=" + person).body());
		call("deleteUserUrlServices", person, "['" + code + "']");
		assertEquals("30004", status(TestNode.get("/url/data/" + code + "?dranenexUserKey=" + person).body()));
		assertEquals(0L, ((Number) TestNode.jdbc("select count(*) from user_url where user_id = ? and service_code = ?", person, code)).longValue());
	}

	@Test
	public void refusesPastTheCallsOfAWindow() throws Exception {
		String person = "limit-" + TestNode.RUN;
		call("addUserUrlServiceCodes", person, "{'limited':'" + TARGET + "/l'}");
		// Allows two calls in a window of 60, so the third call in a row is refused with 40001.
		TranLocalLimitCallManager.putTimeCallMaxCount(60, 2);
		try {
			assertEquals("GET /l", TestNode.get("/url/data/limited?dranenexUserKey=" + person).body());
			assertEquals("GET /l", TestNode.get("/url/data/limited?dranenexUserKey=" + person).body());
			assertEquals("40001", status(TestNode.get("/url/data/limited?dranenexUserKey=" + person).body()));
		} finally {
			// Lifting the limit to Integer.MAX_VALUE in the finally block keeps the other tests
			// from being refused, even when an assertion here fails.
			TranLocalLimitCallManager.putTimeCallMaxCount(60, Integer.MAX_VALUE);
		}
	}

	@Test
	public void callStatisticsReachTheDatabase() throws Exception {
		String person = "mon-" + TestNode.RUN;
		String code = "mon-" + TestNode.RUN;
		call("addUserUrlServiceCodes", person, "{'" + code + "':'" + TARGET + "/m'}");
		TestNode.get("/url/data/" + code + "?dranenexUserKey=" + person);
		TestNode.get("/url/data/" + code + "?dranenexUserKey=" + person);
		// Polls once a second for up to 40000 ms, because the t_monitor_url row keyed
		// cluster1:getData:{code} may only appear later; if it never appears, count stays null and
		// the cast below fails.
		long end = System.currentTimeMillis() + 40000;
		Object count;
		while ((count = TestNode.jdbc("select call_count from t_monitor_url where id = ?", "cluster1:getData:" + code)) == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(1000);
		}
		// Two GET calls were made above, so call_count must be 2.
		assertEquals(2L, ((Number) count).longValue());
		assertTrue(((Number) TestNode.jdbc("select call_max_time from t_monitor_url where id = ?", "cluster1:getData:" + code)).intValue() >= 0);
	}
}
