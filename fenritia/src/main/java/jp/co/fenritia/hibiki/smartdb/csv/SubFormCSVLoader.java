/*
 * Imports CSV rows as sub-form records that hang off main records, either by inserting new sub
 * records or by updating the ones already attached. Both entry points wrap the sub-form binder's
 * bulk loader in an anonymous loader whose loadRecord works out the main record and the sub-form
 * block key for each row, delegates the write, and then links main to sub through
 * SubFormImportTool. Each one builds a CSVLoader around that wrapper, calls beginLoad or
 * beginLoadTest, reads the whole reader and flushes. Afterwards it hands newly created sub records
 * to full-text indexing, but only when justTest is false. Linking is also gated on the test state.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormBlock;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormImportTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.CSVLoader;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サブフォームCSV取り込み処理
 */
class SubFormCSVLoader {

    /** サブフォームブロックとバインダのマッピングを操作するユーティリティ */
    private final SubFormImportTool linkTool = new SubFormImportTool();

    /**
     * サブフォームレコードを取り込む。
     * @param db データベースセッション
     * @param mapping マッピング情報
     * @param mappingColumnIdx 主レコードIDを特定するキーのカラムインデックス
     * @param blockKeyColumnIdx サブフォームブロックキーカラムインデックス。-1はブロックキーを指定しない。
     * @param csv サブフォームレコードCSVリーダー
     * @param subFormBinder サブフォームフォームのバインダ
     * @param updateAccount 更新アカウント
     * @param itemIds 各カラムに対応するサブフォームフォーム項目ID。
     * @param expectedNumberOfRows 取込予定レコード数。未算出の場合0を指定する。
     * @param defaultSubFormBlockKey デフォルトのサブフォームブロックキー。ブロックキーカラムが無い場合に使用。CSVからの設定が空の場合にも使用。
     * @param justTest テスト取込フラグ
     */
    CSVLoader loadSubFormRecords(final DatabaseSession db,
        final MainRecordIdMapping mapping, final int[] mappingColumnIdx,
        final int blockKeyColumnIdx, final CSVReader csv,
        final Binder subFormBinder, final Account updateAccount, final int[] itemIds,
        final int expectedNumberOfRows, final String defaultSubFormBlockKey, boolean justTest) throws Exception {
        // Inner loader that performs the real insert into the sub-form binder; the decorator below
        // adds main-record lookup and linking around its loadRecord.
        BulkLoader loader = BinderService.singleton.createBinderBulkLoader(subFormBinder, db);

        final long subBinderId = subFormBinder.getId();
        // Tracks every main record ID already claimed in this import, so that a main record can
        // receive at most one sub row per run. It is sized from the expected row count, or 1000
        // when that is 0 or unknown.
        final Set<Long> seenMainRecordIds = new HashSet<Long>(
            expectedNumberOfRows > 0 ? expectedNumberOfRows : 1000);

        // Decorator whose loadRecord resolves the row's main record from the key columns, rejects
        // unusable keys, inserts through the wrapped loader, and then validates the block key and
        // links. Returning false marks the row as failed; the errors are collected through
        // getErrors().
        BulkLoader genLink = new BulkLoader.AbstractDecorator(loader) {

            @Override
            public boolean loadRecord(Object[] data) {
                try {
                    Long mainRecordId = null;
                    ArrayList<Object> commonKeyList = new ArrayList<Object>();
                    // The main-record lookup is skipped only during a load test that has no
                    // mapping; in that case the row is just inserted by the parent for checking.
                    if (mapping != null || !isLoadTest()) {
                        try {
                            for (int index = 0; index < mappingColumnIdx.length; index++) {
                                // A key column missing from the title row (-1), or a row too short
                                // to hold it, is rejected as a column-count error, before any lookup.
                                if (mappingColumnIdx[index] < 0 || data.length <= mappingColumnIdx[index]) {
                                    getErrors().add(new BulkLoadError("BulkLoadError.columnCount", -1L, -1, data));
                                    return false;
                                }
                                Object d = data[mappingColumnIdx[index]];
                                // A null cell or a whitespace-only string counts as a missing key.
                                // The error points at the offending key's column index.
                                if (d == null || (d instanceof String && StringUtils.isBlank((String) d))) {
                                    getErrors().add(new BulkLoadError("BulkLoadError.mustInputFieldMissing",
                                        new ActionErrorException("CSV.dataImport.subForm.maping.error.mustInput",
                                                "BRD_CSV"), -1L, mappingColumnIdx[index], data));
                                    return false;
                                }
                                // Keys are gathered in mappingColumnIdx order; for example,
                                // indices {0,2} on row ["A","x","7"] give ["A","7"], and that
                                // composite key is what the mapping resolves.
                                commonKeyList.add(d);
                            }
                            // Resolving the key to a main record ID; a key that matches nothing
                            // raises NoSuchElementException, which is caught below.
                            mainRecordId = mapping.getMainRecordId(commonKeyList);

                            // A second row that maps to the same main record is rejected. The ID
                            // is recorded before the insert runs, so even if the first row's
                            // insert later fails, the ID still blocks later rows.
                            if (seenMainRecordIds.contains(mainRecordId)) {
                                getErrors().add(new BulkLoadError("BulkLoadError.exception", new ActionErrorException(
                                    "CSV.dataImport.subForm.maping.error.duplicateKey", "BRD_CSV",
                                    commonKeyList, mainRecordId), -1L, mappingColumnIdx[0], data));
                                return false;
                            }
                            seenMainRecordIds.add(mainRecordId);
                        } catch (NoSuchElementException e) {
                            getErrors().add(new BulkLoadError("BulkLoadError.noRecordIdSpecified",
                                new ActionErrorException("CSV.dataImport.subForm.maping.error", "BRD_CSV", commonKeyList),
                                -1L, mappingColumnIdx[0], data));
                            return false;
                        }
                    }
                    // The insert runs before the block key is checked. getLastImportedRecord()
                    // further down must be read after this call, so that it refers to this row's
                    // new record.
                    boolean okay = super.loadRecord(data);
                    String subFormBlockKey = defaultSubFormBlockKey;
                    if (blockKeyColumnIdx >= 0) {
                        // Converts the block key cell to a string, giving null for a null cell;
                        // null or blank then falls back to the default, e.g. an empty key cell
                        // resolves to defaultSubFormBlockKey.
                        subFormBlockKey = ObjectUtils.toString(data[blockKeyColumnIdx], null);
                    }
                    if (StringUtils.isBlank(subFormBlockKey)) {
                        subFormBlockKey = defaultSubFormBlockKey;
                    }
                    // テストの場合はリンクのためのチェックはせず、親クラスのチェックだけ実行する。
                    if (mapping == null && isLoadTest()) {
                        return okay;
                    }
                    if (okay) {
                        try {
                            // The result is discarded; the call serves only as an existence check.
                            // Any exception it throws is reported as subFormKeyNotFound, with the
                            // main binder ID and the key.
                            linkTool.getSubFormItemId(mapping.getMainBinderId(), subFormBlockKey);
                        } catch (Exception e) {
                            throw new ActionErrorException("CSV.dataImport.error.subFormKeyNotFound", "BRD_CSV",
                                mapping.getMainBinderId() + "", subFormBlockKey);
                        }
                        if (!isLoadTest()) {
                            // perform actual linking of main-sub form data
                            linkTool.linkMainToSub(db, subFormBlockKey,
                                mapping.getMainBinderId(),
                                mainRecordId, subBinderId, getLastImportedRecord());
                        }
                    }
                    return okay;
                } catch (Exception e) {
                    // If an ActionErrorException can be extracted from the failure, it is rethrown
                    // so that its message key reaches the caller. Anything else is wrapped in a
                    // RuntimeException, because loadRecord declares no checked exceptions.
                    ActionErrorException ae = ActionErrorException.extractActionErrorException(e);
                    if (ae != null) {
                        throw ae;
                    }
                    throw new RuntimeException(e);
                }
            }

        };

        CSVLoader csvLoader = new CSVLoader(genLink);
        // Per-item validation is turned off for this CSVLoader before loading starts.
        csvLoader.enableFormItemValidation(false);
        // Test mode starts the loader without an expected row count.
        if (justTest) {
            csvLoader.beginLoadTest(updateAccount, itemIds);
        } else {
            csvLoader.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
        }
        csvLoader.loadRecordsFromReader(csv);
        csvLoader.flush();

        List<Long> newRecordIds = csvLoader.getImportedRecords();
        // Only the first new record ID is passed to the index queue, and only after a real
        // (non-test) load that inserted something.
        if (!newRecordIds.isEmpty() && !justTest) {
            new SubFormImportTool()
                .addToFullTextIndexQueue(db, subFormBinder, newRecordIds.get(0));
        }
        // The returned loader exposes the imported sub record IDs and errors of this run.
        return csvLoader;
    }

    /**
     * サブフォームレコードを更新する。
     * @param db データベースセッション
     * @param mainBinderId 主フォームのフォームID
     * @param blockKeyColumnIdx サブフォームブロックキーカラムインデックス。-1はブロックキーを指定しない。
     * @param subformRecordIdIdx サブレコードID列インデックス。
     * @param csv サブフォームレコードCSVリーダー
     * @param subFormBinder サブフォームフォームのバインダ
     * @param updateAccount 更新アカウント
     * @param itemIds 各カラムに対応するサブフォームフォーム項目ID。主レコードID列は-1。
     * @param expectedNumberOfRows 更新予定レコード数。未算出の場合0を指定する。
     * @param defaultSubFormBlockKey デフォルトのサブフォームブロックキー。ブロックキーカラムが無い場合に使用。CSVからの設定が空の場合にも使用。
     * @param justTest テスト取込フラグ
     */
    CSVLoader updateSubFormRecords(final DatabaseSession db, final long mainBinderId,
        final int blockKeyColumnIdx, final int subformRecordIdIdx, final CSVReader csv,
        final Binder subFormBinder, final Account updateAccount, final int[] itemIds,
        final int expectedNumberOfRows, final String defaultSubFormBlockKey, boolean justTest) throws Exception {
        // Loader used for rows whose block has no sub record of this binder yet; existing sub
        // records go through the SubFormBulkUpdater superclass instead.
        BulkLoader inserter = BinderService.singleton.createBinderBulkLoader(subFormBinder, db);

        // The main record ID column is the first column whose item ID is -1. Without such a
        // column, or without a sub record ID column, the whole update is refused before any row is
        // read.
        int mainRecordIdColumnIdx = ArrayUtils.indexOf(itemIds, -1);
        if (mainRecordIdColumnIdx == -1) {
            throw new ActionErrorException("BulkLoadError.noRecordIdSpecified", "CAB");
        }
        if (subformRecordIdIdx == -1) {
            throw new ActionErrorException("BulkLoadError.noSubRecordIdSpecified", "CAB");
        }

        final long subBinderId = subFormBinder.getId();
        final DocumentManager docMan = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();
        // Collects the main record IDs whose sub data was inserted or updated successfully. At the
        // end these replace the loader's imported-record list.
        final Set<Long> updatedMainRecordIds = new HashSet<Long>();

        // Updater that, per row, either updates the existing sub record in the row's block or
        // inserts and links a new one. loadRecords below reads the CSV in batches and prefetches
        // main and sub records, so that loadRecord can work from the caches.
        BulkLoader genLink = new SubFormBulkUpdater(subFormBinder, db) {

            private final Log log = LogFactory.getLog(SubFormBulkUpdater.class);

            // Main records of the current batch, keyed by record ID. It is filled by
            // bulkLoadMainRecords and cleared after each batch, so loadRecord sees only rows of
            // the same batch.
            private final Map<Long, APIDocument> mainDocs = Maps.newHashMap();

            @Override
            public boolean loadRecord(Object[] data) {
                try {
                    Long mainRecordId = LongSet
                        .convertToLong(data[mainRecordIdColumnIdx]);

                    // Block key resolution: the CSV column first, then the default. Unlike the
                    // insert path, a key that is still blank is an error here. Both
                    // ActionErrorExceptions in this block reach the caller wrapped in a
                    // RuntimeException by the outer catch.
                    String subFormBlockKey = defaultSubFormBlockKey;
                    int subFormBlockId = 0;
                    if (blockKeyColumnIdx >= 0) {
                        subFormBlockKey = ObjectUtils.toString(data[blockKeyColumnIdx],
                            null);
                    }

                    if (StringUtils.isBlank(subFormBlockKey)) {
                        subFormBlockKey = defaultSubFormBlockKey;
                    }
                    if (StringUtils.isBlank(subFormBlockKey)) {
                        throw new ActionErrorException(
                            "CSV.dataImport.error.mustSpecifySubFormKey", "BRD_CSV",
                            mainBinderId + "");
                    }
                    try {
                        linkTool.getSubFormItemId(mainBinderId, subFormBlockKey);
                        // The block is looked up twice: first to validate the key, then to get its
                        // numeric ID for reading the main record's sub-form data.
                        subFormBlockId = linkTool.getSubFormBlock(mainBinderId, subFormBlockKey).getId();
                    }
                    catch (Exception e) {
                        throw new ActionErrorException(
                            "CSV.dataImport.error.subFormKeyNotFound", "BRD_CSV",
                            mainBinderId + "", subFormBlockKey);
                    }

                    // A main record that is missing from the prefetch cache, whether absent or
                    // filtered out by the finder, fails only this row.
                    APIDocument main = mainDocs.get(mainRecordId);
                    if (main == null) {
                        errors.add(new BulkLoadError("BulkLoadError.exception", new ActionErrorException(
                                        "CSV.dataImport.subForm.maping.error.missingMainRecord", "BRD_CSV", String
                                                .valueOf(mainRecordId)), mainRecordId, mainRecordIdColumnIdx, data));
                        return false;
                    }
                    APIDocument existingSub = main.getSubFormData(subFormBlockId);
                    // The block already holds a sub record from a different binder. Only a block
                    // in "addon" selection mode lets this row go on; the row then takes the insert
                    // path below and adds this binder's record.
                    if (existingSub != null && existingSub.getBinderId() != subBinderId) {
                        SubFormBlock b = linkTool.getSubFormBlock(mainBinderId, subFormBlockKey);
                        if (!"addon".equals(b.getSelectionMode())) {
                            errors.add(new BulkLoadError("BulkLoadError.exception", new ActionErrorException(
                                    "CSV.dataImport.subForm.maping.error.cannotSwitch", "BRD_CSV", String
                                    .valueOf(mainRecordId), String.valueOf(subBinderId), String
                                    .valueOf(existingSub.getBinderId())), mainRecordId, blockKeyColumnIdx, data));
                            return false;
                        }
                    }

                    // Insert path, taken when the block is empty or, in addon mode, holds another
                    // binder's record. It first checks the block's binder whitelist.
                    if (existingSub == null || existingSub.getBinderId() != subBinderId) {
                        // The allowed binders are looked up with the row's block key. A null
                        // result means no restriction applies.
                        Set<Long> l = linkTool.getAllowableSubFormBinders(mainBinderId,
                                subFormBlockKey);
                        // 子フォームブロックに対して、許可されているサブフォームバインダIDのリストが存在して、
                        // 取り込み対象のサブフォームバインダIDがそのリストに含まれていない場合
                        if (l != null && !l.contains(subBinderId)) {
                            errors.add(new BulkLoadError("BulkLoadError.exception", new ActionErrorException(
                                "CSV.dataImport.warning.unexpectedFiles.invalidSubFormFiles", "BRD_CSV"),
                                -1L, blockKeyColumnIdx, data));
                            return false;
                        }
                        // The new record is linked only after a successful insert outside test
                        // mode. getLastImportedRecord() must be read right after this insert.
                        boolean okay = inserter.loadRecord(data);
                        if (okay && !justTest) {
                            // perform actual linking of main-sub form data
                            linkTool.linkMainToSub(db, subFormBlockKey,
                                mainBinderId, mainRecordId, subBinderId,
                                inserter.getLastImportedRecord());
                        }
                        if (okay) {
                            updatedMainRecordIds.add(mainRecordId);
                        }
                        return okay;
                    }

                    // Update path: the main record ID cell is overwritten in place with the
                    // existing sub record's ID, as a string, before the row is passed to the
                    // superclass updater.
                    data[mainRecordIdColumnIdx] = String.valueOf(existingSub.getRecordId());

                    if (!super.loadRecord(data)) {
                        return false;
                    }

                    updatedMainRecordIds.add(mainRecordId);
                    return true;
                } catch (Exception e) {
                    // Every failure, including the ActionErrorExceptions above, leaves as a
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            }

            // Reads the CSV itself so that rows can be handled in groups of getUpdateBatchSize().
            // Each group's main and sub record IDs are collected first, so that they can be
            // fetched in one query per group.
            public boolean loadRecords(CSVReader reader, Integer padToColumns,
                    Integer trimToColumns, PrintWriter okayOut, PrintWriter errorOut)
                    throws Exception {
                boolean okay = true;
                int batchSize = getUpdateBatchSize();
                Set<Long> mainRecordIds = Sets.newHashSet();
                Set<Long> subRecordIds = Sets.newHashSet();
                List<String[]> csvData = new ArrayList<String[]>();
                List<String> originalLines = new ArrayList<String>();
                int rowIndex = 0;
                String[] line;
                while ((line = reader.readLine()) != null) {
                    // rowIndex counts every row read, including rejected ones. With a batch size
                    // of 100 and 250 rows, batches therefore run after rows 100 and 200, and the
                    // last 50 rows are processed after the loop.
                    rowIndex++;
                    line = formatLine(padToColumns, trimToColumns, line);
                    try {
                        mainRecordIds.add(getRecordId(line, rowIndex, mainRecordIdColumnIdx));
                        subRecordIds.add(getRecordId(line, rowIndex, subformRecordIdIdx));
                    } catch (BulkLoadError e) {
                        errors.add(e);
                        okay = false;
                        // A row whose main or sub ID cannot be read is dropped and does not reach
                        // loadRecord. An ID already added from that row stays in its set and is
                        // simply prefetched.
                        line = null;
                    }
                    if (line != null) {
                        csvData.add(line);
                        originalLines.add(reader.getOriginalLine());
                    }

                    // The size check and the clears keep the ID sets, rows and original lines
                    // aligned. Index i in csvData matches index i in originalLines.
                    if (rowIndex % batchSize == 0 && !csvData.isEmpty()) {
                        okay &= batchLoadRecords(mainRecordIds, subRecordIds, csvData,
                                originalLines, okayOut, errorOut);
                        mainRecordIds.clear();
                        subRecordIds.clear();
                        csvData.clear();
                        originalLines.clear();
                    }
                }
                // Rows left over after the last full batch are processed here.
                if (!csvData.isEmpty()) {
                    okay &= batchLoadRecords(mainRecordIds, subRecordIds, csvData, originalLines,
                        okayOut, errorOut);
                }
                return okay;
            }

            private boolean batchLoadRecords(Set<Long> mainRecordIds, Set<Long> subRecordIds,
                    List<String[]> csvData, List<String> originalLines, PrintWriter okayOut,
                    PrintWriter errorOut) throws BinderException {
                boolean okay = true;
                // Both caches must be filled before any row of the batch is loaded, since
                // loadRecord reads main documents only from mainDocs.
                bulkLoadMainRecords(mainRecordIds);
                bulkLoadSubRecords(subRecordIds);
                for (int i = 0; i < csvData.size(); i++) {
                    // Each row's original CSV text is echoed to the okay or error writer,
                    // whichever applies; a null writer is skipped.
                    if (loadRecord(csvData.get(i))) {
                        if (okayOut != null) {
                            okayOut.println(originalLines.get(i));
                        }
                    } else {
                        okay = false;
                        if (errorOut != null) {
                            errorOut.println(originalLines.get(i));
                        }
                    }
                }
                // Clearing both caches after each batch keeps memory bounded to one batch and
                // stops records fetched for one batch from being used by another.
                mainDocs.clear();
                this.oldData.clear();
                return okay;
            }

            private void bulkLoadMainRecords(Set<Long> recordIds) throws BinderException {
                LogFactory.getLog(getClass()).info(String.format("Bulk load main data records:%d", recordIds.size()));
                // Fetches all the batch's main records in one query against the main binder's
                // database, as seen by updateAccount, and wraps each in a ServerAPIDocument keyed
                // by record ID.
                SmartCabinet cabinet = ServerService.getCabinet(mainBinderId);
                SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();
                DataRecordFinderImpl finder = new DataRecordFinderImpl();
                DataRecordFinderCriteria criteria = database.newCriteria();
                criteria.setRecordIds(recordIds);
                try {
                    DataRecordSetImpl recordSet = (DataRecordSetImpl) finder.find(db, criteria,
                            updateAccount, database);
                    for (DataRecord record : recordSet) {
                        mainDocs.put(record.getRecordId()
                            , new ServerAPIDocument(docMan, mainBinderId, record));
                    }
                } catch (Exception e) {
                    // A failed fetch is only logged, so mainDocs stays empty or partial. The
                    // batch's rows then fail one by one as missingMainRecord.
                    log.error("bulk load records has error.", e);
                }
            }

            private void bulkLoadSubRecords(Set<Long> recordIds) {
                super.bulkLoadRecords(recordIds);
            }

            @Override
            public void beginLoad(Account updateAccount, int[] itemIds,
                    int expectedNumberOfRows) throws Exception {
                // The updater is started with an expected row count of 0, and the inserter gets
                // the real count.
                super.beginLoad(updateAccount, itemIds, 0);
                inserter.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
            }

            @Override
            public void beginLoadTest(Account updateAccount, int[] itemIds)
                    throws Exception {
                super.beginLoadTest(updateAccount, itemIds);
                inserter.beginLoadTest(updateAccount, itemIds);
            }

            // Errors from the inserter are listed first, followed by the updater's own. When the
            // inserter has none, the updater's list is returned unchanged.
            public List<BulkLoadError> getErrors() {
                if (!inserter.hasErrors()) {
                    return super.getErrors();
                }
                List<BulkLoadError> r = new ArrayList<BulkLoadError>(inserter.getErrors());
                r.addAll(super.getErrors());
                return r;
            }

            public boolean hasErrors() {
                return super.hasErrors() || inserter.hasErrors();
            }

            @Override
            public void flush() throws IOException {
                // Only the inserter is flushed; the updater's own flush, defined in
                // SubFormBulkUpdater, does nothing.
                if (inserter instanceof Flushable) {
                    ((Flushable) inserter).flush();
                }
            }
        };

        CSVLoader csvLoader = new CSVLoader(genLink);
        csvLoader.enableFormItemValidation(false);
        if (justTest) {
            csvLoader.beginLoadTest(updateAccount, itemIds);
        } else {
            csvLoader.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
        }
        csvLoader.loadRecordsFromReader(csv);
        csvLoader.flush();

        // Only newly inserted sub records are indexed; updated ones are not in this list.
        List<Long> newRecordIds = inserter.getImportedRecords();
        // With the Luxor service each new record is indexed directly and one at a time. Otherwise
        // only the first new ID is queued, as in the insert method.
        if (FullTextSearchExecutor.getInstance().isLuxorService()) {
            if (!newRecordIds.isEmpty() && !justTest) {
                // Queueに登録するのではなく、直接 Luxorにつっこむ
                for (Long recordId : newRecordIds) {
                    String indexType = DataRecord.class.getSimpleName();
                    FullTextSearchExecutor.IndexParameter param = null;
                    try {
                        param = new FullTextSearchExecutor.IndexParameter(
                                indexType, FullTextSearchExecutor.Option.INSERT,
                                subFormBinder.getSmartCabinet().getId(), recordId);
                        FullTextSearchExecutor.getInstance().index(db
                            , param);
                    } catch (Exception e) {
                        // ここで例外が発生して処理が落ちないようにするため。
                        StringBuilder msg = new StringBuilder();
                        msg.append(String.format(
                                "Fail to create Luxor index. indexType=%s; binderId=%d; param=%s",
                                indexType, subFormBinder.getId(), param));
                        LogFactory.getLog(getClass()).error(msg.toString(), e);
                        // already logged, supress
                    }
                }
            }
        } else {
            if (!newRecordIds.isEmpty() && !justTest) {
                new SubFormImportTool().addToFullTextIndexQueue(db, subFormBinder,
                    newRecordIds.get(0));
            }
        }

        // make CSVLoader return the updated main record ids
        List<Long> mainRecordIds = csvLoader.getImportedRecords();
        // The list from getImportedRecords is cleared and refilled in place with the main record
        // IDs gathered above. Because they come from a HashSet, their order is arbitrary.
        mainRecordIds.clear();
        mainRecordIds.addAll(updatedMainRecordIds);

        return csvLoader;
    }

    /** SubForm向けUpdater */
    private class SubFormBulkUpdater extends BinderService.BinderBulkUpdater implements Flushable {

        public SubFormBulkUpdater(Binder target, DatabaseSession parentTransaction) throws BinderException {
            super(target, parentTransaction);
        }

        @Override
        public void flush() throws IOException {
            // do nothing
        }
    }
}
