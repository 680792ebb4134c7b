/*
 * Starts one PolicyServer thread for the whole class and checks what it answers on port 943. A
 * request ended by a NUL byte gets the access policy XML, other text gets no answer at all, and a
 * client that sends nothing does not stop a later client from being answered.
 */
package com.velradex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class PolicyServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		PolicyServer server = new PolicyServer();
		// As a daemon thread, the server does not keep the test JVM alive.
		server.setDaemon(true);
		server.start();
		// Polls up to 50 times, 100 ms apart; if the port never opens, the tests fail when they
		// connect.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", 943)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	private static Socket send(String request) throws Exception {
		Socket socket = new Socket("127.0.0.1", 943);
		// A 500 ms read timeout stops a test from waiting forever on a server that does not
		// answer.
		socket.setSoTimeout(500);
		OutputStream out = socket.getOutputStream();
		out.write(request.getBytes(StandardCharsets.UTF_8));
		// The NUL byte ends the request.
		out.write(0);
		out.flush();
		return socket;
	}

	@Test
	public void answersPolicyRequestWithAccessPolicy() throws Exception {
		try (Socket socket = send("<policy-file-request/>")) {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads to end of stream, so the server must close the connection after writing the
			// policy.
			in.transferTo(body);
			String policy = body.toString(StandardCharsets.UTF_8);
			assertTrue(policy, policy.startsWith("<?xml"));
			assertTrue(policy, policy.contains("<socket-resource port=\"4502-4506\" protocol=\"tcp\"/>"));
			assertTrue(policy, policy.endsWith("</access-policy>"));
		}
	}

	@Test
	public void aSilentClientDoesNotHoldUpTheNext() throws Exception {
		try (Socket silent = new Socket("127.0.0.1", 943); Socket socket = send("<policy-file-request/>")) {
			// The wait is 2 seconds longer than the server's read timeout, so an answer that is
			// held up behind the silent client still arrives in time.
			socket.setSoTimeout(PolicyServer.READ_TIMEOUT_MS + 2000);
			assertEquals('<', socket.getInputStream().read());
		}
	}

	@Test
	public void answersNothingToOtherRequests() throws Exception {
		try (Socket socket = send("GET / HTTP/1.0")) {
			// no answer at all: the server closes the connection without writing a byte
			assertEquals("no reply expected", -1, socket.getInputStream().read());
		}
	}
}
