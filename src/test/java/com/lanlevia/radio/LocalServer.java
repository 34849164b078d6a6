/*
 * Wraps the JDK's built-in HTTP server for the tests: each server listens on loopback at the given
 * port, 0 picking a free one, and answers from a table of paths or a custom handler, while url
 * builds localhost links to it. stations writes XML in the form StationListXmlParser reads, and
 * waitFor pumps Robolectric's main looper while polling a condition.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on this machine for the tests, and waiting for what the app does on its own
 * threads.
 */
class LocalServer {
    /**
     * Answers each given path with its text (path, text, path, text, ...), any other with 404.
     */
    static HttpServer serve(int port, String... pathsAndTexts) throws IOException {
	return serve(port, exchange -> {
	    // Even indexes hold paths and the next index their text; the first equal path wins.
	    for (int i = 0; i < pathsAndTexts.length; i += 2) {
		if (exchange.getRequestURI().getPath().equals(pathsAndTexts[i])) {
		    reply(exchange, pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
		    return;
		}
	    }
	    // A length of -1 sends the 404 with no body.
	    exchange.sendResponseHeaders(404, -1);
	    exchange.close();
	});
    }

    static HttpServer serve(int port, HttpHandler handler) throws IOException {
	// A backlog of 0 leaves the queue length to the system default.
	HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	// The root context receives every path, so the handler decides each answer.
	server.createContext("/", handler);
	server.start();
	return server;
    }

    static void reply(HttpExchange exchange, byte[] body) throws IOException {
	// The length header is the body's byte count, so the client reads exactly the body.
	exchange.sendResponseHeaders(200, body.length);
	exchange.getResponseBody().write(body);
	exchange.close();
    }

    static String url(HttpServer server, String path) {
	// Takes the port from the bound address, so a server started on port 0 gets its real port.
	return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static String stations(String... names) {
	StringBuilder xml = new StringBuilder("<stations>");
	for (String name : names) {
	    xml.append("<item><name>").append(name).append("</name><link>http://localhost/").append(name)
		    .append(".pls</link><image>http://localhost/").append(name).append(".png</image><codec>aac</codec></item>");
	}
	return xml.append("</stations>").toString();
    }

    /**
     * Runs the main looper until the condition holds; fails after five seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
	long deadline = System.currentTimeMillis() + 5000;
	while (true) {
	    // Idling runs tasks posted to the main thread, such as AsyncTask results, before each
	    // check.
	    shadowOf(Looper.getMainLooper()).idle();
	    if (condition.getAsBoolean()) {
		return;
	    }
	    // Fails once five seconds have gone by, polling every 20 ms until then.
	    assertTrue("timed out", System.currentTimeMillis() < deadline);
	    Thread.sleep(20);
	}
    }
}
