/*
 * A local HTTP fixture. Each request body is appended to bodies and answered with the reply at the
 * same position, and the last reply repeats once the list runs out. handle is synchronized so that
 * concurrent requests append and pick replies in a consistent order.
 */
package au.edu.telritix.itls.diaryapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** A local server that answers each POST with the next of the given replies and keeps the bodies. */
class TestServer implements HttpHandler {
	final List<String> bodies = new ArrayList<String>();
	private final String[] replies;
	private final HttpServer server;

	TestServer(String... replies) throws IOException {
		this.replies = replies;
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		// With the \A delimiter, next returns the whole body as one token.
		bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
		// The index is the request count minus one, capped at the last reply: with two replies,
		// the third request gets the second reply again.
		byte[] reply = replies[Math.min(bodies.size(), replies.length) - 1].getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
}
