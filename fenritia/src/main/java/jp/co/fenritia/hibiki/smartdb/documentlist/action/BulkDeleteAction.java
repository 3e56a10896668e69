/*
 * Drives a Struts screen for deleting many binder documents at once. It lists a binder's documents
 * after checking bulk-operation rights, extension denials and the binder lock. From that list,
 * deleteChecked or deleteAll builds a confirmation page with total, target and not-deletable
 * counts, and doDelete then deletes in one transaction. The form's context value ("BulkDelete",
 * then "BulkDelete.deleteChecked" or "BulkDelete.deleteAll") carries the chosen branch between
 * requests, and the selection travels as a "binderId,recordId,…" string. Every step calls list
 * first, because list leaves the "binder", "recordSet", "currentView" and "tableView" request
 * attributes that the later steps read.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.BulkDeleteForm;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm_TreeSupport;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.RecordIdListFinder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 「一括削除」アクションを管理するクラスです。
 */
public class BulkDeleteAction extends DocumentSelectorAction {
    // ------------------------------------------------------------ Static fields
    /** Log instance */
    private static Log log = LogFactory.getLog(BulkDeleteAction.class);

    /**
     * Request attribute names for the counts shown on the confirmation and result pages: documents
     * in scope, documents that will be deleted, and selected documents that cannot be deleted.
     */
    private static final String REQ_TOTAL_NUMBER_OF_DOCUMENTS="totalNumberOfDocuments";
    private static final String REQ_NUMBER_OF_TARGET_DOCUMENTS="numberOfTargetDocuments";
    private static final String REQ_NUMBER_OF_CANNT_DELETED_DOCUMENTS="numberOfCanntDeletedDocuments";
    
    /**
     * Context values stored on the form so the next request knows which confirmation branch it
     * came from; CTX_DELETE_ALL is also used as a request attribute key that makes
     * isNeedAllRecords return true.
     */
    private static final String CTX_DELETE_CHECKED = "BulkDelete.deleteChecked";
    private static final String CTX_DELETE_ALL = "BulkDelete.deleteAll";
    
    /**
     * The first name is a request parameter that lists the names of other parameters holding
     * search conditions; the second is the request attribute where getSearchConditionParams stores
     * the collected name/value pairs.
     */
    private static final String CONDITION_PARAMETER_NAMES = "searchConditionParameterName";
    private static final String CONDITION_PARAMETER_LIST = "searchConditionParameterList";
    
    /**
     * 一括操作の権限をチェックする
     */
    private BinderAuthorityChecker checkAuthority(long binderId,
            HttpServletRequest request) {
        // バインダー情報の取得
        Binder binder = getBinder(binderId, request);
        // アクセスチェックの権限の取得
        BinderAuthorityChecker bac = binder
                .getAuthorityChecker(SessionValidator.getRequestAccount());
        // アクセスチェック
        if (!bac.isBulkOperationEnabled()) {
            // Thrown when the requesting account may not run bulk operations on this binder; list,
            // deleteAll, doDelete and doDeleteChecked all reach this check before touching
            // records.
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        return bac;
    }

    @Override
    public ActionForward list(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Account viewer = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();
        
        BulkDeleteForm actionForm = (BulkDeleteForm) form;
        // Every call resets the context to "BulkDelete", so deleteChecked and deleteAll must set
        // their own context after list returns, not before.
        actionForm.setContext("BulkDelete");
        
        request.setAttribute("NEED_ALL_RECORDS", true);
        actionForm.setPopup(true);
        
        // Audit values are written only for a plain list display (func empty, "list" or
        // "listDiv"); confirm and delete requests carry another func and skip this block.
        if (StringUtils.isEmpty(request.getParameter("func")) ||
                "list".equals(request.getParameter("func")) ||
                "listDiv".equals(request.getParameter("func"))) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docList", "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
        }
        
        // オブジェクトの取得
        Binder binder = getBinder(actionForm.getBinderId(), request);
        
        // エラーチェック
        if (binder.getSmartCabinet().getForm() == null) {
            // A cabinet with no form goes straight to the error page, before the authority check,
            // so no list is built.
            request.setAttribute("errorMessage", 
                    new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            return mapping.findForward("error-page");
        }
        
        checkAuthority(actionForm.getBinderId(), request);
        
        // Each DenyFirstDocumentAuthorityChecker extension is asked in turn, and the loop stops at
        // the first denial; one denying extension is enough to reject the whole request.
        boolean bulkOperatableDenied = false;
        for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
            bulkOperatableDenied = ext.isBulkOperatableDenied(binder.getId(), viewer);
            if (bulkOperatableDenied) break;
        }
        if (bulkOperatableDenied) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        // The lock check's return value is not used here; only doDeleteChecked uses it to decide
        // whether to delete.
        BinderService.singleton.checkBinderLock(request, binder, viewer);
        
        // Setting this attribute before super.list makes isNeedAllRecords return true, so every
        // call that passes through list loads all matching records, not just one page.
        request.setAttribute(CTX_DELETE_ALL,true);
        request.setAttribute("checkLazySearchValidity",true);
        ActionForward forward = super.list(mapping, form, request, response);
        // super.list is expected to leave the current view in the request; when it is absent, its
        // forward is returned without storing the view id, writing the result audit or setting
        // tree and extra-checked info.
        TableView view = (TableView)request.getAttribute("currentView");
        if(view==null){
            return forward;
        }
        // The view id is kept in the session so that doDelete can restore it on the form and
        // getTotalNumberOfDocuments can reload the same view in a later request.
        session.setAttribute("currentView",new Integer(view.getId()));
        
        if (StringUtils.isEmpty(request.getParameter("func")) ||
                "list".equals(request.getParameter("func")) ||
                "listDiv".equals(request.getParameter("func"))) {
            // Target ids are audited only when detailed list auditing is on, and then only for the
            // records on the page currently shown.
            if (AuditUtil.isDocListDetails("BRD")) {
                List<DataRecord> dataRecordList = actionForm.getPage().getSubCollection();
                String[] ids = AuditUtil.dataRecordListToTargets(dataRecordList);
                if (ids != null && ids.length > 0) {
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
                }
            }
            
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        }
        
        setCurrentTreeInfo(request, (DocumentListForm_TreeSupport) form);
        // This needs the page collection that super.list has just filled; it warns when checked
        // records outside that page would also be deleted.
        setExtraCheckedInfo(request, actionForm);
        
        return forward;
    }

    @Override
    public ActionForward listDiv(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The flag marks the request as a partial list refresh; the forward chosen by list is
        // discarded and "listDiv" is always returned.
        request.setAttribute("listDivFlag",Boolean.TRUE);
        list(mapping,form,request,response);
        return mapping.findForward("listDiv");
    }
    
    @Override
    protected int getRecordAccessMode(Binder binder, TableView view,
            HttpServletRequest request) {
        // The same mode value 4 is passed to findRecords in doDeleteChecked, so the confirmation
        // list and the final delete query use the same access filter.
        return 4;
    }
    
    private void enableSelect(BulkDeleteForm actionForm) {
        // Used by notSelected when the normal list is shown again; it turns sorting back on, the
        // opposite of disableSelect.
        actionForm.setMaxSelected(0);
        actionForm.setNoSort(null);
    }
    
    private void disableSelect(BulkDeleteForm actionForm) {
        // Applied on the confirmation page, where sorting is turned off by setting noSort to true.
        actionForm.setMaxSelected(-1);
        actionForm.setNoSort(true);
    }

    /**
     * Builds the confirmation page for checked documents: it reruns list, keeps only the selected
     * records found in its record set, and reports how many selected records dropped out.
     */
    public ActionForward deleteChecked(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        BulkDeleteForm actionForm = (BulkDeleteForm) form;

        int orgPage = actionForm.getPage().getNumber();
        String orgContext = actionForm.getContext(); 
        // Only on first entry (coming from the list, not paging inside the confirmation) are the
        // list's page and sort saved to prePage/preSort and the page set to 1; paging within the
        // confirmation keeps orgPage.
        if(!CTX_DELETE_CHECKED.equals(orgContext)) {
        	// リクエストごとにformをデータを初期化する
        	SortBean sortBean = actionForm.getSort();
        	actionForm.getPrePage().setNumber(actionForm.getPage().getNumber());
        	actionForm.getPreSort().setKey(sortBean.getKey());
        	actionForm.getPreSort().setOrder(sortBean.getOrder());
        	actionForm.getPage().setNumber(1);
        }
        
        disableSelect(actionForm);
        // resolveSelectedRecordId must run before list and before the count at the
        // "canntDeleteCount" step, which reads getSelectedRecordId().
        actionForm.resolveSelectedRecordId();
        
        // list 呼び出し後に復元するため退避
    	String strSelected = actionForm.getSelected();
        
        // list rebuilds the request attributes read below and may change the form's selection, so
        // the selection string saved just above is put back after it.
        list(mapping, actionForm, request, response);
        
        actionForm.setContext(CTX_DELETE_CHECKED);
        
        actionForm.setSelected(strSelected);

    	if(!CTX_DELETE_CHECKED.equals(orgContext)) {
    		// Pins the page after list: page 1 on first entry, otherwise the page the user was on
    		// inside the confirmation.
    		actionForm.getPage().setNumber(1);
    	} else {
    		actionForm.getPage().setNumber(orgPage);
    	}
        
        Binder binder = (Binder)request.getAttribute("binder");
        SmartCabinet cabinet = binder.getSmartCabinet();
        
        BinderService.singleton.checkBinderLock(request, binder, SessionValidator.getRequestAccount());
        
        //　選択したデータレコードのリスト設定
        DataRecordSet dataRecordSet = (DataRecordSet)request.getAttribute("recordSet");
        // The records to confirm are the selected ids that appear in the record set from list, so
        // records the viewer can no longer access are dropped here.
        List<DataRecord> docList = loadDisplayRecords(actionForm, cabinet, dataRecordSet);
        TableView view = (TableView)request.getAttribute("currentView");
        
        DataRecordSetImpl selectedSet = new DataRecordSetImpl();
        selectedSet.preloadDataWithBasicInfo(
                view, docList, SessionValidator.getRequestAccount());
        
        // With nothing left to delete, the page number is restored and the ordinary list is shown
        // again with a "no document selected" message.
        if(docList.size()==0) {
            actionForm.getPage().setNumber(orgPage);
            return notSelected(mapping, form, request, response);
        }
        
        // Example: six ids were selected but only four are in the record set, so two cannot be
        // deleted.
        Integer canntDeleteCount = actionForm.getSelectedRecordId().length - docList.size();
        if(canntDeleteCount > 0) {
            DataRecordSet checkedSet = new DataRecordSetImpl();
            checkedSet.addAll(docList);
            // When some were dropped, the selection string is rebuilt from the remaining records
            // only, so a later doDelete targets just these.
            actionForm.setSelected(convertToSelectedString(binder, checkedSet));
        }
        
        actionForm.getPage().setCollection(docList);
        request.setAttribute("recordList", docList);
        
        //　各種メッセージ設定
        if(view.isLazySearch()) {
            request.setAttribute(REQ_TOTAL_NUMBER_OF_DOCUMENTS, 
                    dataRecordSet != null ? dataRecordSet.size() : 0);
        } else {
            request.setAttribute(REQ_TOTAL_NUMBER_OF_DOCUMENTS, actionForm.getRecordSize());
        }
        request.setAttribute(REQ_NUMBER_OF_TARGET_DOCUMENTS, docList.size());
        request.setAttribute(REQ_NUMBER_OF_CANNT_DELETED_DOCUMENTS, canntDeleteCount);
        
        setCurrentTreeInfo(request, (DocumentListForm_TreeSupport) form);

        // システム拡張を使用したアイテムスタイル
        getSearchConditionParams(request);
        setItemStyleToRequest(request, actionForm, cabinet);

        return mapping.findForward("confirm");
    }

    /** アイテムスタイル読込み */
    private void setItemStyleToRequest(HttpServletRequest request,
            BulkDeleteForm actionForm, SmartCabinet cabinet) throws Exception {
        // The database session is opened only when at least one ItemStyleService extension exists,
        // is shared by all of them, and is closed in the finally block even if a service throws.
        DatabaseSession db = null;
        try {
            ExtensionPointTool tool = new ExtensionPointTool();
            tool.init(null);
            
            List<String> displayItemIds = new ArrayList<String>();
            // "tableView" is the visible column list left by list; only custom-data columns pass
            // their form item ids to the style services.
            List<TableViewColumn> columnList = (List<TableViewColumn>) request.getAttribute("tableView");
            for (TableViewColumn column : columnList) {
                if (column.getType() == TableViewColumn.CUSTOM_DATA) {
                    displayItemIds.add(String.valueOf(column.getFormItem().getId()));
                }
            }
            
            for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                if (db == null) {
                    db = Application.getHibikiApplication().getDatabaseSession();
                }
                service.setItemStyleToRequest(request, db, cabinet, SessionValidator.getRequestSession(), actionForm.getPage().getSubCollection(), SessionValidator.getRequestAccount(), displayItemIds);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Falls back to the normal selectable list after an empty selection; func is set to "list" so
     * that list writes its audit values as for a plain display.
     */
    private ActionForward notSelected(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        BulkDeleteForm actionForm = (BulkDeleteForm) form;
        
        enableSelect(actionForm);
        actionForm.setFunc("list");
        ActionForward forward = list(mapping, form, request, response);
        
        ActionMessages messages = new ActionMessages();
        messages.add("receipt",
                new ActionMessage("DocumentList.message.noDocumentSelected"));
        saveMessages(request, messages);
        
        return forward;
    }
    
    /**
     * Builds the confirmation page for deleting every record the list query returns, using the
     * same first-entry page/sort saving as deleteChecked.
     */
    public ActionForward deleteAll(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    	BulkDeleteForm actionForm = (BulkDeleteForm) form;
        checkAuthority(actionForm.getBinderId(), request);
        
        String orgContext = actionForm.getContext();
        if(!CTX_DELETE_CHECKED.equals(orgContext)) {
        	// リクエストごとにformをデータを初期化する
	    	SortBean sortBean = actionForm.getSort();
	    	actionForm.getPrePage().setNumber(actionForm.getPage().getNumber());
	    	actionForm.getPreSort().setKey(sortBean.getKey());
	    	actionForm.getPreSort().setOrder(sortBean.getOrder());
	    	actionForm.getPage().setNumber(1);
	    }
        
        request.setAttribute(CTX_DELETE_ALL,true);
        
        list(mapping, actionForm, request, response);
        
        actionForm.setContext(CTX_DELETE_ALL);
        
        Binder binder = (Binder)request.getAttribute("binder");
        BinderService.singleton.checkBinderLock(request, binder, SessionValidator.getRequestAccount());
        
        DataRecordSet recordSet = (DataRecordSet)request.getAttribute("recordSet");
        // Every record in the set becomes a "binderId,recordId" pair in selectedAll;
        // doDeleteChecked later copies it into the selection when the context is deleteAll.
        actionForm.setSelectedAll(recordSet != null ? convertToSelectedString(binder, recordSet) : "");
        
        Integer total = recordSet != null ? recordSet.size() : 0;
        // No matching records means nothing to delete, so the normal list is shown with the "no
        // document selected" message.
        if(total==0) {
            return notSelected(mapping, form, request, response);
        }
        
        request.setAttribute(REQ_NUMBER_OF_TARGET_DOCUMENTS, total);
        
        // The difference between the form's record size and the loaded records gives the
        // not-deletable count, for example 10 − 8 = 2.
        Integer cannotDeleteCount = actionForm.getRecordSize() - total;
        
        // 削除できない件数が負になる場合は対象件数を総数とする
        if (cannotDeleteCount >= 0) {
            request.setAttribute(REQ_TOTAL_NUMBER_OF_DOCUMENTS, actionForm.getRecordSize());
            request.setAttribute(REQ_NUMBER_OF_CANNT_DELETED_DOCUMENTS, cannotDeleteCount);
        } else {
            request.setAttribute(REQ_TOTAL_NUMBER_OF_DOCUMENTS, total);
        }

        setCurrentTreeInfo(request, (DocumentListForm_TreeSupport) form);

        getSearchConditionParams(request);
        
        return mapping.findForward("confirm");
    }

    /**
     * Collects search conditions named by CONDITION_PARAMETER_NAMES into a list of Properties; if
     * that parameter is absent, no attribute is set.
     */
    private void getSearchConditionParams(HttpServletRequest request) {
        String[] names = request.getParameterValues(CONDITION_PARAMETER_NAMES);
        if (names == null) {
            return;
        }
        
        // The HashSet drops duplicate names but loses their order; for names ["kw","kw","st"] with
        // kw=["a","b"], kw yields two entries, not four.
        Set<String> nameSet = new HashSet<String>(Arrays.asList(names));
        List<Properties> searchConditions = new ArrayList<Properties>();
        
        for (String name : nameSet) {
            String[] values = request.getParameterValues(name);
            // A listed name with no parameter of its own adds nothing; each value of a name
            // present becomes one Properties with "name" and "value" keys.
            if (values == null) {
                continue;
            }
            
            for (String value : values) {
                Properties condition = new Properties();
                condition.put("name", name);
                condition.put("value", value);
                searchConditions.add(condition);
            }
        }
        
        request.setAttribute(CONDITION_PARAMETER_LIST, searchConditions);
    }

    /**
     * Counts the records the current viewer can reach in the view whose id list stored in the
     * session, after adding that view's filter to the search criteria.
     */
    private Integer getTotalNumberOfDocuments(BulkDeleteForm actionForm, HttpServletRequest request) throws Exception {
        Session session = SessionValidator.getRequestSession();
        Integer viewId = (Integer)session.getAttribute("currentView");       
        Binder binder = getBinder(actionForm.getBinderId(), request);
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // The view is loaded from the session id before the null check; a missing view ends in the
        // noView error.
        TableViewImpl view = (TableViewImpl)tvf.load(cabinet, viewId);
        DataRecordFinderCriteria dataRecordCriteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
        FormItemFinderCriteria formItemCriteria = dataRecordCriteria.getFormItemFinderCriteria();
        
        if (view == null){
            throw new ActionErrorException("DocumentList.message.error.noView","BRD_DocumentList");
        }else{
            try {             
                formItemCriteria.addCondition(view.getFilterCriteria(cabinet,SessionValidator.getRequestSession()));
               
            } catch (Exception e) {
                // Any failure while building the view filter is reported as a filter-load error
                // instead of the original exception.
                throw new ActionErrorException("smartcab.error.item.failedToLoadFilter","CAB") ;
            }            
        }
        
        DataRecordSet recordSet = findRecords(binder, view, request, dataRecordCriteria, actionForm, this.getRecordAccessMode(binder, view, request));
        
        // A null record set counts as zero.
        Integer numOfRecords = recordSet == null ? 0 : Integer.valueOf(recordSet.size());        
        
        return numOfRecords;        

    }    
    
    @Override
    protected boolean isNeedAllRecords(Binder binder, TableView view,
            HttpServletRequest request, AbstractDocumentListForm actionForm) {
        // The attribute is set by list and deleteAll; when it is absent or false, the superclass
        // decides.
        Boolean isAll = (Boolean)request.getAttribute(CTX_DELETE_ALL);
        if(isAll != null && isAll) {
            return true;
        }
        else {
            return super.isNeedAllRecords(binder, view, request, actionForm);
        }
    }
    
    /**
     * Encodes each record as binderId then recordId, all joined by commas; binder 7 with records
     * 11 and 12 gives "7,11,7,12", and an empty set gives "".
     */
    private String convertToSelectedString(Binder binder, DataRecordSet recordSet) {
        StringBuffer selected = new StringBuffer();
        for(DataRecord rec : recordSet) {
            if(selected.length() > 0) {
                selected.append(",");
            }
            selected.append(binder.getId());
            selected.append(",");
            selected.append(rec.getRecordId());
        }
        return selected.toString();
    }

    /**
     * 削除実行
     * 
     * @param mapping　アクションマッピング情報
     * @param form 　文書削除フォーム
     * @param request 　リクエスト情報
     * @param response　レスポンス情報
     */
    public ActionForward doDelete(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Deletes the confirmed selection; on success it shows a receipt message, otherwise it
        // rebuilds the confirmation page of the same context.
        BulkDeleteForm actionForm = (BulkDeleteForm) form;

        log.debug("========== Old BulkDelete start ==========");

        // The audit objective and operation are written before the authority check, so a denied
        // request still carries them.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkDelete", "BRD");

        // アクセス権限チェック
        checkAuthority(actionForm.getBinderId(), request);
        
        if(doDeleteChecked(mapping, actionForm, request, response)) {
            String messageKey;
            // The context left by deleteAll or deleteChecked picks the receipt message.
            if(CTX_DELETE_ALL.equals(actionForm.getContext())) {
                messageKey = "Document.Delete.message.allDocumentDeleted.label";
                log.debug("========== Old BulkDeleteAll finished ==========");
            } else {
                messageKey = "Document.Delete.message.checkedListDeleted.label";
                log.debug("========== Old BulkDeleteSelected finished ==========");
            }
            ActionMessages messages = new ActionMessages();
            messages.add("receipt",new ActionMessage(messageKey));
            saveMessages(request, messages);
            
            // Without a record selector on the form, the selection is cleared so the list shown
            // next starts with nothing checked.
            if (actionForm.getRecordSelector() == null) {
                actionForm.setSelected(null);
                actionForm.setRecordSelector(null);
            }
            
            Session session = SessionValidator.getRequestSession();
            // Restores the view id that list stored in the session so the list shown next uses the
            // same view.
            Integer viewId = (Integer)session.getAttribute("currentView");
            actionForm.setViewId(viewId);

            getSearchConditionParams(request);

            return mapping.findForward("doDelete");
        }
        else {
            // When nothing was deleted (binder lock error or no accessible target), the
            // confirmation for the same context is shown again, which recomputes the counts.
            if(CTX_DELETE_ALL.equals(actionForm.getContext())) {
                return deleteAll(mapping, form, request, response);
            } else {
                return deleteChecked(mapping, form, request, response);
            }
        }
    }
    
    /**
     * チェックした文書を削除処理
     *
     * @param mapping　アクションマッピング情報
     * @param form 　文書削除フォーム
     * @param request 　リクエスト情報
     * @param response　レスポンス情報
     * @return 削除を実行した場合 true
     */
    private boolean doDeleteChecked(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Account viewer = SessionValidator.getRequestAccount();
        BulkDeleteForm actionForm = (BulkDeleteForm) form;
        
        checkAuthority(actionForm.getBinderId(), request);
        
        Binder binder = getBinder(actionForm.getBinderId(), request);
        request.setAttribute("binder", binder);
        // The lock result is kept and checked just before deleting; the records are still queried
        // and audited when the binder is locked.
        boolean binderLockErr = ! BinderService.singleton.checkBinderLock(request, binder, SessionValidator.getRequestAccount());
        
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();
        
            // For delete-all, the full selection saved by deleteAll replaces the current one, and
            // the resolved ids are cleared before getSelectedRecordId is read below.
            if("BulkDelete.deleteAll".equals(actionForm.getContext())){
                actionForm.setSelected(actionForm.getSelectedAll());
                actionForm.setSelectedRecordId(null);
            }
            List<Long> target = ArrayUtil.asList(actionForm.getSelectedRecordId());
            // 選択アイテムをAudit向けにセット
            String[] ids = AuditUtil.dataRecordSetToTargets(target);
            if (ids != null && ids.length > 0) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
            }

            setCurrentTreeInfo(request, (DocumentListForm_TreeSupport) form);
            DataRecordFinderCriteria dataRecordCriteria
                = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
            FormItemFinderCriteria formItemCriteria
                = dataRecordCriteria.getFormItemFinderCriteria();
            formItemCriteria.addCondition(
                    new RecordIdListFinder(cabinet.getDatabase(), target));
            DataRecordSet dataRecordSet = findRecords(binder, request,
                    dataRecordCriteria, actionForm, 4);

            List<Long> checkedTarget = new ArrayList<Long>();
            for(DataRecord record : dataRecordSet.getCollection()) {
                checkedTarget.add(record.getRecordId());
            }
            
            // バインダーロックエラーがある場合、削除処理を実行しない
            if(!binderLockErr && !checkedTarget.isEmpty()) {
                DatabaseSession db = null;
                try {
                    db = Application.getHibikiApplication().getDatabaseSession();
                    // All records are deleted in one transaction: an SQLException rolls back and
                    // is rethrown, and the session is closed in every case.
                    db.beginTransaction();
                    database.delete(db, checkedTarget, viewer);
                    db.commit();
                }
                catch(SQLException e) {
                    db.rollback();
                    throw e;
                }
                finally {
                    if(db != null) db.close();
                }
                // Document locks are released only after a successful commit, for the records
                // found by the query.
                BinderDAO.docUnLock(binder, dataRecordSet.getCollection(), viewer);
                
                // 操作結果をAudit向けにセット
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                
                // Counts are stored as strings; the not-deleted count is set only when some
                // selected ids were not found, for example 5 selected and 3 found gives "2".
                request.setAttribute("numberOfTargetDocuments",String.valueOf(checkedTarget.size()));
                if(checkedTarget.size() != target.size()) {
                    request.setAttribute("numberOfCanntDeletedDocuments", String.valueOf(
                            target.size() - checkedTarget.size()));
                }
                return true;
            }
            return false;

    }

    /**
     * Removes the operation, edit and startProcess columns from the visible columns, so the
     * bulk-delete list shows no per-row action columns.
     */
    @Override
    protected List<TableViewColumn> filterInvisibleColumns(Binder binder, List<TableViewColumn> columns) {
        List<TableViewColumn> columnList = super.filterInvisibleColumns(binder, columns);
        List<TableViewColumn> filtered = new ArrayList<TableViewColumn>();
        for (TableViewColumn col : columnList) {
            if(!"operation".equals(col.getKey())
                    && !"edit".equals(col.getKey())
                    && !"startProcess".equals(col.getKey())) {
                filtered.add(col);
            }
        }
        return filtered;
    }

    /**
     * 選択したデータレコードをロードする
     * 
     * @param actionForm
     * @param cabinet
     * @param dataRecordSet
     * @throws Exception 
     */
    private List<DataRecord> loadDisplayRecords(BulkDeleteForm actionForm, SmartCabinet cabinet,DataRecordSet dataRecordSet)
            throws Exception {
        // Reads the selection as "binderId,recordId" pairs and keeps only the odd positions;
        // "7,11,7,12" gives ids [11, 12].
        final String strSelected = actionForm.getSelected();
        List<Long> idList = new ArrayList<Long>();
        List<DataRecord> docList = new ArrayList<DataRecord>();
        // An empty selection or a missing record set yields an empty list, which deleteChecked
        // treats as nothing selected.
        if(!StringUtils.isEmpty(strSelected) && dataRecordSet != null) {
            String[] selected = strSelected.split(",");
            for(int i = 1; i < selected.length; i = i + 2) {
                idList.add(Long.parseLong(selected[i]));
            }

            // Records are returned in the record set's order, not selection order, and selected
            // ids absent from the set are dropped.
            for(DataRecord record : dataRecordSet.getCollection()) {
                if(idList.contains(record.getRecordId())) {
                    docList.add(record);
                }
            }
        }
        
        return docList;
    }
    
    /**
     * Adds an "extraChecked" warning when deletable records outside the shown page are also
     * selected, so the user knows more will be deleted than is visible.
     */
    private void setExtraCheckedInfo(HttpServletRequest request, BulkDeleteForm actionForm) {
    	// 画面表示ページに存在データIDを取得
        Collection<DataRecord> pageData = actionForm.getPage().getSubCollection();
        // 選択された全てのIDを取出し
        long[] ids = actionForm.getSelectedRecordId();
        List<Long> idList = new ArrayList<Long>();
        for (long i : ids) {
        	idList.add(new Long(i));
        }
        
        // 表示中のページのIDを取り除き
        if (pageData != null && ! pageData.isEmpty()) {
            for (DataRecord r : pageData) {
            	// The boxed Long makes this remove(Object), which removes the matching id value
            	// rather than treating the id as a list index.
            	idList.remove(new Long(r.getRecordId()));
            }
        }

        
        // with Authority
        Binder binder = (Binder)request.getAttribute("binder");
        Account account = SessionValidator.getAccount(request);
        
        // 削除できないデータIDを取り除き
	    List<Long> temp = new ArrayList<Long>();
	    temp.addAll(idList);
        if (binder != null) {
            for (Long recordId : temp) {
	            try {
	                // Each remaining id is looked up for the current account; an id whose record
	                // is missing or not deletable is removed, while an id whose lookup throws is
	                // kept and so still counts toward the warning.
	                DataRecord record = binder.getSmartCabinet().getDatabase().get(recordId, account, null);
					DocumentAuthorityChecker docChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(record);
		            if (record == null || !docChecker.isDeletable()) {
		                idList.remove(recordId);
		            }
	            } catch (BinderException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }    	
        }
        //IDが残っている場合			
        if (!idList.isEmpty()) {
            // Existing Struts messages stored under the standard request key are reused so the
            // warning is added beside them rather than replacing them.
            ActionMessages messages = (ActionMessages) request.getAttribute("org.apache.struts.action.ACTION_MESSAGE");
            if ( messages == null ) {
            	messages = new ActionMessages();
            }

        	messages.add("extraChecked",
                new ActionMessage("bulkDelete.message.extraChecked"));
            saveMessages(request, messages);

        }
    }

    
    /**
     * Opens a database session, asks the binder's authority checker for the records matching the
     * criteria that the viewer can access in the given mode, and closes the session in the finally
     * block.
     */
    protected DataRecordSet findRecords(Binder binder, HttpServletRequest request,
            DataRecordFinderCriteria criteria, AbstractDocumentListForm actionForm,
            int accessMode) throws Exception {
        DataRecordSetImpl recSet = null;
        
        Session session = SessionValidator.getRequestSession();
        Account viewer = SessionValidator.getRequestAccount();
        SmartCabinet cabinet = binder.getSmartCabinet();

        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(viewer);
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            recSet = (DataRecordSetImpl)binderAuthorityChecker.findAccessibleRecords(
                    accessMode, db, criteria, cabinet, session.getLocale());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return recSet;      
    }
    
}
