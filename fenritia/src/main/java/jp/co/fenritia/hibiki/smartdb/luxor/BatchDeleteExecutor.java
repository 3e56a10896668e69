/*
 * Collects batch-delete queue rows for data records and syncs the full-text index for them. accept
 * filters rows by the option part of the key and keeps, per key, the row with the earliest qdate.
 * execute then does three things for each key: it finds the records deleted between that qdate and
 * the checkpoint, sends delete requests to the Luxor server, and removes the matching queue rows.
 * Failed keys are retried and finally moved to a spare table, while a connection failure aborts
 * the run.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.luxor.impl.DocumentRequestCreator;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * まとめて削除の同期処理を行うクラスです。
 */
public class BatchDeleteExecutor {

	private static Log log = LogFactory.getLog(BatchDeleteExecutor.class);

	/**
	 * 処理対象のキーと行情報のマップです。
	 */
	private final Map<String, LuxorQueue.RowResult> map;

	/**
	 * 削除対象期間の終端を表すチェックポイントです。
	 */
	private final long checkPoint;

	/**
	 * コンストラクタ
	 *
	 * @param checkPoint 削除対象期間の終端を表すチェックポイント
	 */
	public BatchDeleteExecutor(long checkPoint) {
		map = new HashMap<String, LuxorQueue.RowResult>();
		this.checkPoint = checkPoint;
	}

	/**
	 * 処理対象となるかを含め、キューから取得した行情報を受け付けます。
	 *
	 * @param qrow キューから取得した行情報
	 * @return 処理対象の場合は{@code true}。それ以外は{@code false}
	 */
	public boolean accept(LuxorQueue.RowResult qrow) {
		String key = qrow.getKey();
		// Both conditions must hold; getOption throws NumberFormatException on a key whose first
		// part is not a number.
		if(FullTextSearchExecutor.Option.BATCH_DELETE.value() == getOption(key) && "DataRecord".equals(qrow.getType())) {
			checkAndPut(qrow);
			return true;
		}
		return false;
	}

	/**
	 * キーをチェックし、qdate が最も小さい行情報をマップに格納します。
	 *
	 * @param qrow キューから取得した行情報
	 */
	private void checkAndPut(LuxorQueue.RowResult qrow) {
		// 既に格納済みの行の qdate の方が小さければそちらを残す

		String key = qrow.getKey();
		// Strict less-than, so on an equal qdate the incoming row replaces the stored one. For
		// example, with 100 stored, an incoming 200 keeps 100, while an incoming 50 replaces it.
		if(map.get(key) != null && map.get(key).getQdate() < qrow.getQdate()) {
			return;
		}
		map.put(key, qrow);
	}

	/**
	 * 処理対象のキーがない場合に{@code true}を返します。
	 *
	 * @return 処理対象のキーがない場合に{@code true}
	 */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * バッチ削除の同期を行います。
	 *
	 * @param db DB接続
	 */
	public void execute(DatabaseSession db) throws Exception {
		// Each key is handled on its own. A failure that exhausts the retries moves on to the next
		// key, but a ConnectException leaves the remaining keys unprocessed.
		for(String key : map.keySet()) {
			LuxorQueue.RowResult qrow = map.get(key);

			int retry = 0;
			// Read inside the try and again when an attempt fails, so the configured value
			// is used even if the first attempt fails before the read in the try.
			int maxRetry = 0;
			while(true) {
				try {
					// Key=（"オプション,dbId"）に対してまとめて削除を行う。
					long dbId = getDbId(key);
					Long binderId = new BinderDAO().getBinderIdFromDbId(dbId);
					if(binderId == null) {
						throw new Exception("BatchDeleteExecutor. binderId is null, dbId=" + dbId);
					}
					// If the factory returns no binder, it is read directly through the DAO with
					// the current session.
					Binder binder = BRD.getBinderFactory().loadBinder(binderId);
					if(binder == null) {
						BinderDAO bDao = BRD.getBinderDAO();
						binder = bDao.findById(db, binderId, null);
					}
					maxRetry = Application.getHibikiApplication().getSystemDefault()
							.defaultInt("system.fullTextSearch.LuxorQueue.max-retry", 3);
					// Covers the range from the earliest queued qdate for this key up to the
					// checkpoint, so one round of requests stands for every queue row in that
					// range.
					Collection<Long> recIds = DataRecordDAO.singleton.getRecordIdsDeletedBetween(db, binder, qrow.getQdate(), checkPoint);
					List<LuxorRequest> requestList = DocumentRequestCreator.createBatchDeleteRequest(binderId, recIds);
					for (LuxorRequest req : requestList) {
						LuxorClient.update(req);
					}
					// Dequeue runs only after every request was sent; if any send fails, the rows
					// stay queued and the whole key is attempted again.
					dequeue(db, key, qrow.getType(), qrow.getQdate(), checkPoint);

					break;
				} catch(ConnectException e) {
					// Luxorサーバに接続できない場合はキューから除去せずに呼び出し元へ送出する。
					throw e;
				} catch (Exception e) {
					long interval = Application.getHibikiApplication().getSystemDefault()
							.defaultLong("system.fullTextSearch.LuxorQueue.retry-interval-millis", 30000L);
					maxRetry = Application.getHibikiApplication().getSystemDefault()
							.defaultInt("system.fullTextSearch.LuxorQueue.max-retry", 3);
					String messageHead = "Failed to send batch delete request.";
					String message = "";
					FullTextSearchExecutor.IndexParameter param = null;
					param = new FullTextSearchExecutor.IndexParameter(qrow.getType(), key);
					param.setqDate(qrow.getQdate());

					// retry counts the failures before this one. With the default maxRetry of 3,
					// failures at retry 0, 1 and 2 log a retry message and wait, and the fourth
					// failure, at retry 3, logs the move message.
					if (retry <= 0) {
						message = String.format("%s. %s. Retry after %d ms.", messageHead,
								LuxorQueue.createExceptionMessage(key, qrow.getType(), qrow.getQdate(), param), interval);
					} else if (0 < retry && retry < maxRetry) {
						message = String.format("%s. %s. retry / maxRetry = %d / %d . Retry after %d ms.", messageHead,
								LuxorQueue.createExceptionMessage(key, qrow.getType(), qrow.getQdate(), param), retry, maxRetry, interval);
					} else {
						message = String.format("%s. %s. retry / maxRetry = %d / %d . Failed entry will be moved from TBL_HBK_INDEX_QUEUE to TBL_HBK_INDEXER_SPARE.",
								messageHead, LuxorQueue.createExceptionMessage(key, qrow.getType(), qrow.getQdate(), param), retry, maxRetry);
					}
					log.error(message, e);

					if (retry < maxRetry) {
						// 失敗した場合、 retry-interval-millis で指定された時間分だけ待機。
						try {
							// An interrupt cuts the wait short and is swallowed, so the next
							// attempt starts early.
							Thread.sleep(interval);
						} catch (InterruptedException ie) {
							// do nothing.
						}
					}

					retry++;
					// With maxRetry 3, retry reaches 4 only after the fourth failure, so a key
					// gets four attempts and three waits before it is moved.
					if (maxRetry < retry) {
						String insertSql = "INSERT INTO TBL_HBK_INDEXER_SPARE(INDEX_KEY, INDEX_TYPE, QDATE, REG_DATE) VALUES(?, ?, ?, ?)";
						// Deletes only the row with the kept, earliest qdate; later rows for the
						// same key remain queued.
						String deleteSql = "DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_KEY=? AND INDEX_TYPE=? AND QDATE=?";
						String now = DateUtil.serializeDate();
						try {
							QueryRunner q =  new DatabaseSessionQueryRunner(db);
							Object[] insertElements = {key, qrow.getType(), qrow.getQdate(), now};
							Object[] deleteElements = {key, qrow.getType(), qrow.getQdate()};
							q.update(insertSql, insertElements);
							q.update(deleteSql, deleteElements);
							log.info("Success to move from TBL_HBK_INDEX_QUEUE to TBL_HBK_INDEXER_SPARE.");
						} catch (SQLException e2) {
							log.error("Failed to move from TBL_HBK_INDEXER_QUEUE to TBL_HBK_INDEXER_SPARE. key : " + key +
									" type : " + qrow.getType() + " qdate : " + qrow.getQdate(), e2);
						}
						// Ends this key's loop even when the move failed, so the key is not
						// attempted again in this run.
						break;
					}
				}
			}
		}
	}

	/**
	 * オプション値を取得します。
	 * Key=（"オプション,dbId"）の先頭要素を返します。
	 * @param key 呼び出し元のIndexParameter.toIndexKey(). 例:"0,1"
	 * @return オプション値
	 */
	private int getOption(String key) {
		return Integer.parseInt(key.split(",")[0]);
	}

	/**
	 * dbIdを取得します。
	 * Key=（"オプション,dbId"）の2番目の要素を返します。
	 * @param key 呼び出し元のIndexParameter.toIndexKey(). 例:"0,1"
	 * @return Dbid
	 */
	private long getDbId(String key) {
		// A key without a comma throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException; execute treats both as a failed attempt and retries.
		return Long.valueOf(key.split(",")[1]);
	}

	/**
	 * 同期キューから行を削除します。
	 *
	 * @param db DB接続
	 * @param key 削除対象の行のキー
	 * @param type 削除対象の行のタイプ
	 * @param qdateMin 削除対象の行のキュー生成日時の最小値
	 * @param qdateMax 削除対象の行のキュー生成日時の最大値
	 * @throws Exception DBアクセスで例外が発生した場合
	 */
	private void dequeue(DatabaseSession db, String key, String type, long qdateMin, long qdateMax) throws Exception {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// BETWEEN includes both ends, so rows at exactly the earliest qdate and at the checkpoint
		// are both removed.
		q.update("DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_KEY=? AND INDEX_TYPE=? AND QDATE BETWEEN ? AND ?", new Object[]{key, type, qdateMin, qdateMax});
	}
}
