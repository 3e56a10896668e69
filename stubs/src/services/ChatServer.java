/*
 * Stands in for the "Chiwawa" chat service that the program sends its chat messages to (no registry serves it).
 * Written from the callers (insuite.system.message.impl.chiwawa): they POST JSON with "Authorization: Bearer <token>"
 * to <api-url>/messages (a message with users, groups and attachments carrying buttons) and to
 * <api-url>/attachments/refresh (an attachment, or with byEventGroupId all whose id starts with it, is done).
 * This server keeps the messages in memory, lists them, and presses a button as a chat user would: a "post" button
 * is sent back to its actionUrl (e.g. the program's /rest/1/activities/{id}) with its postBody as form fields.
 *
 *   java stubs/src/services/ChatServer.java PORT TOKEN
 *   GET  /messages[?user=LOGIN]          the kept messages (JSON), each with "id", "received" and what was posted
 *   POST /messages, /attachments/refresh  (the program's calls; the bearer token must match)
 *   POST /messages/N/press?attachment=A&action=K[&comment=TEXT]  with the program user's basic auth:
 *        presses button K of attachment A of message N; answers the program's status and body
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

	static final List<Map<String, Object>> messages = new ArrayList<>();
	static String token;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		token = args.length > 1 ? args[1] : "";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ChatServer::handle);
		server.start();
		System.out.println("chat server on http://127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (method.equals("GET") && path.equals("/messages")) {
				List<Object> list = new ArrayList<>();
				synchronized (messages) {
					for (Map<String, Object> m : messages) {
						if (query.get("user") == null || ((List<?>) m.getOrDefault("users", List.of())).contains(query.get("user"))) {
							list.add(m);
						}
					}
				}
				send(ex, 200, write(list));
			} else if (method.equals("POST") && path.matches("/messages/\\d+/press")) {
				press(ex, Integer.parseInt(path.split("/")[2]), query);
			} else if (method.equals("POST") && (path.equals("/messages") || path.equals("/attachments/refresh"))) {
				if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					send(ex, 401, "{\"error\":\"bad token\"}");
					return;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> body = (Map<String, Object>) new Json(read(ex.getRequestBody())).value();
				String answer = path.equals("/messages") ? receive(body) : refresh(body);
				System.out.println(Instant.now() + " " + path + " " + write(body));
				send(ex, 200, answer);
			} else {
				send(ex, 404, "{\"error\":\"not found\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "{\"error\":" + write(String.valueOf(e)) + "}");
		}
	}

	static String receive(Map<String, Object> body) {
		synchronized (messages) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", messages.size() + 1);
			m.put("received", Instant.now().toString());
			m.putAll(body);
			messages.add(m);
			return "{\"id\":" + m.get("id") + "}";
		}
	}

	/** marks the attachments (of the given recipients, if any) as done, with the button that was executed */
	@SuppressWarnings("unchecked")
	static String refresh(Map<String, Object> body) {
		String id = (String) body.get("attachmentId");
		boolean group = Boolean.TRUE.equals(body.get("byEventGroupId"));
		List<Object> users = (List<Object>) body.get("users");
		List<Object> groups = (List<Object>) body.get("groups");
		int count = 0;
		synchronized (messages) {
			for (Map<String, Object> m : messages) {
				if (users != null && !intersects(users, m.get("users")) && (groups == null || !intersects(groups, m.get("groups")))) {
					continue;
				}
				for (Object a : (List<Object>) m.getOrDefault("attachments", List.of())) {
					Map<String, Object> att = (Map<String, Object>) a;
					String aid = (String) att.get("attachmentId");
					if (aid != null && (group ? aid.startsWith(id) : aid.equals(id))) {
						Map<String, Object> done = new LinkedHashMap<>();
						done.put("at", Instant.now().toString());
						done.put("executedButton", body.get("executedButton"));
						done.put("executedActionClass", body.get("executedActionClass"));
						att.put("refreshed", done);
						count++;
					}
				}
			}
		}
		return "{\"refreshed\":" + count + "}";
	}

	static boolean intersects(List<Object> a, Object b) {
		return b instanceof List && ((List<?>) b).stream().anyMatch(a::contains);
	}

	@SuppressWarnings("unchecked")
	static void press(HttpExchange ex, int id, Map<String, String> query) throws Exception {
		Map<String, Object> m;
		synchronized (messages) {
			m = id >= 1 && id <= messages.size() ? messages.get(id - 1) : null;
		}
		if (m == null) {
			send(ex, 404, "{\"error\":\"no message " + id + "\"}");
			return;
		}
		List<Object> atts = (List<Object>) m.getOrDefault("attachments", List.of());
		Map<String, Object> att = (Map<String, Object>) atts.get(Integer.parseInt(query.getOrDefault("attachment", "0")));
		Map<String, Object> action = (Map<String, Object>) ((List<Object>) att.get("actions")).get(Integer.parseInt(query.getOrDefault("action", "0")));
		String url = (String) action.get("actionUrl");
		if (!"post".equals(action.get("actionType"))) {
			send(ex, 200, "{\"open\":" + write(url) + "}");
			return;
		}
		StringBuilder form = new StringBuilder();
		Map<String, Object> postBody = (Map<String, Object>) action.getOrDefault("postBody", Map.of());
		for (Map.Entry<String, Object> e : postBody.entrySet()) {
			String v = String.valueOf(e.getValue()).replace("%comment%", query.getOrDefault("comment", ""));
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
		}
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			req.header("Authorization", auth);
		}
		HttpResponse<String> res = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
		System.out.println(Instant.now() + " pressed " + action.get("buttonTitle") + " -> " + url + " " + res.statusCode());
		send(ex, res.statusCode(), res.body());
	}

	static Map<String, String> form(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static String write(Object v) {
		if (v == null) {
			return "null";
		} else if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
			}
			return sb.append('}').toString();
		} else if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(write(o));
			}
			return sb.append(']').toString();
		} else if (v instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) v).toCharArray()) {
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
		return String.valueOf(v);
	}

	/** a small JSON reader: objects as ordered maps, arrays as lists, numbers as Long/Double */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				while (true) {
					skip();
					String key = (String) value();
					skip();
					i++; // ':'
					map.put(key, value());
					skip();
					if (s.charAt(i++) == '}') {
						return map;
					}
				}
			} else if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					skip();
					if (s.charAt(i++) == ']') {
						return list;
					}
				}
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c == '\\') {
						c = s.charAt(i++);
						switch (c) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: sb.append(c);
						}
					} else {
						sb.append(c);
					}
				}
				return sb.toString();
			} else if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
