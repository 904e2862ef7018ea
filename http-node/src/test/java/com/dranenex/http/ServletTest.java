/*
 * Checks the servlet layer with the test app's servlets and filter: sessions kept by cookie, the
 * writer's charset, removal of upload temp files, dispatch by operId, filters that answer alone,
 * forwards and CORS headers.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenex.http.TestNode.Reply;

import java.io.File;
import java.io.FilenameFilter;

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
		// The id runs from just after "JSESSIONID=" to the first semicolon; the body ends with the
		// session's visit count and this id.
		String sessionId = cookie.substring("JSESSIONID=".length()).split(";")[0];
		assertEquals("hello ann 1 " + sessionId, first.body());

		Reply second = TestNode.get("/hello?name=ann", "Cookie", "JSESSIONID=" + sessionId);
		assertNull(second.header("Set-Cookie"));
		assertEquals("hello ann 2 " + sessionId, second.body());

		// An id the node never issued is not adopted: a new id is set and the count starts again
		// at 1.
		Reply unknown = TestNode.get("/hello?name=ann", "Cookie", "JSESSIONID=never-issued");
		String newId = unknown.header("Set-Cookie").substring("JSESSIONID=".length()).split(";")[0];
		assertNotEquals("never-issued", newId);
		assertEquals("hello ann 1 " + newId, unknown.body());
	}

	@Test
	public void writerTextIsEncodedInTheCharsetOfTheContentType() throws Exception {
		Reply reply = TestNode.get("/hello?operId=gbk");
		assertEquals("text/plain; charset=GBK", reply.header("Content-Type"));
		// The raw bytes are decoded as GBK, since Reply.body() would read them as UTF-8.
		assertEquals("你好", new String(reply.bytes, "GBK"));
	}

	@Test
	public void uploadedFileIsRemovedOnceAnswered() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		FilenameFilter uploads = (dir, name) -> name.startsWith("FUp_");
		// Upload files are counted first, so FUp_ files already in the temp folder from other runs
		// do not fail the check.
		int before = tmp.list(uploads).length;
		StringBuilder body = new StringBuilder("--b1\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\n\r\n");
		for (int i = 0; i < 20000; i++) {
			body.append('x');
		}
		body.append("\r\n--b1--\r\n");
		TestNode.post("/hello", body.toString(), "Content-Type", "multipart/form-data; boundary=b1");
		// Removal is polled every 100 ms for up to 5 s after the reply arrives, rather than
		// checked once.
		long end = System.currentTimeMillis() + 5000;
		while (tmp.list(uploads).length > before && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(before, tmp.list(uploads).length);
	}

	@Test
	public void operIdCallsTheNamedMethodWithThePathIds() throws Exception {
		// Without path ids both print as null; the path /st/hello/svc/m1 supplies svc and m1.
		assertEquals("info null/null", TestNode.get("/hello?operId=info").body());
		assertEquals("info svc/m1", TestNode.get("/st/hello/svc/m1?operId=info").body());
	}

	@Test
	public void filterThatStopsTheChainAnswersByItself() throws Exception {
		Reply reply = TestNode.get("/hello?deny=1");
		// The 302 is visible because TestNode.send does not follow redirects.
		assertEquals(302, reply.status);
		assertEquals("/login.html", reply.header("Location"));
	}

	@Test
	public void forwardServesTheDispatchedUrl() throws Exception {
		Reply reply = TestNode.get("/hello?operId=toIndex");
		assertEquals(200, reply.status);
		assertEquals("<h1>index</h1>", reply.body());
		// toInfo forwards within the node, and the forwarded request carries viaDispatch as its
		// second id; the same request on the peer checks forwarding there too.
		assertEquals("info s/viaDispatch", TestNode.get("/hello?operId=toInfo&operServiceId=s").body());
		TestNode.startPeer();
		assertEquals("info s/viaDispatch", TestNode.get("http://127.0.0.1:" + TestNode.PEER_PORT + "/hello?operId=toInfo&operServiceId=s").body());
	}

	@Test
	public void servletAnswersCarryCorsHeaders() throws Exception {
		assertTrue(TestNode.get("/hello?operId=info").header("Access-Control-Allow-Origin").equals("*"));
	}
}
