/*
 * Update file server stand-in: serves the files of one folder over HTTP on loopback (the JDK's
 * com.sun.net.httpserver does the serving); 404 for a missing file.
 */
package sim;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
	private static UpdateServer running;

	private final HttpServer server;
	/** The folder served under /mpos/. */
	public volatile File root;

	private UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/mpos/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/mpos/".length());
			File file = root == null ? null : new File(root, name);
			if (file == null || name.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** Starts the server once per process; later calls return the running one. */
	public static synchronized UpdateServer start() throws IOException {
		if (running == null) {
			running = new UpdateServer();
		}
		return running;
	}

	public int port() {
		return server.getAddress().getPort();
	}
}
