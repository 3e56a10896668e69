/*
 * Guards every request under /rest/ and passes other paths straight through. A REST request is
 * refused when the API as a whole, or the versioned section it falls in, is turned off. Otherwise
 * it is authenticated in one of two ways: by HTTP Basic credentials, which build a throwaway
 * session, or by an existing session cookie, which also gets a CSRF token check on non-GET calls.
 * Accepted requests get cache and CORS headers, have their parameters prepared by the injected
 * RestProcessor, and are forwarded with a response wrapper that drops ETag; the processor's
 * parameter context is cleared in finally. Failures are written by sendError as a JSON or XML
 * Error body.
 */
package jp.co.fenritia.hibiki.rest.system;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import jp.co.fenritia.hibiki.rest.v1.bean.Error;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.Base64;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class RestSessionFilter implements Filter {

	/**
	 * Static because the static helpers such as decodeAuthorizationHeader and sendError log
	 * through it as well.
	 */
	private static Log log = LogFactory.getLog(RestSessionFilter.class);

	// paths that skip authentication checks
	private final Set<String> nocheckPath = new HashSet<String>();

	// paths where basic auth is rejected
	private final Set<String> basicAuthRestrictCheckPath = new HashSet<String>();

	// paths where POST skips session verification
	private final Set<String> sessionNoCheckPath = new HashSet<String>();

	/**
	 * Read once when the class loads, so sessionBaseDirectory below is fixed for the life of the
	 * class and basic-auth fake sessions are created under the data directory's rest/session
	 * folder.
	 */
	private static String varHibikiData = Application.getHibikiApplication().getDataDirectory();
	/**
	 * Set once in init; when true, basic auth is accepted over plain HTTP as well as over a secure
	 * connection.
	 */
	private boolean allowInsecureConnections;
	public static String sessionBaseDirectory = varHibikiData + "/rest/session";

	private final static String basicAuthInsecureKey = "hibiki.rest.basic-auth.enable-insecure";
	/**
	 * Filled on first use by basicAuthCheckScope and then reused; two threads may both build it at
	 * first, and the later write replaces the earlier one.
	 */
	private static volatile List<String> basicAuthCheckScopes = null;

	private final static Boolean DEFAULT_ENABLE_REST = true;
	private final static Boolean DEFAULT_ENABLE_REST_0 = true;
	private final static Boolean DEFAULT_ENABLE_REST_1 = true;
	private final static Boolean DEFAULT_ENABLE_REST_2 = true;
	private final static Boolean DEFAULT_ENABLE_REST_CUSTOM = true;
	/**
	 * Prefixes, relative to the context path, inside which non-GET session requests must carry the
	 * CSRF token; plain /rest/<resource> paths are not in the list.
	 */
	private final String[] csrfTokenCheckPath = {"/rest/1/", "/rest/2/", "/rest/custom/"};
	/**
	 * Null until the first isRESTfulEnable call, which loads all five flags together under the
	 * method's lock.
	 */
	private Boolean enableRest;
	private Boolean enableRest0;
	private Boolean enableRest1;
	private Boolean enableRest2;
	private Boolean enableRestCustom;
	private final static String HIBIKI_REST_ENABLE = "hibiki.rest.enable";
	private final static String HIBIKI_REST_ENABLE_0 = "hibiki.rest.enable.0";
	private final static String HIBIKI_REST_ENABLE_1 = "hibiki.rest.enable.1";
	private final static String HIBIKI_REST_ENABLE_2 = "hibiki.rest.enable.2";
	private final static String HIBIKI_REST_CUSTOM_ENABLE = "hibiki.rest.custom.enable";
	private final static String HIBIKI_REST_BASIC_AUTH_SCOPE = "hibiki.rest.basic-auth-scope";

	/**
	 * Must be set through setProcessor before traffic arrives, because doFilter calls it for every
	 * authenticated request with a non-empty resource segment.
	 */
	private RestProcessor processor = null;

	/**
	 * Fills the segment sets that doFilter compares against the value from parse, and caches the
	 * insecure-connection setting; a later change to that setting takes effect only when the
	 * filter is initialised again.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// if reference an image in css, don't check session
		nocheckPath.add("css");
		nocheckPath.add("images");
		allowInsecureConnections = allowInsecureConnections();
		// A basic-auth request to the session resource gets 400 even after its credentials pass.
		basicAuthRestrictCheckPath.add("session");
		// A POST to the session resource skips session verification, so the call can be made
		// before any session exists.
		sessionNoCheckPath.add("session");
	}

	public void setProcessor(RestProcessor processor) {
		this.processor = processor;
	}

	/**
	 * Defaults to true when the key is absent, but falls back to false if the lookup throws, so a
	 * failing settings read forces secure connections for basic auth.
	 */
	private boolean allowInsecureConnections() {
		try {
			return Application.getHibikiApplication().getSystemDefault().getBoolean(basicAuthInsecureKey, true);
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error("failed to check " + basicAuthInsecureKey, e);
			return false;
		}
	}

	/**
	 * Returns the resource segment that follows "rest" and an optional version number. Example:
	 * context "/app", URI "/app/rest/1/users/5" gives path "rest/1/users/5", split into
	 * ["rest","1","users","5"]; "1" matches the version pattern, so the result is "users".
	 * "/app/rest/session" gives ["rest","session"] and the result is "session".
	 */
	private String parse(HttpServletRequest request) {
		// The +1 drops the slash after the context path, so the path starts with "rest" rather
		// than "/rest".
		String path = request.getRequestURI().substring(request.getContextPath().length() + 1);
		if (StringUtils.isEmpty(path) || !path.startsWith("rest")) {
			return null;
		}
		String[] p = path.split("[/?]", 4);
		// support the RESTf scope like /rest/1, 2, etc.
		String regex = "\\d+\\.?\\d?\\d?";
		// The pattern accepts digits with an optional dot and up to two more digits, such as "1",
		// "2" or "1.25"; "custom" does not match, so for /rest/custom/x the segment returned is
		// "custom".
		if (p.length > 2 && p[1].matches(regex)) {
			return p[2];
		} else {
			return p[1];
		}
	}

	/**
	 * Skips the six characters of "Basic " and decodes the rest, using the platform default
	 * charset for the bytes. It splits at the first colon, so the password part may itself contain
	 * colons. Decoded text with no colon makes substring throw; the catch logs it and returns
	 * null.
	 */
	private static String[] decodeAuthorizationHeader(String header) {
		try {
			String encStr = header.substring(6);
			String dec = new String(Base64.decodeBase64(encStr));
			if (dec == null)
				return null;
			int pos = dec.indexOf(":");
			String[] uinfo = new String[2];
			uinfo[0] = dec.substring(0, pos);
			uinfo[1] = dec.substring(pos + 1);
			return uinfo;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the account only when the Authorization header is present, decodes and passes
	 * verifyPassword; in every other case it returns null, and doFilter turns that into 401.
	 */
	public static Account verifyAccountFromBasicAuth(HttpServletRequest request) throws Exception {
		AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
		String authorizationHeader = request.getHeader("Authorization");
		if (authorizationHeader != null) {
			String[] uinfo = decodeAuthorizationHeader(authorizationHeader);
			if (uinfo != null) {
				Account user = accountManager.verifyPassword(uinfo[0], uinfo[1]);
				if (user != null)
					return user;
			}
		}
		return null;
	}

	/**
	 * Synchronized because the first call fills five shared fields. If the master flag is off, the
	 * individual flags are set to false without being read. Each call then picks the flag for the
	 * path prefix. Example: "/rest/2/x" uses enableRest2, while "/rest/users" matches no prefix
	 * and uses enableRest0. The values stay cached for the life of the filter.
	 */
	private synchronized boolean isRESTfulEnable(HttpServletRequest request){
		// get default value
		if(enableRest == null){
			try {
				enableRest = Application.getHibikiApplication().getSystemDefault().getBoolean(HIBIKI_REST_ENABLE, DEFAULT_ENABLE_REST);
			} catch (Exception ex) {
				log.error(String.format("Has error while load default value %s, use default %b", HIBIKI_REST_ENABLE, DEFAULT_ENABLE_REST), ex);
				enableRest = DEFAULT_ENABLE_REST;
			}
			// individual settings
			if (enableRest){
				try {
					enableRest1 = Application.getHibikiApplication().getSystemDefault().getBoolean(HIBIKI_REST_ENABLE_1, DEFAULT_ENABLE_REST_1);
				} catch (Exception ex) {
					log.error(String.format("Has error while load default value %s, use default %b", HIBIKI_REST_ENABLE_1, DEFAULT_ENABLE_REST_1), ex);
					enableRest1 = DEFAULT_ENABLE_REST_1;
				}
				try {
					enableRest0 = Application.getHibikiApplication().getSystemDefault().getBoolean(HIBIKI_REST_ENABLE_0, DEFAULT_ENABLE_REST_0);
				} catch (Exception ex) {
					log.error(String.format("Has error while load default value %s, use default %b", HIBIKI_REST_ENABLE_0, DEFAULT_ENABLE_REST_0), ex);
					enableRest0 = DEFAULT_ENABLE_REST_0;
				}
				try {
					enableRest2 = Application.getHibikiApplication().getSystemDefault().getBoolean(HIBIKI_REST_ENABLE_2, DEFAULT_ENABLE_REST_2);
				} catch (Exception ex) {
					log.error(String.format("Has error while load default value %s, use default %b", HIBIKI_REST_ENABLE_2, DEFAULT_ENABLE_REST_2), ex);
					enableRest2 = DEFAULT_ENABLE_REST_2;
				}
				try {
					enableRestCustom = Application.getHibikiApplication().getSystemDefault().getBoolean(HIBIKI_REST_CUSTOM_ENABLE, DEFAULT_ENABLE_REST_CUSTOM);
				} catch (Exception ex) {
					log.error(String.format("Has error while load default value %s, use default %b", HIBIKI_REST_CUSTOM_ENABLE, DEFAULT_ENABLE_REST_CUSTOM), ex);
					enableRestCustom = DEFAULT_ENABLE_REST_CUSTOM;
				}
			} else {
				enableRest1 = false;
				enableRest0 = false;
				enableRest2 = false;
				enableRestCustom = false;
			}
		}
		// Unlike parse, this path keeps its leading slash, which is why the prefixes below start
		// with "/rest/".
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		Boolean enableIndividual;
		if(StringUtils.startsWith(path, "/rest/1/")) {
			enableIndividual = enableRest1;
		} else if (StringUtils.startsWith(path, "/rest/2/")) {
			enableIndividual = enableRest2;
		} else if (StringUtils.startsWith(path, "/rest/custom/")) {
			enableIndividual = enableRestCustom;
		} else {
			enableIndividual = enableRest0;
		}

		return enableRest && enableIndividual;
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// The profiler runs for every request, including non-REST ones passed straight through,
		// and the finally block finishes it.
		DAProf prof = new DAProf("RESTful " + request.getRequestURI());
		prof.start();
		request.setAttribute("StrutsDAProf", prof);

		// Becomes true only once filterParam is about to run, so the finally block clears the
		// parameter context only for requests that reached the processor.
		boolean isClearParam = false;
		try {
			boolean restScope = checkScope(request);
			// Check scope
			if (!restScope) {
				chain.doFilter(request, response);
				return;
			}

			// Checked before any authentication, so a disabled section answers 403 even to
			// requests without credentials.
			if(!isRESTfulEnable(request)){
				sendError(new RestErrorException(HttpServletResponse.SC_FORBIDDEN, "RESTful service is disabled."), request, response);
				return;
			}

			String p = parse(request);

			HttpServletRequest reqtouse = null;
			// An empty segment and the css and images segments skip authentication and the
			// processor; they go to the chain with the original request.
			if (!StringUtils.isEmpty(p) && !nocheckPath.contains(p)) {
				if (isBasicAuthRequest(request)) {
					// Basic auth counts only inside the configured scopes; a basic request outside
					// them gets 401 rather than falling back to the session cookie.
					if (basicAuthCheckScope(request)) {
						try {
							// The connection check comes before password verification, so when
							// insecure connections are not allowed, credentials sent over plain
							// HTTP are never verified.
							if (!checkSecureConnection(allowInsecureConnections, request, response)) {
								sendError(new RestErrorException(HttpServletResponse.SC_FORBIDDEN, "Only SSL connections are acceptable"),
										request, response);
								return;
							}
							Account account = verifyAccountFromBasicAuth(request);
							if (account == null) {
								sendError(new RestErrorException(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized"), request, response);
								return;
							}
							//made fake session to validate rest access permission
							Session fakeSession = Session.createFakeSession(account, sessionBaseDirectory);
							// Puts the account's session attributes on the request, so downstream
							// permission checks treat the basic-auth caller as a logged-in user.
							SessionValidator.setGlobalAttributes(request, fakeSession);
						} catch (Exception e1) {
							log.fatal("error trying to verify basic auth", e1);
							sendError(new RestErrorException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error"), request, response);
							return;
						}
					} else {
						sendError(new RestErrorException(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized"), request, response);
						return;
					}

					// Runs only after authentication succeeds, so valid credentials sent to the
					// session resource get 400, while bad ones have already received 401.
					if (basicAuthRestrictCheckPath.contains(p)) {
						sendError(new RestErrorException(HttpServletResponse.SC_BAD_REQUEST, "Bad request"), request, response);
						return;
					}
				} else if (!isSkipVerifySeesion(p, request)){
					Session session = null;
					try {
						// The cookie path: a null session or a SessionException becomes 401, and
						// an ActionErrorException becomes 400.
						session = SessionValidator.verifySession(request);
					} catch (ActionErrorException ae) {
						log.error("Check whitelist. Add /rest/* to whitelist.", ae);
						sendError(new RestErrorException(HttpServletResponse.SC_BAD_REQUEST, "Bad request"), request, response);
						return;
					} catch (SessionException se) {
						log.error("error trying to verify session", se);
						sendError(new RestErrorException(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized"), request, response);
						return;
					} catch (Exception e) {
						log.error("error trying to verify session", e);
						// Unlike the other branches, this one uses the container's error page
						// instead of writing a JSON or XML Error body.
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
					if (session == null) {
						sendError(new RestErrorException(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized"), request, response);
						return;
					}
					// Writes the session cookie onto the response for each request whose session
					// was verified.
					Application.getHibikiApplication().getSessionManager().setCookie(session, request, response);

				// check csrf token
					if (csrfTokenCheckScope(request) &&
							session.isHibikiCSRFEnabled() &&
							request.getMethod().compareToIgnoreCase("GET") != 0) {

						// The token is accepted if the raw query string contains it anywhere, or
						// if the csrfToken parameter equals it exactly; either match is enough.
						String expectedToken = session.getCSRFToken();
						boolean verifyCsrfToken = false;
						if (StringUtils.contains(request.getQueryString(), expectedToken)) {
							verifyCsrfToken = true;
						}
						if (expectedToken.equals(request.getParameter("csrfToken"))) {
							verifyCsrfToken = true;
						}

						if (!verifyCsrfToken) {
							log.error("error trying to verify csrf token.");
							sendError(new RestErrorException(HttpServletResponse.SC_BAD_REQUEST, "Bad request"), request, response);
							return;
						}
					}
				}

				if (!StringUtils.isEmpty(p)) {
					// Only non-GET responses are marked no-cache; GET responses keep whatever
					// caching headers downstream code sets.
					if (request.getMethod().compareToIgnoreCase("GET") != 0) {
						response.addHeader("Pragma", "no-cache");
						response.addHeader("Cache-Control", "no-cache");
					}
					String origin = request.getHeader("Origin");
					if (!StringUtils.isEmpty(origin) && StringUtils.startsWith(request.getRequestURL().toString(), origin + "/")) {
						response.addHeader("Access-Control-Allow-Origin", origin);
						response.addHeader("Access-Control-Allow-Credentials", "true");
					}
					// Set before filterParam is called, so the finally block still clears the
					// context if filterParam or the wrapper call throws.
					isClearParam = true;
					processor.filterParam(request);
					// The processor may return a wrapping request to use downstream; a null result
					// keeps the original request.
					reqtouse = processor.getHttpMethodRequestWrapper(request);
				}
			}
			if (reqtouse != null) {
				request = reqtouse;
			}

			chain.doFilter(request, new HttpServletResponseWrapper(response) {
				//ETagを生成させない
				@Override
				public void setHeader(String name, String value) {
					// Drops only setHeader calls whose name is "etag" in any letter case; all
					// other headers pass through unchanged.
					if (!("etag".equalsIgnoreCase(name))) {
						super.setHeader(name, value);
					}
				}
			});
		} finally {
			if (isClearParam) {
				// Receives the wrapped request whenever the processor supplied one, because
				// request was reassigned above.
				processor.clearParamContext(request);
			}
			prof.finish();
		}
	}

	private boolean isSkipVerifySeesion(String p, HttpServletRequest request) {
		// True only for POST and only when the segment is in sessionNoCheckPath; other methods to
		// the same segment still need a session.
		if (request.getMethod().equalsIgnoreCase("POST") && sessionNoCheckPath.contains(p)) {
			return true;
		}
		return false;
	}

	private boolean isBasicAuthRequest(HttpServletRequest request) {
		// An explicit authType parameter wins over the header: "cookie" forces the session path
		// even if a Basic header is present. Without the parameter, the header prefix must be
		// "Basic" in exactly that case.
		String authType = request.getParameter("authType");
		if ("basic".equals(authType))
			return true;
		else if ("cookie".equals(authType))
			return false;
		String authorizationHeader = request.getHeader("Authorization");
		if (StringUtils.isNotEmpty(authorizationHeader)) {
			return StringUtils.startsWith(authorizationHeader, "Basic");
		}
		return false;
	}

	private boolean csrfTokenCheckScope(HttpServletRequest request) {
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		for (String p : csrfTokenCheckPath) {
			if (StringUtils.startsWith(path, p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts from the three default prefixes and appends trimmed entries from the comma-separated
	 * setting. Example: "/rest/a/,/rest/b/" adds both prefixes. If the lookup throws, only the
	 * defaults are kept, and that list is still cached.
	 */
	private boolean basicAuthCheckScope(HttpServletRequest request) {
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		List<String> scopes = basicAuthCheckScopes;
		if(scopes == null){
			scopes = Lists.newArrayList();
			scopes.add("/rest/1/");
			scopes.add("/rest/2/");
			scopes.add("/rest/custom/");
			try {
				String settingBasicAuthCheckScopes = Application.getHibikiApplication().getSystemDefault().getString(HIBIKI_REST_BASIC_AUTH_SCOPE);
				if (StringUtils.isNotBlank(settingBasicAuthCheckScopes)) {
					for(String s : settingBasicAuthCheckScopes.split(",")){
						if(StringUtils.isNotEmpty(s)) {
							scopes.add(s.trim());
						}
					}
				}
			} catch (Exception ex) {
				log.error(String.format("Has error while load default value %s, use default %s", HIBIKI_REST_BASIC_AUTH_SCOPE, "/rest/1/"), ex);
			}
			basicAuthCheckScopes = scopes;
		}
		for (String s : scopes) {
			if (StringUtils.startsWith(path, s)) {
				return true;
			}
		}
		return false;
	}

	private static boolean checkSecureConnection(boolean allowInsecure, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The response argument is not read; the result depends only on the secure flag and the
		// allowInsecure setting.
		if (request.isSecure())
			return true;

		if (allowInsecure)
			return true;
		return false;
	}

	private boolean checkScope(HttpServletRequest request) {
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		// This is the gate for the whole filter: only paths under "/rest/" after the context path
		// are examined, and everything else goes straight to the chain.
		if (StringUtils.startsWith(path, "/rest/")) {
			return true;
		}
		return false;
	}

	public void destroy() {
	}

	public static void sendError(Exception exception, HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, IOException, JsonMappingException {
		// The writer is opened on the output stream before anything is serialized, and it is
		// closed in finally. A serialization failure is only logged, so the status may already be
		// set while the body stays empty.
		Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		try {
			Error errorBean = getErrorMessageByException(exception);
			String mediaType = getMediaTypeForErrorUse();
			response.setStatus(errorBean.getCode());
			String entity = null;
			if (StringUtils.contains(mediaType, "application/xml")) {
				response.setContentType("application/xml");
				XmlMapper mapper = new XmlMapper();
				entity = mapper.writeValueAsString(errorBean);
				// XmlMapper names the root element after the Error class, and this renames it to
				// lower-case error.
				entity = convertErrorToerrorForXmlOutput(entity,true);
				out.write(entity);
			} else {
				response.setContentType("application/json");
				ObjectMapper mapper = new ObjectMapper();
				entity = mapper.writeValueAsString(errorBean);
				out.write(entity);
			}
		} catch (Exception e) {
			log.warn(e);
		} finally {
			out.close();
		}
	}

	/**
	 * エラー用のメデイアタイプを取得する
	 */
	public static String getMediaTypeForErrorUse(){
		// Both values come from RestParamContext as the processor filled it. REST 1 defaults to
		// XML unless Accept asks for JSON only; other paths default to JSON unless Accept asks for
		// XML only. Example: "application/xml, application/json" gives XML for REST 1 and JSON
		// otherwise.
		String accept = RestParamContext.getParamStringValue("_Accept");
		String isRest1 = RestParamContext.getParamStringValue("IS_REST_1_KEY");
		String resAccept = null;
		if (StringUtils.equals(isRest1,"true")) {
			if (StringUtils.contains(accept, "application/json")
					&& !StringUtils.contains(accept, "application/xml")) {
				resAccept = "application/json";
			} else {
				resAccept = "application/xml";
			}
		} else {
			if (StringUtils.contains(accept, "application/xml")
					&& !StringUtils.contains(accept, "application/json")) {
				resAccept = "application/xml";
			} else {
				resAccept = "application/json";
			}
		}
		return resAccept;
	}

	/**
	 * A RestErrorException keeps its own code, message and message list. Every other type gets a
	 * single "errorMessage" entry built from getMessage, which may be null. A
	 * WebApplicationException takes its status from its response when one is present; anything
	 * unrecognised becomes 500.
	 */
	public static Error getErrorMessageByException(Throwable exception) {
		int code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		Error errorBean = null;
		RestErrorException restException = null;
		String msg = exception.getMessage();
		//excceptionのgetMessage()で詳細なエラーメッセージを取得するために、作成。
		Error.Message globalMsg = new Error.Message("errorMessage",msg);
		List<Error.Message> list = new ArrayList<Error.Message>(1);
		list.add(globalMsg);
		if(exception instanceof RestErrorException) {
			restException = (RestErrorException)exception;
			code = restException.getCode();
			errorBean = new Error(code, restException.getMessage(),restException.getMessages());
		} else if(exception instanceof NotFoundException) {
			//404
			errorBean = new Error(Status.NOT_FOUND.getStatusCode(), Status.NOT_FOUND.toString(),list);
		} else if(exception instanceof NotAllowedException) {
			//405
			errorBean = new Error(Status.METHOD_NOT_ALLOWED.getStatusCode(), Status.METHOD_NOT_ALLOWED.toString(),list);
		} else if(exception instanceof WebApplicationException) {
			WebApplicationException webexce = (WebApplicationException)exception;
			if(null != webexce.getResponse()) {
				code = webexce.getResponse().getStatus();
			}
			errorBean = new Error(code, webexce.getMessage(),list);
		} else {
			//その他のエラーは500に丸める。
			errorBean = new Error(Status.INTERNAL_SERVER_ERROR.getStatusCode(), Status.INTERNAL_SERVER_ERROR.toString(),list);
		}
		return errorBean;
	}

	/**
	 * These three checks use the same path form as isRESTfulEnable, so their prefixes match its
	 * section choice.
	 */
	public static boolean isRest1(HttpServletRequest request) {
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		return StringUtils.startsWith(path, "/rest/1/");
	}

	public static boolean isRest2(HttpServletRequest request) {
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		return StringUtils.startsWith(path, "/rest/2/");
	}

	public static boolean isRestCustom(HttpServletRequest request) {
		String path = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
		return StringUtils.startsWith(path, "/rest/custom/");
	}

	public static String getDefaultAcceptHeader(HttpServletRequest request) {
		if(isRest1(request)) {
			return null;
		}
		String accepts = request.getHeader("Accept");
		String defaultAccept = null;
		if(StringUtils.isEmpty(accepts) || StringUtils.equals(accepts, "*/*")
				|| (StringUtils.contains(accepts, "application/json")
						&& StringUtils.contains(accepts, "application/xml"))) {
			defaultAccept = "application/json";
		}
		return defaultAccept;
	}

	/**
	 * readLine strips line endings and the lines are appended with no separator, so multi-line
	 * input comes back joined into a single line; the stream is left open.
	 */
	public static String convertInputStreamToString(InputStream is) throws IOException {
		Reader inputstreamReader = new InputStreamReader(is, Charset.forName("UTF-8"));
		BufferedReader br = new BufferedReader(inputstreamReader);
		StringBuilder buf = new StringBuilder();
		String content = null;
		while((content  = br.readLine()) != null) {
			buf.append(content);
		}
		return buf.toString();
	}

	/**
	 * Only the exact tags "<Error>" and "</Error>" are replaced; with the flag false the content
	 * is returned unchanged.
	 */
	public static String convertErrorToerrorForXmlOutput(String content, boolean isConverted) {
		String convertedContent = null;
		if(isConverted) {
			convertedContent = StringUtils.replace(content, "<Error>", "<error>");
			convertedContent = StringUtils.replace(convertedContent,"</Error>","</error>");
		} else {
			convertedContent = content;
		}
		return convertedContent;
	}
}
