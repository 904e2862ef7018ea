/*
 * Sends table queries, inserts and updates over HTTP against a three-row table made for this run,
 * including the encrypted form keyed by a user's password and the convertor the peer is set up
 * with.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranenex.encryption.AESEncryption;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableServiceTest {

	/**
	 * The RUN suffix gives each run its own table, so rows left in the shared database by earlier
	 * runs stay out of the answers.
	 */
	private static final String TABLE = "t_http_test_" + TestNode.RUN;

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start();
		TestNode.jdbc("create table " + TABLE + " (id int primary key, name varchar(32), age int)");
		TestNode.jdbc("insert into " + TABLE + " values (1, 'ann', 30), (2, 'bob', 20), (3, 'cid', 10)");
	}

	@Test
	public void queryAnswersThePageAndTheTotal() throws Exception {
		String reply = TestNode.post("/service/data/" + TABLE,
				"{'first':1,'pageSize':1,'selects':['name'],'orderMap':{'age':'desc'}}").body();
		assertEquals("{\"status\":\"10000\",\"error\":null,\"result\":{\"total\":3,\"datas\":[{\"name\":\"bob\"}]}}", reply);
	}

	@Test
	public void insertThenUpdateShowInTheQuery() throws Exception {
		assertEquals("{\"status\":\"10000\",\"error\":null,\"result\":1}", TestNode.post("/insert/data/" + TABLE,
				"{'insertList':[{'id':10,'name':'new','age':1}]}").body());
		assertEquals("{\"status\":\"10000\",\"error\":null,\"result\":1}", TestNode.post("/update/data/" + TABLE,
				"{'updateDataMap':{'age':2},'whereMap':{'id':'10'}}").body());
		assertTrue(TestNode.post("/service/data/" + TABLE, "{'whereMap':{'name':'new'}}").body()
				.contains("\"datas\":[{\"id\":10,\"name\":\"new\",\"age\":2}]"));
	}

	@Test
	public void bodyThatIsNotJsonAnswersTheServiceError() throws Exception {
		assertTrue(TestNode.post("/service/data/" + TABLE, "not json").body().startsWith("{\"status\":\"80003\""));
		assertTrue(TestNode.post("/update/data/" + TABLE, "").body().startsWith("{\"status\":\"80003\""));
	}

	@Test
	public void encryptedQueryAnswersWithThePasswordOfTheUser() throws Exception {
		AESEncryption aes = new AESEncryption();
		// sign is the query AES-encrypted with the user's password; the reply comes back encrypted
		// with the same password and is decrypted here before the comparison.
		String sign = aes.encryptStr("{'whereMap':{'id':'1'},'selects':['name']}", TestNode.PASSWORD);
		String reply = TestNode.post("/encrypt/data/" + TABLE, "userKey=" + TestNode.PASSWORD_USER + "&sign=" + sign).body();
		assertEquals("{\"status\":\"10000\",\"error\":null,\"result\":{\"total\":1,\"datas\":[{\"name\":\"ann\"}]}}",
				aes.decryptStr(reply, TestNode.PASSWORD));

		String wrong = aes.encryptStr("{'selects':['name']}", "not-the-password");
		// Each refusal is matched by part of its text: a sign made with another password, an empty
		// body, and a user key with no user behind it (30001).
		assertTrue(TestNode.post("/encrypt/data/" + TABLE, "userKey=" + TestNode.PASSWORD_USER + "&sign=" + wrong).body()
				.contains("秘钥不正确"));
		assertTrue(TestNode.post("/encrypt/data/" + TABLE, "").body().contains("参数为空"));
		assertTrue(TestNode.post("/encrypt/data/" + TABLE, "userKey=nobody&sign=" + sign).body().contains("\"30001\""));
	}

	@Test
	public void convertorReadsItsFieldNames() throws Exception {
		TestNode.startPeer();
		String reply = TestNode.post("http://127.0.0.1:" + TestNode.PEER_PORT + "/service/data/" + TABLE,
				"{'isAnd':false,'whereMap':{'id':1,'name':'bob'},'selects':['id'],'orderMap':{'id':'asc'}}").body();
		// isAnd false joins the conditions with or: id 1 matches ann and name bob matches bob, so
		// total is 2, in id order.
		assertTrue(reply, reply.contains("\"result\":{\"total\":2,\"datas\":[{\"id\":1},{\"id\":2}]}"));
		assertFalse(TestNode.post("http://127.0.0.1:" + TestNode.PEER_PORT + "/service/data/" + TABLE, "x").body()
				.contains("result"));
	}
}
