/*
 * Background task that restores deleted data records in two passes. First, each record is checked
 * with BulkRecoverUtil.canRecover for the restoring account. Then the permitted records are
 * restored in batches of BATCH_COUNT, each batch in its own transaction on one shared database
 * session. Progress, aborts and the final okList and ngList attributes go to a
 * TaskProgressController, which must be set through setController before run. Without one, results
 * are read only through getOk and getNg.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkRecoverUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkRecoverAllCommit implements TaskProgressController.ProgressControllable {

	private final Binder binder;
	private TaskProgressController controller;
	// 復元対象
	private final DataRecordSet target;
	// 復元ユーザ
	private final Account recoverUser;

	// 復元成功したレコードID
	private List<Long> ok;
	// 復元失敗したレコードID
	private List<Long> ng;

	private static final int BATCH_COUNT = 1000;

	private final Log log = LogFactory.getLog(getClass());

	public BulkRecoverAllCommit(
		final Binder binder,
		final DataRecordSet target,
		final Account delUser) {
		this.binder = binder;
		this.target = target;
		this.recoverUser = delUser;
	}

	public void run() {

		Date startTime = new Date();

		// The total step count is the whole target size, so denied and restored records together
		// reach it. For example, 10 denied and 2500 restored records report 10, then 1010, 2010
		// and 2510 of 2510.
		if (controller != null) {
			controller.start(this.target.size());
		}

		try {

			ng = Lists.newArrayList();

			ok = Lists.newArrayList();

			List<DataRecord> targetList = Lists.newArrayList();
			BinderAuthorityChecker bac = binder.getAuthorityChecker(recoverUser);
			// Records for which canRecover throws or returns false go into ng.
			for (DataRecord dr : target) {
				try {
					if (BulkRecoverUtil.canRecover(bac, recoverUser, dr)) {
						targetList.add(dr);
					} else {
						ng.add(dr.getRecordId());
						updateProgress();
					}
				} catch (Exception e) {
					ng.add(dr.getRecordId());
					updateProgress();
				}
			}

			if (!targetList.isEmpty()) {

				// 分割
				List<List<DataRecord>> partList = Lists.partition(targetList, BATCH_COUNT);

				ok = Lists.newArrayList();

				DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
				try {
					for (List<DataRecord> part : partList) {

						try {
							recoverBatch(
								db,
								startTime,
								Lists.transform(part, new Function<DataRecord, Long>() {
									@Override
									public Long apply(DataRecord input) {
										return input.getRecordId();
									}
								}));

							updateProgress();
						} catch (Exception e) {
							log.error(e.getMessage(), e);

							if (controller != null) {
								controller.abort(e);
							}
							return;
						}
					}
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}

		} catch (Exception e) {
			if (controller != null) {
				controller.abort(e);
			}
			log.error(e.getMessage(), e);
			return;
		}

		if (controller != null) {

			// 成功したレコードID
			controller.setAttribute(
				"okList",
				(Serializable) getOk());
			// 失敗したレコードID
			controller.setAttribute(
				"ngList",
				(Serializable) getNg());

			controller.complete();

		}
	}

	private void updateProgress() {

		if (controller != null) {
			// Progress counts the records settled so far, counting a list not yet created as zero.
			int count = (ok == null ? 0 : ok.size()) + (ng == null ? 0 : ng.size());
			controller.setCompletedSteps(count);
		}
	}

	@Override
	public void setController(TaskProgressController controller) {
		this.controller = controller;
	}

	/**
	 * Returns the live list filled by run, or a new empty list before run has created it.
	 */
	public List<Long> getOk() {
		return ok == null ? new ArrayList<Long>() : ok;
	}

	public List<Long> getNg() {
		return ng == null ? new ArrayList<Long>() : ng;
	}

	/**
	 * ドキュメント復元<br>
	 * 
	 * @param db
	 * @param startTime
	 * @param targetRecordIds
	 * @throws Exception
	 */
	private void recoverBatch(DatabaseSession db, Date startTime, List<Long> targetRecordIds) throws Exception {

		// Record ids join ok only after the commit succeeds. On any failure the transaction is
		// rolled back and the exception is rethrown so that run aborts.
		try {
			// スマートキャビネットの取得
			final SmartDatabase database = this.binder.getSmartCabinet().getDatabase();

			db.beginTransaction();

			if (!targetRecordIds.isEmpty()) {
				// 復元処理
				database.recover(db, targetRecordIds, recoverUser);
			}

			db.commit();

			ok.addAll(targetRecordIds);
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			throw e;
		}
	}
}
