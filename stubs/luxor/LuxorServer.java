/*
 * Stands in for the full-text search server ("Luxor") that jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient talks to:
 * form POSTs to <contextUrl>update_luxor (index), <contextUrl>select (search) and a GET of <contextUrl>About (ping),
 * with HTTP basic auth. The indexing and searching is handed to Lucene 3.6 (an index directory on disk). Attachments
 * are read back as text from the web application (BRDLuxor.do?func=download), and search hits are filtered by the
 * web application's permission check (BRDLuxor.do?func=luxorPermitCheck), as the callers expect of the server, unless
 * the search is an administrator's (admin=true) or asks for no check (authcheck=false). A range of whole numbers
 * ("record_id:[1 TO 10]") is compared as numbers.
 *
 * Run (JDK 17 source launch): java -cp lucene-core-3.6.2.jar:jackson-databind.jar:jackson-core.jar:jackson-annotations.jar \
 *     stubs/luxor/LuxorServer.java <port> <index dir> <web application URL, e.g. http://localhost:8080/hibiki/> [user] [password]
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuxorServer {
	static final Version V = Version.LUCENE_36;
	/** fields searched as words; every other field is one exact token (ids, dates, accounts) */
	static final Set<String> TEXT_FIELDS = Set.of("title", "content");
	/** hits read per component before the permission check */
	static final int LIMIT = 1000;
	static final ObjectMapper JSON = new ObjectMapper();
	static final HttpClient HTTP = HttpClient.newHttpClient();

	static IndexWriter writer;
	static Analyzer analyzer;
	static String webapp;
	static String auth;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		webapp = args[2].endsWith("/") ? args[2] : args[2] + "/";
		String user = args.length > 3 ? args[3] : "luxor";
		String password = args.length > 4 ? args[4] : "luxor";
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		Map<String, Analyzer> perField = new HashMap<>();
		for (String f : TEXT_FIELDS) {
			perField.put(f, new StandardAnalyzer(V));
		}
		analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), perField);
		writer = new IndexWriter(FSDirectory.open(new File(args[1])), new IndexWriterConfig(V, analyzer));
		writer.commit();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", LuxorServer::handle);
		server.start();
		System.out.println("Luxor stand-in on port " + port + ", index " + args[1] + ", web application " + webapp);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body;
		int status = 200;
		try {
			if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				body = "unauthorized";
			} else if (path.endsWith("/About")) {
				body = "Luxor stand-in (Lucene " + V + ")";
			} else {
				Map<String, List<String>> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (path.endsWith("/update_luxor")) {
					body = update(p);
				} else if (path.endsWith("/select")) {
					body = select(p);
				} else {
					status = 404;
					body = "no such action: " + path;
				}
			}
		} catch (Exception e) {
			System.err.println("failed: " + path);
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e);
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static Map<String, List<String>> params(String form) {
		Map<String, List<String>> p = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return p;
	}

	static String first(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	// ---- indexing ----

	static synchronized String update(Map<String, List<String>> p) throws Exception {
		String function = first(p, "function");
		String component = first(p, "component");
		System.out.println("update " + function + " " + component + " " + (p.containsKey("id") ? first(p, "id") : first(p, "batch_data")));
		if ("insert".equals(function) || "update".equals(function)) {
			index(component, p);
		} else if ("delete".equals(function)) {
			writer.deleteDocuments(new Term("uid", component + ":" + first(p, "id")));
		} else if (function != null && function.startsWith("batch:")) {
			for (JsonNode data : JSON.readTree(first(p, "batch_data"))) {
				Map<String, List<String>> fields = new LinkedHashMap<>();
				for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> e = it.next();
					List<String> values = new ArrayList<>();
					for (JsonNode v : e.getValue()) {
						values.add(v.asText());
					}
					fields.put(e.getKey(), values);
				}
				if ("batch:delete".equals(function) && fields.containsKey("q")) {
					writer.deleteDocuments(new BooleanQuery() {{
						add(new TermQuery(new Term("component", component)), BooleanClause.Occur.MUST);
						add(parse(first(fields, "q")), BooleanClause.Occur.MUST);
					}});
				} else {
					index(component, fields);
				}
			}
		} else {
			throw new IllegalArgumentException("unknown function: " + function);
		}
		writer.commit();
		return "{\"status\":0}";
	}

	/** One Lucene document per object; a form item's attachments become one document each, under the document. */
	static void index(String component, Map<String, List<String>> fields) throws Exception {
		if ("document_item".equals(component)) {
			// the item's words are already in its document's content; its files are hits of their own
			for (String attach : fields.getOrDefault("attach", List.of())) {
				String[] a = attach.split("\r\n");
				Map<String, List<String>> f = new LinkedHashMap<>(fields);
				f.remove("attach");
				f.put("id", List.of(a[2]));
				f.put("title", List.of(a[1]));
				f.put("content", List.of(a[1] + " " + download(a[0])));
				f.put("type", List.of("0"));
				put("document", f);
			}
			return;
		}
		Map<String, List<String>> f = new LinkedHashMap<>(fields);
		StringBuilder content = new StringBuilder(String.join(" ", f.getOrDefault("content", List.of())));
		for (String attach : fields.getOrDefault("attach", List.of())) {
			String[] a = attach.split("\r\n");
			content.append(' ').append(a[1]).append(' ').append(download(a[0]));
		}
		f.put("content", List.of(content.toString()));
		f.putIfAbsent("type", List.of("1"));
		put(component, f);
	}

	static void put(String component, Map<String, List<String>> fields) throws IOException {
		Document doc = new Document();
		String uid = component + ":" + first(fields, "id");
		doc.add(new Field("uid", uid, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("component", component, Field.Store.YES, Field.Index.NOT_ANALYZED));
		for (Map.Entry<String, List<String>> e : fields.entrySet()) {
			if (e.getKey().equals("function") || e.getKey().equals("component")) {
				continue;
			}
			for (String v : e.getValue()) {
				doc.add(new Field(e.getKey(), v, Field.Store.YES,
						TEXT_FIELDS.contains(e.getKey()) ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED));
			}
		}
		writer.updateDocument(new Term("uid", uid), doc);
	}

	/** The attachment's text, extracted by the web application. */
	static String download(String path) throws Exception {
		HttpResponse<String> r = post("BRDLuxor.do", "func=download&attach=" + enc(path));
		return r.statusCode() == 200 ? r.body() : "";
	}

	// ---- searching ----

	static Query parse(String q) throws Exception {
		QueryParser parser = new QueryParser(V, "content", analyzer) {
			@Override
			protected Query newRangeQuery(String field, String from, String to, boolean inclusive) {
				if (!from.matches("-?[0-9]{1,18}") || !to.matches("-?[0-9]{1,18}")) {
					return super.newRangeQuery(field, from, to, inclusive);
				}
				return numberRange(field, Long.parseLong(from) + (inclusive ? 0 : 1), Long.parseLong(to) - (inclusive ? 0 : 1));
			}
		};
		parser.setAutoGeneratePhraseQueries(true);
		parser.setAllowLeadingWildcard(true);
		return parser.parse(q);
	}

	/** The terms of the field that read as whole numbers from lo to hi (the ids are indexed as text). */
	static Query numberRange(String field, long lo, long hi) {
		return new MultiTermQuery() {
			@Override
			protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
				return new FilteredTermEnum() {
					boolean end;
					{
						setEnum(reader.terms(new Term(field, "")));
					}

					@Override
					protected boolean termCompare(Term t) {
						end = !t.field().equals(field);
						if (end || !t.text().matches("-?[0-9]{1,18}")) {
							return false;
						}
						long v = Long.parseLong(t.text());
						return v >= lo && v <= hi;
					}

					@Override
					public float difference() {
						return 1f;
					}

					@Override
					protected boolean endEnum() {
						return end;
					}
				};
			}

			@Override
			public String toString(String f) {
				return field + ":[" + lo + " TO " + hi + "]";
			}
		};
	}

	static String select(Map<String, List<String>> p) throws Exception {
		long t0 = System.currentTimeMillis();
		int start = Integer.parseInt(p.containsKey("start") ? first(p, "start") : "0");
		int rows = Integer.parseInt(p.containsKey("rows") ? first(p, "rows") : String.valueOf(LIMIT));
		String loginId = first(p, "login_id");
		JsonNode componentQuery = p.containsKey("component_q") ? JSON.readTree(first(p, "component_q")) : null;
		String sort = first(p, "sort");
		boolean authCheck = !"true".equals(first(p, "admin")) && !"false".equals(first(p, "authcheck"));
		ArrayNode status = JSON.createArrayNode();
		List<ObjectNode> permitted = new ArrayList<>();
		IndexReader reader = IndexReader.open(writer, true);
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			for (String component : p.getOrDefault("component", List.of())) {
				String q = componentQuery != null ? componentQuery.path(component).asText(null) : first(p, "q");
				BooleanQuery query = new BooleanQuery();
				query.add(new TermQuery(new Term("component", component)), BooleanClause.Occur.MUST);
				if (q != null && !q.isEmpty()) {
					query.add(parse(q), BooleanClause.Occur.MUST);
				}
				TopDocs top = sort != null && sort.startsWith("upd_date")
						? searcher.search(query, LIMIT, new Sort(new SortField("upd_date", SortField.STRING, sort.endsWith("desc"))))
						: searcher.search(query, LIMIT);
				List<ObjectNode> hits = new ArrayList<>();
				for (ScoreDoc sd : top.scoreDocs) {
					Document d = searcher.doc(sd.doc);
					ObjectNode item = JSON.createObjectNode();
					item.put("application", "smartdb");
					item.put("score", sd.score);
					for (Fieldable f : d.getFields()) {
						if (!item.has(f.name())) {
							item.put(f.name(), f.stringValue());
						}
					}
					String content = item.path("content").asText("");
					item.put("content", content.length() > 200 ? content.substring(0, 200) : content);
					hits.add(item);
				}
				List<ObjectNode> allowed = authCheck ? permit(component, loginId, hits) : hits;
				ObjectNode s = JSON.createObjectNode();
				s.put("component", component);
				s.put("status", 0);
				s.put("rows", top.totalHits);
				s.put("permit_rows", allowed.size());
				s.put("limit", LIMIT);
				s.put("time", System.currentTimeMillis() - t0);
				status.add(s);
				permitted.addAll(allowed);
			}
		} finally {
			reader.close();
		}
		ArrayNode items = JSON.createArrayNode();
		for (int i = start; i < permitted.size() && i < start + rows; i++) {
			items.add(permitted.get(i));
		}
		ArrayNode result = JSON.createArrayNode();
		result.add(status);
		result.add(items);
		return JSON.writeValueAsString(result);
	}

	/** Asks the web application which hits the searching account may see ("allow" or "deny" then ids, one a line). */
	static List<ObjectNode> permit(String component, String loginId, List<ObjectNode> hits) throws Exception {
		if (hits.isEmpty() || loginId == null) {
			return hits;
		}
		StringBuilder form = new StringBuilder("func=luxorPermitCheck&component=" + enc(component) + "&login_id=" + enc(loginId)
				+ "&permit_limit=" + LIMIT);
		for (ObjectNode h : hits) {
			form.append("&id=").append(enc(h.path("id").asText()));
		}
		HttpResponse<String> r = post("BRDLuxor.do", form.toString());
		if (r.statusCode() != 200) {
			throw new IOException("permission check failed: " + r.statusCode() + " " + r.body());
		}
		String[] lines = r.body().trim().split("\n");
		Set<String> listed = new HashSet<>();
		for (int i = 1; i < lines.length; i++) {
			listed.add(lines[i].trim());
		}
		boolean allowList = "allow".equals(lines[0].trim());
		List<ObjectNode> out = new ArrayList<>();
		for (ObjectNode h : hits) {
			if (listed.contains(h.path("id").asText()) == allowList) {
				out.add(h);
			}
		}
		return out;
	}

	static HttpResponse<String> post(String action, String form) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(webapp + action))
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build();
		return HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
