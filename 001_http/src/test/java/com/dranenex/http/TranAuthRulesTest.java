package com.dranenex.http;

import static org.junit.Assert.assertEquals;

import com.dranenex.http.transmit.TranAuthManager;
import com.dranenex.http.transmit.TranLocalLimitCallManager;
import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.dranenex.rpc.auth.AuthManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a permission as the node reads them from its tables at start.
 */
public class TranAuthRulesTest {

	private static final String WINDOW = "win-" + TestNode.RUN;
	private static final String SUPER = "sup-" + TestNode.RUN;
	private static final String OFF = "off-" + TestNode.RUN;

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
		user(WINDOW, "启用", 0);
		user(SUPER, "启用", -99);
		user(OFF, "禁用", 0);
		String sql = "insert into user_url (user_id, service_code, url, status, start_date, end_date, limit_) values (?, ?, ?, '启用', ?, ?, ?)";
		TestNode.jdbc(sql, WINDOW, "early", null, "2999-01-01 00:00:00", null, 0);
		TestNode.jdbc(sql, WINDOW, "late", null, null, "2000-01-01 00:00:00", 0);
		TestNode.jdbc(sql, WINDOW, "unlimited", "http://127.0.0.1:" + TestNode.TARGET_PORT + "/u", null, null, -99);
		AuthManager.load();
		TranAuthManager.init();
	}

	private static void user(String id, String status, int auth) throws Exception {
		TestNode.jdbc("insert into t_user (id, person_id, user_key, status, auth) values (?, ?, ?, ?, ?)", id, id,
				RpcEncryptionUtils.enc(id), status, auth);
	}

	private static String status(String code, String user) throws Exception {
		return TransmitTest.status(TestNode.get("/url/data/" + code + "?dranenexUserKey=" + user).body());
	}

	@Test
	public void validityWindowAndUserStatusAreEnforced() throws Exception {
		assertEquals("30006", status("early", WINDOW));
		assertEquals("30007", status("late", WINDOW));
		assertEquals("30002", status("early", OFF));
		assertEquals("GET /default/any", TestNode.get("/url/data/any?dranenexUserKey=" + SUPER).body());
	}

	@Test
	public void limitOfMinus99IsNotCounted() throws Exception {
		TranLocalLimitCallManager.putTimeCallMaxCount(60, 1);
		try {
			for (int i = 0; i < 3; i++) {
				assertEquals("GET /u", TestNode.get("/url/data/unlimited?dranenexUserKey=" + WINDOW).body());
			}
		} finally {
			TranLocalLimitCallManager.putTimeCallMaxCount(60, Integer.MAX_VALUE);
		}
	}
}
