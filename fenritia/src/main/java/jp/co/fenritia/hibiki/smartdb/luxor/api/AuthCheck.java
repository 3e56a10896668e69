/*
 * Answers which result ids a given account may see, for four kinds of target: IMP apps, binder
 * documents, binders and workflow processes. authCheck resolves the account from login_id,
 * getResult picks a checker by the component parameter, and each checker walks the repeated id
 * parameters, sorting them into allow and deny lists until permit_limit allowed ids have been
 * found. makeResult then writes whichever list is shorter, headed by the word allow or deny, as
 * newline-separated plain text. Failures are answered instead as a JSON object with an error field
 * and a 400 or 500 status.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.api;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityChecker;
import jp.co.fenritia.hibiki.imp.app.AppDefinition;
import jp.co.fenritia.hibiki.imp.app.AppManager;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;
import org.hibernate.Session;

/**
 * 権限判定用のAPI実装クラス
 *  
 *
 */
public class AuthCheck {
  
  private static Log log = LogFactory.getLog(AuthCheck.class);

  /**
   * 権限判定
   * @param request
   *          httpリクエスト
   * @param response
   *          httpレスポンス
   * @return
   * @throws Exception
   */
  public static ActionForward authCheck(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    String component = request.getParameter("component");
    Account loginUser = null;
    String result = null;
    // login_id is parsed outside the try, so a missing or non-numeric value throws out of this
    // method rather than producing the JSON 400 reply.
    int accountId = Integer.parseInt(request.getParameter("login_id"));
    try{
      loginUser = getLoginUser(accountId);
    }catch(Exception e){
      String message = "Can't get (" + accountId + ") account.";
      log.error(message, e);
      sendErrorInfoBack(message, response, HttpServletResponse.SC_BAD_REQUEST);
      return null;
    }
    //if component is null or account is null
    if(component == null || loginUser == null){
      String message = "Illegal component: " + component;
      log.error(message);
      sendErrorInfoBack(message, response, HttpServletResponse.SC_BAD_REQUEST);
      return null;
    }
    
    // Any exception a checker does not catch itself becomes a 500 JSON reply here.
    try{
      result = getResult(request, response, loginUser, component);
    }catch(Exception e){
      String message = " Error occurs during the auth checking ";
      log.error(message, e);
      sendErrorInfoBack(message, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return null;
    }
    
    // Returning null tells Struts the response has already been written and no forward follows.
    PrintWriter out = response.getWriter();
    out.print(result);
    out.flush();
    return null;
  }

  /**
   * Chooses the checker by exact, case-sensitive match on the component name; any other value
   * yields null.
   */
  private static String getResult(HttpServletRequest request,
      HttpServletResponse response, Account loginUser, String component)
      throws IOException {
    if(component.equals("imp")){
      return impAuthCheck(request, response, loginUser);
    }
    if(component.equals("document")){
      return documentAuthCheck(request, response, loginUser);      
    }
    if(component.equals("binder")){
      return binderAuthCheck(request, response, loginUser);
    }
    if(component.equals("process")){
      return processAuthCheck(request, response, loginUser);
    }
    return null;
  }

  /**
   * Reads permit_limit, the number of allowed ids after which a checker stops. A missing or
   * non-integer value leaves the limit at 0, and because every checker breaks as soon as the limit
   * is not positive, no id is examined and the reply is just deny.
   */
  private static int getPermitLimit(HttpServletRequest request) {
    int limit = 0;
    if(request.getParameter("permit_limit") != null) {
      try{
        limit = Integer.valueOf(request.getParameter("permit_limit"));
      }catch(Exception e){
        log.warn("request param 'permit_limit' is not Integer , value : " + request.getParameter("permit_limit"));
      }
    }
    return limit;
  }

  /**
   * Loads each id as an IMP app and allows it when the app's definition is viewable to the
   * account; an id that cannot be parsed or loaded is denied. Only allowed ids use up the limit:
   * with limit 2 and ids a, b, c, d where a and c are viewable and b is not, the loop stops after
   * c and d lands in neither list.
   */
  private static String impAuthCheck(HttpServletRequest request,
      HttpServletResponse response, Account loginUser) throws IOException {
    AppManager man = IMP.getInstance().getAppManager(); 
    AppAuthorityChecker checker = man.createAppAuthorityChecker(loginUser);
    int limit = getPermitLimit(request);
    List<String> denyResult = new ArrayList<String>();
    List<String> allowResult = new ArrayList<String>();
    for(String id : request.getParameterValues("id")){
      if(limit <= 0) break;
      App app = null;
      try{
        app = IMP.getInstance().getAppManager().load(Integer.valueOf(id).intValue());
      }catch(Exception e){
        String message = "Can't get (" + id + ") app.";
        log.error(message, e);
        denyResult.add(id);
        continue;
      }
      AppDefinition def = app.getAppDefinition();
      if(checker.isViewable(def, loginUser)) {
        allowResult.add(id);
        limit --;
      }else{
        denyResult.add(id);
      }
    }
    String result = makeResult(denyResult, allowResult);
    return result;
  }

  private static String binderAuthCheck(HttpServletRequest request,
      HttpServletResponse response, Account loginUser) throws IOException {
    List<String> denyResult = new ArrayList<String>();
    List<String> allowResult = new ArrayList<String>();
    int limit = getPermitLimit(request);
    // Only BinderException is caught per id, so a non-numeric binder id throws up to authCheck and
    // fails the whole request with 500.
    for(String binderId : request.getParameterValues("id")){
      if(limit <= 0) break;
      Binder binder = null;
      try {
        binder = BRD.getBinderFactory().loadBinder(Long.parseLong(binderId));
      } catch (BinderException e) {
        String message = "Can't get (" + binderId + ") binder.";
        log.error(message, e);
        denyResult.add(binderId);
        continue;
      }
      // A null binder from the factory is treated the same as one the account cannot see.
      if(binder != null){
        BinderAuthorityChecker checker = binder.getAuthorityChecker(loginUser);
        if(checker.isVisible()) {
          allowResult.add(binderId);
          limit --;
        }else{
          denyResult.add(binderId);
        }
      }else{
        denyResult.add(binderId);
      }
    }
    String result = makeResult(denyResult, allowResult);
    return result;
  }

  /**
   * Each id names a document as binderId_recordId, or binderId_recordId_itemId to also check one
   * form item. The record is fetched as the account and must be viewable; when an item id is
   * given, that item's block must also be shown in the list-search view and be displayable to the
   * account.
   */
  private static String documentAuthCheck(HttpServletRequest request,
      HttpServletResponse response, Account loginUser) throws IOException {
    List<String> denyResult = new ArrayList<String>();
    List<String> allowResult = new ArrayList<String>();
    int limit = getPermitLimit(request);
    for(String ids : request.getParameterValues("id")){
      if(limit <= 0) break;
      try{
        long binderId = 0;
        long recordId = 0;
        int itemId = 0;
        // Example: 12_345_6 gives binder 12, record 345, item 6; 12_345 leaves itemId at 0, so
        // only the document check applies.
        if (ids.split("_").length > 2) {
          binderId = Long.valueOf(ids.split("_")[0]);
          recordId = Long.valueOf(ids.split("_")[1]);
          itemId = Integer.parseInt(ids.split("_")[2]);
          
        } else {
          binderId = Long.valueOf(ids.split("_")[0]);
          recordId = Long.valueOf(ids.split("_")[1]);
        }
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);
        SmartCabinet cab = binder.getSmartCabinet();
        DataRecord record = cab.getDatabase().get(recordId, loginUser, null);
        
        BinderAuthorityChecker bac = binder.getAuthorityChecker(loginUser);
        DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(record);
        if(dac.isViewable()){
          if(itemId > 0) {
            FormItem item = cab.getForm().findItem(itemId);
            // Both casts rely on the form's item and block extending the abstract implementations;
            // if they do not, the catch below denies the id.
            FormBlock block = ((AbstractFormItem) item).getBlock();
            if(((AbstractBlock)block).isDisplayableFor(FormBlock.DisplayView.LIST_SEARCH)
                && block.canDisplayIt(loginUser, cab)
                ) {
              allowResult.add(ids);
              limit --;
            }else{
              denyResult.add(ids);
            }
          } else {
            allowResult.add(ids);
            limit --;
          }
        }else {
          denyResult.add(ids);
        }
      }catch(Exception e){
        String message = "can't check auth for (" + ids + ") document when search by luxor.";
        log.warn(message, e);
        denyResult.add(ids);
      }
    }
    String result = makeResult(denyResult, allowResult);
    return result;
  }
  
  /**
   * Looks up each started process through one workflow session and allows it when the account may
   * view that instance; a missing process or a RoleException denies the id. The session is closed
   * in the finally block whether the loop finishes or throws.
   */
  private static String processAuthCheck(HttpServletRequest request,
      HttpServletResponse response, Account loginUser) throws IOException {
    List<String> denyResult = new ArrayList<String>();
    List<String> allowResult = new ArrayList<String>();
    WfStartedProcessManager manager = new WfStartedProcessManager();
    Session session = Workflow.getSession();
    int limit = getPermitLimit(request);
    try{
      for(String id : request.getParameterValues("id")){
        if(limit <= 0) break;
        // Long.valueOf is unguarded here, so a non-numeric id ends the whole check with an
        // exception.
        WfStartedProcess process = manager.getStartedProcessInfo(session, Long.valueOf(id));
        if(process != null) {
          boolean canView = false;
          try {
            canView = ProcessAuthorityManager.canViewInstance(process, loginUser);
          } catch (RoleException e) {
            String message = "Can't check auth for (" + id + ") process.";
            log.error(message, e);
            denyResult.add(id);
            continue;
          }
          if(canView) {
            allowResult.add(id);
            limit --;
          }else{
            denyResult.add(id);
          }
        }else{
          denyResult.add(id);
        }
      }
      String result = makeResult(denyResult, allowResult);
      return result;
    }finally{
      if(session != null) {
        session.close();
      }
    }
  }

  /**
   * Sends the shorter of the two lists to keep the reply small: with 3 denied and 1 allowed the
   * text is allow followed by that one id, while a tie, including two empty lists, sends deny and
   * the denied ids. Ids skipped because of the limit appear in neither list.
   */
  private static String makeResult(List<String> denyResult,
      List<String> allowResult) {
    List<String> resultArray = new ArrayList<String>();
    if(denyResult.size() > allowResult.size()){
      resultArray.add("allow");
      resultArray.addAll(allowResult);
    }else{
      resultArray.add("deny");
      resultArray.addAll(denyResult);
    }
    String result = Joiner.on("\n").join(resultArray);
    return result;
  }

  /**
   * Fetches the account by numeric id from the application's account manager; authCheck treats
   * both an exception and a null result as a bad request.
   */
  private static Account getLoginUser(int accountId) throws Exception {
    AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
    Account loginUser = accountManager.getAccountInstance(accountId);
    return loginUser;
  }
  
  /**
   * エラー時処理
   * @param message
   *        エラー情報
   * @param response
   *        httpレスポンス
   * @param status
   *        HTTPステータス
   * @throws IOException
   */
  private static void sendErrorInfoBack(String message, HttpServletResponse response, int status) throws IOException {
    // A null message gives an empty JSON object, and a status of 0 leaves the response status
    // unchanged.
    JSONObject result = new JSONObject();
    if(message != null) result.put("error", message);
    if(status != 0) response.setStatus(status);
    forwardJSON(result.toString(), response);
  }
  
  /**
   * JSONデータフォワード
   * @param result
   *            JSON文字列
   * @param response
   *            httpレスポンス
   * @throws IOException
   */
  private static void forwardJSON(String result, HttpServletResponse response) throws IOException {
    response.setContentType("application/json; charset=utf-8");
    PrintWriter out = response.getWriter();
    out.write(result);
    out.flush();
  }
}
