/*
 * Struts action that renders one sub-form block in edit mode. It validates the session, reads the
 * main binder, record, sub-form item and chosen sub binder from the request, and rejects choosing
 * the main binder itself. For an existing main record it refuses a sub binder that differs from
 * the one already stored, unless the block's selection mode is addon. It then parses a sub record
 * from the request into a blank main record and forwards to block-edit with the attributes the
 * view needs.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SubFormAction extends Action {
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Session session = SessionValidator.verifySession(request);

    // Without a valid session there is no account to act for, so the request stops here.
    if (session == null) {
      throw new ActionErrorException("error.invalidSession", "BRD_SubForm");
    }

    // リクエスト、セッション取得
    Account user = SessionValidator.getAccount(request);
    HttpFormParameters params = HttpFormParameters.create(request, user);
    long binderId = params.getLongParameter("binderId");
    long recordId = params.getLongParameter("recordId");
    int subFormItemId = params.getIntParameter("subFormItemId");
    long subFormBinderId = params.getLongParameter("subFormBinderId");

    // 選択されたデータベースがメインデータベースと同じ場合はエラーとする
    if (subFormBinderId == binderId) {
      throw new ActionErrorException("SubForm.message.cannotSelectSameAsMain", "BRD_SubForm");
    }
    SmartdbUtil smartdbUtil = new SmartdbUtil(user);
    Binder mainBinder = smartdbUtil.getBinder(binderId);
    // The item and its block are cast to sub-form types, so subFormItemId must name a sub-form
    // item of the main form.
    SubFormItem subFormItem = (SubFormItem) mainBinder.getSmartCabinet().getForm()
        .findItem(subFormItemId);
    SubFormBlock subFormBlock = (SubFormBlock) subFormItem.getBlock();

    // 既存のメインデータレコードを取得する
    if (recordId > 0) {
      // A record id of 0 or less is treated as a new main record, so there is no stored sub binder
      // to compare against.
      DataRecord record = smartdbUtil.loadDocument(mainBinder, recordId).getRecord();
      SubFormData subFormData = (SubFormData) record.getData(subFormItem);
      if (subFormData != null) {
        // サブデータベースIDの検証
        Binder existingSub = subFormData.getSubFormBinder(request, subFormBlock);
        // In addon mode a different sub binder is allowed; otherwise switching away from the
        // stored one is an error.
        if (existingSub != null && existingSub.getId() != subFormBinderId
            && !"addon".equals(subFormBlock.getSelectionMode())) {
          /** args[0]: メインデータレコードID **/
          /** args[1]: 選択されたデータベースID **/
          /** args[2]: 既存の格納された子データベースID **/
          throw new ActionErrorException("CSV.dataImport.subForm.maping.error.cannotSwitch",
              "BRD_CSV", String.valueOf(recordId), String.valueOf(subFormBinderId),
              String.valueOf(existingSub.getId()));
        }
      }
    }

    // 親データベースフォームを設定する
    DataRecord stubDataRecord = smartdbUtil.newDocument(mainBinder, false).getRecord();
    stubDataRecord.setRecordId(recordId); // IDを設定する
    // The stub is a blank new record that only carries the request's record id, so its sub-form
    // data starts with no stored values.
    SubFormData subFormData = (SubFormData) stubDataRecord.getData(subFormItem);

    Binder subBinder = smartdbUtil.getBinder(subFormBinderId);
    // A missing binder or a cabinet-type binder has no form to edit.
    if (subBinder == null || subBinder.getType() == Binder.TYPE_CABINET) {
      throw new ActionErrorException("Document.message.noBinder", "BRD");
    }
    SmartCabinet cabinet = subBinder.getSmartCabinet();
    SmartForm subForm = cabinet != null ? cabinet.getForm() : null;
    if (subForm == null) {
      throw new ActionErrorException("Document.message.noForm", "BRD");
    }

    DataRecord subRecord;

    // Pending forced-recalculation items for this transaction are cleared before the sub record is
    // parsed.
    DynaChangeHandler.removeForceRecalItems(cabinet, params.getParameter("transactionId"));
    try {
      // Both flags stay set only for the parse and are cleared in finally, even when parsing
      // throws.
      ReferenceUtil.setDocumentInit();
      ReferenceUtil.setNeedForceRecalItems();
      subRecord = subForm.parseHttpFormParameters(user, HttpFormParameters.create(request, user),
          cabinet, 0, Integer.MAX_VALUE, true);
    } finally {
      ReferenceUtil.clearDocumentInit();
      ReferenceUtil.clearNeedForceRecalItems();
    }
    // Attaches the parsed sub record to the stub's sub-form data so the block renders it.
    subFormData.setSubFormDataRecord(request, subFormBlock, subRecord);
    request.setAttribute("block", subFormBlock);
    request.setAttribute("formData", stubDataRecord);
    request.setAttribute("databaseId", stubDataRecord.getDbId());
    request.setAttribute("subFormRenderMode", "edit");
    request.setAttribute("noDivTag", true);
    // The form carries the sub binder id and the parsed sub record id, so the rendered block
    // targets the sub database rather than the main one.
    DocumentForm actionForm = new DocumentForm();
    actionForm.setBinderId(subFormBinderId);
    actionForm.setTransactionId(params.getParameter("transactionId"));
    actionForm.setRecordId(subRecord.getRecordId());
    request.setAttribute("actionForm", actionForm);

    return mapping.findForward("block-edit");
  }

}
