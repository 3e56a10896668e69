/*
 * Replays a saved document-list search by filling request parameters from it. When doMySearch is
 * "true" and mySearchCriteriaId parses to a nonzero long, doFilter wraps the request, lets
 * setParamsForMySearch copy the stored JSON parameters onto the wrapper, and continues the chain
 * with it. Any other request passes down the chain unchanged.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.filter;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.filter.HttpRequestWithModifiableParameters;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria.MySearchCriteriaType;
import jp.co.fenritia.hibiki.smartdb.mysearch.impl.MySearchCriteriaManager;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * マイサーチ検索条件フィルター
 *
 */
public class MySearchParamsFilter implements Filter {

  private static final Log log = LogFactory.getLog(MySearchParamsFilter.class);

  /**
   * アカウント管理用
   */
  protected static AccountManager accountManager = Application.getHibikiApplication().getAccountManager();

  /**
   * バインダーサービス
   */
  protected static BinderService binderService = BinderService.singleton;
  
  @Override
  public void init(FilterConfig filterConfig) throws ServletException {

  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest request = (HttpServletRequest) servletRequest;

    String uri = request.getRequestURI();
    int suffixIndex = uri.lastIndexOf('/');
    
    // doMySearchフラグをチェック
    String doMySearch = request.getParameter("doMySearch");
    // Only the exact string "true" turns this on; a missing parameter or "TRUE" takes the
    // pass-through path.
    if(!"true".equals(doMySearch)){
      chain.doFilter(request, servletResponse);
      return;
    }

    // マイサーチ条件IDをチェック
    String criteriaStr = request.getParameter("mySearchCriteriaId");
    long criteriaId = 0;
    // Long.valueOf throws NumberFormatException for a null, empty or non-numeric value, which is
    // swallowed, so criteriaId stays 0 and the request passes through; e.g. "abc" gives 0, "42"
    // gives 42.
    try{
      criteriaId = Long.valueOf(criteriaStr);
    }catch(NumberFormatException e){}
    if(criteriaId == 0){
      chain.doFilter(request, servletResponse);
      return;
    }
    
    // 条件が整ったので、マイサーチ処理を実施
    HttpRequestWithModifiableParameters mySearchRequest = new HttpRequestWithModifiableParameters(request);
    // Downstream code gets the wrapper even when nothing is applied, because setParamsForMySearch
    // returns the object it was given.
    mySearchRequest = setParamsForMySearch(mySearchRequest, criteriaId);

    chain.doFilter(mySearchRequest, servletResponse);
  }

  @Override
  public void destroy() {

  }

  /**
   * Parameters change only when the session verifies, a DOC_LIST criteria row with this id exists,
   * and its owner id equals the current account's id.
   */
  public static HttpRequestWithModifiableParameters setParamsForMySearch(HttpRequestWithModifiableParameters request,
      long criteriaId) {

    try{
      // The session is verified before getRequestAccount is read; any failure is logged and the
      // request is returned untouched.
      SessionValidator.verifySession(request);
    }catch(Exception e){
      log.warn("Failed to get Session in MySearchParamsFilter", e);
      // 例外が発生した場合は何もせず、処理を返す。
      return request;
    }

    // リクエストからアカウント情報を取得
    Account viewer = SessionValidator.getRequestAccount();
    
    MySearchCriteria criteria = MySearchCriteriaManager.load(MySearchCriteriaType.DOC_LIST, criteriaId, true);
    
    // 視聴者と所有者が不一致の場合は無効
    if(criteria != null && viewer.getId() != criteria.getOwnerId()){
      log.warn("Current account(" + viewer.getId() + ") has no authority to use the criteria(id:" + criteriaId
          + ")");
      return request;
    }

    if (criteria != null) {
      // Each stored value is cast to JSONArray, so every value must be a JSON array; each key
      // replaces any request parameter of the same name.
      JSONObject params = criteria.getSearchParams();
      Iterator<?> keys = params.keys();
      while (keys.hasNext()) {
        String key = (String) keys.next();
        JSONArray values = (JSONArray) params.get(key);
        request.setParameter(key, values.toArray());
      }

      // キーワードのマッチモードが条件に無い場合は、部分一致扱いにする。
      List<String> keywordItemIds = Lists.newArrayList();
      keys = params.keys();
      while (keys.hasNext()) {
        String key = (String) keys.next();
        if (key.endsWith("_keyword")) {
          keywordItemIds.add(StringUtils.substringBefore(key, "_keyword"));
        }
      }

      for (String itemId : keywordItemIds) {
        String matchModeKey = itemId + "_matchMode";
        // SUBSTRING is set only when the criteria lacks the matchMode key but the request already
        // holds one; e.g. stored item7_keyword without item7_matchMode, and request
        // item7_matchMode=EXACT, becomes SUBSTRING, while no request value leaves it absent.
        if (!params.has(matchModeKey) && request.getParameter(matchModeKey) != null) {
          request.setParameter(matchModeKey, "SUBSTRING");
        }
      }
    }
    
    return request;
  }
}
