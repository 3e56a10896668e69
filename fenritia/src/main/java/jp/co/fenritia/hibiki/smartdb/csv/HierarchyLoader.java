/*
 * Imports and exports parent/child links between documents of a binder as CSV. An import runs in
 * two passes: checkUpdateFile reads the user's CSV, validates each row against the target binder
 * and the current links, and writes only the rows that change something to a four-column work
 * file. updateFromFile then applies that file, removing links for blank parents and saving links
 * otherwise, and finally checks every re-parented document for a loop. checkHierachyFiles picks
 * the uploaded hierarchy file that belongs to the binder, and refuses it when the form's hierarchy
 * feature is off. Exports go through the csvHierarchyDump overloads, which gather records by
 * search criteria, by record ids or not at all, and hand them to the core overload; it writes a
 * localized header and one row per link, and can split the work into pages saved as fragment files
 * so background jobs can resume. The header names built on export are the same ones the
 * column-name helpers rebuild when a file is read back.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.genlink.Link;
import jp.co.fenritia.hibiki.genlink.LinkManager;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactoryImpl;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.doclink.ParentChildDocLinkAdaptor;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.CSVExportServiceExtension;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to check/execute/download Hierarchy Update CSV.
 *
 */
class HierarchyLoader {

    /**
     * LOG
     */
    private static final Log log = LogFactory.getLog(HierarchyLoader.class);

    /**
     * Tries each candidate header name in order and returns the position of the first one present,
     * so a file whose headers use any of the supported languages is accepted. When none is found
     * it fails with an error naming the first candidate, so a negative index is never returned.
     */
    private static int getColumnIndex(String[] headers, String[] clmns) {
        int indx = -1;
        for (String clmn : clmns) {
            indx = ArrayUtils.indexOf(headers, clmn);
            if (indx >= 0) {
                return indx;
            }
        }

        if (indx == -1) {
            throw new ActionErrorException("CSV.dataImport.hierarchy.missingHeader" + ".error", "BRD_CSV", clmns[0]);
        }

        return indx;
    }

    /**
     * The parent binder id may be blank, since a blank parent means the child should have no
     * parent, but if it holds a number it must be this binder's id. The child binder id is
     * required and must match. Together these checks keep every link inside the one binder being
     * imported.
     */
    private static void checkBinderIds(String[] line, long expectedBinderId, int parent, int child) {
        Long l = LongSet.convertToLong(line[parent]);
        if ((l != null) && (l.longValue() != expectedBinderId)) {
            throw new ActionErrorException("CSV.dataImport.hierarchy.wrongBinder" + ".error", "BRD_CSV", l);
        }
        Long l1 = LongSet.convertToLong(line[child]);
        if ((l1 == null) || (l1.longValue() != expectedBinderId)) {
            throw new ActionErrorException("CSV.dataImport.hierarchy.wrongBinder" + ".error", "BRD_CSV", l1);
        }
    }

    /**
     * Validates an uploaded hierarchy CSV, writes the rows that would change the current links to
     * outputFile, and returns how many it wrote. Each output row has four values: parent binder
     * id, parent record id, child binder id, child record id. The two parent values are blank to
     * mean detach, and updateFromFile reads this exact layout. Rows that already match the stored
     * link, or ask for no parent on an orphan, are dropped. Any invalid row aborts the whole check
     * with an error.
     */
    static int checkUpdateFile(DatabaseSession db, File inputFile, String charset, File outputFile, Binder binder)
            throws Exception {
        CSVReader in = new CSVReader(inputFile, charset);
        try {
        // Header names are accepted in these three languages, so a file exported under one request
        // locale can be loaded under another.
        final Locale[] availableLocales = { Locale.JAPANESE, Locale.ENGLISH, Locale.CHINESE };
        String[] p_binderIdClms = new String[availableLocales.length];
        String[] p_recordIdClms = new String[availableLocales.length];
        String[] c_binderIdClms = new String[availableLocales.length];
        String[] c_recordIdClms = new String[availableLocales.length];
        for (int i = 0; i < availableLocales.length; i++) {
            p_binderIdClms[i] = getParentUpdateColumnName(availableLocales[i], "binderId");
            p_recordIdClms[i] = getParentUpdateColumnName(availableLocales[i], "recordId");
            c_binderIdClms[i] = getChildUpdateColumnName(availableLocales[i], "binderId");
            c_recordIdClms[i] = getChildUpdateColumnName(availableLocales[i], "recordId");
        }

        // The first row must be the header. Column positions come only from header names, so the
        // order of columns in the file is free.
        String[] headers = in.readLine();
        int col_parent_binderId = getColumnIndex(headers, p_binderIdClms);
        int col_parent_recordId = getColumnIndex(headers, p_recordIdClms);
        int col_child_binderId = getColumnIndex(headers, c_binderIdClms);
        int col_child_recordId = getColumnIndex(headers, c_recordIdClms);
        long binderId = binder.getId();
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
        CSVWriter out = new CSVWriter(new FileWriter(outputFile));
        int updated = 0;
        // index counts file rows with the header as row 1 and is incremented before each data row
        // is checked, so the first data row is reported as row 2 in error messages.
        int index = 1;
        try {
            String[] line;
            while ((line = in.readLine()) != null) {
                index++;
                checkBinderIds(line, binderId, col_parent_binderId, col_child_binderId);

                // The child record id must be a non-empty digit string and the parent record id a
                // digit string or blank before any parsing.
                if ((StringUtils.isEmpty(line[col_child_recordId]))
                        || (!StringUtils.isNumeric(line[col_child_recordId]))
                        || (!StringUtils.isNumeric(line[col_parent_recordId]))) {
                    throw new ActionErrorException("CSV.dataImport.hierarchy.recordId" + ".error", "BRD_CSV",
                            Integer.valueOf(index));
                }
                // A null r is handled below as a request to leave the child without a parent.
                Long r = null;
                long childRecordId;
                try {
                    childRecordId = Long.parseLong(line[col_child_recordId]);
                    r = LongSet.convertToLong(line[col_parent_recordId]);
                } catch (Exception e) {
                    throw new ActionErrorException("CSV.dataImport.hierarchy.recordId" + ".error", "BRD_CSV",
                            Integer.valueOf(index));
                }

                // The stored parent decides which of four cases applies. For example, a child with
                // no parent and r = 7 yields the row binderId,7,binderId,child, while a child
                // already under record 7 of this binder with r = 7 yields nothing.
                APIDocument p = hm.getParent(binderId, childRecordId);

                if (p == null) {
                    if (r == null) {
                        continue;
                    }
                    out.writeLine(new Object[] { Long.valueOf(binderId), r, Long.valueOf(binderId),
                            Long.valueOf(childRecordId) });
                    updated++;

                    continue;
                }

                if (r == null) {
                    // Blank parent columns tell updateFromFile to remove the child's existing
                    // link.
                    out.writeLine(new Object[] { "", "", Long.valueOf(binderId), Long.valueOf(childRecordId) });
                    updated++;

                    continue;
                }

                // A stored parent equal to the requested one needs no change, so the row is
                // skipped and not counted.
                if ((p.getBinderId() == binderId) && (p.getRecordId() == r.longValue())) {
                    continue;
                }

                out.writeLine(new Object[] { Long.valueOf(binderId), r, Long.valueOf(binderId),
                        Long.valueOf(childRecordId) });
                updated++;
            }
        } finally {

            // The output is closed in its own finally so the work file is finished even when a row
            // fails; the reader is closed afterwards by the outer finally.
            out.close();
        }
        return updated;
        } finally {
            in.close();
        }
    }

    /**
     * Applies a work file produced by checkUpdateFile and returns the number of rows read. There
     * is no header row: every line is data in the fixed four-column layout. The child columns are
     * parsed with Long.parseLong, so they must be present and numeric.
     */
    static int updateFromFile(DatabaseSession db, File hierarchyCSVFile) throws Exception {
        CSVReader csv = new CSVReader(new FileReader(hierarchyCSVFile));

        // Children given a new parent are collected so loops are checked only after all rows are
        // applied, because a loop may be formed by two or more rows together.
        List<APIDocument> needToCheck = new ArrayList(500);

        ParentChildDocLinkAdaptor la = new ParentChildDocLinkAdaptor();
        LinkManagerFactoryImpl factory = new LinkManagerFactoryImpl(db);
        LinkManager<APIDocument, APIDocument> linkManager = factory.getLinkManager(la);
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
        int updated = 0;
        String[] line;
        try {
        while ((line = csv.readLine()) != null) {
            Long parentBinderId = LongSet.convertToLong(line[0]);
            Long parentRecordId = LongSet.convertToLong(line[1]);
            long childBinderId = Long.parseLong(line[2]);
            long childRecordId = Long.parseLong(line[3]);
            // Every row counts as an update, whether it attaches or detaches.
            updated++;
            if (parentRecordId == null) {
                // Removes every link whose target is the child, which detaches it from its parent.
                // LinkSet.remove() does nothing, so each link is removed through the link manager.
                for (Link<APIDocument, APIDocument> link : linkManager.findLinks()
                        .withTarget(new LinkDocument(childBinderId, childRecordId)).list()) {
                    linkManager.removeLink(link);
                }
            } else {
                APIDocument child = new LinkDocument(childBinderId, childRecordId);

                // Both documents are addressed only by binder id and record id through
                // LinkDocument, without loading their records.
                hm.saveChild(new LinkDocument(parentBinderId.longValue(), parentRecordId.longValue()), child);
                needToCheck.add(child);
            }
        }
        } finally {
            csv.close();
        }
        // Leaves are skipped because a document with no children has nothing below it that its
        // parent could be. For the others, the parent is tested with isDescendantOf against the
        // document, and a true result fails the whole import with the loop error.
        for (APIDocument check : needToCheck) {
            if (hm.isLeaf(check)) {
                continue;
            }

            APIDocument parent = hm.getParent(check);
            if ((parent == null) || (!hm.isDescendantOf(parent, check, true))) {
                continue;
            }
            throw new ActionErrorException("CSV.dataImport.hierarchy.loop" + ".error", "BRD_CSV");
        }

        return updated;
    }

    /**
     * Returns the uploaded hierarchy file meant for this binder, or null when no files were given
     * or none matches. The form's hierarchy block, looked up by block id 8000, must be enabled; a
     * form without that block gets a default HierarchyInfo. When the feature is off, the method
     * fails with the function-off error before any file name is looked at.
     */
    static File checkHierachyFiles(File[] hierarchyCSVFiles, Binder binder, Log log) throws Exception {
        if (hierarchyCSVFiles.length > 0) {
            SmartForm smartForm = binder.getSmartCabinet().getForm();
            HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm
                    .findBlock(String.valueOf(8000));
            HierarchyInfo hInfo = block != null ? block.getHierarchyInfo() : new HierarchyInfo();
            if (!hInfo.isEnable()) {
                log.info("not support for hierarchy file because Parent/Child feature is not granted yet "
                        + Arrays.toString(hierarchyCSVFiles));
                throw new ActionErrorException("CSV.dataImport.hierarchy.functionOff" + ".error", "BRD_CSV");
            }
            for (File f : hierarchyCSVFiles) {
                // The key is the part of the name between the hierarchy_ prefix and .csv. It may
                // be the binder key or the numeric binder id, so hierarchy_42.csv matches a binder
                // whose id is 42. The first matching file wins and any later ones are ignored.
                String binderKey = StringUtils.substringBetween(f.getName(), CSVAction.CSV_PREFIX.hierarchy_.name(),
                        ".csv");
                if (StringUtils.equals(binderKey, binder.getKey()))
                    return f;
                else if (String.valueOf(binder.getId()).equals(binderKey)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * get parent update column name
     *
     * @param locale
     *            language's locale
     * @param prefix
     *            item name such as binderId or recordId
     * @return column name
     */
    static String getParentUpdateColumnName(Locale locale, String prefix) {
        // The header text for a parent column is the localized parent prefix followed by the
        // localized item label. This is the same concatenation csvHierarchyDump writes, so
        // exported headers are recognized on import.
        HibikiMessageTool messageTool = new HibikiMessageTool();
        String prefix_parent = messageTool.get(locale, "CSV.dataExport.hierarchy.parentDoc", "BRD_CSV");
        return prefix_parent + messageTool.get(locale, "DocumentList.Common." + prefix + ".label", "CAB");
    }

    /**
     * Same concatenation as the parent variant, but with the localized child prefix.
     */
    static String getChildUpdateColumnName(Locale locale, String prefix) {
        HibikiMessageTool messageTool = new HibikiMessageTool();
        String prefix_parent = messageTool.get(locale, "CSV.dataExport.hierarchy.childDoc", "BRD_CSV");
        return prefix_parent + messageTool.get(locale, "DocumentList.Common." + prefix + ".label", "CAB");
    }

    static String getParentConmmonKeyPrefix(Locale locale) {
        HibikiMessageTool messageTool = new HibikiMessageTool();
        // The trailing underscore matches the separator csvHierarchyDump places between this title
        // and a common item's name in export headers.
        return messageTool.get(locale, "CSV.dataExport.hierarchy.parentDoc" + ".commonKey.title", "BRD_CSV") + "_";
    }

    static String getChildConmmonKeyPrefix(Locale locale) {
        HibikiMessageTool messageTool = new HibikiMessageTool();
        // Child counterpart of the parent common-key prefix, with the same trailing underscore.
        return messageTool.get(locale, "CSV.dataExport.hierarchy.childDoc" + ".commonKey.title", "BRD_CSV") + "_";
    }

    /**
     * 循環参照エラー判断
     *
     * @param pTarget
     *            親ターゲットレコードID
     * @param cTarget
     *            子供ターゲットレコードID
     * @param list
     *            階層構造データ
     * @return true：エラー、false：正常
     */
    static boolean checkErrorLoop(long pTarget, long cTarget, List<Map<Long, Long>> list) {
        // Splits list into the maps keyed by cTarget, which are followed, and the rest, which are
        // the only maps passed to the recursive call. Since each level drops the maps it followed,
        // the list shrinks and the recursion ends. A followed map that also has pTarget as a key
        // reports an error; otherwise the search continues from the id that cTarget maps to.
        List<Map<Long, Long>> l = new ArrayList();
        List<Map<Long, Long>> lc = new ArrayList();
        if (!list.isEmpty()) {
            for (Map<Long, Long> mpc : list) {
                if (mpc.containsKey(Long.valueOf(cTarget))) {
                    l.add(mpc);
                } else {
                    lc.add(mpc);
                }
            }
            if (!l.isEmpty()) {
                for (Map<Long, Long> m : l) {
                    if (m.containsKey(Long.valueOf(pTarget))) {
                        return true;
                    }
                    if (checkErrorLoop(pTarget, m.get(Long.valueOf(cTarget)).longValue(), lc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 複数親エラー判断
     *
     * @param line
     *            階層構造データ
     * @param list
     *            階層構造データ
     * @return true：エラー、false：正常
     */
    static boolean checkMultipleParent(long[] line, List<Map<Long, Long>> list) {
        // line[1] is read as the child id. Any map already holding it as a value means that child
        // has a recorded parent, so a second parent is reported.
        if (!list.isEmpty()) {
            for (Map<Long, Long> mpc : list) {
                if (mpc.containsValue(Long.valueOf(line[1]))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Output CSV Schama
     *
     * @param binder
     *            Binder instance
     * @param csv
     *            CSV Writer
     * @throws Exception
     *             Exception
     */
    static void csvHierarchySchemaDump(Binder binder, CSVWriter csv, CSVExportInfo csvExportInfo) throws Exception {
        // An empty record set is passed, so only the header row is written. The session is opened
        // and closed here.
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            csvHierarchyDump(binder, csv, db, new DataRecordSetImpl(), csvExportInfo);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Output CSV from DocumentSearch.
     *
     *  @param binder     Binder instance.
     *  @param loadAccount     csv　Export fifunction Account.
     * @param csv
     *      *            CSV Writer
     * @param criteria
     *            Search criteria
     * @throws Exception
     *             Exception
     */
    static void csvHierarchyDump(final Binder binder, final Account loadAccount, CSVWriter csv, DataRecordFinderCriteria criteria, CSVExportInfo csvExportInfo) throws Exception {
        // Finds the binder's records visible to loadAccount and exports their links. A null
        // criteria is replaced by the database's default one. The sort field, sort order and
        // basic-info flag are then set on whichever criteria object is used, including one passed
        // in by the caller.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        Throwable e = null;
        try {
            DataRecordFinderImpl finder = new DataRecordFinderImpl();

            SmartDatabaseImpl database = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();

            if (criteria == null) {
                criteria = database.newCriteria();
            }

            criteria.setSortField(10);
            criteria.setSortOrder(false);
            ((DataRecordFinderCriteriaImpl) criteria).setResultWithBasicInfo(false);

            DataRecordSet data = finder.find(db, criteria, loadAccount, database);
            csvHierarchyDump(binder, csv, db, data, csvExportInfo);
        }catch (Throwable e1) {
            // The first failure is remembered so that an error while closing the session is
            // attached to it as suppressed and does not replace it. When nothing failed, a close
            // error propagates.
            e = e1;
            throw e1;
        } finally {
            if (db != null) {
                if (e != null) {
                    try {
                        db.close();
                    }
                    catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    db.close();
                }
            }
        }
    }

    /**
     * Output CSV from DocumentSearch.
     *
     *  @param binder     Binder instance.
     *  @param account     csv　Export fifunction Account.
     * @param csv
     *      *            CSV Writer
     * @param recordIds
     *            recordIds
     * @throws Exception
     *             Exception
     */
    static void csvHierarchyDump(final Binder binder, final Account account, CSVWriter csv, final List<Long> recordIds, CSVExportInfo csvExportInfo) throws Exception {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        Throwable e = null;
        try {
            // Records are built straight from the ids without a search, and account is not read in
            // this method.
            DataRecordSetImpl resultSet = new DataRecordSetImpl();
            SmartDatabaseImpl sdb = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
            for (Long r : recordIds) {
                resultSet.add(new DataRecordImpl(sdb, r.longValue()));
            }
            csvHierarchyDump(binder, csv, db, resultSet, csvExportInfo);
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (db != null) {
                if (e != null) {
                    try {
                        db.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    db.close();
                }
            }
        }
    }

    /**
     * Output CSV from DocumentSearch.
     *
     * @param binder
     *            Binder instance.
     * @param csv
     *            CSV Writer
     * @param db
     *            SmartDatabase DB Session
     * @param data
     *            DataRecordSet
     * @param csvExportInfo
     *            csv Export fifunction Info
     * @throws Exception
     *             Exception
     */
    static void csvHierarchyDump(Binder binder, CSVWriter csv, DatabaseSession db, DataRecordSet data, CSVExportInfo csvExportInfo) throws Exception {
        // Writes the header row and then one row per parent/child link touching any record in
        // data, emptying data as each record is read. Each row holds, for every common key, the
        // parent's and child's values side by side, then the parent's binder id, binder name,
        // record id and title, then the same four for the child. With csvExportInfo set, the
        // export runs as a background job. Records are taken in pages of the partition size, each
        // page is also written to its own fragment file, and pages finished by an earlier run are
        // copied from their fragments.
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        DocumentManager man = api.getDocumentManager();
        ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();
        String itemKey = BinderService.singleton.loadHierarchyInfoNodeNameItemKey(form);
        List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(form);
        int commonKeySize = commonKeys.size();
        // There are eight fixed columns plus a parent and a child column per common key. With two
        // common keys the line has 12 slots and the parent binder id lands at index 4. The same
        // array is reused for every row, and writeLine overwrites each slot.
        int size = 8 + (commonKeySize * 2);
        Object[] line = new Object[size];
        HibikiMessageTool tool = new HibikiMessageTool(SessionValidator.getRequestLocale());
        String parentDocCmnKeyTitle = tool.get("CSV.dataExport.hierarchy.parentDoc.commonKey.title", "BRD_CSV");
        String childDocCmnKeyTitle = tool.get("CSV.dataExport.hierarchy.childDoc.commonKey.title", "BRD_CSV");
        String binderNameResouce = tool.get("CSV.dataExport.hierarchy.binderName.title", "BRD_CSV");
        String docTitleResouce = tool.get("CSV.dataExport.hierarchy.documentTitle.title", "BRD_CSV");
        int k = 0;
        for (int i = 0; i < commonKeySize; i++) {
            FormItem commonItem = form.findItem(commonKeys.get(i));
            String commonKeyItemTitle = commonKeys.isEmpty() ? ""
                    : (commonItem != null ? commonItem.getPrettyHandle() : " ");

            // Common-key headers are interleaved, parent then child for each key, matching the
            // order writeLine fills them.
            line[k] = parentDocCmnKeyTitle + "_" + commonKeyItemTitle;
            k++;
            line[k] = childDocCmnKeyTitle + "_" + commonKeyItemTitle;
            k++;

        }

        // The fixed columns start right after the 2 * commonKeySize common-key slots.
        int c = commonKeySize * 2;
        String prefix = tool.get("CSV.dataExport.hierarchy.parentDoc", "BRD_CSV");
        line[(c++)] = (prefix + tool.get("DocumentList.Common.binderId.label", "CAB"));
        line[(c++)] = (prefix + binderNameResouce);
        line[(c++)] = (prefix + tool.get("DocumentList.Common.recordId.label", "CAB"));
        line[(c++)] = (prefix + docTitleResouce);

        prefix = tool.get("CSV.dataExport.hierarchy.childDoc", "BRD_CSV");
        line[(c++)] = (prefix + tool.get("DocumentList.Common.binderId.label", "CAB"));
        line[(c++)] = (prefix + binderNameResouce);
        line[(c++)] = (prefix + tool.get("DocumentList.Common.recordId.label", "CAB"));
        line[(c++)] = (prefix + docTitleResouce);

        csv.writeLine(line);
        if ((data != null) && (data.size() > 0)) {
            Iterator<DataRecord> allData = data.iterator();
            // cache holds one single-entry parent-to-child map per written link. A link whose two
            // ends are both in data is met twice, once among the parent's children and once as the
            // child's parent, and the cache keeps it to one row.
            List<Map<Long, Long>> cache = new ArrayList();

            // background process variables
            boolean isBackground = csvExportInfo != null;
            int pageSize = 1000;
            int count = 0;
            int pageNo = 0;
            // lockUpdRecrodNum is read only in background mode; outside it the lock branch below
            // is never entered.
            int lockUpdRecrodNum = isBackground ? csvExportInfo.getLockUpdRecrodNum() : 0;
            List<DataRecord> dataList = new ArrayList();
            List<CSVExportServiceExtension> extensionPoints = null;
            int maxCompletedPageNum = 0;

            if (isBackground) {
                ExtensionPointTool extTool = new ExtensionPointTool();
                extTool.init(ExtensionPoints.getExtensionPoints());
                extensionPoints = extTool.getInstances(CSVExportServiceExtension.class);

                pageSize = csvExportInfo.getPartitionDocNum();
                // Pages numbered up to this value were completed by an earlier run of the same job
                // and may be restored from fragment files.
                maxCompletedPageNum = DataRecordSetDumper.getMaxCompletedPageNum(extensionPoints, csvExportInfo.getJobId(), pageSize);
            }

            while (allData.hasNext()) {
                pageNo++;
                boolean isPageFinished = false;
                String fragmentFilePath = null;

                if (isBackground) {
                    // A restored page is copied into csv from its fragment. If that read does not
                    // report success, the page is computed again below.
                    fragmentFilePath = DataRecordSetDumper.getFragmentFilePath(csvExportInfo.getFilePath(), pageNo);

                    if (pageNo <= maxCompletedPageNum) {
                        isPageFinished = DataRecordSetDumper.readFromPartFile(fragmentFilePath, csv, csvExportInfo.getCharSet());
                    }
                }
                // records list for setting completed details
                List<Long> recordIdList = new ArrayList();

                // Records are removed from data as they are taken, so each page takes the next
                // pageSize records and the outer loop ends when data is exhausted. For a restored
                // page the records are still consumed here, which keeps page numbers aligned with
                // the earlier run.
                for (int i=0; allData.hasNext() && i < pageSize; i++) {
                    DataRecord record = allData.next();

                    dataList.add(record);

                    if (isBackground) {
                        recordIdList.add(record.getRecordId());
                    }

                    allData.remove();
                }

                // This stops the loop if a page took no records, as happens when pageSize is zero
                // or less; without it the outer loop would never advance.
                if (dataList.isEmpty()) {
                    break;
                }

                if (isPageFinished) {
                    dataList.clear();
                    continue;
                }

                Writer writerPage = null;
                CSVWriter csvWriterPage = null;

                try {
                    if (isBackground) {
                        // Each page's rows also go to a fragment file named from the export path
                        // and page number, so a later run can restore the page without recomputing
                        // it.
                        writerPage = new OutputStreamWriter(new FileOutputStream(fragmentFilePath), csvExportInfo.getCharSet());
                        csvWriterPage = new CSVWriter(writerPage);
                    }

                    for (DataRecord record : dataList) {
                        // The record is used in two forms: as a LinkDocument for link queries by
                        // binder id and record id, and as a ServerAPIDocument p that supplies item
                        // values for the row.
                        APIDocument doc = new LinkDocument(binder.getId(), record.getRecordId());
                        List<APIDocument> children = hm.getChildren(doc);
                        APIDocument p = new ServerAPIDocument(man, binder, record);

                        for (APIDocument child : children) {
                            // Children that come back as LinkDocument are skipped, as are pairs
                            // already in cache.
                            if ((!(child instanceof LinkDocument)) && (!isDuplicate(cache, p.getRecordId(), child.getRecordId()))) {
                                Map<Long, Long> m = new HashMap();
                                m.put(p.getRecordId(), child.getRecordId());
                                cache.add(m);
                                // The child may belong to another binder, so its binder is loaded
                                // by the child's own binder id for the name and title columns.
                                Binder cBinder = loadBinder(csvExportInfo, child.getBinderId());
                                writeLine(binder, cBinder, csv, itemKey, commonKeys, commonKeySize, line, p, child, tool, csvWriterPage);
                                count++;
                            }
                        }

                        // The record's own parent link is written too, so a record appears as a
                        // child even when its parent is not in data.
                        APIDocument parent = hm.getParent(doc);
                        if ((parent != null) && (!(parent instanceof LinkDocument)) && (!isDuplicate(cache, parent.getRecordId(), doc.getRecordId()))) {
                            Map<Long, Long> m = new HashMap();
                            m.put(parent.getRecordId(), doc.getRecordId());
                            cache.add(m);
                            Binder pBinder = loadBinder(csvExportInfo, parent.getBinderId());
                            writeLine(pBinder, binder, csv, itemKey, commonKeys, commonKeySize, line, parent, p, tool, csvWriterPage);
                            count++;
                        }

                        if (isBackground) {
                            ReadWriteLock lock = csvExportInfo.getBackgroundJoblock();

                            // In background mode the job lock is refreshed when the written-row
                            // count is a multiple of lockUpdRecrodNum. The test runs once per
                            // record, after all of that record's rows.
                            if (lock != null && count > 0 && count % lockUpdRecrodNum == 0) {
                                lock.update();
                            }
                        }
                    }
                } finally {
                    // Closing the fragment writer in finally ends the file even when a row fails;
                    // a close error is only logged.
                    if (writerPage != null) {
                        try {
                            writerPage.close();
                        } catch (IOException ie) {
                            log.warn("Error occurred while closing stream.", ie);
                        }
                    }
                }

                if (isBackground) {
                    csvWriterPage.flush();

                    // Once a page is done, each extension is told which record ids it covered. An
                    // extension failure is logged and does not stop the export.
                    if (extensionPoints != null) {
                        try {
                            for (CSVExportServiceExtension point : extensionPoints) {
                                point.updateCompletedDetails(csvExportInfo.getJobId(), recordIdList);
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }

                // dataList is reused across pages, so it is cleared before the next page.
                dataList.clear();
            }
        }
        // The main writer is flushed only if it implements Flushable. It is not closed here, so
        // the caller keeps ownership of it.
        if ((csv instanceof Flushable)) {
            ((Flushable) csv).flush();
        }
    }

    /**
     * 階層はキャッシュの中の存在ってことチェック
     *
     * @param cache
     *            キャッシュ
     * @param pId
     *            親ID
     * @param cId
     *            子供ID
     * @return true:存在してる、false:存在してない
     */
    private static boolean isDuplicate(List<Map<Long, Long>> cache, long pId, long cId) {
        // A pair matches only when one cached map has pId as key and cId as value. Since each
        // cached map holds one entry, this is an exact parent/child match. The scan is linear in
        // the number of links written so far.
        for (Map<Long, Long> t : cache) {
            if (t.containsKey(Long.valueOf(pId)) && t.containsValue(Long.valueOf(cId))) {
                return true;
            }
        }
        return false;
    }

    // 出力行処理
    private static void writeLine(Binder pBinder, Binder cBinder, CSVWriter csv, String itemKey, List<String> commonKeys,
            int commonKeySize, Object[] line, APIDocument parent, APIDocument child, HibikiMessageTool tool, CSVWriter csvWriterPage) {
        // Fills the shared line array in the header's layout and writes it to csv and, when given,
        // to the page fragment. The title column uses the node-name item's value. It falls back to
        // a localized text built from the record id when that value is null, or when the node-name
        // item is the document title and cBinder has no title item. That title-item test uses
        // cBinder for both the parent and the child.
        int k = 0;
        for (int i = 0; i < commonKeySize; i++) {

            line[k] = (commonKeys.size() > 0 ? parent.getItemData(commonKeys.get(i)) : "");
            k++;
            line[k] = (commonKeys.size() > 0 ? child.getItemData(commonKeys.get(i)) : "");
            k++;
        }

        int l = commonKeySize * 2;
        line[(l++)] = Long.valueOf(pBinder.getId());
        line[(l++)] = pBinder.getName();
        line[(l++)] = Long.valueOf(parent.getRecordId());
        line[(l++)] = ((parent.getItemData(itemKey) != null)
                && ((!String.valueOf(Binder.DOCUMENT_TITLE_ITEM_ID).equals(itemKey))
                        || (BinderService.singleton.getTitleItem(cBinder) != null)) ? parent.getItemData(itemKey)
                                : tool.get("Document.Hierarchy.recordId.title", "BRD", new Object[] { Long.valueOf(parent.getRecordId()) })
                                );

        line[(l++)] = Long.valueOf(child.getBinderId());
        // cBinder can be null, in which case the child binder name column is null.
        line[(l++)] = (cBinder != null ? cBinder.getName() : null);
        line[(l++)] = Long.valueOf(child.getRecordId());
        line[(l++)] = ((child.getItemData(itemKey) != null)
                && ((!String.valueOf(Binder.DOCUMENT_TITLE_ITEM_ID).equals(itemKey))
                        || (BinderService.singleton.getTitleItem(cBinder) != null)) ? child.getItemData(itemKey)
                                : tool.get("Document.Hierarchy.recordId.title", "BRD", new Object[] { Long.valueOf(child.getRecordId()) })
                                );

        csv.writeLine(line);
        if (csvWriterPage != null) {
            csvWriterPage.writeLine(line);
        }
    }

    /**
     * Background exports load the binder through CSVExportService with the job's account; other
     * exports load it by id through BinderService.
     */
    private static Binder loadBinder(CSVExportInfo csvExportInfo, long id) {
        Binder binder = null;
        CSVExportService service = new CSVExportService();
        if (csvExportInfo != null) {
            binder = service.loadBinder(id, csvExportInfo.getAccount());
        } else {
            binder = BinderService.singleton.findById(id);
        }
        return binder;
    }
}
