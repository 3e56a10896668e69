/*
 * Runs an external search server process and a local HTTP endpoint that answers its permission
 * callbacks through AuthCheck, then checks indexing, keyword search, binder permission replies and
 * the account search's group filter. start() brings up the application, a binder, the callback
 * server on 9292 and the server process on 9291 with a temporary index directory. It then waits up
 * to 60 seconds for the server to answer a ping. stop() shuts these down and always stops the
 * application. request() and response() build proxy servlet objects, so AuthCheck runs without a
 * servlet container, both from the callback and directly in a test.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.luxor.api.AuthCheck;
import jp.co.fenritia.hibiki.smartdb.luxor.dui.AccountProvider;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.DocumentRequestCreator;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Documents indexed on the full-text search server stand-in (stubs/luxor/LuxorServer.java, on port 9291 as the test
 * configuration names it) as the index queue does, then found by a keyword as the document list's full-text search
 * does. The stand-in's permission check calls back BRDLuxor.do, served here on port 9292 by the program's AuthCheck.
 */
public class LuxorSearchTest {

	/**
	 * The server process, started from a single Java source file and destroyed in stop().
	 */
	private static Process server;

	private static HttpServer callback;

	/**
	 * Temporary index directory handed to the server process and deleted in stop().
	 */
	private static File index;

	private static Binder binder;

	/**
	 * Account returned by signIn; its id is the API user and the login_id sent in permission
	 * requests.
	 */
	private static Account admin;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		admin = TestBinders.signIn("admin");
		binder = TestBinders.create("luxor test", "title", "Text");
		callback = HttpServer.create(new InetSocketAddress("localhost", 9292), 0);
		// Parses the URL-encoded request body into a map from name to values, keeping repeated
		// names in order, and sends AuthCheck's output back as the 200 reply body.
		callback.createContext("/hibiki/BRDLuxor.do", ex -> {
			Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				// Splits on the first '=' only, so a value may itself contain '='; a pair without
				// '=' gets an empty value, e.g. "a" becomes a=[""].
				String[] kv = pair.split("=", 2);
				p.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
						.add(URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
			}
			StringWriter out = new StringWriter();
			try {
				// The handler runs on the HTTP server's dispatch thread rather than the test
				// thread, so it signs in there itself before calling AuthCheck.
				TestBinders.signIn("admin");
				AuthCheck.authCheck(request(p), response(new PrintWriter(out)));
			} catch (Exception e) {
				// The handler may only throw IOException, so checked exceptions from AuthCheck are
				// wrapped.
				throw new RuntimeException(e);
			}
			// The content length sent is the UTF-8 byte count, which differs from the character
			// count for non-ASCII output.
			byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		callback.start();
		index = Files.createTempDirectory("luxor-index").toFile();
		// Builds the server's classpath from jars in the local Maven repository: one search
		// library jar plus three JSON library jars, joined with the platform path separator.
		String m2 = System.getProperty("user.home") + "/.m2/repository/";
		String cp = m2 + "org/apache/lucene/lucene-core/3.6.2/lucene-core-3.6.2.jar";
		for (String jar : new String[] { "databind", "core", "annotations" }) {
			cp += File.pathSeparator + m2 + "com/fasterxml/jackson/core/jackson-" + jar + "/2.13.5/jackson-" + jar + "-2.13.5.jar";
		}
		// Launches the source file directly with java; the arguments are the port, the index path,
		// the callback base URL and two further values, and the child shares this process's
		// console.
		server = new ProcessBuilder("java", "-cp", cp, new File("../stubs/luxor/LuxorServer.java").getAbsolutePath(), "9291",
				index.getPath(), "http://localhost:9292/hibiki/", "luxor", "luxor").inheritIO().start();
		// Polls once a second for at most 60 tries; if the server never answers, the loop simply
		// ends and the tests run against no server.
		for (int i = 0; i < 60 && !LuxorClient.ping(LuxorConfig.getInstance().getLuxorServer()); i++) {
			Thread.sleep(1000);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// Stops the process before the callback server, and only then deletes the index
			// directory the process was writing.
			server.destroy();
			callback.stop(0);
			FileUtils.deleteQuietly(index);
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
		}
	}

	/**
	 * Only getParameter and getParameterValues answer; every other method returns null, so a call
	 * returning a primitive would throw on unboxing.
	 */
	private static HttpServletRequest request(Map<String, List<String>> p) {
		return (HttpServletRequest) Proxy.newProxyInstance(LuxorSearchTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getParameter":
						// A repeated name yields its first value, e.g. id=[binderId, 999999999]
						// gives binderId.
						return p.containsKey(args[0]) ? p.get(args[0]).get(0) : null;
					case "getParameterValues":
						return p.containsKey(args[0]) ? p.get(args[0]).toArray(new String[0]) : null;
					default:
						return null;
					}
				});
	}

	/**
	 * Only getWriter answers; AuthCheck's output goes to the given writer, which the caller reads
	 * after the call returns.
	 */
	private static HttpServletResponse response(PrintWriter out) {
		return (HttpServletResponse) Proxy.newProxyInstance(LuxorSearchTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> m.getName().equals("getWriter") ? out : null);
	}

	@Test
	public void indexedDocumentsAreFoundByKeyword() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId()).getDocumentManager();
		long dbId = binder.getSmartCabinet().getId();
		List<Long> ids = new ArrayList<Long>();
		for (String title : new String[] { "apple order from Osaka", "pear order" }) {
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", title);
			dm.saveDocument(doc);
			ids.add(doc.getRecordId());
		}
		// as LuxorQueue does for each queued document
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			for (long id : ids) {
				// Builds the index requests for each saved record from a parameter of the form
				// "0,dbId,recordId" and sends each one to the server.
				for (LuxorRequest req : new DocumentRequestCreator().getLuxorRequests(db,
						new FullTextSearchExecutor.IndexParameter("DataRecord", "0," + dbId + "," + id))) {
					LuxorClient.update(req);
				}
			}
		} finally {
			// The session is closed even if an update throws.
			db.close();
		}
		// Searches one binder, chosen by dbId in the extra parameters, for a word that only the
		// first title contains.
		FullTextSearchExecutor.SearchParameter param = new FullTextSearchExecutor.SearchParameter("InBinder", admin);
		param.setKeyword("Osaka");
		param.getExtParam().put("dbId", dbId);
		LuxorService luxor = new LuxorService();
		try {
			@SuppressWarnings("unchecked")
			Set<DataRecord> found = (Set<DataRecord>) luxor.search(param);
			Set<Long> foundIds = new HashSet<Long>();
			for (DataRecord r : found) {
				foundIds.add(r.getRecordId());
			}
			// Only the first record is expected, because "Osaka" appears in "apple order from
			// Osaka" and not in "pear order".
			assertEquals(new HashSet<Long>(ids.subList(0, 1)), foundIds);
		} finally {
			luxor.stop();
		}
	}

	@Test
	public void binderThatDoesNotLoadIsDenied() throws Exception {
		// Asks about two binder ids in one request: the real binder and an id that names no
		// binder.
		Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
		p.put("component", List.of("binder"));
		p.put("login_id", List.of(String.valueOf(admin.getId())));
		p.put("permit_limit", List.of("10"));
		p.put("id", List.of(String.valueOf(binder.getId()), "999999999"));
		StringWriter out = new StringWriter();
		AuthCheck.authCheck(request(p), response(new PrintWriter(out)));
		// The reply names only the refused id after "deny"; the binder the admin may open is not
		// listed.
		assertEquals("deny\n999999999", out.toString());
	}

	@Test
	public void accountSearchOfAGroupFindsItsMembersOnly() throws Exception {
		// as the unified search's account chooser asks (BRDLuxorUnifiedSearch.do?func=duiAccountProvider)
		JSONObject sales = new AccountProvider().search(JSONObject.fromObject("{\"query\": \"yamada\", \"topGid\": \"2000011\"}"), null);
		// The reply's JSON text is the failure message, so a mismatch shows the whole reply.
		assertEquals(sales.toString(), 1, sales.getInt("results"));
		assertEquals("1000011", sales.getJSONArray("rows").getJSONObject(0).getString("id"));
		JSONObject notSales = new AccountProvider().search(JSONObject.fromObject("{\"query\": \"suzuki\", \"topGid\": \"2000011\"}"), null);
		assertEquals(notSales.toString(), 0, notSales.getInt("results"));
		JSONObject company = new AccountProvider().search(JSONObject.fromObject("{\"query\": \"suzuki\"}"), null);
		assertEquals(company.toString(), 1, company.getInt("results"));
	}
}
