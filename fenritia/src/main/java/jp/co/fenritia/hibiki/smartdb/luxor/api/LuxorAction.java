/*
 * Struts dispatch action serving the Luxor search API: attachment text download, administrator
 * flags, parsing of unified search results, and permission checks. Before any method runs,
 * dispatchMethod rejects callers whose address is not an allowed web service host, loads the
 * account named by login_id into a request attribute, and picks a locale from lang. When
 * format=json, exceptions and a noSession forward are turned into JSON error replies with numeric
 * codes. Replies are written straight to the response and a null forward is returned.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch.UnifiedSearch;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.conf.SystemConfig;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class LuxorAction extends DispatchAction {
  
  /**
   * Read once when the class loads; checkAccessPermission denies every caller while it is null.
   */
  private static SystemConfig systemConfig = Application.getHibikiApplication().getConfigurations().getSystemConfig();
  
  public static final String ERROR_RESULT = "error";
  public static final String REQ_USER_ID = "uid";
  public static final String REQ_LANAGE = "lang";
  /**
   * Request attribute key for the Locale matched from the lang parameter.
   */
  public static final String REQ_LOCALE = "locale";
  /**
   * Request attribute key under which dispatchMethod stores the viewer Account; parseItemsResult
   * reads it back.
   */
  public static final String REQ_VIWER = "viwer";
  

  @Override
  protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, String methodName) throws Exception {
    // The host check comes first, so an unlisted address gets 401 whatever the other parameters
    // are.
    boolean canAccess = checkAccessPermission(request);
    
    if (!canAccess) {
      return forwardNoAccessPermission(canAccess, request, response);
    }
    
    String pLoginId = request.getParameter("login_id");
    String pLang = request.getParameter("lang");
    
    // Only a numeric login_id loads an account; a non-numeric one is passed over and leaves no
    // viewer attribute, which parseItemsResult reports as error 10302.
    if (!StringUtils.isEmpty(pLoginId) && (LuxorTool.isInt(pLoginId))) {
      Integer uid = LuxorTool.toInt(pLoginId);
      if (uid != null) {
        Account viewer = null;
        // Lookup failures are swallowed and handled by the null check below, so a throwing lookup
        // and an unknown id both give error 10006.
        try{
          viewer = Application.getHibikiApplication().getAccountManager().getAccountInstance(uid);
          request.setAttribute(REQ_VIWER, viewer);
        }catch(Exception e){
          // ignored
        }
        if (viewer == null) {
          JSONObject result = new JSONObject();
          result.put(LuxorAction.ERROR_RESULT, "No account. uid=" + uid);
          result.put("error_code", 10006);
          return forwardJSON(result.toString(), response);
        }
      } 
    }
    if (!StringUtils.isEmpty(pLang)) {
      // Compares only the language part, case-insensitively; the first available locale with that
      // language wins, and no match leaves the attribute unset.
      for (Locale locale : LuxorTool.getAvailableLocales()) {
        if (locale.getLanguage().equalsIgnoreCase(pLang)) {
          request.setAttribute(REQ_LOCALE, locale);
          break;
        }
      }
    }
    // Only JSON-format requests get errors translated; for other formats exceptions propagate to
    // Struts.
    if ("json".equalsIgnoreCase(request.getParameter("format"))) {
      ActionForward forward = null;
      try {
        forward = super.dispatchMethod(mapping, _actionForm, request, response, methodName);
      } catch (Exception e) {
        JSONObject result = new JSONObject();
        result.put(LuxorAction.ERROR_RESULT, "system error");
        result.put("error_code", 10001);
        log.error("System error", e);
        return forwardJSON(result.toString(), response);
      }
      // A target method signalling a missing session with a forward named noSession is replaced by
      // error 10005 in JSON.
      if (forward != null && "noSession".equalsIgnoreCase(forward.getName())) {
        JSONObject result = new JSONObject();
        result.put(LuxorAction.ERROR_RESULT, LuxorTool.getErrorMessage(10005));
        result.put("error_code", 10005);
        return forwardJSON(result.toString(), response);
      } else {
        return forward;
      }
    }
    return super.dispatchMethod(mapping, _actionForm, request, response, methodName);
  }
  
  /**
   * 添付ファイルダウンロード
   * @param mapping
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward download(ActionMapping mapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return new FileDownload().download(mapping, actionForm, request, response);
  }
  /**
   * 管理者権限の取得
   * @param mapping
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward getAdmin(ActionMapping mapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Builds one boolean per component: process is true for a process administrator or proxy,
    // while binder, document and imp all share the BRD system administrator test. A bad login_id
    // or any lookup failure gives a plain-text 500 instead of JSON.
    JSONObject admin = new JSONObject();
    //parse number
    try {
      int accountId = Integer.parseInt(request.getParameter("login_id"));
      AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
      Account loginUser = accountManager.getAccountInstance(accountId);
      if(ProcessAuthorityManager.isProcessAdministrator(loginUser)||ProcessAuthorityManager.isProcessProxy(loginUser)) {
        admin.put(LuxorClient.Component.process.toString(), true);
      }
      else{
        admin.put(LuxorClient.Component.process.toString(), false);
      }
      if(BRD.getSystemAdministrators().isAdministrator(loginUser)) {
        admin.put(LuxorClient.Component.binder.toString(), true);
        admin.put(LuxorClient.Component.document.toString(), true);
        admin.put(LuxorClient.Component.imp.toString(), true);
      }
      else{
        admin.put(LuxorClient.Component.binder.toString(), false);
        admin.put(LuxorClient.Component.document.toString(), false);
        admin.put(LuxorClient.Component.imp.toString(), false);
      }
    } catch (Exception e) {
      response.setContentType("text/plain; charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      response.getWriter().println("Error on get process administrators and proxy. ");
      return null;
    }
    return forwardJSON(admin.toString(), response);
  }
  
  /**
   * Requires the searchResult parameter, parsed as a JSON array, and the viewer attribute set by
   * dispatchMethod; each missing input has its own error code. The item parsing itself is handed
   * to UnifiedSearch along with the request.
   */
  public ActionForward parseItemsResult(ActionMapping mapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception {
    String searchResult = request.getParameter("searchResult");
    if (StringUtils.isEmpty(searchResult)) {
      JSONObject result = new JSONObject();
      result.put(LuxorAction.ERROR_RESULT, "'searchResult' is not empty.");
      result.put("error_code", 10301);
      return forwardJSON(result.toString(), response);
    }
    Account account = (Account) request.getAttribute(LuxorAction.REQ_VIWER);
    if (account == null) {
      JSONObject result = new JSONObject();
      result.put(LuxorAction.ERROR_RESULT, "'login_id' is not empty.");
      result.put("error_code", 10302);
      return forwardJSON(result.toString(), response);
    }
    JSONArray searchResultArray = new JSONArray(searchResult);
    UnifiedSearch unifiedSearch = new UnifiedSearch();
   JSONArray itemsResult = unifiedSearch.parseItemsResult(request, searchResultArray);
    return forwardJSON(itemsResult.toString(), response);
  }
  
  
  /**
   * Returns null so Struts treats the written JSON as the complete response.
   */
  private ActionForward forwardJSON(String result, HttpServletResponse response) throws IOException {
    response.setContentType("application/json; charset=utf-8");
    PrintWriter out = response.getWriter();
    out.write(result);
    out.flush();
    return null;
  }
  
  /**
   * 权限判定
   * @param mapping
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward luxorPermitCheck(ActionMapping mapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
      // AuthCheck reloads the account from login_id itself rather than using the viewer attribute
      // set in dispatchMethod.
      return AuthCheck.authCheck(request, response);
  }
  
  /**
   * サービスの利用判定を行う.
   * @param request
   * @return
   * @throws Exception
   */
  protected boolean checkAccessPermission(HttpServletRequest request) throws Exception {
    boolean canAccess = false;
    
    // Whether the caller qualifies is decided entirely by SystemConfig.isWebServiceHost on the
    // request.
    canAccess = (systemConfig != null) ? systemConfig.isWebServiceHost(request) : false;
    
    return canAccess;
  }
  
  protected ActionForward forwardNoAccessPermission(boolean canAccess, HttpServletRequest request, HttpServletResponse response) 
      throws IOException {
    String message = "ip address(" + request.getRemoteAddr() + ")  has no permission to access.";
    log.warn(message);
    JSONObject result = new JSONObject();
    result.put(LuxorAction.ERROR_RESULT, message);
    // Called only after the check failed, so error_code here is the string canAccess:false rather
    // than a number.
    result.put("error_code", "canAccess:" + canAccess);
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    return forwardJSON(result.toString(), response);
  }
}
