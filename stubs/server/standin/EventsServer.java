/*
 * Stand-in for the Wappier analytics events server. Takes the POSTed JSON array of events and answers,
 * per event, {"success":{"clientId":"<its id>"}}.
 * Run: java stubs/server/standin/EventsServer.java PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventsServer {
	// Each event object carries "id":N (written by EventJsonBuilder); nested objects have no "id".
	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

	public final HttpServer server;
	/** Bodies of the requests received, in order. */
	public final List<String> batches = new CopyOnWriteArrayList<>();

	public EventsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		batches.add(body);
		StringBuilder reply = new StringBuilder("[");
		Matcher m = ID.matcher(body);
		int count = 0;
		while (m.find()) {
			if (count++ > 0)
				reply.append(',');
			reply.append("{\"success\":{\"clientId\":\"").append(m.group(1)).append("\"}}");
		}
		System.out.println("events " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + count + " events");
		byte[] out = reply.append(']').toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		EventsServer s = new EventsServer(Integer.parseInt(args[0]));
		System.out.println("events stand-in on 127.0.0.1:" + s.port());
	}
}
