/*
 * Calls the tranAuthManager service over the node's /rpc path in two ways and checks the rows it
 * writes: as plain GET requests whose query names the method's parameters, and through the client
 * proxy from HttpclientUtils.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.http.utils.HttpclientUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.base.manager.ITranAuthManager;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class RpcTest {

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
	}

	@Test
	public void getCallsTheServiceMethodWithNamedParameters() throws Exception {
		String person = "rpc-" + TestNode.RUN;
		String reply = TestNode.get("/rpc/tranAuthManager/addUserUrlServiceCodes?activateKey=k&personId=" + person
				+ "&urlServiceCodes=%7B%22c1%22%3A%22http%3A%2F%2Fexample.org%2F%22%7D").body();
		assertEquals("{\"status\":\"10000\",\"error\":null,\"result\":true}", reply);
		assertEquals("http://example.org/",
				TestNode.jdbc("select url from user_url where user_id = ? and service_code = 'c1'", person));
	}

	@Test
	public void unknownMethodOrServiceAnswersAnError() throws Exception {
		assertTrue(TestNode.get("/rpc/tranAuthManager/noSuchMethod?a=1").body().startsWith("{\"status\":\"90002\""));
		assertTrue(TestNode.get("/rpc/noSuchService/m").body().startsWith("{\"status\":\"90002\""));
	}

	@Test
	public void clientProxyCallsTheNodeWithSerializedArguments() throws Exception {
		ITranAuthManager manager = HttpclientUtils.getHttpImpletion(TestNode.BASE, ITranAuthManager.class, "java");
		String person = "client-" + TestNode.RUN;
		assertTrue(manager.addUserUrlServiceCodes("k", person, Collections.singletonMap("c2", "http://example.org/2")));
		assertTrue(manager.disableUserUrlServices("k", person, Collections.singletonList("c2")));
		// Disabling keeps the row and only changes its status column.
		assertEquals("禁用", TestNode.jdbc("select status from user_url where user_id = ? and service_code = 'c2'", person));
		// A refused call reaches the proxy's caller as a CustomException keyed by the reply
		// status, 30001 for a person unknown to the node.
		try {
			manager.deleteUserUrlServices("k", "nobody-" + TestNode.RUN, Collections.singletonList("c2"));
			fail("an unknown person must be refused");
		} catch (CustomException e) {
			assertEquals("30001", e.getKey());
		}
	}
}
