/*
 * Permanently removes documents that are already marked deleted from one binder, picking them with
 * the filters handled by the parent search job. execute first requires that the executor account
 * resolves and is a binder administrator. It then fetches and sorts the target IDs, splits them
 * into batches sized from system configuration and hands each batch to purgeBatch. purgeBatch
 * rechecks every document in its own database session, purges only those still present and
 * deleted, and files the others by reason in a multimap shared across batches. After each batch
 * the purged IDs so far are written to the result data and audit-log target, and a stop request or
 * exception ends the job with false.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionMessages;

/**
 * 文書完全削除ジョブ。
 * 
 */
public class DocumentPurgeJob extends DocumentSearchJob {
	
	private String stopMessage = "Stop flag is true. Return.";//NOI18N

	
	/** デフォルトのバッチサイズ */
	private static final int DEFAULT_BATCH_SIZE = 1000;
	
	/** 最小のバッチサイズ */
	private static final int MIN_BATCH_SIZE = 100;
	
	/** 対象文書リストのキー */
	private static final String RESULT_DATA_TARGET_DOCUMENTS = "targetDocuments";
	
	/** 完全削除された文書リストのキー */
	private static final String RESULT_DATA_PURGE_DOCUMENTS = "purgedDocuments";
	
	/** 失敗理由：文書が存在しない */
	private static final String FAIL_REASON_NO_DOCUMENT = "No such document: ";
	
	/** 失敗理由：指定された文書はアクティブ */
	private static final String FAIL_REASON_ACTIVE = "Document is active: ";
	
	/**
	 * コンストラクタ。
	 */
	public DocumentPurgeJob() {
		// Fixes the status used by the inherited search, so getTargetDocuments only returns
		// documents whose deletion flag is DELETED.
		super(DelFlag.DELETED); // 削除済み文書を対象とする
	}

	@Override
	public boolean execute(JobExecutionContext context) {
		
		// Any exception from the account lookup is logged, recorded as the result exception and
		// leaves executor null, so the job fails here before any result data is attached to the context.
		Log log = context.getLog();
		
		//
		// 実行権限チェック
		//
		
		// 実行ユーザを取得する（取得失敗時は null のまま）
		Account executor = null;
		try {
			executor = Application.getHibikiApplication().getAccountManager()
					.getAccountInstance(context.getExecutor().getId());
		} catch (Exception e) {
			log.error("Failed to look up executor [" + context.getExecutor().getId() + "]", e);//NOI18N
			context.setResultException(e);
		}
		// Reached both when the lookup threw and when it returned null; no result data has been
		// attached yet in either case.
		if (executor == null) {
			log.error("Failed to get executor [" + context.getExecutor().getId() + "]");//NOI18N
			return false;
		}

		// 実行結果を JobExecutionContext にセット
		JSONObject resultData = new JSONObject();
		// The result object is attached before the authority check, so a job refused below still
		// carries an empty result.
		context.setResultData(resultData);
		
		// バインダー取得
		Binder binder = getBinder();
		
		// バインダーの管理者であるかチェック
		if (!binder.getAdminList().indirectlyContainsAccount(executor)) {
			// Membership is checked with indirectlyContainsAccount, so the executor need not be
			// listed in the binder's admin list directly.
			log.error("No authority."
					+ "Only binder administrator can purge documents.");//NOI18N
			return false;
		}
		
		//
		// 対象文書のリストを取得（削除済みの文書）
		//
		List<Long> docIds = null;
		try {
			// The list is sorted in place, so batches and logged IDs run in ascending order;
			// getTargetDocuments returns a fresh ArrayList that can be sorted.
			docIds = this.getTargetDocuments(context);
			Collections.sort(docIds);
		} catch (Exception e) {
			log.error("Failed to get target documents.", e);//NOI18N
			context.setResultException(e);
			return false;
		}
		
		// An empty search still counts as success: progress is set to complete and the
		// target-document key is never written.
		if (docIds.isEmpty()) {
			log.info("No documents found to purge."
					+ "Return.");//NOI18N
			context.setProgress(100, 100);
			return true;
		}
		
		// 対象文書リストを実行結果にセットし、停止要求があれば終了する
		resultData.put(RESULT_DATA_TARGET_DOCUMENTS, JSONArray.fromCollection(docIds));
		context.setProgress(0, 100);
		if (context.getStopFlag()) {
			log.info(stopMessage);
			return false;
		}
		log.info("Found documents count: " + docIds.size());//NOI18N
		
		// バッチサイズを取得し、対象文書をバッチごとに分割する
		int batchSize = this.getBatchSize(context);
		log.info("batchSize = " + batchSize);//NOI18N
		// Guava's partition yields consecutive slices, e.g. 2,350 IDs with batch size 1000 give
		// three batches of 1000, 1000 and 350.
		List<List<Long>> partitionList = Lists.partition(docIds, batchSize);
		log.info(new StringBuilder()
				.append("Divide documents to ")//NOI18N
				.append(partitionList.size())
				.append(" batches.")//NOI18N
				.toString());
		
		int totalCount = docIds.size();
		int finishedCount = 0;
		int purgedCount = 0;
		List<Long> allPurgedList = Lists.newArrayList();
		Multimap<String, Long> failReasonMap = ArrayListMultimap.create();
		for (int i = 0; i < partitionList.size(); i++) {
			try {
				
				// The slice is copied because partition returns views of docIds, and the removeAll
				// below would otherwise also remove entries from docIds.
				List<Long> candidateList = Lists.newArrayList(partitionList.get(i));
				log.info(new StringBuilder()
						.append("Begin to purge batch ")//NOI18N
						.append(i + 1)
						.append(" ------------------------------>").toString());//NOI18N
				log.info("Candidate documents: " + Joiner.on(",").join(candidateList));//NOI18N
				List<Long> purgedList
					= this.purgeBatch(context, binder, candidateList, executor, failReasonMap);
				// Null means a stop was requested while the batch was being checked, before
				// anything in that batch was purged.
				if (purgedList == null) {
					log.info(stopMessage);
					return false;
				}
				purgedCount += purgedList.size();
				// Failed candidates count as finished too, so progress reaches totalCount even
				// when some documents are skipped.
				finishedCount += candidateList.size();
				log.info("Purged documents: " + Joiner.on(",").join(purgedList));//NOI18N
				candidateList.removeAll(purgedList);
				if (!candidateList.isEmpty()) {
					log.info("Failed documents: " + Joiner.on(",").join(candidateList));//NOI18N
				}
				// ログだけでなく実行結果にも完全削除された文書リストをセットする
				allPurgedList.addAll(purgedList);
				// The whole accumulated list is rewritten after each batch, so the result and
				// audit target always show every purge committed so far if a later batch stops or
				// throws.
				JSONArray allPurgedJsonArr = JSONArray.fromCollection(allPurgedList);
				resultData.put(RESULT_DATA_PURGE_DOCUMENTS, allPurgedJsonArr);
				
				// 監査ログの対象として完全削除された文書IDをセットしておく
				context.setAuditLogTarget(allPurgedJsonArr.toString());
				
				context.setProgress(finishedCount, totalCount);
				if (context.getStopFlag()) {
					log.info(stopMessage);
					return false;
				}
			} catch (Exception e) {
				// An exception in any batch ends the job, but batches already committed stay
				// purged and remain listed in the result data.
				log.error("Error occurred."//NOI18N
						+ "Return.", e);//NOI18N
				return false;
			}
		}
		
		log.info("-----------------------------------------------------------------");
		log.info("Document purge finished.");//NOI18N
		log.info("Target count: " + totalCount);//NOI18N
		log.info("Purged count: " + purgedCount);//NOI18N
		if (totalCount != purgedCount) {
			// The failed set is derived by removing the purged IDs from the targets, e.g. 5
			// targets with 3 purged leaves 2 listed as failed.
			docIds.removeAll(allPurgedList);
			log.info("Failed count: " + docIds.size());//NOI18N
			log.info("Failed documents: " + Joiner.on(",").join(docIds));//NOI18N
			log.info("Some documents were not purged."//NOI18N
					+ "Reason: ");//NOI18N
			for (String reason: failReasonMap.keySet()) {
				// Each reason string already ends with a colon and space, so this logs lines such
				// as "No such document: 12,15".
				log.info(reason + Joiner.on(",").join(failReasonMap.get(reason)));//NOI18N
			}
		}
		
		// The job reports success even when some documents were skipped as missing or active;
		// those appear only in the log.
		return true;
	}
	
	/**
	 * 1バッチ分の文書をチェックし、削除済みの文書を完全削除する。
	 * 
	 * @return 完全削除された文書IDリスト。停止要求があった場合は null。
	 */
	private List<Long> purgeBatch(
			JobExecutionContext context, 
			Binder binder,
			List<Long> candidateList,
			Account executor, 
			Multimap<String, Long> failReasonMap) throws Exception {
		
		List<Long> checkOkList = Lists.newArrayList();
		
		// The session is opened per batch and closed by try-with-resources, including on the early
		// null return and when purge throws.
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			// チェック
			SmartDatabase smartDatabase = binder.getSmartCabinet().getDatabase();
			for (long docId: candidateList) {
				DataRecord dataRecord = smartDatabase.get(db, docId, null, null, null, true);
				// Each candidate is classified once: missing, still active, or deleted and
				// eligible; only the last group goes on to be purged.
				if (dataRecord == null) {
					// 文書なし
					failReasonMap.put(FAIL_REASON_NO_DOCUMENT, docId);
				} else if (!dataRecord.isDeleted()) {
					// まだアクティブ -> 完全削除しない
					failReasonMap.put(FAIL_REASON_ACTIVE, docId);
				} else {
					// チェックOK
					checkOkList.add(docId);
				}
				// The stop flag is checked after every document, and returning null here skips the
				// purge for the whole batch.
				if (context.getStopFlag()) {
					return null;
				}
			}
			// 完全削除
			db.beginTransaction();
			// The transaction is begun and committed even when no document passed the check; the
			// purge call is simply skipped.
			if (!checkOkList.isEmpty()) {
				// All eligible IDs are purged in one call inside the transaction; if it throws,
				// commit is skipped and the exception reaches execute.
				smartDatabase.purge(db, checkOkList);
			}
			db.commit();
		}
		// The checked list is returned as the purged list, since the purge call covers every ID in
		// it.
		return checkOkList;
	}
	
	/**
	 * システム設定からバッチサイズを取得する。
	 * <br/>
	 * 設定にバッチサイズの値がなければデフォルトのバッチサイズを返す。
	 * <br/>
	 * デフォルトのバッチサイズは下記の通り。
	 * <ul>
	 * <li>{@link #DEFAULT_BATCH_SIZE}</li>
	 * </ul>
	 * 
	 * @param context ジョブコンテキスト。
	 * @return バッチサイズ。
	 */
	private int getBatchSize(JobExecutionContext context) {
		
		// The batch size comes from system defaults under a fixed key, falling back to
		// DEFAULT_BATCH_SIZE when it is unset.
		Configuration defaults = Application.getHibikiApplication().getSystemDefault();
		
		// 設定からバッチサイズを取得する
		// バッチサイズが小さすぎる場合は MIN_BATCH_SIZE の値をセットする
		int batchSize
				= defaults.defaultInt("hibiki.brd.scheduledJob.job.document-purge-job.batch-size", DEFAULT_BATCH_SIZE);//NOI18N
		// Values below MIN_BATCH_SIZE are raised, e.g. a configured 50 becomes 100; there is no
		// upper limit.
		if (batchSize < MIN_BATCH_SIZE) {
			batchSize = MIN_BATCH_SIZE;
			context.getLog().info("Batch size is too small. Use "//NOI18N
					+ MIN_BATCH_SIZE + " as batch size.");//NOI18N
		}
		return batchSize;
	}
	
	@Override
	public void parseHttpParameters(HttpServletRequest request) {
		
		// Delegates unchanged; this job adds no form parameters, validation rules or stored
		// properties beyond the inherited filter settings.
		super.parseHttpParameters(request);
	}

	@Override
	public ActionMessages validate() throws Exception {
		
		ActionMessages messages = super.validate();
		
		return messages;
	}
	
	@Override
	public JSONObject getProps() {
		
		JSONObject props = super.getProps();
		
		return props;
	}
	
	@Override
	public void setProps(JSONObject props) {
		
		super.setProps(props);
	}
	
	@Override
	public String getNotice() {
		// The notice text is looked up under this job's key in the ScheduledJob message resources.
		return new HibikiMessageTool().get("ScheduledJob.job.DocumentPurgeJob.notice",//NOI18N 
				                           "ScheduledJob");//NOI18N
	}

}
