/*
 * Stands in for the web server that a binder notification's URL call ("http" message type,
 * insuite.system.message.impl.http.HttpMessage) reaches: it accepts any method on any path, keeps what arrived
 * (method, path and query, headers, body) in memory and prints it, and lists the calls on GET /calls.
 *
 *   java stubs/src/services/WebHookReceiver.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebHookReceiver {

	static final List<String> calls = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", WebHookReceiver::handle);
		server.start();
		System.out.println("web-hook receiver on http://127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange ex) throws IOException {
		String answer;
		if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/calls")) {
			synchronized (calls) {
				answer = "[" + String.join(",", calls) + "]";
			}
		} else {
			StringBuilder headers = new StringBuilder();
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
				headers.append(headers.length() == 0 ? "" : ",").append(quote(h.getKey())).append(':').append(quote(String.join(", ", h.getValue())));
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (calls) {
				answer = "{\"id\":" + (calls.size() + 1) + "}";
				calls.add("{\"id\":" + (calls.size() + 1) + ",\"received\":" + quote(Instant.now().toString()) + ",\"method\":"
						+ quote(ex.getRequestMethod()) + ",\"uri\":" + quote(ex.getRequestURI().toString()) + ",\"headers\":{"
						+ headers + "},\"body\":" + quote(body) + "}");
			}
			System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + body);
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
