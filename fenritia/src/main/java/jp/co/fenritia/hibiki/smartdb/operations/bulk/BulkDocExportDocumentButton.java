/*
 * Defines the bulk document export button, which expands into one menu entry per export definition
 * available for the binder. createBulkButtonList fetches the definitions through the first
 * registered DocExportDefinitionGetter, drops unconfigured ones when building menu JSON, and turns
 * each into a DisplayButton via getDisplayButton. getDisplayButton stores the definition id in the
 * request attribute excelExportId before building execute buttons, and
 * getBulkOperationExecButtonList reads that attribute into the execute URL, so the two steps must
 * stay in that order. The filter condition limits targets to documents the account may export.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionButton;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionGetter;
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
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkDocExportDocumentButton extends BulkOperationButton {
    private static final String bundle = "BRD_Operations";

  private static final Log log = LogFactory.getLog(BulkDocExportDocumentButton.class);
  
  public static final String typeDescriptor = "Binder_docExport";

  /**
   * Joined with "_" and a definition id to form menu button ids such as excelExport_7.
   */
  public static final String excelDescriptor = "excelExport";

  HibikiMessageTool tool = new HibikiMessageTool();

  private static final String resourcePrefix = "bulkOperationButton.";

  private static final String BINDER_ID = "binderId";
  
  public BulkDocExportDocumentButton() {
    setType("Binder");
  }

  /**
   * The binder id argument is not used; the id becomes Binder_docExport and the URL carries it as
   * buttonId.
   */
  public BulkDocExportDocumentButton(long binderid) {
    this();
    setId(getType() + "_docExport");
    setUrl("BRDBulkOperation.do?func=listDiv&buttonId=" + getId());
  }

  @Override
  public FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params, SmartCabinet cabinet) {

    try {
      if (params.getParameter(BINDER_ID) == null) {
        return null;
      }
      // Long.valueOf throws on a non-numeric value, which the catch below turns into null.
      long binderId = Long.valueOf(params.getParameter(BINDER_ID));
      Binder binder = BinderService.singleton.findById(binderId);
      Account account = SessionValidator.getRequestAccount();
      // Only the export-authority condition is returned; no lock condition is combined with it.
      BinderAuthorityCheckerImpl binderChecker = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);

      // 文書一括出力が可能な条件
      return binderChecker.getDocAuthorityCriteria(2);

    } catch (Exception e) {
      log.info("Failed to get BulkOperationFilterCondition for BulkDocExportDocument");
      return null;
    }
  }

  @Override
  public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {
    List<BulkOperationExecButton> buttons = new ArrayList<BulkOperationExecButton>();

    if (params != null) {
      // チェックした文書を一括出力ボタン
      BulkOperationExecButton docExportSelectedButton = new BulkOperationExecButton(this);
      docExportSelectedButton.setLabel(tool.get("operation.docExport.docExportChecked.button.label", bundle));
      // The export id comes from the request attribute that getDisplayButton sets just before
      // calling this, e.g. id 7 gives BRDBulkDocExport.do?func=doBulkDocExport&excelExportId=7.
      docExportSelectedButton.setUrl("BRDBulkDocExport.do?func=doBulkDocExport&excelExportId="+params.getHttpServletRequest().getAttribute("excelExportId"));
      buttons.add(docExportSelectedButton);

    }
    return buttons;
  }

  @Override
  public String getConfirmVelocityTemplateName() {
    return null;
  }

  @Override
  public FormItemAccessControl getFormItemAccessControl(Binder binder, Account account) throws BinderException {
    // 不要なので、何もやらない。
    return null;
  }

  @Override
  public String getBundle() {
    return bundle;
  }

  @Override
  public DisplayButton createBulkMenuButton(HttpServletRequest request) {
    return createBulkMenuButton(typeDescriptor, resourcePrefix + typeDescriptor, request);
  }

  @Override
  public boolean isCanEditItems() {
    return false;
  }

  @Override
  public boolean isMustEditItems() {
    return false;
  }

  @Override
  public String getLabel() {
    String resourceKey = resourcePrefix + typeDescriptor;
    return tool.get(resourceKey + ".label", bundle);
  }

  public List<DocExportDefinitionButton> getAllDocExportList(Binder binder){
    // Only the first instance returned by the extension point is consulted, so at least one getter
    // must be registered.
    List<DocExportDefinitionGetter> getters = ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
    return getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
  }

  @Override
  public List<DisplayButton> createBulkButtonList(HttpServletRequest request, List<String> settedButtons) {
    // button情報を作成
    List<DisplayButton> displayButtonList = new ArrayList<DisplayButton>();

    // With a null request the returned list is empty.
    if (request != null) {
        // When this parameter equals getMenuDataJSON, export definitions not listed in
        // settedButtons are dropped below; for any other value every definition is kept.
        String func = request.getParameter("func");

        // 取得対象の binderのIDを取得
        long binderId = NumberUtils.toLong(request.getParameter(BINDER_ID));
        // NumberUtils.toLong yields 0 when binderId is missing or not a number, and that 0 is
        // passed to findById.
        Binder binder = BinderService.singleton.findById(binderId);
        
        // 全ての文書出力ボタンを取得
        List<DocExportDefinitionButton> exportButtonList = getAllDocExportList(binder);

      // メニューの一覧取得時は、フィルタリング設定されていないボタンを文書出力ボタンの一覧から削除
      if (func.equals("getMenuDataJSON")) {
        // フィルタリング設定されたExcel出力ボタンのIDが取得したExcel出力リストに存在しなければ、そのExcel出力ものを一覧から削除する。
        for (int i = exportButtonList.size() - 1; i >= 0; i--) {
          // The loop runs from the end so removing entry i does not shift entries still to be
          // checked, e.g. definitions 3 and 5 with settedButtons holding only excelExport_5 leave
          // just definition 5.
          if (!settedButtons.contains(excelDescriptor + "_" + exportButtonList.get(i).getId())) {
            exportButtonList.remove(i);
          }
        }
      }

      // ボタン作成
      for (int i = 0; i < exportButtonList.size(); i++) {
        // Each call overwrites the excelExportId request attribute, so after the loop it holds the
        // last definition's id.
        displayButtonList.add(getDisplayButton(request, exportButtonList.get(i)));
      }
    }
    return displayButtonList;
  }
  
  /**
   * 画面に情報を渡せるようにボタン情報を作成する
   */
  public DisplayButton getDisplayButton(HttpServletRequest request, DocExportDefinitionButton docEButton) {
    // button情報を作成
    DisplayButton displayButton = new DisplayButton();
    displayButton.type = this.getType();
    // parentId is Binder_docExport here, whereas the base createBulkMenuButton uses the type as
    // parent.
    displayButton.parentId = typeDescriptor;
    // Uses the same id format that createBulkButtonList checks against settedButtons.
    displayButton.id = excelDescriptor + "_" + docEButton.getId();
    request.setAttribute("excelExportId", docEButton.getId());
    displayButton.url = getUrl();
    // The label is the definition's own name rather than a bundle resource; only the css comes
    // from the bundle.
    displayButton.label = docEButton.getExportButtonName();
    
    displayButton.css = tool.get(resourcePrefix + typeDescriptor +".css", bundle);
    displayButton.execButtons = getBulkOperationExecButtonList(HttpFormParameters.create(request));

    return displayButton;
  }
}
