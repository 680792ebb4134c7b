package com.velradex.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Test support: a registry database of its own on the local MariaDB, an app root in a temporary
 * folder made from the shipped approot/, a server started behind the licence (the licence
 * properties are set here, in test code only), and a client that speaks the socket protocol.
 */
public class TestRegistry {

	public static final String HOST_URL = "jdbc:mariadb://127.0.0.1:3306/";

	public final String dbName;
	public final File appRoot;
	public igcServer server;
	/** The listener port written into the app root's config.igc (free when it was written). */
	public int port;

	private TestRegistry(String dbName, File appRoot) {
		this.dbName = dbName;
		this.appRoot = appRoot;
	}

	/** A new database loaded from the given SQL resource and an app root pointing IGCBASE at it. */
	public static TestRegistry create(String schemaResource) throws Exception {
		String name = "igctest_" + Long.toHexString(System.nanoTime());
		rootSql("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
		TestRegistry reg = new TestRegistry(name, Files.createTempDirectory("approot").toFile());
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			for (String sql : statements(schemaResource))
				st.execute(sql);
		}
		reg.writeAppRoot();
		return reg;
	}

	private static java.util.List<String> statements(String resource) throws Exception {
		java.util.List<String> list = new java.util.ArrayList<String>();
		try (InputStream in = TestRegistry.class.getResourceAsStream(resource)) {
			StringBuilder sb = new StringBuilder();
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.trim().startsWith("--"))
					continue;
				sb.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String sql = sb.toString().trim();
					list.add(sql.substring(0, sql.length() - 1));
					sb.setLength(0);
				}
			}
		}
		return list;
	}

	private void writeAppRoot() throws Exception {
		Path shipped = Paths.get("approot");
		Path root = appRoot.toPath();
		try (java.util.stream.Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = root.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// loadEnvironment wants the file to exist; it stays empty, and the licence that tests run
		// behind is the properties they set on the server
		Files.write(root.resolve("license.dat"), new byte[0]);
		Path config = root.resolve("config/config.igc");
		String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		json = json.replace(HOST_URL + "IGCBASE", HOST_URL + dbName);
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		json = json.replace("\"port\": \"4502\"", "\"port\": \"" + port + "\"");
		Files.write(config, json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts a GreenMail SMTP server on loopback and adds an enabled email configuration that
	 * sends to it; returns the mail server.
	 */
	public GreenMail startMail() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
		Path config = appRoot.toPath().resolve("config/config.igc");
		String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		json = json.replace("\"database\": {", "\"email\": {\"enabled\": true, \"useauth\": false, \"hostname\": \"127.0.0.1\", \"port\": \""
				+ mail.getSmtp().getPort() + "\", \"protocol\": \"smtp\", \"authuser\": \"admin@localhost\", \"password\": \"x\"},\n    \"database\": {");
		Files.write(config, json.getBytes(StandardCharsets.UTF_8));
		return mail;
	}

	public Connection connect() throws Exception {
		return DriverManager.getConnection(HOST_URL + dbName, "root", "");
	}

	/** The first column of the first row the query gives on the test database, or null. */
	public String one(String query, Object... args) throws Exception {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Licence properties a test grants: valid until the given yyyyMMdd, any host, no user cap. */
	public static Properties licence(String expireDate) {
		Properties p = new Properties();
		p.put("EDITION_INFO", "L3");
		p.put("EXPIRE-DATE", expireDate);
		p.put("CLIENT-ACCEPT", "*.*.*.*");
		p.put("CLIENT-USER-LIMIT", "0");
		return p;
	}

	/** Loads the environment and the registry as Running() does, behind the given licence. */
	public igcServer start(Properties licence) throws Exception {
		server = new igcServer();
		server.appRoot = appRoot.getAbsolutePath() + "/";
		if (!server.loadEnvironment(false))
			throw new IllegalStateException("environment did not load");
		server.licenseProps = licence;
		server.edition = licence.getProperty("EDITION_INFO");
		server.initDatabases();
		return server;
	}

	/** Runs the server's own listener loop on a free local port; returns the port. */
	public int listen() throws Exception {
		final ServerSocket socket = new ServerSocket(0);
		final igcServer s = server; // the server started last, even if start() runs again
		Thread t = new Thread(() -> s.listen(socket), "listener-" + dbName);
		t.setDaemon(true);
		t.start();
		return socket.getLocalPort();
	}

	private static byte[] field(String text, int length) {
		byte[] b = new byte[length];
		byte[] s = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(s, 0, b, 0, Math.min(length, s.length));
		return b;
	}

	/** Sends one request in the socket protocol and returns the inflated XML answer. */
	public static String request(int port, int code, String user, String doc1, String doc2) throws Exception {
		try (Socket so = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(so.getOutputStream());
			out.write(0);
			out.write(field(user, 128));
			out.write(field("", 128));
			out.write(field("L" + code + "C", 10));
			byte[] a = doc1.getBytes(StandardCharsets.UTF_8);
			out.writeInt(a.length);
			out.write(a);
			byte[] b = doc2.getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
			return readAnswer(so.getInputStream());
		}
	}

	/** The answer as the client reads it: all bytes to the end, an 8-byte header, then deflate. */
	public static String readAnswer(InputStream in) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		in.transferTo(all);
		byte[] bytes = all.toByteArray();
		long length = java.nio.ByteBuffer.wrap(bytes, 0, 8).getLong();
		if (length != bytes.length - 8)
			throw new IllegalStateException("header says " + length + ", body has " + (bytes.length - 8));
		return new String(new InflaterInputStream(new ByteArrayInputStream(bytes, 8, bytes.length - 8)).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	/** Adds a tenant and an active user of it; returns the tenant id. */
	public String addUser(String tenant, String userId) throws Exception {
		String mtu = "0000000a-00000001";
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("INSERT INTO igcmts (mtu, mtname, mdate, pstatus) VALUES ('" + mtu + "', '" + tenant + "', 0, 1)");
			st.execute("INSERT INTO igcusers (iuid, gid, userid, uname, upasswd, email, active, mdate, mts) VALUES "
					+ "('0000000b-00000001', NULL, '" + userId + "', 'Test User', '', 'user@localhost', 1, 0, '" + mtu + "')");
		}
		return mtu;
	}

	public void drop() throws Exception {
		rootSql("DROP DATABASE IF EXISTS " + dbName);
		deleteTree(appRoot);
	}

	/** Runs the statements as root on the database server, with no database selected. */
	public static void rootSql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(HOST_URL, "root", "");
				Statement st = c.createStatement()) {
			for (String sql : statements)
				st.execute(sql);
		}
	}

	/** Deletes the folder and everything in it. */
	public static void deleteTree(File root) throws Exception {
		try (java.util.stream.Stream<Path> files = Files.walk(root.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
