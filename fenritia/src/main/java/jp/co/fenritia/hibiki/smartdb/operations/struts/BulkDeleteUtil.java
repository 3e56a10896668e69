/*
 * Static helpers for bulk deletion of binder data records. checkDocumentDeletable vets one record
 * through a fixed series of checks: existence, the document authority checker (including lock
 * state), each form item that extends binder authority checks, and the workflow process state. The
 * bulkDelete* methods run a check or commit runnable synchronously and return its two ID lists as
 * a [succeeded, failed] array. lockCandidateDocIds row-locks candidate records with SELECT ... FOR
 * UPDATE, so those locks last until the session's transaction ends. unlockDocsIgnoringErrors
 * releases document locks and only logs failures.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkDeleteAllCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkDeleteCheck;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkDeleteCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.hibiki.workflow.smartdb.ProcessDocumentUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityCheckerExtension;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.LogFactory;

public class BulkDeleteUtil {

	/**
	 * 一括削除の対象とするかどうかの判定。
	 * 
	 * １件の削除対象レコードのアクセス権限を確認します。
	 * 
	 * @param db
	 * @param binder
	 * @param dr
	 * @param delUser
	 * @throws Exception
	 */
	public static void checkDocumentDeletable(DatabaseSession db, Binder binder, DataRecord dr, Account delUser)
			throws Exception {

		// Missing or already-deleted records are rejected first, before any authority checker
		// dereferences the record.
		if (dr == null || dr.isDeleted()) {
			throw new ActionErrorException("Document.message.noDocument", "BRD");
		}

		// The cast requires the binder's checker to be BinderAuthorityCheckerImpl, because the
		// per-document checker is obtained from that class; any other implementation fails with
		// ClassCastException.
		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(delUser);
		DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(dr);
		if (!dac.isDeletable()) {
			ActionErrorException e;
			// When a record is not deletable, a lock takes precedence: the message names the lock
			// holder, and only an unlocked record gets the generic access-denied error.
			if (dac.isLocked()) {
				e = new ActionErrorException("bulkOperation.error.lock.message", "BRD_Operations",
						new Object[] { dac.getLockAccount().getName() });
			} else {
				e = new ActionErrorException("Error.message.accessDenied", "BRD");
			}
			throw e;
		}

		// Only form items implementing BinderAuthorityCheckerExtension are collected, so forms
		// without such items skip straight to the workflow check.
		List<FormItem> itemList = binder.getSmartCabinet().getForm()
				.getItemList(BeanFilter.isInstanceOf(BinderAuthorityCheckerExtension.class));
		// The record is wrapped in a one-element set so that the set-based extension API can be
		// reused; an empty set afterwards means an extension rejected it.
		DataRecordSet recordSet = new DataRecordSetImpl();
		recordSet.add(dr);

		for (FormItem item : itemList) {
			BinderAuthorityCheckerExtension extension = (BinderAuthorityCheckerExtension) item;
			extension.filterAccessibleRecords(db, binder, recordSet, 4, delUser);

			// The set is checked after each extension, so the first extension that removes the
			// record ends the loop with the subform error.
			if (recordSet.isEmpty()) {
				throw new ActionErrorException("bulkDelete.error.subform.message", "BRD_Operations");
			}
		}

		// The workflow-side check runs last and is reached only when every earlier check has
		// passed.
		if (!ProcessDocumentUtil.isDocumentDeletable(delUser, binder, dr.getRecordId())) {
			throw new ActionErrorException("bulkDelete.deleteAll.result.ng.message.1", "BRD_Operations");
		}
	}

	/**
	 * 一括削除の対象とするかどうかの判定。
	 * 
	 * Runnable{@link DataRecordBulkDeleteCheck} を起動します。
	 * 
	 * @param binder
	 * @param account
	 * @param target
	 * @param controller
	 * @return [削除可能, 削除不可]のそれぞれのレコードID
	 */
	public static List<Long>[] bulkDeleteCheck(Binder binder, Account account, TargetDataRecordSet target,
			TaskProgressController controller) throws Exception {
		// The check runs on the calling thread through run(), so this method returns only after
		// every target has been examined.
		DataRecordBulkDeleteCheck check = new DataRecordBulkDeleteCheck(binder, target, account);
		// Here a null controller is simply not set, whereas the two commit variants pass the
		// controller on unconditionally.
		if (controller != null) {
			check.setController(controller);
		}
		check.run();
		List<Long> ok = check.getOk();
		List<Long> ngIdList = check.getNgIdList();
		// Raw generic array: index 0 holds the deletable record IDs and index 1 holds the rejected
		// ones.
		List<Long>[] arr = new List[2];
		arr[0] = ok;
		arr[1] = ngIdList;
		return arr;
	}

	/**
	 * 一括削除チェック済みのレコードに対して削除を実行します。
	 * 
	 * @param binder
	 * @param account
	 * @param target
	 * @param controller
	 * @return
	 */
	public static List<Long>[] bulkDeleteCheckedCommit(Binder binder, Account account, TargetDataRecordSet target,
			TaskProgressController controller) {
		DataRecordBulkDeleteCommit commit = new DataRecordBulkDeleteCommit(binder, target, account);
		commit.setController(controller);
		commit.run();
		// Same [ok, ng] layout as bulkDeleteCheck, which lets callers treat check and commit
		// results alike.
		return new List[] { commit.getOk(), commit.getNg() };
	}

	/**
	 * 一括削除のチェックを行わず、対象レコードを削除する。
	 * 
	 * {@link DataRecordBulkDeleteAllCommit} を現在のスレッドで実行します。
	 * 
	 * @param binder
	 * @param account
	 * @param target 削除レコードセット
	 * @param controller タスク進捗の管理
	 * @return 処理成功／失敗のそれぞれの DataRecord#recordId
	 */
	public static List<Long>[] bulkDeleteAllCommit(Binder binder, Account account, DataRecordSet target,
			TaskProgressController controller) {
		DataRecordBulkDeleteAllCommit commit = new DataRecordBulkDeleteAllCommit(binder, target, account);
		commit.setController(controller);
		commit.run();
		return new List[] { commit.getOk(), commit.getNg() };
	}

	/**
	 * 削除の対象とするレコードの ID を WHERE IN 句で抜き出して、FOR UPDATE 句でロックを取得します。
	 * 
	 * startDate より前に更新され、未削除のレコードのみが対象です。
	 * 
	 * @param db
	 * @param candidateList
	 * @param binderId
	 * @param startDate
	 * @return
	 * @throws SQLException
	 */
	public static List<Long> lockCandidateDocIds(DatabaseSession db, List<Long> candidateList, long binderId,
			Date startDate) throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();

		// Each binder has its own record table, named from the numeric ID; for example, binderId
		// 12 gives tbl_brd_data_12_r.
		String tableName = String.format("tbl_brd_data_%s_r", binderId);
		sql.append("select record_id from ").append(tableName);
		// where 句 create
		sql.append(" where ").append(WhereinClipper.singleton.makeSQL(candidateList, "record_id", binds));
		// Records updated at or after startDate and records already flagged deleted are excluded,
		// and rows are locked in ascending record_id order.
		sql.append(" and upd_date < ? and del_flag=0 order by record_id for update ");
		binds.add(DateUtil.serializeDate(startDate));
		DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
		ResultSetHandler h = ImprovedScalarListHandler.longListHandler;

		// Only IDs that passed the filters come back, so the result can be shorter than
		// candidateList.
		return (List<Long>) queryRunner.query(sql.toString(), h, binds.toArray());
	}

	/**
	 * 一括削除処理において、ロック済みのレコードを全て解除します。
	 * 
	 * エラーはログに出力して無視します。
	 * 
	 * @param binder
	 * @param recordList
	 * @param delUser
	 */
	public static void unlockDocsIgnoringErrors(Binder binder, List<DataRecord> recordList, Account delUser) {
		try {
			BinderDAO.docUnLock(binder, recordList, delUser);
		} catch (Exception e) {
			// The exception is logged and swallowed, so callers carry on after a failed unlock
			// without any signal.
			LogFactory.getLog(BulkDeleteUtil.class).error("Failed to unlock documents.", e);
		}
	}
}
