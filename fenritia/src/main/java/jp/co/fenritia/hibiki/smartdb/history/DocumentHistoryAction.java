/*
 * Serves the Struts pages for browsing one document record's version history, passing every result
 * to the templates as request attributes and a named forward. history lists the newest versions
 * with their filtered item changes and visible columns, detail compares one version with the one
 * before it, and historyFrame builds the column widths for a side-by-side frame. versionView,
 * simpleView and printSimpleView all route through the overridden view, which uses
 * setDataToRequest to choose the version to show. That version comes from a request attribute, the
 * form's version number or a timestamp. Version lists from DataRecordVersion.getVersionMap are
 * read oldest first, so version n sits at index n-1.
 */
package jp.co.fenritia.hibiki.smartdb.history;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.editview.HistoryViewUtil;
import jp.co.fenritia.hibiki.smartdb.history.DataRecordVersion.ItemVersion;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.form.ViewPartsBean;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListTypeDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * 履歴画面の処理を行うアクションクラスです。
 */
public class DocumentHistoryAction extends DocumentAction {

    /** レコードバージョン */
    public static final String RECORD_VERSION = "recordVersion";
    /** ファイルフォルダアイテムのインラインプレビュー表示オプション（文書画面） */
    public static final String CONF_FILEFOLDER_DOCVIEW_INLINE_OPTION = "hibiki.brd.filefolder-item.documentview.open-in-browser";
    /** ファイルフォルダアイテムのインラインプレビュー表示オプション（文書一覧画面） */
    public static final String CONF_FILEFOLDER_DOCLIST_INLINE_OPTION = "hibiki.brd.filefolder-item.documentlist.open-in-browser";

    /**
     * ロガー
     */
    Log log = LogFactory.getLog(DocumentHistoryAction.class);

    /* (非 Javadoc)
     * @see Action#history()
     */
    @Override
    public ActionForward history(
                    ActionMapping mapping,
                    ActionForm baseForm,
                    HttpServletRequest request,
                    HttpServletResponse response)
                throws Exception {
        // The account and session come from the current request through SessionValidator, not from
        // the form.
        Account account = SessionValidator.getRequestAccount();
        request.setAttribute("historyTool", new AccountHistoryTool(SessionValidator.getRequestSession()));
        DocumentForm actionForm = (DocumentForm)baseForm;
        Binder binder = getBinder(actionForm, request, account);
        // The record is fetched before the authority check, and the checker is built even when the
        // record is null, so both the missing case and the denied case reach the isViewable test
        // below.
        DataRecord record = binder.getSmartCabinet().getDatabase().get(actionForm.getRecordId(), account, null);
        DocumentAuthorityChecker dac = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(record);
        if (!dac.isViewable()) {
            // A failed view check is reported in two ways: a null record gets the document-list
            // error, and an existing but hidden record gets access denied.
            if (record == null) {
                throw new ActionErrorException("contextMenu.error.1", "BRD_DocumentList");
            } else {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableView tv = HistoryViewUtil.getHistoryView(cabinet);
        // Without a history table view there is nothing to lay out, so the request fails before
        // any version data is loaded.
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
        }
        // Columns are stored first, then the version list and the records for each version, so all
        // three reach the template together.
        setColumnsToRequest(request, account, cabinet, tv);
        setVersionListToRequest(request, account, actionForm, binder, tv);
        Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
        // The column tool is built with legacy mode off, and this subclass renders document links
        // as plain escaped text.
        request.setAttribute("formatColumn", new HistoryColumnPropertiesTool(tv, binder, SessionValidator.getAccount(request), defaultXML, false));
        request.setAttribute("historyViewTool", HistoryViewUtil.getHistoryViewTool(tv));
        request.setAttribute("binder", binder);
        request.setAttribute("cabinet", cabinet);
        setDisplayToolToRequest(request, binder);
        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        // The list page reads the document-list inline option, while detail and view read the
        // document-view option.
        String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_DOCLIST_INLINE_OPTION);
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }
        return mapping.findForward("history");
    }


    /**
     * 文書へのリンクを出力しない履歴画面用のColumnPropertiesTool
     *
     */
    public static class HistoryColumnPropertiesTool extends ColumnPropertiesTool {

        /**
         * Passes every argument straight to ColumnPropertiesTool, which may throw BinderException
         * while it is set up.
         */
        HistoryColumnPropertiesTool(TableView view, Binder binder, Account user,
                                    Configuration systemDefaults, boolean legacyMode)
        throws BinderException {
            super(view, binder, user, systemDefaults, legacyMode);
        }

        /* (非 Javadoc)
         * @see jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool#linkToDocument(jp.co.fenritia.insuite.smartcab.TableViewColumn, jp.co.fenritia.insuite.smartcab.DataRecord, java.lang.String, jp.co.fenritia.insuite.brd.form.DocumentForm)
         */
        public String linkToDocument(TableViewColumn column, DataRecord record, String linkText, DocumentForm actionForm) {
            // Ignores the column, record and form and returns only the XML-escaped link text, so
            // no anchor to the document is written.
            return StringFormatter.escapeXml(linkText);
        }

    }


    /**
     * 表示対象のバージョン一覧と各バージョンのレコードをリクエストに設定します。
     *
     * @param request request
     * @param account アカウント
     * @param actionForm アクションフォーム
     * @param binder binder
     * @param tv Tableview
     * @throws Exception 例外発生時
     */
    private void setVersionListToRequest(HttpServletRequest request,
                                            final Account account,
                                            final DocumentForm actionForm,
                                            final Binder binder,
                                            TableView tv)
    throws Exception {
        final SmartCabinet cabinet = binder.getSmartCabinet();
        final SmartDatabase database = cabinet.getDatabase();
        // Reversed so the newest version comes first, which makes the trimming below keep the most
        // recent versions.
        List<DataRecordVersion> versionList = DataRecordVersion.getVersionMap(binder, actionForm.getRecordId());
        Collections.reverse(versionList);

        final SmartForm form = cabinet.getForm();
        for (DataRecordVersion version : versionList) {
            List<ItemVersion> itemVersionList = version.getItemVersionList();
            // Filters each version's item list in place, dropping items that no longer exist in
            // the current form as well as NullItem, RichTextItem and WorkflowHistory items.
            CollectionUtils.filter(itemVersionList, new Predicate() {
                public boolean evaluate(Object object) {
                    ItemVersion itemVersion = (ItemVersion) object;
                    int itemId = itemVersion.getItemId();
                    FormItem item = form.findItem(itemId);
                    if (item != null && !(item instanceof NullItem) && !(item instanceof RichTextItem)
                            && !(item.getTypeDescriptor().matches("^WorkflowHistory$"))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

        }


        // A limit of zero or less means no limit. Otherwise the loop leaves maxNumOfDisplay + 1
        // entries. For example, with 10 versions and a limit of 3 it removes indices 9 down to 4
        // and keeps 4 versions.
        int maxNumOfDisplay = HistoryViewUtil.getMaxNumOfDisplay(tv);
        if (maxNumOfDisplay > 0) {
            for (int i = versionList.size() - 1; i > maxNumOfDisplay; i--) {
                versionList.remove(i);
            }
        }
        // The map is keyed by version number so the template can look up each version's record.
        DatabaseSession db = null;
        Map<Integer, DataRecord> dataRecordVersionMap = new HashMap<Integer, DataRecord>();
        DataRecordHistory dataRecordHistory = new DataRecordHistory(cabinet, actionForm.getRecordId(), versionList);

        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            for (DataRecordVersion recordVersion : versionList) {
                // One database session is shared by all version reads and is closed in the finally
                // block.
                DataRecord record = database.get(db, actionForm.getRecordId(), account, null, recordVersion);
                dataRecordVersionMap.put(recordVersion.getRecordVersion(), record);
            }
        } finally {
            db.close();
        }
        // This drops the extra trailing entry kept above, after its record was loaded. With a
        // limit of 3, four records stay in the map but only three versions are listed.
        if (maxNumOfDisplay > 0 && versionList.size() > maxNumOfDisplay) {
            versionList.remove(versionList.size() - 1);
        }
        request.setAttribute("versionList", versionList);
        request.setAttribute("dataRecordVersionMap", dataRecordVersionMap);

        request.setAttribute("dataRecordHistory", dataRecordHistory);
    }

    /**
     * 表示するカラム一覧をリクエストに設定します。
     *
     * @param request request
     * @param account アカウント
     * @param tv Tableview
     * @param cabinet cabinet
     */
    private void setColumnsToRequest(HttpServletRequest request, Account account, SmartCabinet cabinet, TableView tv) {

        // Tableviewからカラム一覧を取得する。
        List<TableViewColumn> columnList = new ArrayList<TableViewColumn>();
        // The copy lets columns be removed while the loop walks the view's own list. Columns with
        // no form item are always kept.
        columnList.addAll(tv.getColumnList());

        //表示権限の無いアイテムを一覧から外す。
        for (TableViewColumn column : tv.getColumnList()) {

            FormItem item = column.getFormItem();

            if (item != null && ! item.canDisplayIt(account, cabinet)) {

                columnList.remove(column);
            }
        }

        //アイテムの中身が無い「タイトル」は表示しない
        removeTitleItem(columnList, cabinet);
         
        request.setAttribute("tableView", columnList);
    }

    /**
     * アイテムの中身が無い「タイトル」が含まれるリストを取得したら、
     * そのアイテムをリストから外します。
     *
     * @param columnList カラムリスト
     * @param cabinet　cabinet
     */
    private void removeTitleItem(List<TableViewColumn> columnList, SmartCabinet cabinet) {
        // Iterates a snapshot so that removing from columnList does not disturb the loop.
        List<TableViewColumn> visibleColumns = new ArrayList<TableViewColumn>();
        visibleColumns.addAll(columnList);
        FormItem titleItem = null;
        // If the form or its title item cannot be read, titleItem stays null and the title columns
        // below are removed as if the form had no title item.
        try{
            SmartForm smartForm = cabinet.getForm(true);
            titleItem = BinderService.singleton.getTitleItem(smartForm);
        }catch (Exception e) {
            //書式の取得に失敗した場合は無視します。
        }

        for (TableViewColumn column : visibleColumns) {
            // 名前が取得できないシステムフィールドなどは除外。
            if (column == null) {
                continue;
            }
            // Type 0 columns are matched by their key "title", and type 1 columns by their form
            // item id against Binder.DOCUMENT_TITLE_ITEM_ID. Any other type is left in the list.
            switch(column.getType()) {

            case 0 :
                if (titleItem == null && "title".equals(column.getKey())) {
                    columnList.remove(column);
                }
                break;
            case 1 :
                if (titleItem == null && column.getFormItem().getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
                    columnList.remove(column);
                }
                break;
            default:
            }
        }

    }

    /**
     * 指定バージョンと直前バージョンの差分を表示します。
     */
    public ActionForward detail(
                    ActionMapping mapping,
                    ActionForm baseForm,
                    HttpServletRequest request,
                    HttpServletResponse response)
                throws Exception {
        Account account = SessionValidator.getRequestAccount();
        DocumentForm actionForm = (DocumentForm)baseForm;
        // The "version" parameter must be present, since trim() is called on it directly.
        String strVersionNo = request.getParameter("version");

        String strPrevVersionNo = "";
        // The previous version number is the requested one minus one, so "4" gives "3". A
        // non-numeric value is logged and null is returned, so no forward is chosen.
        if (!StringUtils.isEmpty(strVersionNo.trim())) {
            try {
                strPrevVersionNo = (Integer.parseInt(strVersionNo) - 1) + "";
            }
            catch (NumberFormatException ex) {
                log.error("can not parse version number:" + strVersionNo);
                return null;
            }
        }
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();
        SmartForm form = cabinet.getForm();
        List<DataRecordVersion> versionList = DataRecordVersion.getVersionMap(binder, actionForm.getRecordId());
        DataRecord curVerDataRecord = null;
        DataRecord prevVerDataRecord = null;
        DataRecordVersion curDataRecordVersion = null;
        DataRecordVersion preDataRecordVersion = null;

        // Only list-type items at the form's outer level are collected, and member-level change
        // data is queried only when at least one exists.
        List<FormItem> listItemList = CABHelper.getOuterItemList(form, (ObjectFilterCondition) BeanFilter.isInstanceOf(ListTypeItem.class));
        Map<Long, List<Integer>> updatedMemberItemMap = new HashMap<Long, List<Integer>>();
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // Version n is read at index n-1. The access check runs against that version's record,
            // not the current one.
            curDataRecordVersion = versionList.get(Integer.valueOf(strVersionNo) - 1);
            curVerDataRecord = database.get(db, actionForm.getRecordId(), account, null, curDataRecordVersion);
            DocumentAuthorityChecker dac = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(curVerDataRecord);
            if (!dac.isViewable()) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
            // Version 1 has no predecessor, so the previous version and record stay null.
            if (Integer.valueOf(strPrevVersionNo) > 0) {
                preDataRecordVersion = versionList.get(Integer.valueOf(strPrevVersionNo) - 1);
                prevVerDataRecord = database.get(db, actionForm.getRecordId(), account, null, preDataRecordVersion);
            }
            // If the query throws, the map stays the empty HashMap created above, so the filter
            // below drops every list-type item.
            if(listItemList.size() > 0) {
                try {
                    updatedMemberItemMap = ListTypeDAO.singleton.getUpdatedMemberItemMap(db, database, actionForm.getRecordId(),
                            curVerDataRecord, prevVerDataRecord, curDataRecordVersion, preDataRecordVersion, listItemList);
                } catch (Exception e) {
                    // Only an SQLException on a database other than MySQL becomes an error page.
                    // Every other exception is swallowed.
                    if (e instanceof SQLException && !DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName())) {
                        // Ignore MySQL at the moment.
                        log.error("error when get update history of ListType item", e);
                        throw new ActionErrorException("error.message.exception", "HBK");
                    }
                }
            }
        } finally {
            db.close();
        }

        TableView tv = HistoryViewUtil.getHistoryView(cabinet);
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
        }

        // The keys are ids of list members changed between the two versions and are used by the
        // filter below.
        Set<Long> memberIdSet = updatedMemberItemMap.keySet();
        final DataRecord _curVerDataRecord = curVerDataRecord;
        final DataRecord _prevVerDataRecord = prevVerDataRecord;
        List<ItemVersion> itemVersionList = curDataRecordVersion.getItemVersionList();
        // Uses the same item exclusions as the history list. A ListType item is also kept only if
        // its current or previous member ids share at least one id with the changed set. For
        // example, changed ids {5, 7} and current members [1, 5] share one id, so the item is
        // kept.
        CollectionUtils.filter(itemVersionList, new Predicate() {
            public boolean evaluate(Object o) {
                ItemVersion itemVersion = (ItemVersion) o;
                int itemId = itemVersion.getItemId();
                AbstractFormItem item = (AbstractFormItem) form.findItem(itemId);
                if (item != null && !(item instanceof NullItem) && !(item instanceof RichTextItem)
                        && !(item.getTypeDescriptor().matches("^WorkflowHistory$"))) {
                    if (item.getTypeDescriptor().equals("ListType")) {
                        ListTypeData curListData = (ListTypeData) _curVerDataRecord.getData(item);
                        ListTypeData preListData = _prevVerDataRecord == null ? null : (ListTypeData) _prevVerDataRecord.getData(item);
                        if ((CollectionUtils.intersection(memberIdSet, curListData.getMemberIdList()).size()
                                + (preListData == null ? 0 : CollectionUtils.intersection(memberIdSet, preListData.getMemberIdList()).size())) == 0) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        List<FormItem> itemList= new ArrayList<FormItem>();
        List<Integer> itemIdList= new ArrayList<Integer>();
        Map<Integer, FormItem> itemMap = CABHelper.getOuterItemMap(form);
        // Builds the item list in first-seen order with no duplicate ids, even when several
        // ItemVersion entries refer to the same item.
        for(ItemVersion itemVersion : itemVersionList){
            if(!itemIdList.contains(itemVersion.getItemId())){
                itemList.add(itemMap.get(itemVersion.getItemId()));
                itemIdList.add(itemVersion.getItemId());
            }
        }
        // Built from the unreversed, oldest-first list, unlike the one built in
        // setVersionListToRequest.
        DataRecordHistory dataRecordHistory = new DataRecordHistory(cabinet, actionForm.getRecordId(), versionList);

        request.setAttribute("historyTool", new AccountHistoryTool(SessionValidator.getRequestSession()));
        request.setAttribute("recordVersion", curDataRecordVersion);
        request.setAttribute("preRecordVersion", preDataRecordVersion);
        request.setAttribute("cabinet", cabinet);
        request.setAttribute("binder", binder);
        request.setAttribute("itemList", itemList);
        request.setAttribute("curRec",curVerDataRecord);
        request.setAttribute("preRec", prevVerDataRecord);
        request.setAttribute("updatedMemberItemMap", updatedMemberItemMap);
        request.setAttribute("dataRecordHistory", dataRecordHistory);
        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_DOCVIEW_INLINE_OPTION);
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }
        setDisplayToolToRequest(request, binder);
        return mapping.findForward("detail");
    }

    /**
     * 比較するバージョンを並べて表示するフレームを設定します。
     */
    public ActionForward historyFrame(
                    ActionMapping mapping,
                    ActionForm baseForm,
                    HttpServletRequest request,
                    HttpServletResponse response)
                throws Exception {
        getBinder((DocumentForm)baseForm, request, SessionValidator.getRequestAccount());
        List<String> versionList = new ArrayList<String>();
        // At least one compareVersion value is required, since its count is used as a divisor. The
        // division is on integers, so three versions give 33 each and the string "33%,33%,33%".
        String[] compareVersion = request.getParameterValues("compareVersion");
        String strCols = "";
        int colPercent = Math.round(100 / compareVersion.length);
        for (int i = 0; i < compareVersion.length; i++) {
            String versionNo = compareVersion[i];
            versionList.add(versionNo);
            strCols += colPercent + "%";
            if (i != compareVersion.length - 1) strCols += ",";
        }
        request.setAttribute("versionList", versionList);
        request.setAttribute("frameCols", strCols);
        return mapping.findForward("historyFrame");
    }

    /**
     * 指定バージョンの文書を表示します。
     *
     * @see DocumentAction#view()
     */
    public ActionForward versionView(
                    ActionMapping mapping,
                    ActionForm baseForm,
                    HttpServletRequest request,
            HttpServletResponse response)
                throws Exception {
        DocumentForm actionForm = (DocumentForm)baseForm;
        // Hides the history button and, further down, the title, common header and action parts
        // before view renders, so the version page shows only the document body and the
        // version-info template.
        actionForm.getParts().setVisible("historyButton", false);
        request.setAttribute("topCustomTemplate", "/template/smartdb/history/version_info.vm");
        ActionMessages actionMessages = new ActionMessages();
        ViewPartsBean parts = actionForm.getParts();
        parts.setVisible("title", Boolean.FALSE );
        parts.setVisible("documentCommonHeader", Boolean.FALSE );
        parts.setVisible("action", Boolean.FALSE );
        ActionForward foward = view(mapping, baseForm, request, response, actionMessages);
        // コメントは表示不可
        request.setAttribute("enableComment", false);
        request.setAttribute("commentItem", false);
        return foward;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.action.DocumentAction#view()
     */
    @Override
    public ActionForward view(
                    ActionMapping mapping,
                    ActionForm baseForm,
                    HttpServletRequest request,
                    HttpServletResponse response,
                    ActionMessages actionMessages)
                throws Exception {

        // Stored first so the history tool is available even if a hook below ends the request
        // early.
        request.setAttribute("historyTool", new AccountHistoryTool(SessionValidator.getRequestSession()));

        DocumentForm actionForm = (DocumentForm)baseForm;
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        // The audit operation is recorded before any checks, while the objective, target and OK
        // result are added only as each later step succeeds.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docView", "BRD");

        Binder binder = getBinder(actionForm, request, account);
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);
        long recordId = actionForm.getRecordId();
        // A record id of zero or less means no document was chosen, so the request fails before
        // any hook or data access.
        if (recordId <= 0) {
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }

        //BRDのフックポイントへ通知
        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        // A hook that returns FALSE stops the request with no forward. A null or TRUE result lets
        // it continue.
        if( hookPoints != null )
        {
            Boolean hookResult = hookPoints.brdDocumentAction_beforeView(request, response, actionForm, actionMessages, binder);
            if(hookResult!=null && hookResult.booleanValue()==false)
            {
                return null;
            }
        }

        //削除データは書式編集権限があり、かつ削除データ表示が指定された場合のみ含めます。
        boolean canDisplayDeleted = binderAuthorityChecker.isSettingFormEditable()
        & actionForm.isShowDeleted();

        // Passing true records a view of the record. The method stores formData and smartForm as
        // request attributes, and view reads them back below.
        setDataToRequest(actionForm, request, response, null, true, canDisplayDeleted);
        DataRecord data = (DataRecord)request.getAttribute("formData");

        // Set values to Audit Bean.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binder.getId()), "BRD");
        // setDataToRequest throws when no record is found, so data is non-null here.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(data.getRecordId()), "BRD");

        DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account)
        .getDocumentAuthorityChecker(data);
        // A null checker does not block the view. Only a checker that reports the record as not
        // viewable does.
        if (authorityChecker != null && !authorityChecker.isViewable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

        setDisplayToolToRequest(request, binder);
        actionForm.setScrollPosition(0);

        SmartForm form = (SmartForm)request.getAttribute("smartForm");
        setButton(mapping, actionForm, request, response, actionMessages, form);

        // 保存アクションメッセージ
        saveMessages(request, actionMessages);
        // Item styles are computed for every item id in the form's item map, using the record
        // version just loaded.
        super.setItemStyleToRequest(request, null, binder.getSmartCabinet(), session, data, account, new ArrayList(form.getItemMap().keySet()));
        super.setItemControlBlockListMapToRequest(request, null, binder.getSmartCabinet(), session, data, account);

        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_DOCVIEW_INLINE_OPTION);
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }

        LinkageUtils.setLinkageListToRequst(request, binder);

        return mapping.findForward("view");
    }

    /**
     * Hides the same header parts as versionView, delegates to view, then sets the window title
     * from the record that view loaded.
     */
    @Override
    public ActionForward simpleView(
                    ActionMapping mapping,
                    ActionForm actionForm,
                    HttpServletRequest request,
                    HttpServletResponse response)
                throws Exception {

        DocumentForm baseForm = (DocumentForm)actionForm;
        ViewPartsBean parts = baseForm.getParts();
        parts.setVisible("title", Boolean.FALSE );
        parts.setVisible("documentCommonHeader", Boolean.FALSE );
        parts.setVisible("action", Boolean.FALSE );
        ActionForward forward = view(mapping, actionForm, request, response, new ActionMessages());
        setTitle(request);
        return forward;
    }

    /**
     * Sets the print flag on the form, then renders through simpleView.
     */
    @Override
    public ActionForward printSimpleView(
                    ActionMapping mapping,
                    ActionForm actionForm,
                    HttpServletRequest request,
                    HttpServletResponse response)
                throws Exception {
        DocumentForm baseForm = (DocumentForm)actionForm;
        baseForm.setPrintPage(true);
        return simpleView(mapping, baseForm, request, response);
    }

    /**
     * タイトルの設定を行います。
     * 
     * @param request リクエスト
     */
    private void setTitle(HttpServletRequest request) {
        // Reads the attributes stored by setDataToRequest and leaves appTitle unset if either is
        // missing or the title is null.
        SmartForm form = (SmartForm) request.getAttribute("smartForm");
        DataRecord dataRecord = (DataRecord) request.getAttribute("formData");
        if (form != null && dataRecord != null) {
            String docTitle = BinderService.singleton.getDocumentTitle(form, dataRecord);
            if (docTitle != null) {
                request.setAttribute("appTitle", getWindowTitle(docTitle));
            }
        }
    }

    /**
     * 文書タイトルより1行目だけを取り出します
     *
     * @param docTitle 文書タイトル
     * @return 1行目の文書タイトル
     */
    private String getWindowTitle(String docTitle) {
        String firstLine = docTitle;
        int idx = 0;
        // Cuts at the first carriage return, then at the first line feed in what is left. For
        // example, "X\nY\rZ" becomes "X\nY" and then "X".
        idx = firstLine.indexOf("\r");
        if (idx >= 0) {
            firstLine = firstLine.substring(0, idx);
        }
        idx = firstLine.indexOf("\n");
        if (idx >= 0) {
            firstLine = firstLine.substring(0, idx);
        }
        return firstLine;
    }

    /**
     * リクエストからデータをセットします。
     * 
     * @param actionForm アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @param handler データベースイベントハンドラ
     * @param clockView 閲覧を記録するかどうか
     * @param containDeleted 削除データを含むか どうか
     * @throws Exception 
     */
    private void setDataToRequest(
                                    DocumentForm actionForm,
                                    HttpServletRequest request,
                                    HttpServletResponse response,
                                    DatabaseEventHandler handler,
                                    boolean clockView, boolean containDeleted)
                            throws Exception {
        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        SmartDatabase database = cabinet.getDatabase();
        // 表示するバージョンを特定する
        DataRecordVersion recordVersion = (DataRecordVersion)request.getAttribute(RECORD_VERSION);
        int version = 0;
        if(recordVersion == null) {
            version = actionForm.getVersion();
            // Version n selects list index n-1 when it is in range. When n equals the list size,
            // it is the latest version and version is reset to 0, which the template receives.
            if (version > 0) {
                List<DataRecordVersion> versionList = DataRecordVersion.getVersionMap(binder, actionForm.getRecordId());
                if (versionList != null && versionList.size() >= version) {
                    recordVersion = versionList.get(version - 1);
                }
                if (version == versionList.size()) {
                    version = 0;
                }
            }
            // A version of -1 selects by timestamp: the last version updated at or before the
            // given time. For versions updated at 10:00, 11:00 and 12:00, a time of 11:30 selects
            // version 2. A time of exactly 12:00 selects version 3, which is the latest, so
            // version becomes 0.
            if (version == -1) {
                Date ts = DateUtil.parseDateString(request.getParameter("versionTimestamp"));
                if (ts != null) {
                    List<DataRecordVersion> versionList = DataRecordVersion.getVersionMap(binder, actionForm.getRecordId());
                    for (DataRecordVersion v : versionList) {
                        if (v.getUpdDate().after(ts)) {
                            break;
                        }
                        else {
                            recordVersion = v;
                            if (v.getUpdDate().equals(ts)) {
                                break;
                            }
                        }
                    }
                    // When no version is at or before the timestamp, recordVersion stays null and
                    // version stays -1, so the current record is read and -1 is stored in the
                    // request.
                    if (recordVersion != null) {
                        actionForm.setVersion(recordVersion.getRecordVersion());
                        if (recordVersion.getRecordVersion() == versionList.size()) {
                            version = 0;
                        }
                        else {
                            version = recordVersion.getRecordVersion();
                        }
                    }
                }
            }

        }
        if (recordVersion != null) {
            // The chosen version number is audited only when a specific version was resolved.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view, String.valueOf(recordVersion.getRecordVersion()), "BRD");
        }

        DataRecord data = null;
        DatabaseSession db = null;
        // レコード取得
        long recId = actionForm.getRecordId();
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // A null recordVersion reads the current record, and containDeleted controls whether
            // deleted records can be returned.
            data = database.get(db, recId, account, handler, recordVersion, containDeleted);

            if (data == null) {
                throw new ActionErrorException("Document.message.noDocument", "BRD");
            }
            // Views are recorded only when the caller asks for it and the record id is positive.
            if (clockView && recId > 0) {
                DataRecordDAO.singleton.clockRecordView(new DatabaseSessionQueryRunner(db), new Long(database.getId()), new Long(data.getRecordId()));
            }
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
        request.setAttribute("binder", binder);
        request.setAttribute("cabinet", cabinet);
        request.setAttribute("smartForm", smartForm);
        request.setAttribute("smartDatabase", database);
        request.setAttribute("formData", data);
        // The resolved version object is stored under RECORD_VERSION and the number under
        // "version", where 0 stands for the latest.
        request.setAttribute(RECORD_VERSION, recordVersion);
        request.setAttribute("version", version);
    }
}
