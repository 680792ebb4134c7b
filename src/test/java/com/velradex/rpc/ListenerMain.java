package com.velradex.rpc;

import java.io.File;
import java.net.ServerSocket;

/** Test code: a listener behind the licence in a JVM of its own, on the app root's configured port. */
public class ListenerMain {

	public static void main(String[] args) throws Exception {
		igcServer server = new igcServer();
		server.appRoot = new File(args[0]).getAbsolutePath() + "/";
		server.loadEnvironment(false);
		server.licenseProps = TestRegistry.licence("99991231");
		server.initDatabases();
		server.listen(new ServerSocket(Integer.parseInt(server.listenPort)));
	}
}
