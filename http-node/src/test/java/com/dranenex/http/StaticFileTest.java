/*
 * Checks the static files that TestNode writes into the html folder: ETag revalidation, HTTPS,
 * gzip of a large file, the no-cache list, 404s and the ignored prefix.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenex.http.TestNode.Reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StaticFileTest {

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
	}

	@Test
	public void servesFileThenNotModifiedForItsETag() throws Exception {
		Reply reply = TestNode.get("/index.html");
		assertEquals(200, reply.status);
		assertEquals("<h1>index</h1>", reply.body());
		assertTrue(reply.header("Cache-Control").contains("max-age"));
		Reply again = TestNode.get("/index.html", "If-None-Match", reply.header("ETag"));
		assertEquals(304, again.status);
		assertEquals(0, again.bytes.length);
	}

	@Test
	public void servesOverHttps() throws Exception {
		// The certificate comes from the keystore that keytool makes in TestNode.start; it is
		// accepted because send trusts any certificate.
		assertEquals("<h1>index</h1>", TestNode.get("https://127.0.0.1:" + TestNode.SSL_PORT + "/index.html").body());
	}

	@Test
	public void largeFileIsGzipped() throws Exception {
		Reply reply = TestNode.get("/css/big.css", "Accept", "*/*");
		assertEquals("gzip", reply.header("Content-Encoding"));
		assertEquals("text/css", reply.header("Content-Type"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(reply.bytes))) {
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		// The file holds 200 lines of 21 characters each, so the unzipped body must be 4200 bytes.
		assertEquals(200 * "body { color: red; }\n".length(), out.size());
	}

	@Test
	public void noCacheListAndMissingFileAndIgnoredUrl() throws Exception {
		Reply fresh = TestNode.get("/nocache.html");
		assertEquals("no-cache", fresh.header("Cache-Control"));
		assertNull(TestNode.get("/index.html").header("Pragma"));

		Reply missing = TestNode.get("/nothing/here.html");
		assertEquals(404, missing.status);
		assertTrue(missing.body().contains("/nothing/here.html"));

		Reply ignored = TestNode.get("/ignored/anything");
		// Paths under httpIngore=/ignored/ answer 200 with an empty body, whatever follows the
		// prefix.
		assertEquals(200, ignored.status);
		assertEquals(0, ignored.bytes.length);
	}
}
