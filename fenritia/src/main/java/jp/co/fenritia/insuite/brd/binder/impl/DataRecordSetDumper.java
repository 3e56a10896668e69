/*
 * Writes a binder's records as CSV: a header row of column labels, then one row per record, loaded
 * page by page from a list of record ids. The columns come from a table view, or from a default
 * view built from the cabinet's common, document-like and custom outer columns. They are filtered
 * by an optional visibility predicate and prefixed with a binder-id column, and the first record
 * supplies the form items and data DAOs used for every row. Some item types get a second cell
 * after their value, and file-folder and image items register their attachments in a shared
 * path-to-FileEntry map. With export info the run is a background job: each page also goes to a
 * numbered part file, pages an extension reports as done are replayed from those files, and the
 * job lock is refreshed. Otherwise audit targets and the result are set on the current request.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.item.binderlink.BinderLinkData;
import jp.co.fenritia.insuite.brd.binder.CSVExportServiceExtension;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData.FileEntry;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewColumnImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordSetDumper {

    private static final Log log = LogFactory.getLog(DataRecordSetDumper.class);

    /**
     * Key of the column that binderIdColumn builds; csvDump puts it first and matches this key in
     * the row loop to write the binder id.
     */
    public static final String COMMON_INFO_KEY_BINDERID = "binderId";

    /**
     * Records per page when the system default hibiki.brd.csv-export-page-size is not set;
     * background exports page by the job's partition count instead.
     */
    public static final int PAGE_SIZE_DEFAULT = 1000;

    /**
     * Highest numeric suffix getUniqPathname tries before it falls back to a fixed name.
     */
    private static final int MAX_REPEATED_FILENAME_ALLOW = 10000;

    public static final String DEFAULT_MAX_CSV_TOTAL_ATTACHMENT_SIZE = "1G";

    public static final String DEFAULT_MAX_FILEFOLDERITEM_TOTAL_ATTACHMENT_SIZE = "1G";

    /**
     * Returns true when the item must not be exported. A null item, or one that is not
     * CSV-exportable, is always skipped; an exportable one is kept only when its column key is
     * "i0_9002" or its id is above 10000. For example, an exportable item with id 10001 is kept
     * and one with id 5 is dropped unless its column has that key. A null column just leaves out
     * the key test.
     */
    private static boolean skipItem(TableViewColumn column, FormItem item) throws Exception {
        boolean exportable = false;
        if (item != null && item.isCSVExportable()) {
        	if(column != null && "i0_9002".equals(column.getKey())) {
        		exportable = true;
        	}else {
        		exportable = item.getId() > 10000;
        	}
        }
        return !exportable;
    }

    /**
     * schemaに対する判定。
     */
    private static boolean skipItemForSchemaDump(FormItem item) throws Exception {
        // Passing no column means the "i0_9002" case never applies here, so only item ids above
        // 10000 can pass.
        boolean result = skipItem(null, item);

        // Counter items are dropped on top of skipItem's rule, so the schema header never lists
        // them.
        result = result || (item instanceof CounterItem);
        // 画像アイテムはCSV出力対象から除外
        result = result || (item instanceof ImageItem);

        return result;
    }

    /**
     * CSV出力スキーマを書き出します。
     */
    public static void csvSchemaDump(SmartCabinet cabinet, Account loadAccount, CSVWriter csv) throws Exception {
        // Delegates with no additional columns.
        csvSchemaDump(cabinet, loadAccount, csv, null);
    }

    /**
     * CSV出力スキーマを書き出します。
     */
    public static void csvSchemaDump(SmartCabinet cabinet, Account loadAccount, CSVWriter csv, List<TableViewColumn> additionalColumns) throws Exception {
        DatabaseSession db = null;
        try {
            // The session is held for the whole header build and closed in the finally block even
            // when building fails.
            db = Application.getHibikiApplication().getDatabaseSession();

            TableViewFactory f = cabinet.getManager().getTableViewFactory();
            TableView tv = f.create(cabinet);

            SmartForm form = cabinet.getForm();
            if(additionalColumns != null) {
                // Additional columns go after the view's own columns and before the custom outer
                // columns, which fixes their place in the header.
                tv.getColumnList().addAll(additionalColumns);
            }

            tv.getColumnList().addAll(f.getCustomOuterColumns(form, tv));
            TableViewColumn[] columns = tv.getColumnList().toArray(new TableViewColumn[0]);
            FormItem[] items = new FormItem[columns.length];
            int[] itemIds = new int[columns.length];
            // Skipped columns keep a null slot in items, so the second pass writes no cell for
            // them, and the header array is shortened by the same count: six columns with two
            // skipped give a four-cell line.
            int skipped = 0;
            for (int i=0; i < columns.length; ++i) {
                TableViewColumn column = columns[i];
                FormItem item = column.getFormItem();

                if(item != null && skipItemForSchemaDump(item)) {
                    ++skipped;
                }else {
                    items[i] = item;
                    itemIds[i] = (item != null) ? item.getId() : 0;
                }
            }

            HibikiMessageTool tool = new HibikiMessageTool();

            Object[] line = new Object[columns.length - skipped];

            int lineIndex = 0;

            for(int i=0; i<columns.length; ++i) {
                TableViewColumn column = columns[i];

                // Common-info columns get a localized label looked up from their key, e.g. key
                // regDate reads DocumentList.Common.regDate.label; form-item columns use the
                // item's pretty handle.
                if(column.getType() == TableViewColumn.COMMON_INFO){
                    line[lineIndex++] = tool.get(SessionValidator.getRequestLocale(),
                            "DocumentList.Common."+column.getKey()+".label", "CAB");
                }else if (items[i] != null) {
                    line[lineIndex++] = items[i].getPrettyHandle();
                }
            }

            // Exactly one line is written: this method emits the header schema only, no record
            // data.
            csv.writeLine(line);
        }finally {
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * Entry point for an id list. It loads the first record lazily to resolve form items and DAOs,
     * and writes nothing, not even the header, when the list is null or empty or no first record
     * comes back.
     */
    public static void csvDump(List<Long> recordIds, SmartCabinet cabinet, TableView tv, Account loadAccount,
                               CSVWriter csv, Predicate<TableViewColumn> visibility, CSVExportInfo csvExportInfo,
                               Map<String, FileEntry> fileIds) throws Exception {
        DataRecordImpl element = getFirstDataRecord(cabinet, recordIds, loadAccount, tv);
        if (element == null) {
            return;
        }
        csvDump(recordIds, cabinet, tv, loadAccount, csv, visibility, csvExportInfo, fileIds, element);
    }

    /**
     * Writes the header and then every record. The column layout is fixed once, using element (the
     * first record), and the same line array is refilled for each row, so the header loop and the
     * row loop must take the same number of cells per column.
     */
    private static void csvDump(
            List<Long> recordIds, SmartCabinet cabinet, TableView tv, Account account,
            CSVWriter csv, Predicate<TableViewColumn> visibility, CSVExportInfo csvExportInfo,
            Map<String, FileEntry> fileIds, DataRecordImpl element) throws Exception {

        SmartForm form = cabinet.getForm();

        HibikiMessageTool tool = new HibikiMessageTool();

        BinderService binderService = BinderService.singleton;

        // A non-null export info marks a background job: it switches on partition-sized paging,
        // part files, resume and lock refresh, and switches off request auditing.
        boolean isBackground = (csvExportInfo != null);

        List<TableViewColumn> tvcolumns = null;

        if(tv != null) {
            tvcolumns = tv.getColumnList();
        }else {
            tvcolumns = getDefaultView(cabinet).getColumnList();
        }

        if (visibility != null) {
            // Columns the predicate rejects are removed from the list before anything is counted
            // or labelled.
            Iterables.removeIf(tvcolumns, Predicates.not(visibility));
        }

        // The binder id column goes first, so it is the first cell of the header and of every row.
        tvcolumns.add(0, binderIdColumn());

        Long binderId = new BinderDAO().getBinderIdFromDbId(cabinet.getId());

        TableViewColumn[] columns = tvcolumns.toArray(new TableViewColumn[0]);
        FormItemDataDAO[] daos = new FormItemDataDAO[columns.length];
        FormItem[] items = new FormItem[columns.length];
        int[] itemIds = new int[columns.length];

        // When the form has a title item, the title common-info column is backed by it, so its
        // cell carries the title item's value rather than a common field.
        FormItem titleItem = binderService.getTitleItem(form);
        // Offset from columns.length to the real line width: hidden columns, skipped items and
        // items without a DAO take one off, and items with an extra cell add one. For example,
        // binderId, title, operation, a rich text item and a skipped item give -1 +1 -1 = -1, so 5
        // columns make a 4-cell line.
        int duplicatedColumns = 0;
        for(int i=0; i<columns.length; ++i) {
            TableViewColumn column = columns[i];
            int itemId = 0;
            if(column.getType() == TableViewColumn.COMMON_INFO) {
                // These keys never produce a cell, in the header or in rows; their items stay null
                // and both later loops recognise them by key.
                if (column.getKey().equals("operation") || column.getKey().equals("edit") || column.getKey().equals("child") || column.getKey().equals("parent") || column.getKey().equals("recovery")
                        || column.getKey().equals("docReadCount") || column.getKey().equals("startProcess"))
                    --duplicatedColumns;
                else if (column.getKey().equals("title") && titleItem != null) {
                    itemIds[i] = titleItem.getId();
                    items[i] = titleItem;
                    daos[i] = element.getDataDAO(titleItem);
                }
            } else { // typeが0以外はフォームアイテムの列
                // The item is looked up on the first record by the column item's id, so its DAO is
                // the one that record uses.
                itemId = column.getFormItem().getId();
                FormItem item = element.getFormItem(itemId);
                if (skipItem(column, item)) {
                    // Skipped items become NullItem markers rather than null, so later loops drop
                    // them instead of treating them as common-info columns.
                    items[i] = NullItem.createInstance();
                    --duplicatedColumns;
                } else {
                    if(isExportExtraColumn(item, fileIds))
                        ++duplicatedColumns;
                    items[i] = item;
                    daos[i] = element.getDataDAO(item);
                    // An item without a DAO is logged and handled exactly like a skipped one.
                    if(daos[i] ==  null) {
                        log.error("Item " + item.getTypeDescriptor() + " has no DAO! skipping.");
                        items[i] = NullItem.createInstance();
                        --duplicatedColumns;
                    } else {
                        itemIds[i] = item.getId();
                    }
                }
            }
        }

        // Sized from the tally above; the header and every data row fill exactly this many cells.
        Object[] line = new Object[columns.length + duplicatedColumns];

        List<DocumentLikeBean> likeList = Lists.newArrayList();

        int lineIndex = 0;

        for(int i=0; i<columns.length; ++i) {
            // A null item marks a common-info column; the hidden keys add no header cell.
            if(items[i] == null) {
                if (!(columns[i].getKey().equals("operation") || columns[i].getKey().equals("edit")
                        || columns[i].getKey().equals("child") || columns[i].getKey().equals("parent") || columns[i].getKey().equals("recovery") || columns[i].getKey().equals("startProcess"))
                        && !"docReadCount".equals(columns[i].getKey())) {
                    // Document-like columns get a label built from the like's add label and are
                    // collected so that like counts are loaded for each page.
                    if(columns[i].getDocumentLike() != null) {
                        line[lineIndex++] = tool.get("DocumentLike.doclist.label", "BRD", columns[i].getDocumentLike().getAddLabel());
                        likeList.add(columns[i].getDocumentLike());
                    }else {
                        line[lineIndex++] = tool.get("DocumentList.Common."+columns[i].getKey()+".label", "CAB");
                    }
                }
            } else if(items[i] instanceof NullItem){
                // NullItem columns have no header cell, matching the width reduction made above.
                continue;
            } else {
                // not null
                if(columns[i].getKey().equals("title"))
                    line[lineIndex++] = tool.get("DocumentList.Common.title.label", "CAB");
                else {
                    line[lineIndex++] = items[i].getPrettyHandle();
                }
                // The extra cell's header stays blank and sits right after the item's own header.
                if (isExportExtraColumn(items[i], fileIds)) {
                    // CSVでは次のカラムに追記のかたちで入れる
                    line[lineIndex++] = "";
                }
            }
        }

        csv.writeLine(line);

        long start = System.currentTimeMillis();

        log.info("starting CSV output of "+recordIds.size()+" records");

        Iterator<Long> pager = recordIds.iterator();

        List<Long> auditRecordList = new ArrayList<Long>();
        int pageNo = 0;
        // Number of written records between lock refreshes; read only in background mode.
        int lockUpdRecrodNum = isBackground ? csvExportInfo.getLockUpdRecrodNum() : 0;
        int count = 0;
        List<CSVExportServiceExtension> extensionPoints = null;
        int maxCompletedPageNum = 0;
        // Foreground page size, overridden below for background jobs.
        int pageSize = Application.getHibikiApplication().getSystemDefault().defaultInt("hibiki.brd.csv-export-page-size", PAGE_SIZE_DEFAULT);

        if (isBackground) {
            // パートファイルがあったらそこまではとばす
            ExtensionPointTool extTool = new ExtensionPointTool();
            extTool.init(ExtensionPoints.getExtensionPoints());

            extensionPoints = extTool.getInstances(CSVExportServiceExtension.class);

            // Background jobs page by the partition count so that page numbers line up with part
            // files written by an earlier run of the same job.
            pageSize = csvExportInfo.getPartitionDocNum();

            // Count of leading pages that may be replayed from part files, derived from the
            // extensions' completed ordering.
            maxCompletedPageNum = getMaxCompletedPageNum(extensionPoints, csvExportInfo.getJobId(), pageSize);
        }

        SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();

        // Rows for the deleted-documents view are loaded with the DELETED flag; all other rows are
        // loaded as ACTIVE.
        boolean forDeletedView = (tv!= null && tv.getGroup() == TableView.ViewGroup.DELETED_DOC_VIEW);
        DelFlag delFlag = forDeletedView ? DelFlag.DELETED : DelFlag.ACTIVE;

        // Only real items are passed to loadDataRecords, so data is fetched just for exported
        // columns; the title item is included when it backs the title column.
        List<FormItem> itemsWithData = Lists.newArrayList();
        for (FormItem item : items) {
            if (item != null && !(item instanceof NullItem)) {
                itemsWithData.add(item);
            }
        }

        // Read once here, so every date cell in the run uses the same time zone.
        TimeZone tz = SessionValidator.getRequestTimeZone();

        while(pager.hasNext()) {
            boolean isPageFinished = false;
            String fragmentFilePath = null;
            pageNo++;

            if (isBackground) {
                // Each page has its own part file, named from the export path and the page number.
                fragmentFilePath = getFragmentFilePath(csvExportInfo.getFilePath(), pageNo);
                // Only pages inside the reported completed range are replayed; when the part file
                // is missing or fails to read, the page is rebuilt from the database below.
                if (pageNo <= maxCompletedPageNum) {
                    isPageFinished = readFromPartFile(fragmentFilePath, csv, csvExportInfo.getCharSet());
                }
            }

            List<Long> recordIdList = new ArrayList<Long>();
            // The page's ids are taken from the iterator even for a replayed page, so the next
            // page starts at the right record.
            for(int i = 0; pager.hasNext() && i < pageSize; ++i) {
                recordIdList.add(pager.next());
            }

            if (recordIdList.isEmpty()) {
                break;
            }

            if (isPageFinished) {
                // A replayed page is flushed and skips loading, writing and the completion update.
                csv.flush();
                continue;
            }

            List<DataRecord> data = database.loadDataRecords(recordIdList, itemsWithData, account, delFlag);

            try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
                if(!likeList.isEmpty()) {
                    // Like counts are loaded only when at least one document-like column was
                    // collected for the header.
                    DocumentLikeUtils.loadDocumentLikeData(db, binderId, account.getId(), data, likeList);
                }
            }

            Writer writerPage = null;
            CSVWriter csvWriterPage = null;
            try {

                if (isBackground) {
                    // In background mode each row of the page is also written to its part file in
                    // the export charset, replacing any earlier file for that page.
                    writerPage = new OutputStreamWriter(new FileOutputStream(fragmentFilePath), csvExportInfo.getCharSet());
                    csvWriterPage = new CSVWriter(writerPage);
                }


                for(Iterator<DataRecord> iter = data.iterator(); iter.hasNext(); ) {
                    DataRecord elem = iter.next();

                    auditRecordList.add(elem.getRecordId());

                    int valueIndex = 0;
                    for(int i = 0; i < columns.length; ++i) {
                        if (items[i] != null) {
                            // Item columns, including a title column backed by the title item,
                            // write their value and possibly an extra cell; a NullItem returns the
                            // index unchanged and uses no cell.
                            valueIndex = addItemExtraInfo(elem.getRecordId(), elem.getData(itemIds[i]), line, valueIndex, daos[i], items[i], account, fileIds, tv != null);
                        }else if(columns[i].getKey().equals(COMMON_INFO_KEY_BINDERID)) {
                            line[valueIndex++] = binderId;
                        }else if (columns[i].getKey().equals("operation") || columns[i].getKey().equals("edit") || columns[i].getKey().equals("child") || columns[i].getKey().equals("parent") || columns[i].getKey().equals("recovery") || columns[i].getKey().equals("startProcess")) {
                            // 出力しない列
                        }else if (columns[i].getKey().equals("regAccount")){
                            Account reg = elem.getRegAccount();
                            // A missing account is written as "?", the same for the registering,
                            // updating and deleting account.
                            line[valueIndex++] = (reg!=null) ? reg.getName() : "?";
                        }else if (columns[i].getKey().equals("updAccount")) {
                            Account upd = elem.getLastUpdAccount();
                            line[valueIndex++] = (upd!=null) ? upd.getName() : "?";
                        }else if (columns[i].getKey().equals("delAccount")) {
                            Account delAccount = elem.getDelAccount();
                            line[valueIndex++] = (delAccount!=null) ? delAccount.getName() : "?";
                        }else if(columns[i].getKey().equals("recordId")) {
                            line[valueIndex++] = Long.valueOf(elem.getRecordId());
                        }else if(columns[i].getKey().equals("regDate")) {
                            // Dates are serialized in the request time zone read before the page
                            // loop.
                            line[valueIndex++] = DateUtil.serializeDate(elem.getRegDate(), tz);
                        }else if(columns[i].getKey().equals("updDate")) {
                            line[valueIndex++] = DateUtil.serializeDate(elem.getLastUpdDate(), tz);
                        }else if(columns[i].getKey().equals("delDate")) {
                            line[valueIndex++] = DateUtil.serializeDate(elem.getDelDate(), tz);
                        }else if("docReadCount".equals(columns[i].getKey())) {
                            // do nothing.
                        }else if(columns[i].getDocumentLike() != null) {
                            DocumentLikeBean bean = ((DataRecordImpl) elem).getDocumentLike(columns[i].getDocumentLike().getId());
                            // A record without a like bean for this column counts as 0.
                            line[valueIndex++] = (bean == null) ? 0 : bean.getCount();
                        }else {
                            // Any other common-info key still takes a cell, written as null, to
                            // match its header label.
                            line[valueIndex++] = null;
                        }
                    }
                    // The line array is shared across rows, so each row overwrites the previous
                    // row's cells before it is written.
                    csv.writeLine(line);
                    csv.increaseCount();

                    if (isBackground) {
                        csvWriterPage.writeLine(line);
                    }

                    // Each record's item list is cleared and the record removed from the page list
                    // once written, and the list is cleared after the page, so written rows are
                    // not held in memory.
                    elem.getItemIdList().clear();
                    iter.remove();

                    count++;
                    if(isBackground) {
                        ReadWriteLock lock = csvExportInfo.getBackgroundJoblock();
                        // The lock is refreshed every lockUpdRecrodNum rows, counted across pages:
                        // with 500, at the 500th and the 1000th row. Replayed pages do not add to
                        // count.
                        if(lock != null && count % lockUpdRecrodNum == 0) {
                            lock.update();
                        }
                    }
                }

                if (isBackground) {
                    // The part file is flushed before the extensions are told the page's ids are
                    // completed.
                    csvWriterPage.flush();

                    if (extensionPoints != null) {
                        try {
                            for (CSVExportServiceExtension point : extensionPoints) {
                                point.updateCompletedDetails(csvExportInfo.getJobId(), recordIdList);
                            }
                        }catch(Exception e) {
                            log.error(e.getMessage(),e);
                        }
                    }
                }

                data.clear();

                if(csv instanceof Flushable) {
                    ((Flushable)csv).flush();
                }

                if(log.isTraceEnabled())
                    log.trace("page "+pageNo+" finished :"+(System.currentTimeMillis()-start));
            } finally {
                // The part file writer is closed even when writing fails; a close error is only
                // logged.
                if(writerPage != null) {
                    try {
                        writerPage.close();
                    }catch(IOException ie) {
                        if(log.isWarnEnabled()) {
                            log.warn("Error occurred while closing stream.", ie);
                        }
                    }
                }
            }
        }

        // Request auditing happens only for foreground exports that run inside a request.
        if(isBackground == false) {
            HttpServletRequest request = SessionValidator.getRequestContext();
            if(request != null) {
                // Target ids are recorded only when detailed CSV export auditing is on for BRD;
                // the OK result is set either way.
                if(AuditUtil.isCsvExpDetails("BRD")){
                    String[] ids = AuditUtil.dataRecordSetToTargets(auditRecordList);
                    if (ids != null && ids.length > 0 ) {
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
                    }
                }
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            }
        }

        log.info("CSV export finished : "+(System.currentTimeMillis() - start));
    }

    /**
     * Writes the item's text at lineIndex and, for types isExportExtraColumn accepts, a second
     * cell right after it, then returns the next free index. For example, starting at 3, a rich
     * text item fills 3 and 4 and returns 5, while a NullItem returns 3 without writing.
     */
    public static int addItemExtraInfo(long recordId, FormItemData data, Object[] line, int lineIndex, FormItemDataDAO dao, FormItem item, Account account, Map<String, FileEntry> fileIds, boolean withView)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    	if(item instanceof NullItem) {
    		return lineIndex;
    	}
        line[lineIndex++] = dao.toString(item, data, account);
        if (isExportExtraColumn(item, fileIds)) {
            // CSVでは次のカラムに追記のかたちで入れる
            line[lineIndex++] = getExportExtraColumnData(recordId, data, item, account, fileIds, withView);
        }
        return lineIndex;
    }

    /**
     * Decides which items get a second cell: account list and account choice, rich text, binder
     * link and category always, file folder and image only when a fileIds map is given. csvDump
     * uses the same test to size the header, which keeps header and rows the same width. The item
     * must be non-null, since its type descriptor is read.
     */
    public static boolean isExportExtraColumn(FormItem item, Map<String, FileEntry> fileIds) {
        return (item instanceof AccountListItem ||
                item instanceof AccountChoiceItem ||
                StringUtils.equals(item.getTypeDescriptor(), ItemTypes.RichText.name()) ||
                StringUtils.equals(item.getTypeDescriptor(), ItemTypes.BinderLink.name()) ||
                StringUtils.equals(item.getTypeDescriptor(), ItemTypes.Category.name()) ||
                (fileIds != null && StringUtils.equals(item.getTypeDescriptor(), ItemTypes.FileFolder.name())) ||
                (fileIds != null && StringUtils.equals(item.getTypeDescriptor(), ItemTypes.Image.name())));
    }

    /**
     * Builds the second cell for an item that isExportExtraColumn accepts; the branches follow the
     * same type tests in the same order, and any other item gives null.
     */
    private static Object getExportExtraColumnData(long recordId, FormItemData data, FormItem item, Account account, Map<String, FileEntry> fileIds, boolean withView)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object extraData;
        if (item instanceof AccountListItem || item instanceof AccountChoiceItem) {
            // 略称は複数になる可能性あり
            extraData = StringUtils.join(Account.getName.iterate(((AccountListData)data).getAccountDataList().iterator()), ',');
        }
        else if (StringUtils.equals(item.getTypeDescriptor(), ItemTypes.RichText.name())) {
            // The rich text's second cell is the text taken from its HTML.
            extraData = ((RichTextData)data).getTextFromHtml();
        }
        else if (StringUtils.equals(item.getTypeDescriptor(), ItemTypes.BinderLink.name())) {
            extraData = ((BinderLinkData)data).binderNameToString();
        }
        else if (StringUtils.equals(item.getTypeDescriptor(), ItemTypes.Category.name())) {
            // カテゴリアイテムのメソッドをリフレクションで呼び出す
            extraData = MethodUtils.invokeMethod(data, "getCategoryClassPath", new Object[]{item, account}, new Class[] {item.getClass(), Account.class});
        }
        else if (fileIds != null && StringUtils.equals(item.getTypeDescriptor(), ItemTypes.FileFolder.name())) {
            // Each file of a file-folder item is registered in fileIds under a unique path, and
            // those paths, one per line, form the cell; an empty folder gives an empty string.
            List<String> paths = Lists.newArrayList();
            FileFolderData fileFolderData = (FileFolderData)data;
            if (fileFolderData != null && CollectionUtils.isNotEmpty(fileFolderData.getFileList())) {
                for (FileEntry file : fileFolderData.getFileList()) {
                    final String key;
                    // Inside a view the key is the bare original file name; otherwise it is
                    // recordId/itemId/filename, e.g. record 42, item 10005 and a.pdf give
                    // 42/10005/a.pdf.
                    if (withView) {
                        key = file.getOriginalFilename();
                    } else {
                        key = String.format("%d/%d/%s", recordId, fileFolderData.getItemId(), file.getOriginalFilename());
                    }
                    // A name already in the map gets a numbered suffix, so two files with the same
                    // name never overwrite each other's entry.
                    String path = getUniqPathname(key, fileIds);
                    fileIds.put(path, file);
                    paths.add(path);
                }
            }
            extraData = Joiner.on('\n').join(paths);
        }
        else if (fileIds != null && StringUtils.equals(item.getTypeDescriptor(), ItemTypes.Image.name())) {
            String path = "";
            ImageData imageData = (ImageData)data;
            // An image without a repository file id leaves the cell empty and adds nothing to
            // fileIds.
            if (imageData != null && StringUtils.isNotEmpty(imageData.getRepositoryFileId())) {
                final String key;
                if (withView) {
                    key = imageData.getClientFilename();
                } else {
                    key = String.format("%d/%d/%s", recordId, imageData.getItemId(), imageData.getClientFilename());
                }
                path = getUniqPathname(key, fileIds);
                // A FileEntry is built from the image data so that images and folder files share
                // one map of export paths.
                final FileEntry fileEntry = new FileEntry();
                fileEntry.setFileSize(imageData.getFileSize());
                fileEntry.setOriginalFilename(imageData.getClientFilename());
                fileEntry.setRepositoryFileId(imageData.getRepositoryFileId());
                fileIds.put(path, fileEntry);
            }
            extraData = path;
        }

        else {
            extraData = null;
        }
        return extraData;
    }

    /**
     * Returns path unchanged when it is not a key yet. Otherwise it puts (n) before the last dot,
     * using the smallest free n from 1 to MAX_REPEATED_FILENAME_ALLOW: with a.pdf taken it gives
     * a(1).pdf, and with a(1).pdf also taken a(2).pdf. A name without a dot gets the suffix at the
     * end. It only reads pathMap; callers reserve the name by putting it in.
     */
    private static String getUniqPathname(String path, Map<String, FileEntry> pathMap) {
        if (!pathMap.containsKey(path)) {
            return path;
        }
        String stem = path;
        String ext = "";
        if (path.contains(".")) {
            int extIndex = StringUtils.lastIndexOf(path, '.');
            stem = StringUtils.substring(path, 0, extIndex);
            ext = StringUtils.substring(path, extIndex);
        }
        for (int index = 1; index <= MAX_REPEATED_FILENAME_ALLOW; index++) {
            String newPath = String.format("%s(%d)%s", stem, index, ext);
            if (!pathMap.containsKey(newPath)) {
                return newPath;
            }
        }
        // Once every suffixed name is taken, this fixed name comes back whatever the input.
        return "TooManyRepeatedFileNames";
    }

    /**
     * Returns the text of one common-info field of a record for the five keys it handles; any
     * other key, delAccount and delDate included, gives null. A missing account gives "?", and
     * dates use the request time zone looked up on each call.
     */
    public static String getCommonInfoValue(TableViewColumn column, DataRecord data, Account loadAccount) {
        String key = column.getKey();

        if (key.equals("regAccount")) {
            Account reg = data.getRegAccount();
            return (reg != null) ? reg.getName() : "?";
        } else if (key.equals("updAccount")) {
            Account upd = data.getLastUpdAccount();
            return (upd !=null) ? upd.getName() : "?";
        } else if (key.equals("recordId")) {
            return String.valueOf(data.getRecordId());
        } else if (key.equals("regDate")) {
            return DateUtil.serializeDate(data.getRegDate(), SessionValidator.getRequestTimeZone());
        } else if (key.equals("updDate")) {
            return DateUtil.serializeDate(data.getLastUpdDate(), SessionValidator.getRequestTimeZone());
        }
        return null;
    }

    /**
     * Builds a common-info column with no form item, keyed binderId; its header label is looked up
     * like any other common column.
     */
    public static TableViewColumn binderIdColumn() throws SmartCabinetException{
        TableViewColumn tvc = new TableViewColumnImpl(null);
        tvc.setKey(COMMON_INFO_KEY_BINDERID);
        tvc.setType(TableViewColumn.COMMON_INFO);
        return tvc;
    }

    /**
     * Copies each record of a part file into csv, its fields read back as the page's CSVWriter
     * wrote them. Returns true only when the file exists and was read to the end without an
     * exception; records already copied stay written if a later read fails.
     */
    public static boolean readFromPartFile(String fragmentFilePath, CSVWriter csv, String charSet) {

        boolean isPageFinished = false;
        CSVReader in = null;
        try {
            File file = new File(fragmentFilePath);

            // A missing file returns false without writing anything, which makes csvDump rebuild
            // the page.
            if (file.exists()) {
                in = new CSVReader(file, charSet);
                String[] lineIn = in.readLine();
                while (lineIn != null) {
                    // Each read record is a String array, which serves directly as the Object
                    // array writeLine takes.
                    Object[] lineOut = lineIn;
                    csv.writeLine(lineOut);
                    lineIn = in.readLine();
                }
                isPageFinished = true;
            }
        }catch(Exception e) {
            if(log.isWarnEnabled()) {
                log.warn("Error occurred while reading fragment file.", e);
            }
        }finally {
            if(in != null) {
                try {
                    in.close();
                }catch(IOException e) {
                    if(log.isWarnEnabled()) {
                        log.warn("Error occurred while closing stream.", e);
                    }
                }
            }
        }
        return isPageFinished;
    }

    /**
     * Path of page pageNum's part file: for export path out.csv and page 3 it gives
     * out.csv_part_3.
     */
    public static String getFragmentFilePath(String filePath, int pageNum) {
        return filePath + "_part_" + pageNum;
    }



    /**
     * Turns an extension's highest completed detail ordering into a page count by rounding up:
     * 2500 with pageSize 1000 gives 2 plus 1 = 3, and 2000 gives 2. With several extensions the
     * last one's value is returned, and with none, or a null list, 0. An exception is logged, and
     * the value reached so far is returned.
     */
    public static int getMaxCompletedPageNum(List<CSVExportServiceExtension> extensionPoints, long operationId, int pageSize) {
        int pageNum = 0;
        if (extensionPoints != null) {
            try {
                for (CSVExportServiceExtension point : extensionPoints) {
                    long maxCompletedOrdering = point.getMaxCompletedDetailOrdering(operationId);
                    pageNum = (int) (maxCompletedOrdering / pageSize) ;
                    if (maxCompletedOrdering % pageSize > 0) {
                        pageNum++;
                    }
                }
            }catch(Exception e) {
                log.error(e.getMessage(),e);
            }
        }
        return pageNum;
    }

    /**
     * Takes an already loaded record set. It collects the ids in iteration order and uses the
     * first record for column setup, then rows are reloaded page by page through the id-based
     * dump. An empty set writes nothing.
     */
    public static void csvDump(DataRecordSet _data, TableView tv, Account loadAccount, CSVWriter csv
            , Predicate<TableViewColumn> visibility,SmartCabinet cabinet,CSVExportInfo csvExportInfo, Map<String, FileEntry> fileIds) throws Exception {
        List<Long> recordIds = Lists.newArrayList();
        for(DataRecord data : _data) {
            recordIds.add(data.getRecordId());
        }
        DataRecordImpl firstRecord = getFirstDataRecord(_data);
        if (firstRecord == null) {
            return;
        }
        csvDump(recordIds, cabinet, tv, loadAccount, csv, visibility, csvExportInfo, fileIds, firstRecord);
    }

    /**
     * Loads only the first id's record, lazily, including deleted records when the view is in the
     * deleted group; csvDump uses it for items and DAOs, not as a row of its own.
     */
    private static DataRecordImpl getFirstDataRecord(
            SmartCabinet cabinet, List<Long> recordIds, Account loadAccount, TableView tableView)
            throws Exception {

        if(recordIds != null && !recordIds.isEmpty()) {
            Long firstRecordId = recordIds.get(0);
            final SmartDatabaseImpl database = (SmartDatabaseImpl)cabinet.getDatabase();
            boolean ifDeleted = false;
            if(tableView != null && tableView.isDeletedGroup()) {
                ifDeleted = true;
            }
            DataRecord element = database.getLazyLoadingRecord(firstRecordId, loadAccount, ifDeleted);
            return (DataRecordImpl)element;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the set's first record in iteration order, or null for a null or empty set.
     */
    private static DataRecordImpl getFirstDataRecord(DataRecordSet dataSet) {
        if (dataSet == null || dataSet.isEmpty()){
            return null;
        }
        Iterator<DataRecord> records = dataSet.iterator();
        DataRecord first = records.next();
        return (DataRecordImpl)first;
    }

    /**
     * Returns the ids of records matching criteria, or of a fresh criteria when none is given,
     * always sorted by field 10 with sort order false, which overrides any sort it carried. The
     * criteria must be a DataRecordFinderCriteriaImpl for the cast below.
     */
    public static List<Long> getRecordIds(SmartCabinet cabinet, DataRecordFinderCriteria criteria, Account account) throws Exception {
        SmartDatabaseImpl database = (SmartDatabaseImpl)cabinet.getDatabase();
        if(criteria == null) {
            criteria = database.newCriteria();
        }

        criteria.setSortField(10);
        criteria.setSortOrder(false);

        // The session is closed by try-with-resources once the ids are found.
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            DataRecordFinderImpl finder = new DataRecordFinderImpl();
            return finder.findRecordIds(db, cabinet, (DataRecordFinderCriteriaImpl)criteria, account);
        }
    }

    /**
     * Builds the column set used when csvDump gets no view: the factory's base view, then common
     * columns, document-like columns and custom outer columns, in that order.
     */
    private static TableView getDefaultView(SmartCabinet cabinet) throws SmartCabinetException {
        TableViewFactory f = cabinet.getManager().getTableViewFactory();
        TableView tv = f.create(cabinet);

        SmartForm form = cabinet.getForm();

        tv.getColumnList().addAll(f.getCommonColumns());
        tv.getColumnList().addAll(f.getDocumentLikeColumns(form));
        tv.getColumnList().addAll(f.getCustomOuterColumns(form, tv));

        return tv;
    }

}
