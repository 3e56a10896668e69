/*
 * Provides REST session operations over the insuite session layer. selectSession verifies the
 * request's session, insertSession logs in with a login id and password, and deleteSession
 * verifies and then deletes the current session. Each operation wraps the resulting session in the
 * REST Session bean together with the cookie found in the "HIBIKI_SET_COOKIE" request attribute. A
 * missing session becomes a RestErrorException: 401 for a failed login and 404 otherwise.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Cookie;
import jp.co.fenritia.hibiki.rest.v1.bean.Session;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionUtil {
  private static final Log log = LogFactory.getLog(SessionUtil.class);
  /**
   * Both managers are looked up once at class initialization, so the application must already be
   * available when this class loads.
   */
  private static final AccountManager am = Application
          .getHibikiApplication().getAccountManager();
  private static final SessionManager sm = Application
          .getHibikiApplication().getSessionManager();

  /**
   * Returns the session information of the current request.
   * 
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public static Session selectSession(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // The trace checks ensure that the message strings and session ids are formatted only when
    // trace logging is enabled.
    if (log.isTraceEnabled()) {
      log.trace("Begin selectSession.");
    }

    jp.co.fenritia.insuite.common.session.Session session = null;
    session = SessionValidator.verifySession(request);
    if (log.isTraceEnabled()) {
      log.trace(String
                  .format("selectSession. verifySession's result session is %s",
                  session == null ? "null" : session
                  .getSessionId()));
    }
    
    // A request without a verifiable session maps to 404.
    if (session == null) {
      throw new RestErrorException(404, "Session is not found");
    }
    
    return new Session(session, getCookie(request));
  }

  /**
   * Returns the cookie set on the request, or null.
   * 
   * @param request
   * @return
   */
  private static Cookie getCookie(HttpServletRequest request) {
    // Expects a javax.servlet.http.Cookie under this attribute, and any other type throws
    // ClassCastException. Only the cookie's name and value are carried into the bean, and when the
    // attribute is absent the bean gets a null cookie.
    Object _cookie = request.getAttribute("HIBIKI_SET_COOKIE");
    if (_cookie != null) {
      javax.servlet.http.Cookie cookie = (javax.servlet.http.Cookie) _cookie;
      return new Cookie(cookie.getName(), cookie.getValue());
    }
    return null;
  }

  /**
   * ログインしてセッション情報をもらいます。<br>
   * 
   * @param request
   * @param response
   * @param loginid
   *            --:Login ID
   * @param password --:Password
   * 
   * @return セッション情報
   * 
   * @throws Exception
   */
  public static Session insertSession(HttpServletRequest request,
          HttpServletResponse response, String loginid,
          String password) throws Exception {

    jp.co.fenritia.insuite.common.session.Session session = null;

    if (log.isTraceEnabled()) {
      log.trace(String.format("Begin insertSession. loginid: %s",
          loginid));
    }

    session = _insertSession(request, response, loginid, password);

    if (log.isTraceEnabled()) {
      log.trace(String
                  .format("insertSession. _insertSession's result session is %s",
                  session == null ? "null" : session
                  .getSessionId()));
    }
    
    // A null session after the password login becomes 401 Unauthorized rather than 404.
    if (session == null) {
      throw new RestErrorException(
              HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }
    
    return new Session(session, getCookie(request));
  }

  /**
   * Deletes the session of the current request.<br>
   * 
   * @param request リクエスト
   * @param response レスポンス
   *
   * @return セッション情報
   *
   * @throws Exception 例外
   */
  public static Session deleteSession(HttpServletRequest request,
          HttpServletResponse response) throws Exception {

    if (log.isTraceEnabled()) {
      log.trace("Begin deleteSession.");
    }

    jp.co.fenritia.insuite.common.session.Session session = null;

    session = _deleteSession(request, response);

    if (log.isTraceEnabled()) {
      log.trace(String
                  .format("deleteSession. _deleteSession result session is %s",
                  session == null ? "null" : session
                  .getSessionId()));
    }
    

    // A request carrying no valid session has nothing to delete, so it is reported as 404.
    if (session == null) {
      throw new RestErrorException(
              HttpServletResponse.SC_NOT_FOUND, "Session is not found");
    }

    return new Session(session, getCookie(request));
  }

  /**
   * Verifies the password and loads or creates the default session.
   * 
   * @param request
   * @param response
   * @param loginid
   *            --:Login ID
   * @param password
   *            --:password
   * 
   * @return
   * 
   * @throws Exception
   */
  private static jp.co.fenritia.insuite.common.session.Session _insertSession(
          HttpServletRequest request, HttpServletResponse response,
          String loginid, String password) throws Exception {
    Account account = am.verifyPassword(loginid, password);
    return sm.loadOrCreateDefaultSession(
            request, account, response);
  }

  private static jp.co.fenritia.insuite.common.session.Session _deleteSession(
          HttpServletRequest request, HttpServletResponse response)
          throws Exception {
    jp.co.fenritia.insuite.common.session.Session session = null;
    session = SessionValidator.verifySession(request);
    if (session != null) {
      // Reads the owner before delete() and writes it back afterward, so the returned session
      // still carries the owner id for the response bean, whatever delete() does to it.
      int owner = session.getOwner();
      session.delete();
      session.setOwner(owner);
    }
    return session;
  }
}
