/*
 * Filters documents by lock status through the LOCK_DATE column of the document list cache table.
 * The status array holds the chosen labels. When exactly one of lock or unlock is chosen, the
 * search narrows to rows whose LOCK_DATE is set or null; both or neither leave it unfiltered. find
 * builds the query over the whole set for DLC_FinderResult, matches checks one record with a COUNT
 * query, and setQueryCondition passes a lock flag to a DocumentQueryCondition.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.ArrayUtils;

/**
 * 書類のロック状態で書類データ表から抽出する
 *
 */
public class DLC_DocLockStatusFinder extends FormItemFinderWorkerImpl {

	/** ステータス(ロック、アンロック) */
	private String[] status;

	/**
	 * ステータス(ロック、アンロック)の設定
	 * @param value ステータス(ロック、アンロック)
	 * @throws SmartCabinetException
	 */
	public void setStatus(String[] value) throws SmartCabinetException {
		// The array is stored by reference, so a caller that later changes its elements changes
		// the filter.
		this.status = value;
	}

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db, Long fromRecId, Long toRecId,
			DelFlag delFlag) throws SmartCabinetException {
		// A non-null LOCK_DATE counts as locked, and a null LOCK_DATE as unlocked, in every query
		// of this class.
		String column = "LOCK_DATE";

		SmartCabinet sc = getSmartCabinet();
		long dbId = sc.getId();
		String tablename = DocumentListCache.getDocTableName(sc);

		//抽出条件組み立て
		StringBuilder sql = new StringBuilder(200);
		sql.append("select ").append(dbId).append(" as db_id,");
		sql.append("record_id from ").append(tablename).append(" where ");
		int prefixLength = sql.length();
		sql.append(" 1=1 ");
		// No placeholders are ever added, so the bind array is always empty.
		List<Object> binds = new ArrayList<Object>(1);
		boolean withLocked = ArrayUtils.contains(status, "Filter.Status.lock");
		boolean withUnlocked = ArrayUtils.contains(status, "Filter.Status.unlock");
		// Lock only gives IS NOT NULL and unlock only gives IS NULL. Both or neither leave the
		// condition as " 1=1 ", which matches every row; its trailing space keeps the appended AND
		// separated.
		if (withLocked && !withUnlocked) {
			sql.append("AND " + column + " IS NOT NULL");
		} else if (!withLocked && withUnlocked) {
			sql.append("AND " + column + " IS NULL");
		}

		return new DLC_FinderResult(sql.substring(prefixLength), sql.toString(), binds.toArray(),
				db,	fromRecId, toRecId, dbId, tablename, delFlag);

	}

	@Override
	public void setSortOrder(boolean order) {
		//ソートには対応しない
		throw new UnsupportedOperationException("sorting is not possible here");
	}

	@Override
	public boolean matches(DatabaseSession db, DataRecord rec, Account u)
			throws SmartCabinetException {
		QueryRunner q = new DatabaseSessionQueryRunner(db);
		String tablename = DocumentListCache.getDocTableName(getSmartCabinet());
		boolean withLocked = ArrayUtils.contains(status, "Filter.Status.lock");
		boolean withUnlocked = ArrayUtils.contains(status, "Filter.Status.unlock");

		try {
			// These are the same three cases as in find, checked for one record: a COUNT above
			// zero means the record has a cache row with the required LOCK_DATE state. A record
			// with no cache row fails both single-status branches.
			if (withLocked && !withUnlocked) {
				String sql = "SELECT COUNT(*) FROM " + tablename + " WHERE RECORD_ID=? AND LOCK_DATE IS NOT NULL";
				Integer cnt = (Integer)q.query(sql, (ResultSetHandler)ImprovedScalarHandler.integerHandler, rec.getRecordId());
				return cnt.intValue() > 0;
			} else if (withLocked || ! withUnlocked) {
				return true;	//両方選択、またはどちらも未選択は「ステータスで絞らない」のでマッチ
			} else {
				String sql = "SELECT COUNT(*) FROM " + tablename + " WHERE RECORD_ID=? AND LOCK_DATE IS NULL";
				Integer cnt = (Integer)q.query(sql, (ResultSetHandler)ImprovedScalarHandler.integerHandler, rec.getRecordId());
				return cnt.intValue() > 0;
			}
		} catch (SQLException e) {
			// SQL failures reach callers wrapped in SmartCabinetException.
			throw new SmartCabinetException(e);
		}
	}


	/**
	 * @return the status
	 */
	public String[] getStatus() {
		return this.status;
	}

	/**
	 * @return ロックされていないもの、のみを検索する場合はtrue
	 */
	private boolean isSearchForUnLock() {
		boolean result = false;
		if (status != null) {
			boolean isSeeLock = CollectionUtils.exists(Arrays.asList(status), new Predicate() {
				public boolean evaluate(Object item) {
					return "Filter.Status.lock".equals(item);
				}
			});
			boolean isSeeUnLock = CollectionUtils.exists(Arrays.asList(status), new Predicate() {
				public boolean evaluate(Object item) {
					return "Filter.Status.unlock".equals(item);
				}
			});
			result = !isSeeLock && isSeeUnLock;
		}
		return result;
	}

	/**
	 * ロックされていないもの、のみを見る場合はロックなしを条件に設定し、<br/>
	 * それ以外の場合はロックありを条件に設定する。
	 */
	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// Every case except unlock-only, including both, neither or a null status, sets
		// withLock(true).
		cond.withLock(!isSearchForUnLock());
	}


}
