/*
 * Signs in through StandInLoginServlet with proxy request and response objects, then verifies the
 * issued cookie with SessionValidator. It also reads seeded accounts with their groups and checks
 * that a session whose owner has no account is refused. The class setup points hibiki.conf at the
 * web application's configuration, runs account synchronization once, then restarts the
 * application; teardown terminates it and clears the property. SessionValidator keeps request
 * values per thread. They are therefore cleared after each test, and also between the login and
 * the verification.
 */
package jp.co.fenritia.insuite.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.account.synchronize.SynchronizeAccountJob;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing in through the stand-in login servlet against the seeded groupware accounts, and the
 * requests that then carry the session cookie.
 */
public class SignInTest {

	@BeforeClass
	public static void start() throws Exception {
		// Terminates any running application so the next init1 starts from the configuration set
		// below.
		Application.terminate();
		System.setProperty("hibiki.conf", new File("src/main/webapp/WEB-INF/conf/hibiki.xml").getAbsolutePath());
		// the account manager reads the shadow tables that the account synchronization fills:
		// the synchronization runs as its command does, then the application starts
		Application.init1();
		new SynchronizeAccountJob().sync(true);
		Application.terminate();
		Application.init1();
	}

	@AfterClass
	public static void stop() {
		Application.terminate();
		System.clearProperty("hibiki.conf");
	}

	@After
	public void clear() {
		// Without this, the account and locale that one test's verifySession left on the thread
		// would still be there for the next test.
		SessionValidator.clearThreadLocalValues();
	}

	/** A request of the context /hibiki with the parameters (name, value, ...) and cookie. */
	private static HttpServletRequest request(Cookie cookie, String... params) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(SignInTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getParameter":
						// params alternates names and values, so a name counts only at an even
						// index and its value is the next element. For example, with ("loginId",
						// "x", "password", "y"), getParameter("loginId") finds index 0 and returns
						// "x".
						int i = Arrays.asList(params).indexOf(args[0]);
						return i >= 0 && i % 2 == 0 ? params[i + 1] : null;
					case "getCookies":
						return cookie != null ? new Cookie[] { cookie } : null;
					case "getContextPath":
						return "/hibiki";
					case "getAttribute":
						// Each request proxy has its own attribute map, so values stored with
						// setAttribute can be read back with getAttribute.
						return attributes.get(args[0]);
					case "setAttribute":
						return attributes.put((String) args[0], args[1]);
					case "isSecure":
						return false;
					default:
						return null;
					}
				});
	}

	/** A response that keeps the cookie set ("cookie") and the redirect ("redirect") in out. */
	private static HttpServletResponse response(Map<String, Object> out) {
		return (HttpServletResponse) Proxy.newProxyInstance(SignInTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					if (m.getName().equals("addCookie")) {
						// Only the last cookie and the last redirect are kept, because a later
						// call overwrites the entry.
						out.put("cookie", args[0]);
					} else if (m.getName().equals("sendRedirect")) {
						out.put("redirect", args[0]);
					}
					return null;
				});
	}

	@Test
	public void signedInRequestCarriesAccountAndLocale() throws Exception {
		Map<String, Object> out = new HashMap<String, Object>();
		new StandInLoginServlet().doPost(request(null, "loginId", "tanaka", "password", "tanaka", "returnUrl", "/hibiki/a.do"),
				response(out));
		// A successful login redirects to the returnUrl parameter.
		assertEquals("/hibiki/a.do", out.get("redirect"));
		Cookie cookie = (Cookie) out.get("cookie");
		assertEquals(SessionManager.COOKIE_NAME, cookie.getName());
		// Cleared so the values checked below come from verifying the cookie, not from what the
		// login left on the thread.
		SessionValidator.clearThreadLocalValues();

		Session session = SessionValidator.verifySession(request(cookie));
		assertEquals(cookie.getValue(), session.getSessionId());
		// These getters return what verifySession put on this thread, so they are only meaningful
		// after that call.
		assertEquals(1000013, SessionValidator.getRequestAccount().getId());
		assertEquals("en", SessionValidator.getRequestLocale().getLanguage());
	}

	@Test
	public void wrongPasswordOrUnknownUserGetsNoSession() throws Exception {
		// Covers a known login with another account's password, and a login id with no account.
		// Both must redirect to the error page and set no cookie.
		for (String[] login : new String[][] { { "yamada", "tanaka" }, { "nobody", "nobody" } }) {
			Map<String, Object> out = new HashMap<String, Object>();
			new StandInLoginServlet().doPost(request(null, "loginId", login[0], "password", login[1]), response(out));
			assertEquals("/hibiki/login.html?error=1", out.get("redirect"));
			assertNull(out.get("cookie"));
		}
		// A request without a cookie yields null rather than an exception.
		assertNull(SessionValidator.verifySession(request(null)));
	}

	@Test
	public void accountIsReadWithItsGroups() throws Exception {
		AccountManager am = Application.getHibikiApplication().getAccountManager();
		Account suzuki = am.findByLoginId("suzuki");
		assertEquals("鈴木 花子", suzuki.getName());
		// The ids are compared as sets, so the order of the assigned groups does not matter.
		assertEquals(new HashSet<Integer>(Arrays.asList(2000012, 2000013)), suzuki.getAssignedAccountList().getIdSet());
		assertEquals(new HashSet<Integer>(Arrays.asList(1000012, 1000013)),
				am.getAccountInstance(2000012).getSubordinateUserAccounts(1));
	}

	@Test
	public void sessionOfVanishedOwnerIsRefused() throws Exception {
		Account yamada = Application.getHibikiApplication().getAccountManager().findByLoginId("yamada");
		Session session = SessionValidator.createDefaultSession(yamada);
		// Rewriting the owner to an id with no account must make verification throw with
		// INVALID_OWNER instead of returning the session.
		session.setOwner(999);
		try {
			SessionValidator.verifySession(request(new Cookie(SessionManager.COOKIE_NAME, session.getSessionId())));
			fail();
		} catch (SessionException e) {
			assertEquals(SessionException.INVALID_OWNER, e.getErrorCode());
		}
	}
}
