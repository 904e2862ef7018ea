/*
 * Runs this node and the peer together and checks four things: a servlet hosted only on the peer
 * is reached through this node; a session made here is honoured there; permission changes reach
 * the peer's forwarding; and the call limit counts calls made on both nodes.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenex.http.TestNode.Reply;
import com.dranenex.http.transmit.TranLocalLimitCallManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterTest {

	private static final String PEER = "http://127.0.0.1:" + TestNode.PEER_PORT;

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
	}

	@Test
	public void routesToThePeerThatHostsTheServletAndSharesState() throws Exception {
		TestNode.startPeer();
		assertEquals("peer says ann", TestNode.get("/peer?name=ann").body());

		Reply first = TestNode.get("/hello?name=a");
		String sessionId = first.header("Set-Cookie").substring("JSESSIONID=".length()).split(";")[0];
		// The count of 2 shows the peer saw the visit made on this node, which left the session's
		// count at 1.
		assertEquals("hello a 2 " + sessionId, TestNode.get(PEER + "/hello?name=a", "Cookie", "JSESSIONID=" + sessionId).body());

		String person = "cl-" + TestNode.RUN;
		TransmitTest.call("addUserUrlServiceCodes", person, "{'cl':'http://127.0.0.1:" + TestNode.TARGET_PORT + "/cl'}");
		assertEquals("GET /cl", TestNode.get(PEER + "/url/data/cl?dranenexUserKey=" + person).body());
		TransmitTest.call("disableUserUrlServices", person, "['cl']");
		assertEquals("30005", TransmitTest.status(TestNode.get(PEER + "/url/data/cl?dranenexUserKey=" + person).body()));

		TestNode.stopPeer();
		long start = System.currentTimeMillis();
		Reply down = TestNode.get("/peer?name=ann");
		// A stopped peer must be answered within 10 s, well under send's 30 s read timeout, with
		// an error naming its port.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(down.body(), down.body().contains(Integer.toString(TestNode.PEER_PORT)));
	}

	@Test
	public void aCountThatReachesTheLimitOfALongWindowReachesThePeer() throws Exception {
		TestNode.startPeer();
		String person = "lim-" + TestNode.RUN;
		TransmitTest.call("addUserUrlServiceCodes", person, "{'lim':'http://127.0.0.1:" + TestNode.TARGET_PORT + "/lim'}");
		String url = "/url/data/lim?dranenexUserKey=" + person;
		TranLocalLimitCallManager.putTimeCallMaxCount(120, 2);
		try {
			assertEquals("GET /lim", TestNode.get(PEER + url).body());
			assertEquals("GET /lim", TestNode.get(url).body());
			assertEquals("GET /lim", TestNode.get(url).body());
			// One call on the peer and two here use up the limit of 2 in 120 s, so the fourth
			// call, on the peer, is refused with 40001.
			assertEquals("40001", TransmitTest.status(TestNode.get(PEER + url).body()));
		} finally {
			// Restores the limit in this JVM so later tests are not refused; the peer keeps the
			// limit its main set.
			TranLocalLimitCallManager.putTimeCallMaxCount(120, Integer.MAX_VALUE);
		}
	}
}
