/*
 * Deletes in batches the binder documents found by the inherited document search. execute resolves
 * the executor account, fetches and sorts the target ids, and splits them into batches of the
 * configured size (default 1000, minimum 100). For each batch, deleteBatch checks each document,
 * locks those that pass, deletes them in one transaction and unlocks them. The result data holds
 * the target ids and the cumulative deleted ids, and failure reasons gathered in a multimap are
 * logged at the end. The stop flag is checked per document and per batch, and every exit from the
 * batch loop closes the thread-local Hibernate session.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkDeleteUtil;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionMessages;
import org.hibernate.Session;

/**
 * ドキュメント一括削除ジョブ
 */
public class DocumentDeleteJob extends DocumentSearchJob
{

	/** 停止メッセージ */
	private String stopMessage = "Stop flag is true.Return.";

	/** 指定されていない場合にdefaultとなるバッチサイズ */
	private static final int DEFAULT_BATCH_SIZE = 1000;

	/** バッチサイズの最小値 */
	private static final int MIN_BATCH_SIZE = 100;

	/** 実行結果のキー名：削除対象となったドキュメントIDの配列 */
	private static final String RESULT_DATA_TARGET_DOCUMENTS = "targetDocuments";
	/** 実行結果のキー名：削除に成功したドキュメントIDの配列 */
	private static final String RESULT_DATA_DELETED_DOCUMENTS = "deletedDocuments";

	/** 削除失敗した理由 存在していないドキュメント */
	private static final String FAIL_REASON_NO_DOCUMENT = "No such document: ";
	/** 削除失敗した理由 ロックされているドキュメント */
	private static final String FAIL_REASON_LOCKED = "Document is locked: ";
	/** 削除失敗した理由 権限がないドキュメント */
	private static final String FAIL_REASON_NO_AUTHORITY = "No authority: ";
	/** 削除失敗した理由 サブフォームデータの削除権限がない */
	private static final String FAIL_REASON_NO_AUTHORITY_SUBFORM = "No authority to delete subform document: ";
	/** 削除失敗した理由 ドキュメントが申請プロセス等の使用によって削除失敗 */
	private static final String FAIL_REASON_USING_BY_PROCESS = "Document is using by process: ";

	/**
	 * コンストラクタ
	 */
	public DocumentDeleteJob() 
	{
		super(DelFlag.ACTIVE);
	}

	@Override
	public boolean execute(JobExecutionContext context)
	{
		Log log = context.getLog();

		// ジョブ実行者を取得
		Account executor = null;
		try 
		{
			// Lookup errors are logged here. A missing account is handled the same way below
			// and fails the job.
			executor = Application.getHibikiApplication().getAccountManager()
					.getAccountInstance(context.getExecutor().getId());
		} 
		catch (Exception ex) 
		{
			log.error("Failed to look up executor [" + context.getExecutor().getId() + "]", ex);
			context.setResultException(ex);
		}
		if (executor == null)
		{
			log.error("Failed to get executor [" + context.getExecutor().getId() + "]");
			return false;
		}

		// 実行結果データ
		JSONObject resultData = new JSONObject();
		context.setResultData(resultData);

		Binder binder = getBinder();
		
		List<Long> docIds = null;

		// Sorting makes batches run in ascending id order. A search failure returns false without
		// setting a result exception.
		try
		{
			// 対象ドキュメントを検索
			docIds = getTargetDocuments(context);

			// ドキュメントID順にソート
			Collections.sort(docIds);
		} 
		catch (Exception ex)
		{
			log.error("Failed to get target documents.", ex);
			return false;
		}

		// 実行結果データ：ドキュメント削除対象リストを出力
		resultData.put(RESULT_DATA_TARGET_DOCUMENTS, JSONArray.fromCollection(docIds));

		// An empty search counts as success and sets progress to 100%.
		if (docIds.isEmpty())
		{
			log.info("No documents found to delete.Return.");
			context.setProgress(100, 100);
			// データなしの場合、エラーではないので正常判定
			return true;
		}

		// 進捗を更新
		context.setProgress(0, 100);

		if (context.getStopFlag())
		{
			log.info(this.stopMessage);
			return false;
		}

		log.info("Found documents count: " + docIds.size());

		// バッチサイズを取得
		int batchSize = this.getBatchSize(context);
		log.info("batchSize = " + batchSize);

		// 取れたリストをバッチサイズ毎に切分
		List<List<Long>> partitionList = Lists.partition(docIds, batchSize);

		// Lists.partition cuts the sorted list into consecutive runs, so the last batch may be
		// shorter; for example, 2500 ids with a batch size of 1000 give batches of 1000, 1000 and
		// 500.
		log.info("Divide documents to " + partitionList.size() + " batches.");

		// 進捗の途中更新数値
		int totalCount = docIds.size();
		int finishedCount = 0;
		int deletedCount = 0;
		// 削除成功したドキュメントリスト
		List<Long> allDeletedList = Lists.newArrayList();
		// 失敗理由MAP
		Multimap<String, Long> failReasonMap = ArrayListMultimap.create();

		// 各バッチを処理する
		for (int i = 0; i < partitionList.size(); i++)
		{
			// candidateList is a copy of the partition view, so the removeAll below leaves docIds
			// untouched for the final summary.
			try
			{
				// バッチ内ドキュメント削除処理
				List<Long> candidateList = Lists.newArrayList(partitionList.get(i));

				log.info("Begin to delete batch " + (i + 1) + " ------------------------------>");

				// バッチのターゲットドキュメントログを出力
				log.info("Candidate documents: " + Joiner.on(",").join(candidateList));

				// バッチ内ドキュメント削除
				List<Long> deletedList = this.deleteBatch(context, binder, candidateList, executor, failReasonMap);

				// null means the stop flag was seen during the checks, before anything in this
				// batch was locked or deleted.
				if (deletedList == null)
				{
					// Hibernate Sessionを解放する
					Workflow.closeThreadLocalHibernateSession();
					log.info(this.stopMessage);
					return false;
				}

				deletedCount += deletedList.size();
				// finishedCount adds every candidate, deleted or not, so progress measures
				// processed documents rather than successful deletions.
				finishedCount += candidateList.size();

				// バッチで削除したドキュメントログを出力
				log.info("Deleted documents: " + Joiner.on(",").join(deletedList));

				// バッチ内の未処理ドキュメントIDを取得する
				candidateList.removeAll(deletedList);
				if (!candidateList.isEmpty())
				{
					// バッチ結果を出力
					log.info("Failed documents: " + Joiner.on(",").join(candidateList));
				}

				// 削除成功したドキュメントIDを記録
				allDeletedList.addAll(deletedList);

				// 削除したドキュメントIDリストを成功データとして設定
				JSONArray allDeletedJsonArr = JSONArray.fromCollection(allDeletedList);
				// The cumulative list is rewritten after every batch, so the ids deleted so far
				// remain in the result and audit target even if a later batch stops or fails.
				resultData.put(RESULT_DATA_DELETED_DOCUMENTS, allDeletedJsonArr);
				// 監査用に実際処理済みドキュメントIDリストを設定
				context.setAuditLogTarget(allDeletedJsonArr.toString());

				// 進捗を更新
				context.setProgress(finishedCount, totalCount);

				// This check runs after the batch has committed, so a stop request lets the
				// current batch finish first.
				if (context.getStopFlag())
				{
					// 中止が選択されました
					// Hibernate Sessionを解放する
					Workflow.closeThreadLocalHibernateSession();
					log.info(this.stopMessage);
					return false;
				}
			} 
			catch (Exception ex) 
			{
				// Hibernate Sessionを解放する
				Workflow.closeThreadLocalHibernateSession();
				log.error("Error occurred.Return.", ex);
				return false;
			}
		}

		// Hibernate Sessionを解放する
		Workflow.closeThreadLocalHibernateSession();
		
		log.info("-----------------------------------------------------------------");
		log.info("Document delete finished.");
		log.info("Target count: " + totalCount);
		log.info("Deleted count: " + deletedCount);

		// The failed ids are the targets minus the deleted ones. Reasons exist only for documents
		// rejected during the check with a known error key. Ids dropped at the locking step, or
		// rejected with another key, appear in the failed list without a reason.
		if (totalCount != deletedCount)
		{
			// バッチ結果を出力
			docIds.removeAll(allDeletedList);
			log.info("Failed count: " + docIds.size());
			log.info("Failed documents: " + Joiner.on(",").join(docIds));
			log.info("Some documents were not deleted.Reason: ");

			for (String reason : failReasonMap.keySet())
			{
				log.info(reason + Joiner.on(",").join(failReasonMap.get(reason)));
			}
		}

		// Partial failure still returns true; only errors, a missing executor and stop requests
		// return false.
		return true;
	}

	/**
	 * バッチ内ドキュメント削除処理。 ドキュメントが削除可能かのチェックを行い、条件満たすドキュメントを削除する。
	 * 
	 * @param context ジョブ実行情報
	 * @param binder 対象バインダ
	 * @param candidateList 削除候補ドキュメントIDのリスト 
	 * @param executor 実行者
	 * @param failReasonMap 失敗理由MAP
	 * @return 削除成功のドキュメントIDのリスト。停止フラグが設定された場合はnull
	 * @exception Exception 実行中に例外が発生した場合
	 */
	private List<Long> deleteBatch(JobExecutionContext context, Binder binder, List<Long> candidateList,
			Account executor, Multimap<String, Long> failReasonMap) throws Exception 
	{
		// チェックで取得したレコード
		Map<Long, DataRecord> recordMap = Maps.newHashMap();
		
		// チェック完了したドキュメントID
		List<Long> checkOkList = Lists.newArrayList();

		// スレッドのHibernate Sessionを取得
		Session session = Workflow.getThreadLocalHibernateSession();

		// The finally block clears the Hibernate session on every outcome, including the null
		// return for a stop request.
		try
		{
			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession())
			{
				// スマートキャビネットのAPI経由でドキュメントデータを取得
				SmartDatabase db2 = binder.getSmartCabinet().getDatabase();

				for (long docId : candidateList)
				{
					// An ActionErrorException only records a reason and skips that document. Any
					// other exception propagates to execute, which ends the whole job.
					try
					{
						// データレコードを取得
						DataRecord record = db2.get(db, docId, executor, null);

						// 単一のドキュメントに対して入力チェック
						BulkDeleteUtil.checkDocumentDeletable(db, binder, record, executor);

						checkOkList.add(docId);
						recordMap.put(docId, record);
					} 
					catch (ActionErrorException aee) 
					{
						setFailReason(failReasonMap, docId, aee);
					}

					// Checked after each document, so a stop returns null before any locking or
					// deletion in this batch.
					if (context.getStopFlag()) 
					{
						return null;
					}
				}

				// チェック完了したドキュメントのうち、ロックできたドキュメントだけを削除対象とする
				db.beginTransaction();
				// checkOkList is replaced by the subset that could be locked, and only that subset
				// is deleted and returned as this batch's deleted ids.
				checkOkList = BulkDeleteUtil.lockCandidateDocIds(db, checkOkList, binder.getId(), new Date());

				// With nothing locked, the delete is skipped but the transaction is still
				// committed.
				if (!checkOkList.isEmpty()) 
				{
					// ドキュメント一括削除
					db2.delete(db, checkOkList, executor);
				}

				db.commit();
			}
		}
		finally
		{
			// Hibernate Sessionをクリアにする
			session.clear();
		}

		// Maps the locked ids back to the records fetched during the check, so they can be passed
		// to the unlock call.
		List<DataRecord> recordList = new ArrayList<>();

		for (long recordId : checkOkList) 
		{
			recordList.add(recordMap.get(recordId));
		}

		// ロックしたドキュメントのロック解除
		BulkDeleteUtil.unlockDocsIgnoringErrors(binder, recordList, executor);

		return checkOkList;
	}

	/**
	 * 削除失敗したドキュメントの失敗理由を設定する。 ドキュメントが存在していない、ロックされている、権限がないため、削除失敗と判断する
	 * 
	 * @param failReasonMap
	 *            失敗理由MAP
	 * @param docId
	 *            ドキュメントID
	 * @param ex
	 *            スマートキャビネットAPI呼び出し時に発生した例外
	 * @exception Exception
	 *                ActionErrorException以外の例外の場合
	 */
	private void setFailReason(Multimap<String, Long> failReasonMap, long docId, Exception ex) throws Exception
	{
		// The error key chooses the reason bucket; the docId is added under that reason, so one
		// reason can collect many ids.
		if (ex instanceof ActionErrorException) 
		{
			ActionErrorException aee = (ActionErrorException) ex;
			// エラーキーで失敗理由を判定
			switch (aee.getKey())
			{
			// ドキュメントが存在していない場合
			case "Document.message.noDocument":
				failReasonMap.put(FAIL_REASON_NO_DOCUMENT, docId);
				break;
			// ロックされている場合
			case "bulkOperation.error.lock.message":
				failReasonMap.put(FAIL_REASON_LOCKED, docId);
				break;
			// 権限なしの場合
			case "Error.message.accessDenied":
				failReasonMap.put(FAIL_REASON_NO_AUTHORITY, docId);
				break;
			// サブフォームデータの削除権限がない場合
			case "bulkDelete.error.subform.message":
				failReasonMap.put(FAIL_REASON_NO_AUTHORITY_SUBFORM, docId);
				break;
			// ドキュメントが申請プロセスに使用中の場合
			case "bulkDelete.deleteAll.result.ng.message.1":
				failReasonMap.put(FAIL_REASON_USING_BY_PROCESS, docId);
				break;
			// An unrecognised key records no reason, so the document shows only in the failed list
			// at the end.
			default:
				break;
			}
		} 
		else 
		{
			throw ex;
		}
	}

	/**
	 * バッチサイズを取得する
	 * 
	 * @param context ジョブ実行時コンテキスト
	 * @return バッチサイズ
	 */
	private int getBatchSize(JobExecutionContext context) 
	{
		// バッチサイズを取得
		Configuration defaults = Application.getHibikiApplication().getSystemDefault();
		// DEFAULT_BATCH_SIZE is passed as the fallback value. A configured 50 is raised to 100 and
		// logged, while 500 is used as it is.
		int batchSize = defaults.defaultInt("hibiki.brd.scheduledJob.job.document-delete-job.batch-size", DEFAULT_BATCH_SIZE);
		if (batchSize < MIN_BATCH_SIZE)
		{
			// バッチサイズが小さい場合はMIN_BATCH_SIZEにする
			batchSize = MIN_BATCH_SIZE;
			context.getLog().info("Batch size is too small. Use " + MIN_BATCH_SIZE + " as batch size.");
		}
		return batchSize;
	}

	/**
	 * These overrides only delegate to the superclass; the job adds no settings of its own.
	 */
	@Override
	public void parseHttpParameters(HttpServletRequest request)
	{
		super.parseHttpParameters(request);
	}

	@Override
	public ActionMessages validate() throws Exception
	{
		return super.validate();
	}

	@Override
	public JSONObject getProps()
	{
		return super.getProps();
	}
	
	@Override
	public void setProps(JSONObject props)
	{
		super.setProps(props);
	}

}
