/*
 * Runs a scheduled job that writes one fixed set of form item values into every document that the
 * inherited search returns, working in batches. The item values arrive as a JSON string, either
 * from HTTP parameters in save format or from stored props. initItemDataMap turns that string into
 * itemDataMap, which validate checks and setItemData applies. execute resolves the executor, sorts
 * the target ids, stops if the binder is locked, and then calls updateBatch for each partition.
 * updateBatch locks every record, updates the editable ones in one transaction, and releases the
 * locks in finally; failure reasons collect in a multimap that all batches share. After each batch
 * it refreshes progress, resultData and the audit-log target, and it checks the stop flag before,
 * during and after each batch.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class DocumentUpdateJob extends DocumentSearchJob {

    /** コンソールに出力する停止のメッセージ */
    private String stopMessage = "Stop flag is true.Return.";

    /** 画面で入力された項目のjson文字列 */
    private String itemsJson;

    /** 画面で入力された項目情報 */
    private Map<AbstractFormItem, AbstractFormItemData> itemDataMap = Maps.newHashMap();

    /** バッチ更新のデフォルト件数 */
    private static final int DEFAULT_BATCH_SIZE = 1000;

    /** バッチ更新の最小件数 */
    private static final int MIN_BATCH_SIZE = 100;

    /** resultDataのJSONキー：更新対象ドキュメントIDリスト */
    private static final String RESULT_DATA_TARGET_DOCUMENTS = "targetDocuments";

    /** resultDataのJSONキー：更新済みドキュメントIDリスト */
    private static final String RESULT_DATA_UPDATED_DOCUMENTS = "updatedDocuments";

    /** 該当ドキュメントがない */
    private static final String FAIL_REASON_NO_DOCUMENT = "No such document: ";

    /** ドキュメントがロックされている */
    private static final String FAIL_REASON_LOCKED = "Document is locked: ";

    /** 権限なし */
    private static final String FAIL_REASON_NO_AUTHORITY = "No authority: ";

    /**
     * コンストラクタ
     */
    public DocumentUpdateJob() {
        // The delete-state flag DelFlag.ACTIVE is passed to the search base class, which decides
        // how it filters the target documents.
        super(DelFlag.ACTIVE);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean execute(JobExecutionContext context) {
        Log log = context.getLog();

        // 実行者アカウントオブジェクトを取得する
        Account executor = null;
        try {
            // The lookup error is caught, not rethrown, so a thrown exception and a null result
            // both end at the same false return; the exception is still kept on the context.
            executor = Application.getHibikiApplication().getAccountManager().getAccountInstance(context.getExecutor().getId());
        } catch (Exception e) {
            // アカウントを取得できない場合は直下のnullチェックで処理する
            log.error("Failed to look up executor [" + context.getExecutor().getId() + "]", e);
            context.setResultException(e);
        }
        if (executor == null) {
            log.error("Failed to get executor [" + context.getExecutor().getId() + "]");
            return false;
        }

        // resultDataオブジェクトの編集
        JSONObject resultData = new JSONObject();
        // resultData is attached before any work, so even the early false returns leave an object
        // on the context, and later batches fill it in place.
        context.setResultData(resultData);

        // バインダオブジェクトの取得
        Binder binder = getBinder();

        // 更新対象ドキュメントIDを取得する
        List<Long> docIds = null;
        try {
            docIds = getTargetDocuments(context);
            // The sort runs in place, so getTargetDocuments must return a mutable list; removeAll
            // edits the same list near the end. An immutable list would throw here and the job
            // would return false. Sorting also makes each batch cover an ascending run of ids.
            Collections.sort(docIds);
        } catch (Exception e) {
            log.error("Failed to get target documents.",e);
            return false;
        }
        resultData.put(RESULT_DATA_TARGET_DOCUMENTS, JSONArray.fromCollection(docIds));

        // An empty search result counts as success and reports progress as complete.
        if (docIds.isEmpty()) {
            // 更新対象がない場合は何もしない
            log.info("No documents found to edit.Return.");
            context.setProgress(100, 100);
            return true;
        }
        context.setProgress(0, 100);

        // 停止チェック
        if (context.getStopFlag()) {
            log.info(stopMessage);
            return false;
        }

        log.info("Found documents count: " + docIds.size());

        // バインダロックのチェック（排他処理のため）
        BinderAuthorityChecker bac = binder.getAuthorityChecker(executor);
        // The cast relies on the checker being a BinderAuthorityCheckerImpl. A non-null pickup
        // lock means another account holds the binder, so the job returns false before it locks or
        // writes any document.
        PickupBinder binderLock = ((BinderAuthorityCheckerImpl)bac).getBinderLock();
        if (binderLock != null) {
            // バインダがロックされている場合は処理を中断する
            Account lockUser = binderLock.getAccount();
            log.info(String.format("Binder is locked by [%d]%s.Return.",lockUser.getId(),lockUser.getName()));
            return false;
        }

        // バッチサイズを取得する
        int batchSize = getBatchSize(context);
        log.info("batchSize = " + batchSize);

        // バッチに分けて更新処理を実行する
        List<List<Long>> partitionList = Lists.partition(docIds, batchSize);
        // Lists.partition splits the list into consecutive views; for example, 2,350 ids with a
        // batch size of 1000 become three batches of 1000, 1000 and 350.
        log.info("Divide documents to " + partitionList.size() + " batches.");

        // finishedCount adds each batch's full size whether or not its documents were updated, so
        // progress still reaches totalCount when some documents fail.
        int totalCount = docIds.size(); // 処理対象総件数
        int finishedCount = 0; // 処理済み件数
        int updatedCount = 0; // ドキュメントを更新できた件数

        // resultData用：更新済みのドキュメントIDリスト
        List<Long> allUpdatedList = Lists.newArrayList();

        // ドキュメントを更新できなかった理由
        Multimap<String, Long> failReasonMap = ArrayListMultimap.create();

        // Each batch commits in its own transaction, so batches that are already committed stay in
        // place when a later batch throws or the job is stopped.
        for (int i = 0; i < partitionList.size(); i++) {
            try {
                // バッチごとに処理する
                List<Long> candidateList = Lists.newArrayList(partitionList.get(i)); // 更新候補のドキュメント
                log.info("Begin to update batch " + (i + 1) + " ------------------------------>");
                log.info("Candidate documents: " + Joiner.on(",").join(candidateList));

                // バッチ更新
                List<Long> updatedList = updateBatch(context, binder, bac, candidateList, executor, failReasonMap);
                // null means the stop flag was seen while locking; that batch wrote nothing, and
                // its locks were already released in updateBatch's finally.
                if (updatedList == null) {
                    // 更新処理が中断された場合
                    log.info(stopMessage);
                    return false;
                }
                allUpdatedList.addAll(updatedList);
                // 更新したドキュメントをresultDataに記録する
                // （同じ内容を監査ログの対象にも設定する）
                JSONArray allUpdatedJsonArr = JSONArray.fromCollection(allUpdatedList);
                // The whole cumulative list is written again after every batch, so resultData and
                // the audit target always cover every update so far, even if a later batch ends
                // the job.
                resultData.put(RESULT_DATA_UPDATED_DOCUMENTS, allUpdatedJsonArr);
                context.setAuditLogTarget(allUpdatedJsonArr.toString());

                updatedCount += updatedList.size();
                finishedCount += candidateList.size();

                // 更新できたドキュメント、できなかったドキュメントをログに出力する
                log.info("Updated documents: " + Joiner.on(",").join(updatedList));
                // What remains after removeAll are the candidates that were skipped; their reasons
                // were already put into failReasonMap.
                candidateList.removeAll(updatedList);
                if (!candidateList.isEmpty()) {
                    log.info("Failed documents: " + Joiner.on(",").join(candidateList));
                }

                // 進捗
                context.setProgress(finishedCount, totalCount);

                // 停止チェック
                if (context.getStopFlag()) {
                    log.info(stopMessage);
                    return false;
                }

            } catch (Exception e) {
                log.error("Error occurred.Return.",e);
                return false;
            }
        }

        // 処理件数をログに出力する
        log.info("-----------------------------------------------------------------");
        log.info("Document update finished.");
        log.info("Target count: " + totalCount);
        log.info("Updated count: " + updatedCount);
        // docIds is reused here: after removeAll it holds only the failed ids, so 5 targets with 3
        // updated gives a failed count of 2.
        if (totalCount != updatedCount) {
            // 更新に失敗したドキュメントがある場合は、失敗ドキュメントと失敗理由をログ出力する
            docIds.removeAll(allUpdatedList);
            log.info("Failed count: " + docIds.size());
            log.info("Failed documents: " + Joiner.on(",").join(docIds));
            log.info("Some documents were not updated.Reason: ");
            // This logs one line per reason, made of the reason prefix followed by comma-joined
            // ids, for example "Document is locked: 12,15".
            for (String reason : failReasonMap.keySet()) {
                log.info(reason + Joiner.on(",").join(failReasonMap.get(reason)));
            }
        }
        return true;
    }

    /**
     * ドキュメントをバッチ更新する
     *
     * <p>バッチ単位でドキュメントを更新する。
     * 更新できなかったドキュメントと、その理由をfailReasonMapに記録する。</p>
     *
     * @param context
     * @param binder
     * @param bac
     * @param candidateList 更新候補のドキュメントリスト
     * @param executor アカウント
     * @param failReasonMap ドキュメントを更新できなかった理由
     * @return 更新できたドキュメントのリスト。処理が中断された場合はnull。
     * @throws Exception 何かエラーが発生した場合
     */
    private List<Long> updateBatch(JobExecutionContext context, Binder binder, BinderAuthorityChecker bac, List<Long> candidateList, Account executor, Multimap<String, Long> failReasonMap) throws Exception {
        // ドキュメントをロックする（更新候補のみ）
        List<LockDocument> locks = new ArrayList<>(candidateList.size());
        // The session is obtained outside the try so that finally can close it on every exit,
        // including the null return from the lock loop, which happens before any transaction has
        // begun.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        List<Long> updatedDocs = Lists.newArrayList(); // 更新できたドキュメント
        try {
            for (Long recordId : candidateList) {
                // Each lock is added to the list before recordLock runs, so finally also calls
                // recordUnLock on it if recordLock throws.
                LockDocument lock = new LockDocument(null,null);
                locks.add(lock);
                // Every candidate is locked before the transaction opens. Because the stop flag is
                // checked after each lock, a stop ends the batch with no write.
                lock.recordLock(binder.getId(), recordId, 1L);

                if (context.getStopFlag()) {
                    // ジョブが中断された場合はnullを返す
                    return null;
                }
            }

            // トランザクション開始
            db.beginTransaction();

            // スマートデータベースを取得する
            SmartDatabase smartDatabase = binder.getSmartCabinet().getDatabase();

            // A record that fails isRecordEditable is skipped and its reason recorded, while the
            // rest of the batch goes on in the same transaction.
            for (Long recordId : candidateList) {
                // A null record is not handled here; isRecordEditable files it under the
                // no-document reason.
                DataRecord record = smartDatabase.get(db,recordId, executor, null);
                if (isRecordEditable(bac, recordId, record, failReasonMap)) {
                    // ドキュメントを更新する
                    setItemData(binder, record, executor);
                    smartDatabase.update(db, record, executor);
                    updatedDocs.add(recordId);
                }
            }

            // コミット
            db.commit();
        } catch (Exception e) {
            // エラー発生時
            // ロールバックしてから例外を外部にスローする
            db.rollback();
            // The rollback undoes every update in this batch before the exception reaches execute,
            // which logs it and returns false. Reasons already recorded for this batch stay in
            // failReasonMap.
            throw e;
        } finally {
            // DBセッションを閉じる
            db.close();
            // ロック解除
            for (LockDocument lock : locks) {
                lock.recordUnLock();
            }
        }

        // 更新したドキュメントをソート
        Collections.sort(updatedDocs);
        // The updated ids are returned in ascending order, matching the sorted candidate order
        // used for logging.
        return updatedDocs;
    }

    /**
     * ドキュメントを編集できるかチェックする
     * @param bac
     * @param recordId
     * @param dr
     * @param failReasonMap
     * @return
     * @throws BinderException
     */
    private boolean isRecordEditable(BinderAuthorityChecker bac, Long recordId, DataRecord dr, Multimap<String, Long> failReasonMap) throws BinderException {
        // Every rejected id goes under exactly one key: no document for a null record, otherwise
        // locked if the checker reports a lock, otherwise no authority.
        if (dr != null) {
            // 権限チェック
            DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(dr);
            if (dac.isEditable()) {
                // 編集権限があり、ロックされていない場合はドキュメントを更新できる
                return true;
            } else {
                // 更新できない場合は理由を記録する
                // （ロックされている場合は「ドキュメントがロックされている」、そうでない場合は「権限なし」）
                if (dac.isLocked()) {
                    failReasonMap.put(FAIL_REASON_LOCKED, recordId);
                } else {
                    failReasonMap.put(FAIL_REASON_NO_AUTHORITY, recordId);
                }
            }
        } else {
            // 該当ドキュメントがない場合は理由を記録する
            failReasonMap.put(FAIL_REASON_NO_DOCUMENT, recordId);
        }
        return false;
    }

    /**
     * ドキュメントに画面入力値を設定する
     * @param binder
     * @param record
     * @param executor
     * @throws Exception
     */
    private void setItemData(Binder binder, DataRecord record, Account executor) throws Exception {
        // ドキュメントAPIを経由して項目値を設定する
        ServerAPIDocument apiDoc = new ServerAPIDocument(null,binder, record);
        // Items that JobUtil.isEditableItem rejects stay in itemDataMap but are silently skipped,
        // so validation may cover items that are never written.
        for (AbstractFormItem item : itemDataMap.keySet()) {
            if(JobUtil.isEditableItem(item)){
                AbstractFormItemData data = itemDataMap.get(item);
                // Each value goes through ServerAPIDocument; once every item is set, the record's
                // dynamic items are recalculated from the new values before the caller stores the
                // record.
                JobUtil.setDocumentData(apiDoc, item, data);
            }
        }

        // 動的項目を更新
        new SmartdbUtil(executor).loadDocument(binder,record).updateDynaItems();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseHttpParameters(HttpServletRequest request) {
        super.parseHttpParameters(request);
        itemsJson = request.getParameter("DocumentUpdateJob.itemsJson");
        try {
            // true selects the save data format, while setProps passes false. Checked exceptions
            // are wrapped because this override cannot throw them.
            initItemDataMap(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 画面で入力された項目の値をセットする
     * @param isSaveDef 項目データを保存時のデータフォーマットで設定するかどうか
     * @throws Exception
     */
    private void initItemDataMap(boolean isSaveDef) throws Exception{
        // Entries are added to the existing map without clearing it first, so an item that is
        // already present is replaced and any other entries remain.
        List<Map<String, Object>> list = JobUtil.getItemPropertiesFromJsonStr(itemsJson);
        Binder binder = getBinder();
        SmartForm smartForm = binder.getSmartCabinet().getForm();
        for(Map<String,Object> props:list){
            // A missing itemId key or a non-numeric value throws here, and the callers wrap the
            // exception in a RuntimeException.
            int itemId = Integer.parseInt(props.get("itemId").toString());
            AbstractFormItem item = (AbstractFormItem)smartForm.findItem(itemId);
            // NullItemは除外する
            if(item instanceof NullItem){
                continue;
            }
            AbstractFormItemData data = JobUtil.getItemData(binder.getSmartCabinet(),item, props, isSaveDef);
            itemDataMap.put(item, data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionMessages validate() throws Exception {
        // Item errors are appended to the messages from the base class's validation rather than
        // replacing them.
        ActionMessages messages = super.validate();
        messages.add(validateItemDataMap(itemDataMap));
        return messages;
    }

    /**
     * 画面で入力された項目のエラーチェック
     * @return
     */
    private ActionMessages validateItemDataMap(Map<AbstractFormItem, AbstractFormItemData> itemDataMap){
        ActionMessages messages = new ActionMessages();
        // An empty map yields a single error under DocumentUpdateJob.itemValues, and no per-item
        // check runs.
        if(itemDataMap.isEmpty()){
            messages.add("DocumentUpdateJob.itemValues", new HibikiActionMessage("ScheduledJob.job.DocumentUpdateJob.prop.itemValues.empty" , "ScheduledJob"));
        }else{
            for(AbstractFormItem item : itemDataMap.keySet()){
                AbstractFormItemData data = itemDataMap.get(item);
                // Errors are keyed per item; for example, item 7 reports under
                // "item.7.inputError".
                String key = String.format("item.%d.inputError", item.getId());
                // A NumberItem paired with TextData is reported as an invalid number without
                // calling checkData, and the error is also stored on the data object.
                if (item instanceof NumberItem && data instanceof TextData) {
                    // 数値項目にて数値ではない値が入力された場合
                    ActionErrorException err = new ActionErrorException("Filter.Number.message.invalidNumber", "BRD");
                    data.setValidationException(err);
                    messages.add(key, err.getError());
                } else {
                    // 必須チェックを外した項目のコピーを作成して入力値をチェックする
                    item = item.cloneFormItem(item.getForm(), item.getBlock(), item.getId());
                    item.setId(item.getId());
                    item.setMustInputFlag(0);
                    item.checkData(data);
                    // Only the first message from checkData is reported for each item.
                    if(!data.isValid() && !data.getActionMessages().isEmpty()){
                        messages.add(key, (ActionMessage) data.getActionMessages().get(0));
                    }
                }
            }
        }
        return messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getProps() {
        JSONObject props = super.getProps();
        // Only the raw JSON is stored; setProps rebuilds itemDataMap from it.
        props.put("itemsJson", itemsJson);
        return props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProps(JSONObject props) {
        super.setProps(props);
        itemsJson = props.getString("itemsJson");
        try {
            // Stored props are parsed with isSaveDef false, unlike parseHttpParameters, which
            // passes true.
            initItemDataMap(false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareEdit() throws Exception {
        super.prepareEdit();
        // 項目編集権限のない項目はリストに含まないようにする
        HttpServletRequest request = SessionValidator.getRequestContext();
        // The edit screen reads editableItems from the request, so items the executor cannot edit
        // are never offered.
        request.setAttribute("editableItems", JobUtil.getEditableItems(getBinder()));
    }

    private int getBatchSize(JobExecutionContext context) {
        Configuration defaults = Application.getHibikiApplication().getSystemDefault();
        int batchSize = defaults.defaultInt("hibiki.brd.scheduledJob.job.document-update-job.batch-size", DEFAULT_BATCH_SIZE);
        // A configured value below the minimum is raised, so 50 becomes 100 and a log line is
        // written; without the setting the default of 1000 is used, and there is no upper limit.
        if (batchSize < MIN_BATCH_SIZE) {
            batchSize = MIN_BATCH_SIZE;
            context.getLog().info("Batch size is too small. Use " + MIN_BATCH_SIZE + " as batch size.");
        }
        return batchSize;
    }

    /**
     * This returns the live map, so callers that change it change the data the job will write.
     */
    public Map<AbstractFormItem, AbstractFormItemData> getItemDataMap() {
        return itemDataMap;
    }

    public void setItemDataMap(Map<AbstractFormItem, AbstractFormItemData> itemDataMap) {
        this.itemDataMap = itemDataMap;
    }
}
