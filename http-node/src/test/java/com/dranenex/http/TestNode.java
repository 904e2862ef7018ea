/*
 * Shared setup for the node tests. start() writes the html files, keystore and settings, adds a
 * password user, and starts both an echo server used as the forward target and this node
 * in-process, once per JVM. startPeer() runs a second node as a child process from its own folder;
 * it polls this node, so start() must come first. Settings are the shipped properties files with
 * some keys changed. send() is the HTTP client all tests use, and jdbc() reaches the database
 * named in rpc-config.properties.
 */
package com.dranenex.http;

import com.dranenex.http.start.HttpNode;
import com.dranenex.http.transmit.TranLocalLimitCallManager;
import com.dranenex.http.utils.HttpUtils;
import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the node under test once per JVM, in the surefire working directory: its html folder,
 * settings (this node on PORT, the peer on PEER_PORT), a keystore for HTTPS, a user with a
 * password, and a target server that echoes what is forwarded to it.
 */
public final class TestNode {

	public static final int PORT = 16668;
	public static final int SSL_PORT = 16669;
	public static final int PEER_PORT = 16670;
	public static final int TARGET_PORT = 16690;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	/**
	 * Current time in base 36, e.g. 1000 ms gives "rs"; it keeps names of users, tables and codes
	 * apart between runs on a database that is kept.
	 */
	public static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	public static final String PASSWORD_USER = "pw-user-" + RUN;
	/**
	 * PASSWORD is stored for PASSWORD_USER in t_user, and the encrypted table query uses it as its
	 * key.
	 */
	public static final String PASSWORD = "secret-" + RUN;

	private static boolean started;

	/**
	 * The running peer process, null until startPeer runs.
	 */
	private static Process peer;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		File dir = new File("").getAbsoluteFile();
		write(new File(dir, "html/index.html"), "<h1>index</h1>");
		write(new File(dir, "html/nocache.html"), "<p>fresh</p>");
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			big.append("body { color: red; }\n");
		}
		write(new File(dir, "html/css/big.css"), big.toString());
		File keystore = new File(dir, "local.jks");
		// keytool refuses an alias that already exists, so any old keystore is removed before the
		// new pair is made.
		keystore.delete();
		run(dir, new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "local",
				"-keyalg", "RSA", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit",
				"-dname", "CN=localhost", "-validity", "30", "-noprompt");
		// Besides the port: HTTPS on SSL_PORT with that keystore, the no-cache list, the ignored
		// prefix, and /default/ on the echo server as the forward target.
		writeConfig(dir, PORT, "isHttpsStart=true", "httpsPort=" + SSL_PORT, "sslKeyPath=local.jks", "sslKey=changeit",
				"noCacheStaticResource=nocache.html", "httpIngore=/ignored/",
				"httpTransmitPath=http://127.0.0.1:" + TARGET_PORT + "/default/");
		writeRpcConfig(dir, PORT, "com.dranenex.http.testapp.HelloServlet,com.dranenex.http.testapp.GuardFilter");
		// The key column holds the encoded user id, written the same way as user() in
		// TranAuthRulesTest.
		jdbc("replace into t_user (id, person_id, user_key, password, status) values (?, ?, ?, ?, '启用')",
				PASSWORD_USER, PASSWORD_USER, RpcEncryptionUtils.enc(PASSWORD_USER), PASSWORD);
		// The echo server and the settings exist before the node starts, and started turns true
		// only after HttpNode.start returns.
		startTarget();
		HttpNode.start();
		started = true;
	}

	/**
	 * The peer node on PEER_PORT, started when not running: it hosts PeerServlet and HelloServlet,
	 * serves no static files, answers table queries through the convertor and limits calls as main sets. Answers once this node routes to it.
	 */
	public static synchronized void startPeer() throws Exception {
		if (peer != null && peer.isAlive()) {
			return;
		}
		// The peer's folder sits beside the working directory, so its settings do not overwrite
		// this node's.
		File dir = new File(new File("").getAbsoluteFile().getParentFile(), "node-peer");
		writeConfig(dir, PEER_PORT, "httpTableQueryServiceConvertor=com.dranenex.http.convertor.HttpTableQueryServiceConvertor",
				"staticResourceType=", "httpServlets=hello");
		writeRpcConfig(dir, PEER_PORT, "com.dranenex.http.testapp.PeerServlet,com.dranenex.http.testapp.HelloServlet");
		peer = startNode(dir, TestNode.class.getName());
		// The hook kills the peer if the test JVM exits while it still runs.
		Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
		long end = System.currentTimeMillis() + 90000;
		// Asks through this node, so the loop ends only once this node routes /peer to the peer;
		// until then another text comes back and the request is repeated every 500 ms.
		while (!get("/peer?name=ready").body().equals("peer says ready")) {
			if (System.currentTimeMillis() > end || !peer.isAlive()) {
				throw new IllegalStateException("the peer node did not start: see " + dir + "/node.log");
			}
			Thread.sleep(500);
		}
	}

	/**
	 * The peer's start, as an embedding program starts a node: at most 2 calls in 120 s.
	 */
	public static void main(String[] args) throws Exception {
		TranLocalLimitCallManager.putTimeCallMaxCount(120, 2);
		HttpNode.start();
	}

	public static synchronized void stopPeer() throws InterruptedException {
		// Needs an earlier startPeer, since peer is null before it; waiting lets isAlive turn
		// false, so the next startPeer starts a new process.
		peer.destroy();
		peer.waitFor(30, TimeUnit.SECONDS);
	}

	/**
	 * The shipped http-config.properties with the port and the given key=value lines changed.
	 */
	public static void writeConfig(File dir, int port, String... changes) throws IOException {
		Properties properties = load("http-config.properties");
		properties.setProperty("httpPort", Integer.toString(port));
		set(properties, changes);
		store(properties, new File(dir, "http-config.properties"));
	}

	public static void writeRpcConfig(File dir, int port, String testServices) throws IOException {
		Properties properties = load("rpc-config.properties");
		properties.setProperty("nodeAddress", "127.0.0.1:" + port);
		properties.setProperty("clusterServers", "127.0.0.1:" + PORT + ",127.0.0.1:" + PEER_PORT);
		// Test servlets and filters are put before the shipped services list.
		properties.setProperty("services", testServices + "," + properties.getProperty("services"));
		store(properties, new File(dir, "rpc-config.properties"));
	}

	private static Properties load(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = TestNode.class.getClassLoader().getResourceAsStream(name)) {
			properties.load(in);
		}
		return properties;
	}

	private static void set(Properties properties, String... changes) {
		for (String change : changes) {
			// Splits at the first '=', so a value may contain '=' or be empty, as in
			// "staticResourceType="; a change without '=' throws.
			properties.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
		}
	}

	private static void store(Properties properties, File file) throws IOException {
		// mkdirs creates the folder of a new node, such as node-peer, on first use.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts a node by the main class (java, with this JVM's class path) in the folder; its output
	 * goes to node.log there.
	 */
	public static Process startNode(File dir, String mainClass) throws IOException {
		// The child gets this JVM's class path, so it runs the same classes; its working directory
		// is dir, where writeConfig and writeRpcConfig put its settings.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), mainClass).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "node.log")).start();
	}

	private static void run(File dir, String... command) throws Exception {
		// inheritIO shows keytool's output with the test output; the wait is capped at 60 s.
		Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
		process.waitFor(60, TimeUnit.SECONDS);
	}

	/**
	 * One statement with its values as parameters, on the database of rpc-config.properties: a
	 * query answers the first column of its first row (null for none), an update its count.
	 */
	public static Object jdbc(String sql, Object... values) throws Exception {
		Properties rpc = load("rpc-config.properties");
		try (Connection connection = DriverManager.getConnection(rpc.getProperty("jdbcUrl"), rpc.getProperty("jdbcUser"),
				rpc.getProperty("jdbcPassword")); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters count from 1, so values[0] binds the first '?'.
				statement.setObject(i + 1, values[i]);
			}
			if (!statement.execute()) {
				return statement.getUpdateCount();
			}
			ResultSet rs = statement.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static void startTarget() throws IOException {
		// Backlog 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", TARGET_PORT), 0);
		server.createContext("/", exchange -> {
			byte[] body = HttpUtils.readAll(exchange.getRequestBody());
			// The echo is "METHOD URI BODY" trimmed, so a GET to /cl with no body answers "GET
			// /cl", the text the forwarding tests compare.
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(body, StandardCharsets.UTF_8)).trim().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	public static Reply get(String url, String... headers) throws IOException {
		return send("GET", url, null, headers);
	}

	public static Reply post(String url, String body, String... headers) throws IOException {
		return send("POST", url, body, headers);
	}

	/**
	 * headers: name, value, name, value...; a url without scheme is taken on this node.
	 */
	public static Reply send(String method, String url, String body, String... headers) throws IOException {
		// A url starting with "http", https included, is used as is; "/index.html" becomes BASE +
		// "/index.html".
		HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : BASE + url)
				.openConnection();
		if (connection instanceof HttpsURLConnection) {
			trustAll((HttpsURLConnection) connection);
		}
		// Redirects are not followed, so tests see the 302 and its Location.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod(method);
		// headers must come in name-value pairs; an odd count throws at the last name.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// For status 400 and above getInputStream throws, so the error stream is read instead; a
		// null error stream gives an empty body through readAll.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new Reply(status, connection, HttpUtils.readAll(in));
	}

	private static void trustAll(HttpsURLConnection connection) {
		try {
			javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
			// Accepts every certificate and host name, so the self-signed CN=localhost certificate
			// is taken for 127.0.0.1.
			context.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
				public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) {
				}

				public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) {
				}

				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return new java.security.cert.X509Certificate[0];
				}
			} }, null);
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Status and raw bytes of one answer; header() reads from the connection, whose body has
	 * already been read.
	 */
	public static final class Reply {
		public final int status;
		public final byte[] bytes;
		private final HttpURLConnection connection;

		Reply(int status, HttpURLConnection connection, byte[] bytes) {
			this.status = status;
			this.connection = connection;
			this.bytes = bytes;
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		public String body() {
			// Always decodes as UTF-8; tests that expect another charset read bytes directly.
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}
}
