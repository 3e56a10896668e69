/*
 * Represents one record lock (database id, record id, locking account, and lock time kept as a
 * string). Its static entry points pass lock reads, creation and removal to the DocLockDAO
 * singleton. Each static call builds its own DatabaseSessionQueryRunner, or wraps the caller's
 * DatabaseSession when one is given. Instances are ordered by locking account and then by lock
 * time, which the lock-status sorter uses as its last tie-break.
 */
package jp.co.fenritia.insuite.smartcab.lock;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.builder.CompareToBuilder;

public class DocLock implements Comparable{
	/**
	 * ユーザ毎のソート順のユーザIDを表わすリクエストパラメータ
	 *
	 */
	public static final String REQ_DOC_LOCK = "doclock";

	/** データベースID */
	private Long dbId;
	/** レコードID */
	private Long recordId;
	/** ロックをかけたアカウント */
	private Integer accountId;
	/** ロックをかけた日時 */
	private String strLockDate;

	public Long getDbId() {
		return dbId;
	}
	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}
	public Long getRecordId() {
		return recordId;
	}
	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public Integer getAccountId() {
		return this.accountId;
	}
	/**
	 * Looks the account up through the application's account manager on every call; any exception
	 * yields null, so callers, including compareTo, must accept a null account.
	 */
	public Account getAccount() {
		try{
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(getAccountId());
		} catch (Exception e){
			return null;
		}
	}
	public void setAccountId(Integer accountId) {
		this.accountId = accountId;
	}

	public String getStrLockDate() {
		return this.strLockDate;
	}
	public void setStrLockDate(String strLockDate){
		this.strLockDate = strLockDate;
	}
	/**
	 * strDateをDateに変換します。
	 */
	public Date getLockDate(){
		// Parses strLockDate on every call; nothing is cached.
		return DateUtil.parseDateString(this.strLockDate);
	}

	public static DocLock getLock(Long dbId, Long recordId) throws SQLException {
		return DocLockDAO.singleton.getLock(new DatabaseSessionQueryRunner(), dbId, recordId);
	}

	public static void docLock(Long dbId, Long recordId, Integer accountId) throws Exception {
		DocLockDAO.singleton.setLock(new DatabaseSessionQueryRunner(), dbId, recordId, accountId);
	}

	/**
	 * The accountId argument is not passed on, so the record's lock is deleted whichever account
	 * holds it.
	 */
	public static void docUnLock(Long dbId, Long recordId, Integer accountId) throws Exception {
		DocLockDAO.singleton.delLock(new DatabaseSessionQueryRunner(), dbId, recordId);
	}

	/**
	 * Removes the locks of several records of one database; records that hold no lock are skipped
	 * by the DAO.
	 */
	public static void docUnLock(Long dbId, List<Long> recordIds) throws Exception {
		DocLockDAO.singleton.bulkDelLock(new DatabaseSessionQueryRunner(), dbId, recordIds);
	}

	public static void docUnLock(DatabaseSession db, Long dbId, Long recordId, Integer accountId) throws Exception {
		DocLockDAO.singleton.delLock(new DatabaseSessionQueryRunner(db), dbId, recordId);
	}

	public static void docUnLock(DatabaseSession db, Long dbId, List<Long> recordIds) throws Exception {
		DocLockDAO.singleton.bulkDelLock(new DatabaseSessionQueryRunner(db), dbId, recordIds);

	}


	/**
	 *
	 * Sorter of lock status lists.
	 *
	 * @param cabinet Smart-cabinet which is the target of sorting
	 * @param order Order : {@code true} is ascending, {@code false} is descending
	 * @param canManage whether locks of other accounts are sorted like one's own
	 * @param accountId account whose own locks come first when {@code canManage} is false
	 * @return Instance of the {@link DataRecordSorter comparer of lock status}
	 */
	public static DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, boolean canManage, int accountId) {
		return DocLockDAO.singleton.createSorter(cabinet, order, canManage, accountId);
	}

	@Override
	public int compareTo(Object o) {
		// Any object that is not a DocLock, including null, gives -1, so this lock sorts before
		// it.
		if(o instanceof DocLock){
			return compareTo((DocLock)o);
		} else {
			return -1;
		}
	}
	
	private int compareTo(DocLock another){
		// Compares accounts first and looks at lock dates only when the accounts tie;
		// CompareToBuilder puts a null value, such as a failed account lookup, before a non-null
		// one.
		return new CompareToBuilder().
		append(this.getAccount(), another.getAccount()).//アカウント順
		append(this.getLockDate(), another.getLockDate()).//ロックをかけた日時順
		toComparison();
	}

}
