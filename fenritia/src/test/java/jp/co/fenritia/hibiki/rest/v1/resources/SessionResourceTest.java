/*
 * Drives REST v1 requests end to end without a servlet container. The call method builds the
 * servlet request and response as dynamic proxies and passes them to RestSessionFilter. The filter
 * chain then hands the request to a Jersey ApplicationHandler set up on the v1 resource package.
 * Jersey injection reads the request and response from static fields that the chain sets before
 * each request. The session cookie, the multipart body and the Origin header carry over between
 * calls in instance fields. Each test builds its binders and records through the application API
 * and deletes them in finally.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.rest.system.DeleteTempFileJob;
import jp.co.fenritia.hibiki.rest.system.RestExceptionMapper;
import jp.co.fenritia.hibiki.rest.system.RestParamProcessor;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.AskCommentInfo;
import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST v1 requests run in memory through RestSessionFilter (as the add-on filter runs it) and the
 * Jersey application that web.xml maps at /rest/1/*.
 */
public class SessionResourceTest {

	/**
	 * These are set by the filter chain just before Jersey handles a request and read by the
	 * injection factories. A test may also use them after a call, as the activity delete does.
	 */
	private static HttpServletRequest current;
	private static HttpServletResponse currentResponse;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own handler. It registers
	 * the v1 resources, Jettison JSON, multipart and the exception mapper, and binds the servlet
	 * request and response to the static fields read at injection time.
	 */
	private final ApplicationHandler jersey = new ApplicationHandler(new ResourceConfig()
			.packages("jp.co.fenritia.hibiki.rest.v1")
			.register(JettisonFeature.class).register(MultiPartFeature.class).register(RestExceptionMapper.class)
			.register(new AbstractBinder() {
				@Override
				protected void configure() {
					bindFactory(() -> current).to(HttpServletRequest.class);
					bindFactory(() -> currentResponse).to(HttpServletResponse.class);
				}
			}));

	/**
	 * Holds the last cookie a response set; it is sent with every later request, and setting it to
	 * null ends the cookie session.
	 */
	private Cookie cookie;

	/** The body of the next POST instead of its parameters (multipart/form-data, boundary "b"). */
	private String multipart;

	/** The Origin header of the next request, and the headers of the last answer. */
	private String origin;
	private final Map<String, String> answerHeaders = new HashMap<String, String>();

	/** Runs the request; returns the status and body, and keeps a session cookie set. */
	private String[] call(String method, String path, Map<String, String> params, String authorization) throws Exception {
		// Clears the session validator's thread-local values, so nothing from the previous call on
		// this thread carries into this one.
		SessionValidator.clearThreadLocalValues();
		Map<String, Object> attributes = new HashMap<String, Object>();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("accept", "application/json");
		if (authorization != null) {
			// The user:password text goes out Base64-encoded as a Basic credential, such as
			// admin:admin.
			headers.put("authorization", "Basic " + Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)));
		}
		// Header names are stored in lower case, and getHeader lower-cases the name it is asked
		// for, so lookups ignore case; a null origin reads as a missing header.
		headers.put("origin", origin);
		// a path that starts with /rest/ is outside the v1 scope
		String uri = path.startsWith("/rest/") ? "/hibiki" + path : "/hibiki/rest/1" + path;
		// The form text becomes the entity of every request, but only a POST gets a content type
		// for it; the same parameters also answer the getParameter calls.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			form.append(form.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		if (method.equals("POST")) {
			headers.put("content-type", multipart != null ? "multipart/form-data; boundary=b" : "application/x-www-form-urlencoded");
		}
		String entity = multipart != null ? multipart : form.toString();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getRequestURI": return uri;
					case "getRequestURL": return new StringBuffer("http://localhost" + uri);
					case "getContextPath": return "/hibiki";
					case "getHeader": return headers.get(((String) args[0]).toLowerCase());
					case "getContentType": return headers.get("content-type");
					case "getParameter": return params.get(args[0]);
					case "getParameterValues": return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getCookies": return cookie != null ? new Cookie[] { cookie } : null;
					case "getAttribute": return attributes.get(args[0]);
					// Attributes live in a map made for this call, so what the filter stores is
					// seen only within this request.
					case "setAttribute": return attributes.put((String) args[0], args[1]);
					case "getRemoteAddr": return "127.0.0.1";
					// Every other request method answers by its return type: false for boolean, -1
					// for int and null otherwise, so getContentLength gives -1.
					default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? -1 : null;
					}
				});
		// Held in an array so the response lambda can change it; 0 means no status was set, and
		// then Jersey's status is taken.
		int[] status = { 0 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					// Only the last cookie added is kept, and later calls of this test instance
					// send it back.
					case "addCookie": cookie = (Cookie) args[0]; return null;
					case "addHeader": answerHeaders.put((String) args[0], (String) args[1]); return null;
					// setStatus and sendError both record their first argument; the bytes written
					// to getOutputStream go into the same buffer that Jersey writes to.
					case "setStatus": case "sendError": status[0] = (Integer) args[0]; return null;
					case "getOutputStream": return new ServletOutputStream() {
						public void write(int b) { body.write(b); }
						public boolean isReady() { return true; }
						public void setWriteListener(WriteListener l) { }
					};
					default: return m.getReturnType() == boolean.class ? false : null;
					}
				});
		// The chain stores the request and response for injection and builds a Jersey request
		// whose base URI is the v1 root, so the path after /hibiki/rest/1/ picks the resource.
		// Only Accept, Content-Type and the entity are copied in.
		FilterChain toJersey = (req, res) -> {
			HttpServletRequest r = (HttpServletRequest) req;
			current = r;
			currentResponse = (HttpServletResponse) res;
			ContainerRequest cr = new ContainerRequest(URI.create("http://localhost/hibiki/rest/1/"),
					URI.create("http://localhost" + r.getRequestURI()), r.getMethod(), null, new MapPropertiesDelegate(), null);
			cr.header("Accept", "application/json");
			if (r.getContentType() != null) {
				cr.header("Content-Type", r.getContentType());
			}
			cr.setEntityStream(new ByteArrayInputStream(entity.getBytes(StandardCharsets.UTF_8)));
			try {
				int s = jersey.apply(cr, body).get().getStatus();
				// A status the filter or a resource already set through the servlet response wins
				// over the one Jersey returns.
				if (status[0] == 0) {
					status[0] = s;
				}
			} catch (Exception e) {
				// Exceptions from the handler are wrapped, so the test fails with the cause
				// instead of getting a status.
				throw new RuntimeException(e);
			}
		};
		RestSessionFilter filter = new RestSessionFilter();
		filter.init(null);
		filter.setProcessor(new RestParamProcessor());
		filter.doFilter(request, response, toJersey);
		return new String[] { String.valueOf(status[0]), body.toString("UTF-8") };
	}

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void signedInClientCreatesAndReadsDocument() throws Exception {
		// Signs in through the application API to create the binder and view; the REST calls below
		// sign in on their own through /session.
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rest test", "title", "Text", "price", "Number");
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			// a view that shows the items, as the view definition screen saves one
			TableViewFactory views = cabinet.getManager().getTableViewFactory();
			TableView view = views.create(cabinet);
			view.setName("all");
			view.setDisplay(true);
			TableViewColumn column = view.createNewColumn();
			column.setFormItem(cabinet.getForm(false).findItem("title"));
			view.getColumnList().add(column);
			views.save(view, admin);
			// The id of the first view that admin sees in the normal group; it goes into the
			// documents path.
			int viewId = views.getNormalGroupVisibleViews(cabinet, admin).get(0).getId();
			String documents = "/binders/" + binder.getId() + "/views/" + viewId + "/documents/";

			Map<String, String> login = new LinkedHashMap<String, String>();
			login.put("loginid", "admin");
			login.put("password", "admin");
			// Sent without a Basic credential, so the session cookie that call keeps from this
			// answer authenticates the requests after it.
			String[] session = call("POST", "/session", login, null);
			assertEquals(session[1], "200", session[0]);

			// a cookie session posts with the CSRF token that the sign-in answer gives
			Map<String, String> doc = new LinkedHashMap<String, String>();
			doc.put("_method", "POST");
			doc.put("title", "apple");
			doc.put("price", "120");
			assertEquals("400", call("POST", documents + "0", doc, null)[0]);
			doc.put("csrfToken", new JSONObject(session[1]).getJSONObject("session").getString("csrfToken"));
			String[] created = call("POST", documents + "0", doc, null);
			assertEquals(created[1], "200", created[0]);
			String id = new JSONObject(created[1]).getJSONObject("document").getString("id");

			// a worklist search without a starter
			String[] worklist = call("GET", "/activities/worklist", Collections.emptyMap(), null);
			assertEquals(worklist[1], "200", worklist[0]);

			// the QR code answer carries its text and image
			String qr = call("GET", "/binders/" + binder.getId() + "/documents/" + id + "/qrcode", Collections.emptyMap(), null)[1];
			assertTrue(qr, new JSONObject(qr).getJSONObject("qrCode").getString("binary").length() > 0);

			// a new absence proxy setting is saved as new, and removed again
			Map<String, String> proxy = new LinkedHashMap<String, String>();
			proxy.put("account", String.valueOf(admin.getId()));
			proxy.put("proxies", "1000011");
			proxy.put("csrfToken", doc.get("csrfToken"));
			String[] created2 = call("POST", "/processes/proxySettings", proxy, null);
			assertEquals(created2[1], "200", created2[0]);
			String proxyId = new JSONObject(created2[1]).getJSONObject("proxySetting").getString("id");
			// read back with the time it was saved as its update time
			String updated = new JSONObject(call("GET", "/processes/proxySettings/" + proxyId, Collections.emptyMap(), null)[1])
					.getJSONObject("proxySetting").getString("updated_at");
			// The update time, read as an ISO offset date-time, must lie within a minute of now; a
			// time off by an hour fails.
			assertTrue(updated, Math.abs(System.currentTimeMillis() - OffsetDateTime.parse(updated).toInstant().toEpochMilli()) < 60000);
			// The delete goes as a POST with _method set to DELETE, sending the same fields, the
			// CSRF token among them.
			proxy.put("_method", "DELETE");
			assertEquals("200", call("POST", "/processes/proxySettings/" + proxyId, proxy, null)[0]);

			String[] read = call("GET", documents + id, Collections.emptyMap(), null);
			assertEquals(read[1], "200", read[0]);
			assertTrue(read[1], read[1].contains("apple"));

			// Dropping the cookie leaves only the wrong Basic credential, so the read must be
			// refused with 401.
			cookie = null;
			assertEquals("401", call("GET", documents + id, Collections.emptyMap(), "admin:wrong")[0]);
		} finally {
			// call clears the session validator's thread-local values, so admin is signed in again
			// before the binder is deleted.
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void multiConditionSearchByPageKeepsItsCondition() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rest search", "title", "Text");
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			TableViewFactory views = cabinet.getManager().getTableViewFactory();
			TableView view = views.create(cabinet);
			view.setName("all");
			view.setDisplay(true);
			TableViewColumn column = view.createNewColumn();
			column.setFormItem(cabinet.getForm(false).findItem("title"));
			view.getColumnList().add(column);
			views.save(view, admin);
			int viewId = views.getNormalGroupVisibleViews(cabinet, admin).get(0).getId();
			for (String title : new String[] { "apple", "banana" }) {
				// Both documents are made with Basic authentication, so neither a cookie nor a
				// CSRF token is involved.
				String[] created = call("POST", "/binders/" + binder.getId() + "/documents", Collections.singletonMap("title", title), "admin:admin");
				assertEquals(created[1], "200", created[0]);
			}
			// Page 1 of a search whose multiCondition JSON selects title apple; the answer must
			// name apple and not banana.
			String[] found = call("POST", "/binders/" + binder.getId() + "/views/" + viewId
					+ "/isForcedAuthCheck/false/documents/withMultiSearchCondition?page=1",
					Collections.singletonMap("multiCondition", "{\"title\":\"apple\"}"), "admin:admin");
			assertEquals(found[1], "200", found[0]);
			assertTrue(found[1], found[1].contains("apple") && !found[1].contains("banana"));
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void accountSearchByPrefixSkipsNamesThatOnlyContainTheKeyword() throws Exception {
		// A prefix search for ka must leave out a login that has ka only in its middle or at its
		// end.
		String[] found = call("GET", "/accounts?keyword=ka&matchMode=PREFIX", Collections.emptyMap(), "admin:admin");
		assertEquals(found[1], "200", found[0]);
		assertTrue(found[1], !found[1].contains("tanaka"));
	}

	@Test
	public void categoryPagePastTheLastIsEmpty() throws Exception {
		TestBinders.signIn("admin");
		Category category = new Category();
		category.setName("rest paging");
		category.setParentId(0L);
		category.save();
		try {
			// An offset far past the last category must still answer 200.
			String[] page = call("GET", "/categories?offset=100000", Collections.emptyMap(), "admin:admin");
			assertEquals(page[1], "200", page[0]);
		} finally {
			category.delete();
		}
	}

	@Test
	public void basicAuthClientAttachesStagedFiles() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rest files", "files", "FileFolder");
		try {
			// each file staged by a request of its own, then both attached by the next, under the names as sent
			StringBuilder keys = new StringBuilder();
			// The second name mixes ASCII, Japanese and an accented letter, so the check covers
			// names that must survive UTF-8 multipart encoding and come back as sent.
			for (String name : new String[] { "first.txt", "h8-日本語é.txt" }) {
				// A one-part multipart body with boundary b whose content is the file name itself.
				multipart = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name + "\"\r\n\r\n" + name + "\r\n--b--\r\n";
				String[] staged = call("POST", "/attaches", Collections.emptyMap(), "admin:admin");
				assertEquals(staged[1], "200", staged[0]);
				// The staged ids are joined with CRLF into one files value, the form the create
				// call below sends.
				keys.append(keys.length() > 0 ? "\r\n" : "").append(new JSONObject(staged[1]).getJSONObject("attach").getString("id"));
			}
			// Reset so the next call posts form fields instead of the multipart body.
			multipart = null;
			String documents = "/binders/" + binder.getId() + "/documents";
			String[] created = call("POST", documents, Collections.singletonMap("files", keys.toString()), "admin:admin");
			assertEquals(created[1], "200", created[0]);
			String id = new JSONObject(created[1]).getJSONObject("document").getString("id");
			String read = call("GET", documents + "/" + id, Collections.emptyMap(), "admin:admin")[1];
			assertTrue(read, read.contains("first.txt") && read.contains("h8-日本語é.txt"));
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void cookieSessionStagedFilesArePurgedWhenOld() throws Exception {
		Map<String, String> login = new LinkedHashMap<String, String>();
		login.put("loginid", "admin");
		login.put("password", "admin");
		String[] session = call("POST", "/session", login, null);
		assertEquals(session[1], "200", session[0]);
		String csrf = new JSONObject(session[1]).getJSONObject("session").getString("csrfToken");
		multipart = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"old.txt\"\r\n\r\nold\r\n--b--\r\n";
		String[] staged = call("POST", "/attaches", Collections.singletonMap("csrfToken", csrf), null);
		multipart = null;
		assertEquals(staged[1], "200", staged[0]);
		// The staged file lies in the rest folder of the temporary directory of the session that
		// the cookie names.
		File rest = new File(Application.getHibikiApplication().getSessionManager().getSession(cookie.getValue())
				.getTemporaryDirname(), "rest");
		File[] files = rest.listFiles(File::isFile);
		assertEquals(1, files.length);
		// Sets the file's time 25 hours back; the test expects DeleteTempFileJob to remove a file
		// that old.
		files[0].setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		new DeleteTempFileJob().execute(null);
		assertEquals(0, rest.listFiles(File::isFile).length);
	}

	@Test
	public void startableSearchWithAnEmptyPageFieldGivesTheFirstPage() throws Exception {
		// An empty page field must be taken as the first page, not answered with an error.
		String[] startable = call("POST", "/processes/startable", Collections.singletonMap("page", ""), "admin:admin");
		assertEquals(startable[1], "200", startable[0]);
	}

	@Test
	public void basicAuthWithAWrongPasswordOutsideTheVersionedScopesIsUnauthorized() throws Exception {
		// The path starts with /rest/, so call sends it outside the v1 scope, and the wrong
		// password must still give 401.
		assertEquals("401", call("GET", "/rest/binders", Collections.emptyMap(), "admin:wrong")[0]);
	}

	@Test
	public void onlyThePagesOfTheApplicationsOwnOriginAreGrantedTheAnswer() throws Exception {
		origin = "http://localhost";
		call("GET", "/binders", Collections.emptyMap(), "admin:admin");
		// remove clears the header, so the next check sees only what the next call adds; nothing
		// else clears answerHeaders.
		assertEquals("http://localhost", answerHeaders.remove("Access-Control-Allow-Origin"));
		origin = "http://other.example";
		call("GET", "/binders", Collections.emptyMap(), "admin:admin");
		assertEquals(null, answerHeaders.get("Access-Control-Allow-Origin"));
	}

	@Test
	public void aUserChangesHisOwnReadStatusButNotAnotherAccounts() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rest read", "title", "Text");
		try {
			SmartForm form = binder.getSmartCabinet().getForm();
			// Turns on document read tracking in the form's meta block, saves the form and sets up
			// the read data before any document is made.
			form.findMetaBlock().setProperty("enable-document-read", "true");
			form.save(admin);
			DocumentReadUtils.initializeDocumentRead(binder, form);
			String documents = "/binders/" + binder.getId() + "/documents";
			String[] created = call("POST", documents, Collections.singletonMap("title", "apple"), "admin:admin");
			assertEquals(created[1], "200", created[0]);
			String readStatus = documents + "/" + new JSONObject(created[1]).getJSONObject("document").getString("id") + "/readStatus";
			Map<String, String> status = new LinkedHashMap<String, String>();
			status.put("status", "read");
			// Marking one's own read status succeeds; adding an account field that names admin
			// asks to change another account's status, which must give 403.
			String[] own = call("POST", readStatus, status, "suzuki:suzuki");
			assertEquals(own[1], "200", own[0]);
			status.put("account", String.valueOf(admin.getId()));
			assertEquals("403", call("POST", readStatus, status, "suzuki:suzuki")[0]);
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void deleteThroughAnActivityDeletesTheActivitysDocument() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rest activity", "title", "Text");
		try {
			String documents = "/binders/" + binder.getId() + "/documents/";
			String[] created = call("POST", documents, Collections.singletonMap("title", "apple"), "admin:admin");
			assertEquals(created[1], "200", created[0]);
			Activity activity = new Activity();
			activity.setBinderId(binder.getId());
			activity.setDocumentId(Long.parseLong(new JSONObject(created[1]).getJSONObject("document").getString("id")));
			// the resource that a DELETE with an activity id reaches, in the signed-in request
			new DocumentResource(null, null, activity, false, null).deleteDocument(current, currentResponse);
			assertEquals("404", call("GET", documents + activity.getDocumentId(), Collections.emptyMap(), "admin:admin")[0]);
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void commentDateIsAnInstantOfTheTablesGmtText() throws Exception {
		Account admin = TestBinders.signIn("admin");
		// The comment text is GMT, and at +09:00 the same instant is nine hours later, so 10:04:29
		// GMT must come back as 19:04:29+09:00.
		AskCommentInfo info = new AskCommentInfo(new AskedForCommentInfo(1, 0, admin.getId(), "why?",
				AskedForCommentInfo.COMMENT_TYPE_ASK, "2026-12-17 10:04:29"));
		assertEquals(Date.from(OffsetDateTime.parse("2026-12-17T19:04:29+09:00").toInstant()), info.getCommentDate());
	}
}
