/*
 * Listens on TCP port 943 on its own thread. For each connection whose first read holds
 * <policy-file-request/> in any letter case, it writes a fixed XML access policy and closes the
 * connection. Connections are served one at a time. An error on one connection is logged and the
 * loop goes on, while failing to open the port is logged and ends the thread.
 */
package com.velradex.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the cross-domain socket access policy on port 943.
 */
public class PolicyServer extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(PolicyServer.class);

	static final int READ_TIMEOUT_MS = 5000;

	@Override
	public void run() {
		ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(943);
			Socket socket = null;

			String accessPolicy = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<access-policy>\n\t"
					+ "<cross-domain-access>\n\t\t"
					+ "<policy>\n "
					+ "\t\t\t<allow-from>\n"
					+ "\t\t\t\t<domain uri=\"*\"/>\n"
					+ "\t\t\t</allow-from>\n"
					+ "\t\t\t<grant-to>\n"
					+ "\t\t\t\t<socket-resource port=\"4502-4506\" protocol=\"tcp\"/>\n"
					+ "\t\t\t</grant-to>\n"
					+ "\t\t</policy>\n" + "\t</cross-domain-access>\n"
					+ "</access-policy>";

			while (true) {
				try {
					socket = serverSocket.accept();
					// A client that sends nothing holds the single accept thread only this long.
					socket.setSoTimeout(READ_TIMEOUT_MS);

					InputStream in = socket.getInputStream();
					BufferedInputStream reader = new BufferedInputStream(in,
							1024000);

					byte[] buffer = new byte[128];
					// Only one read is made per connection; bytes it does not fill stay zero, and
					// bytesToString stops at the first of them.
					reader.read(buffer, 0, buffer.length);
					String pFileReq = "<POLICY-FILE-REQUEST/>";
					// Uppercasing makes the match ignore letter case; any other text gets no
					// reply, and the socket is closed in the finally block.
					if (pFileReq.equals(this.bytesToString(buffer).toUpperCase())) {
						BufferedOutputStream reponse = new BufferedOutputStream(
								socket.getOutputStream());
						ByteArrayOutputStream outputByte = new ByteArrayOutputStream();
						// Write data to output
						outputByte.write(accessPolicy.getBytes("UTF-8"));
						outputByte.flush();
						// write data to output stream
						reponse.write(outputByte.toByteArray());
						reponse.flush();
						// Close resource
						outputByte.close();
						outputByte = null;
						reponse.close();
						reponse = null;
						socket.close();
						// Clearing the reference keeps the finally block from closing this socket
						// a second time.
						socket = null;
					}
				} catch (Exception e) {
					LOG.error(">> Policy server exception " + e.getMessage(), e);
				} finally {
					// Reached for connections whose request did not match or whose handling threw,
					// so each accepted socket is closed before the next accept.
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
							LOG.error(">> Policy server exception " + e.getMessage(), e);
						}
						socket = null;
					}
				}

			}

		} catch (Exception e) {
			LOG.error(">> Policy server exception " + e.getMessage(), e);
		}
	}

	/**
	 * Converts the bytes up to the first NUL or carriage return into a string.
	 * 
	 * @param bytes
	 *           the received bytes
	 * @return the string
	 */
	public String bytesToString(byte[] bytes) {
		// Counts leading bytes until a 0 or 13 byte: for {'a','b',13,'c'} len is 2 and the result
		// is "ab". With no such byte the whole array is decoded, using the platform default
		// charset.
		int len = 0;
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] != 0x00) && (bytes[i] != 13)) {
				len++;
			} else {
				break;
			}
		}
		return new String(bytes, 0, len);
	}

}
