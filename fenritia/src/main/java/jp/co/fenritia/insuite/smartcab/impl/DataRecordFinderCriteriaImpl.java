/*
 * Collects the conditions for finding data records in one database: tables, registration, update
 * and deletion periods and accounts, a record-id range or id set, a display window, a count limit,
 * a deletion flag and a nested form-item criteria. Setters and add methods fill the fields, and
 * the getters hand them out to query-building code; the list getters return the field lists
 * themselves. setRegAccountId and intersectRecordIdRange narrow the record-id range, and
 * isImpossible reports when the conditions can match nothing. Static comparators sort records in
 * memory, and three static helpers map between numeric sort-field codes, these comparators and SQL
 * order fragments.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.finder.AbstractFinderCriteria;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;

import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordFinderCriteriaImpl extends AbstractFinderCriteria
		implements DataRecordFinderCriteria {

	/**
	 * Shared logger, used for the warnings on null account lists and the error on an unsupported
	 * sort field.
	 */
	private static final Log log = LogFactory.getLog(DataRecordFinderCriteriaImpl.class);
	
	/**
	 * Overwritten by both constructors, so the 0 default never survives construction.
	 */
	private long dbid = 0L;
	
	/**
	 * Kept in insertion order; addTable skips names already present, and clear() empties it.
	 */
	private final List<String> tableList = new LinkedList<String>();
	
	private Date fromRegDate = null;
	
	private Date toRegDate = null;
	
	private Date fromUpdDate = null;
	
	private Date toUpdDate = null;

	/**
	 * A null bound means no limit on that side; a from above the to makes isImpossible return
	 * true.
	 */
	private Long fromRecordId = null;
	
	private Long toRecordId = null;

	/**
	 * Stored as given by setRecordIds and null until that is called.
	 */
	private Set<Long> recordIds;
	
	private final List<Integer> regAccountIdList = new ArrayList<Integer>();

	private final List<Integer> updAccountIdList = new ArrayList<Integer>();

	private FormItemFinderCriteria formItemCriteria = null;
	
	private Integer displayOnlyFrom;

	private Integer displayOnlyTo;
	
	/**
	 * Internal code for the deletion flag: 0 for ACTIVE, 1 for DELETED, null when unset so
	 * getDelFlag falls back to the form-item criteria.
	 */
	private Integer delFlag;

	private final List<Integer> delAccountIdList = new ArrayList<Integer>();
	
	private Date fromDelDate = null;
	
	private Date toDelDate = null;
	
	private Integer countOnlyUntil;
	
	public Integer getDisplayOnlyFrom() {
		return displayOnlyFrom;
	}

	public Integer getDisplayOnlyTo() {
		return displayOnlyTo;
	}

	@Override
	public void setFormItemFinderCriteria(final FormItemFinderCriteria criteria) {
		// Links the nested criteria back to this object as its parent; passing null removes the
		// nested criteria without linking anything.
		this.formItemCriteria = criteria;
		if (this.formItemCriteria != null) {
			this.formItemCriteria.setParent(this);
		}
	}
	
	@Override
	public FormItemFinderCriteria getFormItemFinderCriteria() {
		return formItemCriteria;
	}

	@Override
	public synchronized void  addTable(final String tableName) {
		// Duplicate check is a linear scan of the list, so a name added twice is kept once at its
		// first position.
		if (!this.tableList.contains(tableName)) {
			this.tableList.add(tableName);
		}
	}
	
	protected synchronized List<String> getTableList() {
		return this.tableList;
	}

	@Override
	public void setRegPeriod(final Date fromDate, final Date toDate) {
		this.fromRegDate = fromDate;
		this.toRegDate = toDate;
	}
	
	public Date getFromRegDate() {
		return this.fromRegDate;
	}

	public Date getToRegDate() {
		return this.toRegDate;
	}

	@Override
	public void setUpdPeriod(final Date fromDate, final Date toDate) {
		this.fromUpdDate = fromDate;
		this.toUpdDate = toDate;
	}

	public Date getFromUpdDate() {
		return this.fromUpdDate;
	}

	public Date getToUpdDate() {
		return this.toUpdDate;
	}

	@Override
	public synchronized void addRegAccountId(final int regAccountId) {
		Integer id = new Integer(regAccountId);
		if (!this.regAccountIdList.contains(id)) {
			this.regAccountIdList.add(id);
		}
	}
	
	@Override
	public synchronized void  addRegAccountList(final AccountList regAccounts) {
		// Ids from the list are appended as given, without the duplicate check that
		// addRegAccountId makes; a null argument only logs a warning with a stack trace and leaves
		// the list unchanged.
		if (regAccounts != null) {
			this.regAccountIdList.addAll(regAccounts.getIdList());
		} else {
			log.warn("addRegAccountList has been called with null parameter", new Throwable());
		}
	}

	@Override
	public void setRegAccountId(final int regAccountId) {
		Integer i = new Integer(regAccountId);
		// もし、既に登録対象ユーザが設定されている場合は
		// 設定された人は変わらないよ！
		if (this.regAccountIdList.contains(i)) {
			this.regAccountIdList.clear();
			this.regAccountIdList.add(i);
			return;
		} else if (this.regAccountIdList.isEmpty()) {
			this.regAccountIdList.add(i);
			return;
		}
		// 空のレコードID範囲にして該当なしとする
		this.fromRecordId = new Long(-1);
		this.toRecordId = new Long(-2);
		return;
	}
	
	public List<Integer> getRegAccountIdList() {
		return this.regAccountIdList;
	}
	
	@Override
	public void addUpdAccountId(final int updAccountId) {
		Integer id = new Integer(updAccountId);
		if (!this.updAccountIdList.contains(id)) {
			this.updAccountIdList.add(id);
		}
	}
	
	@Override
	public synchronized void addUpdAccountList(final AccountList accounts) {
		// Unlike addRegAccountList there is no null check, so a null argument raises
		// NullPointerException; ids are appended without removing duplicates.
		this.updAccountIdList.addAll(accounts.getIdList());
	}
	
	public List<Integer> getUpdAccountIdList() {
		return this.updAccountIdList;
	}
	
	@Override
	public void clear() {
		// Only the table list is emptied; every other condition set on this object is kept.
		this.tableList.clear();
	}

	protected long getDbId() {
		return dbid;
	}

	protected DataRecordFinderCriteriaImpl(final long dbid) {

		this.dbid = dbid;
	}
	/**
	 * The Long is unboxed on assignment, so a null argument raises NullPointerException.
	 */
	protected DataRecordFinderCriteriaImpl(final Long dbid) {

		this.dbid = dbid;
	}


	@Override
	public void setDisplayOnlyFrom(final int from) {
		this.displayOnlyFrom = from;
	}

	@Override
	public void setDisplayOnlyTo(final int to) {
		this.displayOnlyTo = to;
	}

	/**
	 * Defaults to true until setResultWithBasicInfo changes it.
	 */
	private boolean resultWithBasicInfo = true;
	
	public boolean isResultWithBasicInfo() {
		return resultWithBasicInfo;
	}

	@Override
	public void setCountOnlyUntil(final int to) {
		this.countOnlyUntil = new Integer(to);
	}

	public Integer getCountOnlyUntil() {
		return this.countOnlyUntil;
	}
	
	@Override
	public void setRecordIdRange(final Long from, final Long to) {
		this.fromRecordId = from;
		this.toRecordId = to;
	}
	
	public Long getFirstRecordIdInRange() {
		return this.fromRecordId;
	}

	public Long getLastRecordIdInRange() {
		return this.toRecordId;
	}

	// 現在のレコードID範囲を指定範囲との共通部分に絞り込む
	protected void intersectRecordIdRange(final Long another_from, final Long another_to) {
		// Each side keeps the tighter bound, and a null argument leaves that side unchanged. With
		// a current range of 10..50, another_from 20 and another_to null, the range becomes
		// 20..50. With a current range of null..null and 5..8, it becomes 5..8.
		if (another_from != null
				&& (this.fromRecordId == null || this.fromRecordId < another_from)) {
			this.fromRecordId = another_from;
		}
		if (another_to != null
				&& (this.toRecordId == null || this.toRecordId > another_to)) {
			this.toRecordId = another_to;
		}
	}

	@Override
	public boolean isImpossible() {
		// Compared by identity with the IMPOSSIBLE marker. Equal bounds such as 7..7 still count
		// as possible.
		if (this.formItemCriteria == FormItemFinderCriteria.IMPOSSIBLE) {
			return true;
		}
		if (this.fromRecordId != null && this.toRecordId != null) {
			if (this.fromRecordId > this.toRecordId) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * The DESC instances below wrap these ASC ones in ReverseComparator. Each is a single shared
	 * object, which lets inlineFormItemSorter and changeToSql recognise it by identity.
	 */
	public static final Comparator<DataRecord> DATA_RECORD_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(final DataRecord o1, final DataRecord o2) {
			return NumberUtils.compare(o1.getRecordId(), o2.getRecordId());
		}};
		
	public static final Comparator<DataRecord> DATA_RECORD_DESC =
			new ReverseComparator(DataRecordFinderCriteriaImpl.DATA_RECORD_ASC);

	public static final Comparator<DataRecord> UPD_DATE_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(final DataRecord o1, final DataRecord o2) {
			// The date comparators do not handle nulls, unlike the account comparators, so a
			// record with a null date raises NullPointerException during sorting.
			return o1.getLastUpdDate().compareTo(o2.getLastUpdDate());
		}};
	public static final Comparator<DataRecord> UPD_DATE_DESC =
			new ReverseComparator(DataRecordFinderCriteriaImpl.UPD_DATE_ASC);
	public static final Comparator<DataRecord> REG_DATE_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(final DataRecord o1, final DataRecord o2) {
			return o1.getRegDate().compareTo(o2.getRegDate());
		}};
		
	public static final Comparator<DataRecord> REG_DATE_DESC =
			new ReverseComparator(DataRecordFinderCriteriaImpl.REG_DATE_ASC);

	public static final Comparator<DataRecord> DEL_DATE_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(final DataRecord o1, final DataRecord o2) {
			return o1.getDelDate().compareTo(o2.getDelDate());
		}};
		
	public static final Comparator<DataRecord> DEL_DATE_DESC =
			new ReverseComparator(DataRecordFinderCriteriaImpl.DEL_DATE_ASC);
	public static final Comparator<DataRecord> REG_ACCOUNT_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(final DataRecord o1, final DataRecord o2) {
			Account a1 = o1.getRegAccount();
			Account a2 = o2.getRegAccount();
			// Null accounts sort before non-null ones in ascending order, and two nulls compare
			// equal. For (null, a) the result is -1, and for (a, null) it is 1.
			if (a1 == null || a2 == null) {
				return a1 == a2 ? 0 : (a1 == null ? -1 : 1);
			}
			return a1.compareTo(a2);
		}};
	public static final Comparator<DataRecord> REG_ACCOUNT_DESC =
			new ReverseComparator(REG_ACCOUNT_ASC);
	public static final Comparator<DataRecord> UPD_ACCOUNT_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(DataRecord o1, DataRecord o2) {
			Account a1 = o1.getLastUpdAccount();
			Account a2 = o2.getLastUpdAccount();
			if (a1 == null || a2 == null) {
				return a1 == a2 ? 0 : (a1 == null ? -1 : 1);
			}
			return a1.compareTo(a2);
		}};
	public static final Comparator<DataRecord> UPD_ACCOUNT_DESC =
			new ReverseComparator(UPD_ACCOUNT_ASC);
	public static final Comparator<DataRecord> DEL_ACCOUNT_ASC = new Comparator<DataRecord>() {
		@Override
		public int compare(final DataRecord o1, final DataRecord o2) {
			Account a1 = o1.getDelAccount();
			Account a2 = o2.getDelAccount();
			if (a1 == null || a2 == null) {
				return a1 == a2 ? 0 : (a1 == null ? -1 : 1);
			}
			return a1.compareTo(a2);
		}};
	public static final Comparator<DataRecord> DEL_ACCOUNT_DESC =
			new ReverseComparator(DEL_ACCOUNT_ASC);

	/**
	 * 共通情報のソート条件を設定する。
	 * @param field ソート対象項目
	 * @param order オーダ true:降順 / false:昇順
	 */
	public static Comparator<DataRecord> createCommonInfoSorter(final int field, final SmartCabinet smartCabinet, final boolean order) {
		if (field == 0) {
			// 何もしない
			return null;
		} else if (field == 10) {
			return order ? DATA_RECORD_DESC : DATA_RECORD_ASC;
		} else if (field == 3) {
			return order ? UPD_DATE_DESC : UPD_DATE_ASC;
		} else if (field == 2) {
			return order ? REG_DATE_DESC : REG_DATE_ASC;
		} else if (field == 6) {
			return order ? UPD_ACCOUNT_DESC : UPD_ACCOUNT_ASC;
		} else if (field == 5) {
			return order ? REG_ACCOUNT_DESC : REG_ACCOUNT_ASC;
		} else if (field == 9) {
			return order ? DEL_DATE_DESC : DEL_DATE_ASC;
		} else if (field == 8) {
			return order ? DEL_ACCOUNT_DESC : DEL_ACCOUNT_ASC;
		} else {
			// 予期しない項目
			log.error("unsupported common info sort field " + field);
			return null;
		}
	}

	@Override
	public void setRecordIds(Set<Long> recordIds) {
		this.recordIds = recordIds;
	}

	public Set<Long> getRecordIds() {
		return recordIds;
	}

	// ソート順 true:降順 / false:昇順
	boolean inlineFormItemSorter(final Comparator<DataRecord> sorter) {
		if (sorter == REG_DATE_DESC) {
			setSortField(2);
			setSortOrder(true);
			return true;
		} else if (sorter == REG_DATE_ASC) {
			setSortField(2);
			setSortOrder(false);
			return true;
		} else if (sorter == UPD_DATE_DESC) {
			setSortField(3);
			setSortOrder(true);
			return true;
		} else if (sorter == UPD_DATE_ASC) {
			setSortField(3);
			setSortOrder(false);
			return true;
		} else if (sorter == DATA_RECORD_DESC) {
			setSortField(10);
			setSortOrder(true);
			return true;
		} else if (sorter == DATA_RECORD_ASC) {
			setSortField(10);
			setSortOrder(false);
			return true;
		} else if (sorter == DEL_DATE_DESC) {
			setSortField(9);
			setSortOrder(true);
			return true;
		} else if (sorter == DEL_DATE_ASC) {
			setSortField(9);
			setSortOrder(false);
			return true;
		}
		return false;
	}

	static SqlDataRecordSorter changeToSql(final Comparator<DataRecord> sorter) {
		// A sorter that is already SQL-backed is returned as is; this check must come before the
		// identity tests.
		if (sorter instanceof SqlDataRecordSorter) {
			return (SqlDataRecordSorter) sorter;
		}
		// Only the registration-date, update-date and record-id comparators become order fragments
		// on alias x0, each keeping the original comparator. Deletion-date and account comparators
		// fall through to null.
		if (sorter == REG_DATE_DESC) {
			return new SqlDataRecordSorter.RecordTableSorter("x0.reg_date desc", sorter);
		} else if (sorter == REG_DATE_ASC) {
			return new SqlDataRecordSorter.RecordTableSorter("x0.reg_date asc", sorter);
		} else if (sorter == UPD_DATE_DESC) {
			return new SqlDataRecordSorter.RecordTableSorter("x0.upd_date desc", sorter);
		} else if (sorter == UPD_DATE_ASC) {
			return new SqlDataRecordSorter.RecordTableSorter("x0.upd_date asc", sorter);
		} else if (sorter == DATA_RECORD_DESC) {
			return new SqlDataRecordSorter.RecordTableSorter("x0.record_id desc", sorter);
		} else if (sorter == DATA_RECORD_ASC) {
			return new SqlDataRecordSorter.RecordTableSorter("x0.record_id asc", sorter);
		}
		return null;
	}

	public void setResultWithBasicInfo(boolean resultWithBasicInfo) {
		this.resultWithBasicInfo = resultWithBasicInfo;
	}

	/**
	 * Boxed so that null can mean "not set", which is distinct from false; the setter always
	 * stores a non-null value.
	 */
	private Boolean needTotalCount = null;
	private boolean useCacheTable;
	private boolean noTiger;

	/**
	 * @return the needTotalCount
	 */
	public Boolean getNeedTotalCount() {
		return needTotalCount;
	}

	/**
	 * @param needTotalCount the needTotalCount to set
	 */
	public void setNeedTotalCount(boolean needTotalCount) {
		this.needTotalCount = needTotalCount;
	}

	public boolean isUseCacheTable() {
		return useCacheTable;
	}

	public void setUseCacheTable(boolean useCacheTable) {
		this.useCacheTable = useCacheTable;
	}

	public boolean isNoTiger() {
		return noTiger;
	}

	public void setNoTiger(boolean noTiger) {
		this.noTiger = noTiger;
	}

	@Override
	public void setDelFlag(DelFlag delFlag) {

		// A null argument keeps the previous value, and any constant other than ACTIVE or DELETED
		// also leaves it unchanged.
		if (delFlag == null) {
			return;
		}
		switch (delFlag) {
		case ACTIVE:
			this.delFlag = 0;
			break;
		case DELETED:
			this.delFlag = 1;
			break;
		default:
			break;
		}
	}

	@Override
	public void addDelAccountId(int delAccountId) {
		// Skips ids already present, as addRegAccountId does.
		Integer id = new Integer(delAccountId);
		if (!this.delAccountIdList.contains(id)) {
			this.delAccountIdList.add(id);
		}
	}

	@Override
	public void addDelAccountList(AccountList delAccounts) {
		// Ids are appended without a duplicate check; null only logs a warning with a stack trace.
		if (delAccounts != null) {
			this.delAccountIdList.addAll(delAccounts.getIdList());
		} else {
			log.warn("addDelAccountList has been called with null parameter", new Throwable());
		}
	}

	@Override
	public void setDelPeriod(Date fromDate, Date toDate) {
		this.fromDelDate = fromDate;
		this.toDelDate = toDate;
	}

	@Override
	public DelFlag getDelFlag() {

		if (delFlag == null) {
			if (formItemCriteria != null) {
				return formItemCriteria.getDelFlag();
			}
			return null;
		}
		if (delFlag == 1) {
			return DelFlag.DELETED;
		}
		return DelFlag.ACTIVE;
	}

	/**
	 * Returns the live list typed as a Collection, so changes made by a caller affect this
	 * criteria.
	 */
	public Collection<Integer> getDelAccountIdList() {
		return delAccountIdList;
	}

	public Date getFromDelDate() {
		return fromDelDate;
	}

	public Date getToDelDate() {
		return toDelDate;
	}

}
