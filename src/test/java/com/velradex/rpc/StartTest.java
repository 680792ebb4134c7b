/*
 * Exercises server start-up and the socket listener against one registry built for the whole
 * class: a new database with one tenant and one user, an environment loaded behind licence
 * properties set by the test, and the listener loop on a free local port. Start, decode and stop
 * run the main class in a separate JVM through java(), and the tests check that JVM's merged
 * output. Request tests talk to the in-process listener through TestRegistry.request. Every test
 * shares the same server, so tests that change its licence or its request cap restore them in
 * finally blocks.
 */
package com.velradex.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.net.RequestHandler;

public class StartTest {

	/**
	 * Shared by every test; it is created before the first test and dropped after the last.
	 */
	private static TestRegistry reg;
	/**
	 * Port of the in-process listener returned by reg.listen(). It differs from reg.port, which is
	 * the port written into the app root's config and used by the separate listener process.
	 */
	private static int port;

	@BeforeClass
	public static void startBehindLicence() throws Exception {
		// create must come first: addUser writes into the database it makes, and start loads the
		// environment from the app root it writes.
		reg = TestRegistry.create("/schema/igcbase.sql");
		reg.addUser("tenant1", "alice");
		// A far expiry lets requests pass the licence check; licenceRefusalIsAnswered swaps in an
		// expired licence for one request and then restores this one.
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
	}

	@AfterClass
	public static void dropRegistry() throws Exception {
		reg.drop();
	}

	/** Runs a main class in a JVM of its own; returns its exit code and output. */
	static String[] java(File appRoot, String mainClass, String... args) throws Exception {
		// The child uses this JVM's own java binary and class path, so it sees the same classes;
		// the app root reaches it as the approot system property.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapproot=" + appRoot.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts all the child's output in the one stream read below.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// A child that hangs is killed after 60 seconds and the test fails, so it cannot block the
		// run; index 0 of the result is the exit code as text and index 1 is the output.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(mainClass + " did not end");
		}
		return new String[] { Integer.toString(p.exitValue()),
				new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8) };
	}

	@Test
	public void startWithTheShippedAppRootStopsAtTheLicence() throws Exception {
		// The shipped approot has no license.dat, so start must stop with a fatal error before it
		// prints its success line.
		String[] run = java(new File("approot"), "com.velradex.rpc.igcServer");
		assertTrue(run[1], run[1].contains("license.dat not found"));
		assertTrue(run[1], run[1].contains("Fatal system error"));
		assertTrue(run[1], !run[1].contains("SUCCESSFULLY STARTUP"));
	}

	@Test
	public void decodePrintsTheRefusal() throws Exception {
		String[] run = java(new File("approot"), "com.velradex.rpc.igcServer", "decode", "x");
		assertTrue(run[1], run[1].contains("licence decoding is not available"));
	}

	@Test
	public void stopEndsARunningListener() throws Exception {
		// The listener runs as a process of its own on the registry's temporary app root. Its
		// output goes to a log file there, so nothing has to drain a pipe while the test waits.
		List<String> cmd = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ListenerMain.class.getName(),
				reg.appRoot.getAbsolutePath());
		Process listener = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(reg.appRoot, "listener.log")).start();
		try {
			// reg.port is the port the temporary config names, so the listener is up once a
			// connection to it succeeds.
			waitForPort(reg.port);
			// stop is run on the same app root, so it reads the same config and reaches the same
			// listener.
			String[] stop = java(reg.appRoot, "com.velradex.rpc.igcServer", "stop");
			// The stop run's output serves as the failure message if the listener has not exited
			// within 30 seconds.
			assertTrue(stop[1], listener.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, listener.exitValue());
		} finally {
			// Kills the listener if an assertion failed; after a normal exit this does nothing.
			listener.destroyForcibly();
		}
	}

	private static void waitForPort(int p) throws Exception {
		// At most 300 tries 100 ms apart, about 30 seconds, before the test fails.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", p)) {
				s.getOutputStream().write(1);
				return;
			} catch (Exception e) {
				// Any failure, a refused connection included, counts as "not yet" and is retried.
				Thread.sleep(100);
			}
		}
		throw new AssertionError("listener did not open port " + p);
	}

	@Test
	public void answersRequestsOverItsSocket() throws Exception {
		String time = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
				"<smsg><info option='servertime'/></smsg>", "<smsg><item/></smsg>");
		// The server time has to come back as exactly 14 digits.
		assertTrue(time, time.matches("<smsg><item servertime='\\d{14}'/></smsg>"));
		String ls = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
				"<smsg><info option='ls'/></smsg>", "<smsg><item/></smsg>");
		// The ls answer has to name the user and tenant added before the class ran.
		assertTrue(ls, ls.contains("userid='alice'") && ls.contains("mts_name='tenant1'"));
		String unknown = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
				"<smsg><info option='nosuchoption'/></smsg>", "<smsg><item/></smsg>");
		// The code this test expects for an unknown option.
		assertTrue(unknown, unknown.contains("errorcode='300'"));
	}

	@Test
	public void licenceRefusalIsAnswered() throws Exception {
		// Swaps an expired licence onto the running server. The same server object answers the
		// next request, so no restart is needed.
		reg.server.licenseProps = TestRegistry.licence("20000101");
		try {
			String answer = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
					"<smsg><info option='servertime'/></smsg>", "<smsg><item/></smsg>");
			assertTrue(answer, answer.startsWith("<smsg errorcode='101'"));
		} finally {
			// Restored even when the assertion fails, because later tests need the valid licence.
			reg.server.licenseProps = TestRegistry.licence("99991231");
		}
	}

	/** Opens a connection that sends the marker byte and then nothing: its handler waits. */
	private static Socket idle() throws Exception {
		Socket so = new Socket("127.0.0.1", port);
		// Sends only the marker byte that request() also sends first, so the handler waits for the
		// rest of a request that never comes.
		so.getOutputStream().write(0);
		return so;
	}

	@Test(timeout = 30000)
	public void idleClientsHoldNoOneBackUntilTheServerIsBusy() throws Exception {
		// Worked case with a cap of 2: the first idle connection holds one slot, the answered
		// request holds the second only until it is answered, and the second idle connection then
		// fills the cap. The third idle connection is over the cap and gets the busy answer at
		// once.
		reg.server.maxRequests = 2;
		try (Socket first = idle()) {
			assertTrue(TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
					"<smsg><info option='servertime'/></smsg>", "<smsg><item/></smsg>").contains("servertime="));
			while (reg.server.activeRequests > 1) // the answered request is released after its answer
				Thread.sleep(10);
			try (Socket second = idle(); Socket third = idle()) {
				// Without this timeout, a missing answer would block until the method's 30-second
				// limit.
				third.setSoTimeout(10000);
				// the message is the locale text the start loaded for the code
				assertEquals("<smsg errorcode='110' errormsg='The server is too busy. Try again later.'></smsg>",
						TestRegistry.readAnswer(third.getInputStream()));
			}
		} finally {
			// Sets the cap back to 100 so later tests are not turned away.
			reg.server.maxRequests = 100;
		}
	}
}
