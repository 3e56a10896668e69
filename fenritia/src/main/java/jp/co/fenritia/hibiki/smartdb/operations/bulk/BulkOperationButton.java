/*
 * Abstract base for binder bulk-operation buttons, adding a URL and the hooks each operation fills
 * in: document filter condition, execute buttons, confirm template, item access control and edit
 * flags. getBulkActionButtonList and createBulkMenuButton both wrap the servlet request in
 * HttpFormParameters and delegate to the subclass's getBulkOperationExecButtonList. The result
 * hooks around commit do nothing by default and getPermissionChecker returns null, so subclasses
 * override only what they need. getBinderAuthorityChecker resolves the binder from the binderId
 * parameter and the session account for subclasses that filter by authority.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkActionButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkMenuButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

/**
 * 一括操作ボタン。一括操作機能ごとに必要なボタンの定義。
 * 
 */
public abstract class BulkOperationButton extends APIBulkOperationButton {

  /**
   * Set by the subclasses' binder-id constructors and copied into every DisplayButton built from
   * this button.
   */
  private String url;
  
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
 * 一括操作実行時に、条件に合った文書のみを取得するためのFormItemFilterConditionを取得する。
 * 
 * @param params HttpFormParameters
 * @param cabinet SmartCabinet
 * @return FormItemFilterCondition
 */
public abstract FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params,
      SmartCabinet cabinet);

  @Override
  public List<? extends APIBulkActionButton> getBulkActionButtonList(HttpServletRequest request) {
    // Adapts the API-level call to the subclass's execute-button list by wrapping the request in
    // HttpFormParameters.
    return getBulkOperationExecButtonList(HttpFormParameters.create(request));
  }

  @Override
  public List<? extends APIBulkMenuButton> createBulkButtonList(HttpServletRequest request, List<String> settedButtons) {
    // The default is an empty list; the document export button overrides it to return one entry
    // per export definition.
    return new ArrayList<APIBulkMenuButton>();
  }
  
  /**
 * 一括操作画面の実行ボタン一覧を取得する。
 * 
 * @param params HttpFormParameters
 * @return List<BulkOperationExecButton> 一括操作ボタンのリスト
 */
public abstract List<BulkOperationExecButton> getBulkOperationExecButtonList(
      HttpFormParameters params);

  /**
 * 一括操作を実行する前に表示する確認画面のVelocityテンプレート名を取得する。
 *
 * @return Velocityテンプレートのパス
 */
@Override
public abstract String getConfirmVelocityTemplateName();

  /**
 * 一括操作に直接関係する項目のアクセス権設定を取得する。
 * 
 * @param binder Binder
 * @param account Account
 * @throws BinderException 操作設定中のエラー
 * @return FormItemAccessControl 該当Binderに対するFormItemAccessControlの条件
 */

public abstract FormItemAccessControl getFormItemAccessControl(Binder binder, Account account)
      throws BinderException;

  /**
 * 一括操作を実行してもよい項目があるか
 * 
 * @return boolean
 */
public abstract boolean isCanEditItems();

  /**
 * 文書の編集権限が必要か
 * 
 * @return boolean
 */
public abstract boolean isMustEditItems();


  /**
   * 再計算項目があるか
   * 
   * @return boolean
   */
  public boolean isCanRecalculateItems(){
	  // Not abstract, so subclasses need not override it; the default reports no recalculation
	  // items.
	  return false;
  }
  
  /*
  *****************************************************************************
  * assistance method
  *****************************************************************************
  */

  public DisplayButton createBulkMenuButton(String id, String resourceKey, HttpServletRequest request) {
    // A fresh message tool is created per call, and the bundle comes from the subclass, e.g.
    // BRD_Operations.
    HibikiMessageTool tool = new HibikiMessageTool();
    String bundle = getBundle();

    DisplayButton displayButton = new DisplayButton();
    displayButton.type = this.getType();
    // parentId is the type, so a delete menu button gets id Binder_delete under parent Binder.
    displayButton.parentId = this.getType();
    displayButton.id = id;
    displayButton.url = getUrl();
    // All four texts share one resource key, e.g. bulkOperationButton.Binder_delete gives .label,
    // .img, .description and .css.
    displayButton.label = tool.get(resourceKey + ".label", bundle);
    displayButton.img = tool.get(resourceKey + ".img", bundle);
    displayButton.description = tool.get(resourceKey + ".description", bundle);
    displayButton.css = tool.get(resourceKey + ".css", bundle);
    
  // Without a request no execute buttons are built, so execButtons keeps whatever value a new
  // DisplayButton starts with.
  if( request != null ) {
    displayButton.execButtons = getBulkOperationExecButtonList(HttpFormParameters.create(request));
    }
    return displayButton;
  }

  /**
 * 更新が終わったあとで一括処理の結果を評価する機能
 * 
 * @param binderId
 * @param viewId
 * @param OKList
 * @param NGList
 * @param NoUpdateList
 * @param NGListMessageMap
 * @param customParams 一時的なindex nameやユーザが指定可能なパラメータなど
 * @param request
 */
@Override
public void checkBulkOperationResult(long binderId, long viewId, List<APIDocument> OKList,
      List<APIDocument> NGList, List<APIDocument> NoUpdateList,
      Map<Long, String> NGListMessageMap, List<String> topMessageList, 
      Map<String, String> customParams, HttpServletRequest request) {
  }

  
  /**
 * 全件の一括処理が正常に終了したあと(同時にcommitされたあと)に、 更新に成功したデータ・失敗したデータを評価する機能
 * 
 * @param binderId 更新対象のバインダID
 * @param viewId 更新対象ビューID
 * @param OKList 更新に成功した文書のリスト
 * @param NGList 更新に失敗した文書のリスト
 * @param NoUpdateList 更新されなかった文書のリスト
 * @param topMessageList
 * @param customParams 一括処理中で一時的に定義したIndexNameやユーザが自由にに追加した値などを格納するMap
 * @param request HttpServletRequest
 */
@Override
public void afterBulkOperationCommit(long binderId, long viewId, List<APIDocument> OKList,
      List<APIDocument> NGList, List<APIDocument> NoUpdateList,
      Map<Long, String> NGListMessageMap, List<String> topMessageList,
      Map<String, String> customParams, HttpServletRequest request) {
  }



  /**
 * 全件の一括処理が正常に終了したあと、commitの前に すべての処理が終了しているという前提での後始末的な処理
 * 
 * @param binderId
 * @param viewId
 * @param OKRecordIdList
 * @param NGRecordIdList
 * @param NGListMessageMap
 * @param customParams
 */
@Override
public void beforeBulkOperationCommit(long binderId, long viewId, List<Long> OKRecordIdList,
      List<Long> NGRecordIdList, Map<Long, String> NGListMessageMap, Map<String, String> customParams) {
  }
  
  @Override
  public APIBulkOperationPermissions getPermissionChecker(APIBinder binder,
      jp.co.fenritia.hibiki.api.common.account.Account account) {
    // Returns null unless a subclass overrides it.
    return null;
  }
  
  protected BinderAuthorityCheckerImpl getBinderAuthorityChecker(HttpFormParameters params) {
    // Long.valueOf throws NumberFormatException when binderId is missing or not numeric, so
    // callers either check the parameter first or catch the exception.
    long binderId = Long.valueOf(params.getParameter("binderId"));
    Binder binder = BinderService.singleton.findById(binderId);
    // The account is taken from the current request's session rather than passed in, so the
    // checker reflects whoever made the current request.
    Account account = SessionValidator.getRequestAccount();
    // The cast requires the binder's checker to be a BinderAuthorityCheckerImpl; any other
    // implementation raises ClassCastException.
    BinderAuthorityCheckerImpl binderChecker = (BinderAuthorityCheckerImpl)binder.getAuthorityChecker(account);
    return binderChecker;
  }
}
