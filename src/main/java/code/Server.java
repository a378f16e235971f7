/*
 * Starts one HTTP server on port 8000 and maps each path prefix to a handler; HttpServer routes a
 * request to the context with the longest matching prefix, so "/" takes every path that no other
 * context claims.
 */
package code;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class Server {

	// the web app's files, relative to the working directory (target/classes)
	public static final String CLIENT_PATH = "../../webapp/public";

	public static void main(String[] args) throws IOException {
		// A backlog of 0 leaves the length of the connection queue to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
		server.createContext("/", new Home());
		server.createContext("/js", new Resources());
		server.createContext("/css", new Resources());
		server.createContext("/img", new ImageRes());
		server.createContext("/antifurto", new Antifurto());
		server.createContext("/luci", new Luci());
		server.createContext("/favicon.ico", new MissingPage());
		server.start();
		System.out.println("Server listening on port 8000");
	}
}
