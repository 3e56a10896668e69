/*
 * Struts action that sends a binder's document list to the browser as a CSV download. list runs
 * the inherited list flow with a request flag set, so isNeedAllRecords asks for every record, and
 * it also records audit values and the binder's lock state. csvDownload then reads the binder,
 * view and record set from request attributes. It writes main-form, hierarchy, sub-form or
 * list-type CSV in MS932 straight to the response. When the binder has no form, noViewError sends
 * users allowed to edit form settings to the form design page.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import com.google.common.base.Predicate;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.documentlist.action.AbstractDocumentList;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeCSVDumper;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormCSVDumper;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocumentListCSVDownloadAction extends AbstractDocumentList {

    /**
     * Request attribute set by list and read by isNeedAllRecords; a true value makes listing fetch
     * all records.
     */
    protected static final String CTX_CSV_DOWNLOAD = "csvDownload";
    /**
     * MS932, the Windows Japanese code page, encodes every character written to the response.
     */
    protected static final Charset CSV_CHARSET = Charset.forName("MS932");
    /**是否锁定*/
    private static final String REQ_ISLOCK = "islock";

    @Override
    public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Account viewer = SessionValidator.getRequestAccount();
        DocumentListForm actionForm = (DocumentListForm)_actionForm;
        actionForm.setContext("DocumentList");

        // A non-zero posted view id replaces the form's view id before listing.
        if (actionForm.getPostViewId() != 0) {
            actionForm.setViewId(actionForm.getPostViewId());
        }

        Boolean isCSV = true;
        // Set before super.list runs so that isNeedAllRecords sees it during listing.
        request.setAttribute(CTX_CSV_DOWNLOAD, isCSV);

        //監査用にバインダーID出力
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkExport", "BRD");
        // Operation and objective are recorded up front; the OK result is added only after the
        // file has been written, so a failed export records no success.
        AuditUtil.setAuditValueToRequest(
        		request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
        Binder binder = getBinder(actionForm.getBinderId(), request);
        /** 権限チェック */
        binder.getAuthorityChecker(viewer);

        request.setAttribute(REQ_ISLOCK, isLock(viewer, binder));
        /** csvダウンロードでも、検索設定に従って一覧全件を取得して、csvダウンロードする。*/
        super.list(mapping, _actionForm, request, response);

        actionForm.setPopup(false);
        // csvDownload depends on request attributes present after super.list, so these calls must
        // keep this order.
        return csvDownload(mapping, actionForm, request, response);
    }

    /**
     * Returns true as soon as any lock on the binder belongs to a different account; no locks, or
     * locks held only by the viewer, give false. A null binder raises the no-binder error.
     */
    private boolean isLock(Account account, Binder binder) {
        if (binder == null) {
            throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
        } else {
            BinderService service = BinderService.singleton;
            List<PickupBinder> pickup = service.getBinderLock(binder.getId());
            for (PickupBinder lock : pickup) {
                if (lock.getAccountId() != account.getId()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected ActionForward noViewError(
    		ActionMapping mapping, ActionForm _actionForm,
    		HttpServletRequest request, HttpServletResponse response) throws Exception {
        Account viewer = SessionValidator.getRequestAccount();
        DocumentListForm actionForm = (DocumentListForm) _actionForm;
        Binder binder = this.getBinder(actionForm.getBinderId(), request);
        if (binder != null) {
            BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
            // 該当binderが「ビューがない」と「デザインが必要」の場合、formが必要
            if (bac.isSettingFormEditable()) {
                SmartCabinet cabinet = binder.getSmartCabinet();
                SmartForm form = cabinet!=null ? cabinet.getForm() : null;
                if(form == null) {
                    // The redirect commits the response, so null is returned and Struts does no
                    // forward of its own.
                    ResponseWrapper.sendAbsoluteRedirect(
                                response,
                                "BRDFormDesign.do?binderId=" +
                                String.valueOf(binder.getId()));
                       return null;
                }
            }
        }
        // Every other case, including a missing binder or a form that exists, uses the inherited
        // handling.
        return super.noViewError(mapping, _actionForm, request, response);
    }
    @Override
    protected boolean isNeedAllRecords(
    		Binder binder, TableView view,
    		HttpServletRequest request, AbstractDocumentListForm actionForm) {
    	Boolean isCSV = (Boolean)request.getAttribute(CTX_CSV_DOWNLOAD);
        // During CSV export every record is needed regardless of the view; otherwise the view's
        // record-count setting decides.
        if (isCSV != null && isCSV) {
            return true;
        }
        return view.isDisplayNumberOfRecords();
    }

    private ActionForward csvDownload(
      		  ActionMapping mapping, DocumentListForm actionForm
    		, HttpServletRequest request, HttpServletResponse response)
    		throws Exception {

        // These attributes are used without null checks, so this method is called only after the
        // list flow has run.
        Binder binder = (Binder)request.getAttribute("binder");
        TableView view = (TableView)request.getAttribute("currentView");
        DataRecordSet recordSet = (DataRecordSet)request.getAttribute("recordSet");
        Account viewer = SessionValidator.getAccount(request);
        /** CSVのダウンロード.*/
        String csvTarget = request.getParameter("csvTarget");
        String csvTargetBlockId = request.getParameter("csvTargetBlockId");
        /** クライアントへのダウンロード準備.*/
        Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(
      		    binder, viewer, true, true, null);
        String fileName = genCsvFileName(csvTarget, binder, csvTargetBlockId);
        response.setContentType("text/csv");
        response.addHeader("Content-Disposition", "attachment; filename=" + fileName);

        // One writer serves all targets: most dumps go through csv, but the sub-form dump writes
        // to o directly, so both share the stream and the MS932 encoding.
        Writer o = new OutputStreamWriter(response.getOutputStream(), CSV_CHARSET);
        CSVWriter csv = new CSVWriter(o);

        DatabaseSession db = null;
        // An unknown or missing csvTarget writes no rows, producing an empty file under the
        // default name.
        if ("mainForm".equals(csvTarget)) {
        	/** csvMainForm.*/
            DataRecordSetDumper.csvDump(
          		  recordSet, view, SessionValidator.getRequestAccount()
          		, csv, visibility, binder.getSmartCabinet(), null, null);

        } else if ("parentChild".equals(csvTarget)) {
        	/** csvHierarchicalView.*/
            try {
                // A database session is opened only for the hierarchy dump and is closed in
                // finally even when the dump throws.
                db = Application.getHibikiApplication().getDatabaseSession();
                HierarchyLoader.csvHierarchyDump(binder, csv, db, recordSet, null);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        } else if ("subForm".equals(csvTarget)) {
        	/** csvSubForm.*/
            Binder subBinder = ServerService.getBinder(Long.parseLong(csvTargetBlockId));
            SmartForm form = binder.getSmartCabinet().getForm();
            List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(form);

            //csv中共通項目列
            List<TableViewColumn> commonColumns = new ArrayList<>();
            // Column order is fixed: record id, the sub-form key column, then one column per
            // common item key in the order the key list returns them.
            commonColumns.add(binder.getSmartCabinet().getManager().getTableViewFactory().getCommonColumnsMap().get("recordId"));
            commonColumns.add(SubFormCSVDumper.subFormKeyColumn());
            for (String s : commonKeys) {
                FormItem f = form.findItem(s);
                TableViewColumn tvc = view.createNewColumn();
                tvc.setFormItem(f);
                tvc.setType(1);
                commonColumns.add(tvc);
            }
            SubFormCSVDumper.subFormCsvDump(binder, subBinder, SessionValidator.getRequestAccount()
                                            , o, recordSet, null, commonColumns.toArray(new TableViewColumn[0]));
        } else if ("listType".equals(csvTarget)) {
            /** csvListType.*/
            ListTypeCSVDumper.csvDump(binder, binder.getSmartCabinet(), csvTargetBlockId, csv, recordSet, viewer, null, null);
        }

        // Flushing pushes the encoded bytes out; closing the writer also closes the servlet output
        // stream.
        o.flush();
        o.close();
        // Reached only when the chosen dump returned normally.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

        // 何もない
        return null;
    }

    private String genCsvFileName(String type, Binder binder, String blockId) {
        // ファイル名はバインダーキーで吐き出す、
        BinderDAO dao = new BinderDAO();
        // The binder key names the file; a null or empty key falls back to the numeric id, e.g. id
        // 15 with no key gives binder_15.csv.
        String key = dao.findBinderKey(binder.getId());
        String suffix = key != null && StringUtils.isNotEmpty(key) ? key : String.valueOf(binder.getId());
        // E.g. key sales, type subForm and block 42 give binder_sales_sub_42.csv.
        if ("mainForm".equals(type)) {
            //主分binder
            return "binder_" + suffix + ".csv";
        } else if ("parentChild".equals(type)) {
            //階層binder
            return "hierarchy_" + suffix + ".csv";
        } else if ("subForm".equals(type)) {
            //サブフォームbinder
            return "binder_" + suffix + "_sub_" + blockId + ".csv";
        } else if ("listType".equals(type)) {
            //listtypeサブフォームbinder
            return "binder_" + suffix + "_list_" + blockId + ".csv";
        }
        // Any other type, including null, gets the main-form file name.
        return "binder_" + suffix + ".csv";
    }
}
