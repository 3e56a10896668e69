/*
 * Defines the bulk delete button for binders. Its filter condition limits targets to documents the
 * current account may delete and that are not locked. Its execute buttons are a delete-checked
 * button plus, when the binder allows bulk operations, a delete-all button rendered from a
 * Velocity template. Labels come from the BRD_Operations bundle under keys beginning
 * bulkOperationButton.Binder_delete, and since no items are edited, no item access control is
 * returned.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkDeleteDocumentButton extends BulkOperationButton {
  private static final String bundle = "BRD_Operations";

  private static final Log log = LogFactory.getLog(BulkDeleteDocumentButton.class);
  
  /**
   * Matches the id set by the binder-id constructor, because type Binder plus "_delete" yields the
   * same string; the creator looks this button up by it.
   */
  public static final String typeDescriptor = "Binder_delete";

  HibikiMessageTool tool = new HibikiMessageTool();

  private static final String resourcePrefix = "bulkOperationButton.";
  
  public BulkDeleteDocumentButton(){
	  setType("Binder");
  }
  
  /**
   * The binder id argument is not used; the constructor sets only id and URL, giving
   * BRDBulkOperation.do?func=listDiv&buttonId=Binder_delete.
   */
  public BulkDeleteDocumentButton(long binderid){
	  this();
	  setId(getType()+"_delete");
	  setUrl("BRDBulkOperation.do?func=listDiv&buttonId="+getId());
  }  
  
  public static boolean isDeleteBulkOperation(String buttonId) {
    return typeDescriptor.equals(buttonId);
  }

  @Override
  public FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params,
      SmartCabinet cabinet) {

    try {
      // Checked first because getBinderAuthorityChecker parses this parameter with Long.valueOf
      // and would throw on null.
      if (params.getParameter("binderId") == null) {
        return null;
      }
      BinderAuthorityCheckerImpl binderChecker = getBinderAuthorityChecker(params);
      // 文書削除が可能な条件
      FormItemFilterCondition binderDefinitionDocDeleteCond = 
                  binderChecker.getDocAuthorityCriteria(4);

      // 文書がロックされていない条件
      FormItemFinderCriteria lockCriteria = binderChecker.getDocLockCriteria();
      FormItemFinder itemFinder = cabinet.getManager().getFormItemFinder();

      // AND means a document must meet both the delete-authority condition and the not-locked
      // condition.
      FormItemFinderCriteria criteria = itemFinder.createCriteria("AND");
      criteria.addCondition(binderDefinitionDocDeleteCond);
      criteria.addCondition(lockCriteria);
      return criteria;
    } catch (Exception e) {
      // Any failure yields null, and the exception itself is not written to the log.
      log.info("Failed to get BulkOperationFilterCondition for BulkDeleteDocument");
      return null;
    }
  }

  @Override
  public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {

    List<BulkOperationExecButton> buttons = new ArrayList<BulkOperationExecButton>();
    // With null params the list stays empty.
    if (params != null) {
      BulkOperationExecButton deleteSelectedButton = new BulkOperationExecButton(this);
      deleteSelectedButton.setLabel(tool.get(
          "operation.delete.deleteChecked.button.label", bundle));
      buttons.add(deleteSelectedButton);

      BinderAuthorityCheckerImpl binderChecker = getBinderAuthorityChecker(params);
      // Unlike the filter method, an exception from getBinderAuthorityChecker here is not caught
      // and reaches the caller.
      if (binderChecker.isBulkOperationEnabled()) {
        BulkOperationExecButton deleteAllButton = new BulkOperationExecButton(this);
        // No label is set on this button; its markup comes from the template.
        deleteAllButton.setVelocityTemplate("/template/smartdb/operations/bulk/bulkDeleteAllButton.vm");
        buttons.add(deleteAllButton);
      }
    }
    return buttons;
  }

  @Override
  public String getConfirmVelocityTemplateName() {
    return "/template/smartdb/operations/bulk/bulkDeleteConfirm.vm";
  }

  @Override
  public FormItemAccessControl getFormItemAccessControl(Binder binder, Account account)
      throws BinderException {
    // 不要なので、何もやらない。
    return null;
  }

  @Override
  public String getBundle() {
    return bundle;
  }

  @Override
  public DisplayButton createBulkMenuButton(HttpServletRequest request) {
    // The resource key becomes bulkOperationButton.Binder_delete, to which the base method appends
    // .label, .img, .description and .css.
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

}
