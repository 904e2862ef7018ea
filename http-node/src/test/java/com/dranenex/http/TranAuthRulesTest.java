/*
 * Writes users and user_url rows for this run and reloads the permission caches. It then checks
 * validity dates, user status, the -99 cases, lookups during repeated reloads, and the call limit
 * under racing threads.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;

import com.dranenex.http.transmit.TranAuthManager;
import com.dranenex.http.transmit.TranLocalLimitCallManager;
import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.call.url.entity.UserUrl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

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
		// A start date far ahead and an end date long past give one row not yet valid and one no
		// longer valid; neither has a url.
		TestNode.jdbc(sql, WINDOW, "early", null, "2999-01-01 00:00:00", null, 0);
		TestNode.jdbc(sql, WINDOW, "late", null, null, "2000-01-01 00:00:00", 0);
		TestNode.jdbc(sql, WINDOW, "unlimited", "http://127.0.0.1:" + TestNode.TARGET_PORT + "/u", null, null, -99);
		// The rows are written after the node loaded its tables, so both caches are reloaded here.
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
		// OFF has no rows at all; its disabled status alone gives 30002.
		assertEquals("30002", status("early", OFF));
		// SUPER has no user_url row, yet its call is forwarded to the httpTransmitPath from
		// TestNode.start with the code appended, /default/any.
		assertEquals("GET /default/any", TestNode.get("/url/data/any?dranenexUserKey=" + SUPER).body());
	}

	@Test
	public void reloadKeepsPermissionsVisible() throws Exception {
		// Twenty reloads run while this thread keeps looking the permission up, and every lookup
		// must still find it in the middle of a reload.
		Thread reload = new Thread(() -> {
			for (int i = 0; i < 20; i++) {
				TranAuthManager.init();
			}
		});
		reload.start();
		while (reload.isAlive()) {
			assertEquals("unlimited", TranAuthManager.validateUserUrl(WINDOW, "unlimited").userUrl.id.serviceCode);
		}
	}

	@Test
	public void concurrentCallsPassNoMoreThanTheLimit() throws Exception {
		// User and UserUrl are built in memory and given straight to the limiter, with a per-run
		// name so no earlier count applies.
		User user = new User("race-" + TestNode.RUN, "t", "t", "t", "启用");
		UserUrl url = new UserUrl("race");
		AtomicInteger passed = new AtomicInteger();
		// The latch holds all four threads until each has started, so their calls overlap.
		CountDownLatch go = new CountDownLatch(1);
		Thread[] threads = new Thread[4];
		// 4 threads × 20000 calls make 80000 tries against a limit of 79996 in 60 s, so exactly 4
		// must be refused and no count may be lost.
		TranLocalLimitCallManager.putTimeCallMaxCount(60, 4 * 20000 - 4);
		try {
			for (int t = 0; t < threads.length; t++) {
				threads[t] = new Thread(() -> {
					try {
						go.await();
					} catch (InterruptedException e) {
						return;
					}
					for (int i = 0; i < 20000; i++) {
						try {
							TranLocalLimitCallManager.validateUserUrl(user, url);
							passed.incrementAndGet();
						} catch (CustomException e) {
							// past the limit
						}
					}
				});
				threads[t].start();
			}
			go.countDown();
			for (Thread thread : threads) {
				thread.join();
			}
			assertEquals(4 * 20000 - 4, passed.get());
		} finally {
			// Restored in finally so a failure does not leave the limit in place for later tests.
			TranLocalLimitCallManager.putTimeCallMaxCount(60, Integer.MAX_VALUE);
		}
	}

	@Test
	public void limitOfMinus99IsNotCounted() throws Exception {
		// With a limit of 1, three calls that all pass show that calls to the -99 row are left out
		// of the count.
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
