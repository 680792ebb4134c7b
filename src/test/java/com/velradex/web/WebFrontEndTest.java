/*
 * Runs the web front end inside Jetty on a loopback port over a registry built from a schema
 * script, and drives it with form-encoded POSTs from one cookie-keeping client. Setup must finish
 * first: it creates the registry and user alice, starts Jetty, takes the server object from the
 * servlet context and gives it a licence so requests are accepted. All tests share that static
 * server and registry. The licence test swaps the server's licence and restores it, and the
 * password test rewrites alice's stored row.
 */
package com.velradex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.UserContext;
import com.velradex.net.RequestHandler;
import com.velradex.rpc.TestRegistry;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;

/** The web front end in Jetty: requests over HTTP with a session, behind the licence. */
public class WebFrontEndTest {

	private static TestRegistry reg;
	private static Server jetty;
	/**
	 * Taken from the servlet context, so tests change the licence the running servlet checks
	 * without restarting Jetty.
	 */
	private static igcServer server;
	/**
	 * Built after start, because the real port is only known once Jetty has bound.
	 */
	private static String url;
	/** One client with a cookie store: one HTTP session for all requests. */
	private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void startInJetty() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		reg.addUser("tenant1", "alice");
		// Port 0 makes the OS choose a free port, so parallel runs don't collide.
		jetty = WebMain.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), reg.appRoot.getAbsolutePath() + "/");
		server = (igcServer) ((ServletContextHandler) jetty.getHandler()).getServletContext().getAttribute(IgcServlet.SERVER_ATTRIBUTE);
		server.licenseProps = TestRegistry.licence("99991231");
		// The only connector's local port is the one the OS picked for the port 0 requested above.
		url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + WebMain.PATH;
	}

	@AfterClass
	public static void stop() throws Exception {
		// Jetty stops before the registry is dropped, so no late request runs against removed
		// data.
		jetty.stop();
		reg.drop();
	}

	/**
	 * Takes alternating name/value pairs, e.g. post("action", "publickey") gives the body
	 * "action=publickey". Only values are URL-encoded, and an odd count throws on params[i + 1].
	 */
	private static HttpResponse<byte[]> post(String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A request as on the socket; the answer in the socket's compressed form, inflated. */
	private static String request(int code, String doc1, String doc2) throws Exception {
		HttpResponse<byte[]> response = post("user", "alice", "code", Integer.toString(code), "doc1", doc1, "doc2", doc2);
		assertEquals(200, response.statusCode());
		// The body is the socket answer's compressed bytes; readAnswer returns it as text.
		return TestRegistry.readAnswer(new ByteArrayInputStream(response.body()));
	}

	@Test
	public void contentRequestAnswers() throws Exception {
		String time = request(RequestHandler.REQUEST_CONTENT, "<smsg><info option='servertime'/></smsg>", "<smsg><item/></smsg>");
		// Any 14-digit servertime passes, so the test doesn't depend on the clock.
		assertTrue(time, time.matches("<smsg><item servertime='\\d{14}'/></smsg>"));
	}

	@Test
	public void withoutLicenceEveryRequestIsRefused() throws Exception {
		// Saved so the finally block restores it and later tests still run under a licence.
		java.util.Properties licence = server.licenseProps;
		try {
			// With no licence at all the answer carries errorcode 103.
			server.licenseProps = null;
			String answer = request(RequestHandler.REQUEST_CONTENT, "<smsg><info option='servertime'/></smsg>", "<smsg><item/></smsg>");
			assertTrue(answer, answer.startsWith("<smsg errorcode='103'"));
			// A licence built from "20000101" is present but still refused, this time with
			// errorcode 101.
			server.licenseProps = TestRegistry.licence("20000101");
			answer = request(RequestHandler.REQUEST_CONTENT, "<smsg><info option='servertime'/></smsg>", "<smsg><item/></smsg>");
			assertTrue(answer, answer.startsWith("<smsg errorcode='101'"));
		} finally {
			server.licenseProps = licence;
		}
	}

	@Test
	public void passwordEncryptedWithTheSessionKeyIsStoredAndLogsIn() throws Exception {
		// alice in a group of her tenant, with a password
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			st.execute("INSERT INTO igcdepts (gid, dname, active, node, mdate, mts) VALUES "
					+ "('0000000d-00000001', 'Sales', 1, '0000000d-00000001', 0, '0000000a-00000001')");
			st.execute("UPDATE igcusers SET gid='0000000d-00000001', upasswd='"
					+ NumberParser.hashHex("old-secret".getBytes(StandardCharsets.UTF_8)) + "' WHERE userid='alice'");
		}
		// The publickey action answers with plain text: a Base64 X.509 RSA public key.
		HttpResponse<byte[]> keyAnswer = post("action", "publickey");
		assertTrue(keyAnswer.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
				Base64.getDecoder().decode(new String(keyAnswer.body(), StandardCharsets.UTF_8))));
		// After each doFinal the cipher is ready for another message, so one instance encrypts
		// both passwords.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String oldPassword = Base64.getEncoder().encodeToString(cipher.doFinal("old-secret".getBytes(StandardCharsets.UTF_8)));
		String newPassword = Base64.getEncoder().encodeToString(cipher.doFinal("new-secret".getBytes(StandardCharsets.UTF_8)));

		// An empty smsg answer is what a successful password change returns here.
		String answer = request(RequestHandler.REQUEST_USER, "<smsg><item address='/user/alice'/></smsg>",
				"<smsg><info option='changepassword' oldpassword='" + oldPassword + "' password='" + newPassword + "'/></smsg>");
		assertEquals("<smsg></smsg>", answer);
		try (Connection c = reg.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT upasswd FROM igcusers WHERE userid='alice'")) {
			assertTrue(rs.next());
			// The stored value is the hash of the decrypted plaintext, which proves the server
			// decrypted with its own private key before hashing.
			assertEquals(NumberParser.hashHex("new-secret".getBytes(StandardCharsets.UTF_8)), rs.getString(1));
		}
		// Each login loads a fresh user context, so the check reads the stored password rather
		// than any cached state.
		assertTrue(UserContext.load(server, "alice").login("alice", "new-secret"));
		assertFalse(UserContext.load(server, "alice").login("alice", "old-secret"));
	}

	@Test
	public void exportedFileDownloadsWithItsContentType() throws Exception {
		// An export answers with status complete and a downloadurl whose value is passed back as
		// the download id.
		String answer = request(RequestHandler.REQUEST_EXPORT, "<smsg><info tmplname='report.xlsx' name='Sales'/></smsg>",
				"<reportset><param name='title'>Sales 2026</param></reportset>");
		assertTrue(answer, answer.matches("<smsg><info status='complete' downloadurl='[^']+'/></smsg>"));
		// Keeps only the downloadurl value between the quotes.
		String downloadId = answer.replaceAll(".*downloadurl='([^']+)'.*", "$1");

		// doc1 names the file for Content-Disposition and doc2 carries the id from the export
		// answer.
		HttpResponse<byte[]> file = post("action", "download", "user", "alice", "doc1", "Sales.xlsx", "doc2", downloadId);
		assertEquals(200, file.statusCode());
		assertEquals("application/xlsx", file.headers().firstValue("Content-Type").orElse(""));
		assertEquals("attachment; filename=\"Sales.xlsx\"", file.headers().firstValue("Content-Disposition").orElse(""));
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(file.body()))) {
			// The title param of the reportset lands in the first cell of the first sheet.
			assertEquals("Sales 2026", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		}
	}
}
