package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenex.http.TestNode.Reply;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServletTest {

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
	}

	@Test
	public void serviceKeepsTheSessionOfItsCookie() throws Exception {
		Reply first = TestNode.get("/hello?name=ann");
		String cookie = first.header("Set-Cookie");
		assertNotNull(cookie);
		String sessionId = cookie.substring("JSESSIONID=".length()).split(";")[0];
		assertEquals("hello ann 1 " + sessionId, first.body());

		Reply second = TestNode.get("/hello?name=ann", "Cookie", "JSESSIONID=" + sessionId);
		assertNull(second.header("Set-Cookie"));
		assertEquals("hello ann 2 " + sessionId, second.body());
	}

	@Test
	public void operIdCallsTheNamedMethodWithThePathIds() throws Exception {
		assertEquals("info null/null", TestNode.get("/hello?operId=info").body());
		assertEquals("info svc/m1", TestNode.get("/st/hello/svc/m1?operId=info").body());
	}

	@Test
	public void filterThatStopsTheChainAnswersByItself() throws Exception {
		Reply reply = TestNode.get("/hello?deny=1");
		assertEquals(302, reply.status);
		assertEquals("/login.html", reply.header("Location"));
	}

	@Test
	public void forwardServesTheDispatchedUrl() throws Exception {
		Reply reply = TestNode.get("/hello?operId=toIndex");
		assertEquals(200, reply.status);
		assertEquals("<h1>index</h1>", reply.body());
		assertEquals("info s/viaDispatch", TestNode.get("/hello?operId=toInfo&operServiceId=s").body());
	}

	@Test
	public void servletAnswersCarryCorsHeaders() throws Exception {
		assertTrue(TestNode.get("/hello?operId=info").header("Access-Control-Allow-Origin").equals("*"));
	}
}
