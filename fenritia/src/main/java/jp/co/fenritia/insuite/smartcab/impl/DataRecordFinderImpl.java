/*
 * Finds the data records of a smart database, either through the tiger document search or by
 * building SQL against the record table or the document-list-cache doc table. The public find
 * first evaluates form item conditions, then picks an in-memory comparator or an SQL ordering, and
 * hands off to findFromRecordTable or findFromDocTable. Both prefix a SELECT and call
 * findFromATable, which appends WHERE conditions and their binds, an optional join to the deletion
 * table and an ORDER BY, then streams rows into the result through DataRecordRowProcessor. The
 * criteria object is changed along the way: its form item sorter may be cleared and its record id
 * range narrowed. findRecordIds and findRecordIdListForTiger return only record ids.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_FinderResult;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinder;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinderResult;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.FilteringRowProcessor;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordFinderImpl implements DataRecordFinder {
	protected static final Log log = LogFactory.getLog(DataRecordFinderImpl.class);

	/**
	 * Opens a session from the application and delegates to the four-argument find, which passes a
	 * null locale; the finally block closes the session even when the search throws.
	 */
	protected DataRecordSet find(DataRecordFinderCriteriaImpl criteria, Account viewer, SmartDatabaseImpl smartDatabase) throws Exception {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return find(db, criteria, viewer, smartDatabase);
		}
		finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Actual implementation of find.
	 *
	 * Find records from the record table or the doc table
	 *
	 * @param db {@link DatabaseSession} instance to use
	 * @param argCriteria {@link DataRecordFinderCriteria} instance giving search criteria
	 * @param viewer Account who is going to search.
	 * @param smartDatabase database to search
	 * @param locale Locale instance which represents display language.
	 * @return DataRecordSet instance.
	 * @throws Exception
	 */
	@Override
	public DataRecordSet find(DatabaseSession db, DataRecordFinderCriteria argCriteria, Account viewer, SmartDatabaseImpl smartDatabase, Locale locale) throws Exception {
		// beginTime stays 0 unless trace logging is on, and it is read only by the trace message
		// in the finally block.
		long beginTime = 0;
		if (log.isTraceEnabled()) beginTime = System.currentTimeMillis();
		// The cast throws ClassCastException for any other DataRecordFinderCriteria
		// implementation.
		DataRecordFinderCriteriaImpl criteria = (DataRecordFinderCriteriaImpl) argCriteria;
		boolean enableTigerSearch = DocSearchUtils.isEnableTigerSearch();
		// The tiger path returns the DocumentQueryFinder result directly and runs none of the SQL
		// below; it also returns before the try, so no timing is logged for it.
		if (enableTigerSearch && !criteria.isNoTiger() ) {
			if (log.isTraceEnabled()) log.trace("Find documents with tiger search.");
			DocumentQueryFinder f = new DocumentQueryFinder();
			boolean needLoadBasicInfo = criteria.isResultWithBasicInfo();
			return f.setCabinet(smartDatabase.getCabinet()).convertCriteria(argCriteria)
					.search(db, needLoadBasicInfo);
		}
		try {
			DataRecordSetImpl result = null;

			FormItemFinderCriteria formItemFinderCriteria = criteria.getFormItemFinderCriteria();
			// Sort field 1 means sorting by form items: a multi-key sorter with one key is
			// unwrapped so the criteria can try to inline it, and if inlineFormItemSorter accepts
			// it, the sorter is cleared so the form item search does not also sort.
			if (criteria.getSortField() == 1) {
				Comparator<DataRecord> sorter = formItemFinderCriteria.getSorter();
				if (sorter instanceof MultiKeyDataRecordSorter) {
					// If only 1 key, we can do an SQL OrderBy clause
					MultiKeyDataRecordSorter ms = (MultiKeyDataRecordSorter) sorter;
					if (ms.sorters.size() == 1) {
						sorter = ms.sorters.get(0);
					}
				}

				if (criteria.inlineFormItemSorter(sorter))
					formItemFinderCriteria.setSorter(null);
			}

			// Form item conditions are evaluated before any record table query, limited to the
			// criteria's current record id range and del flag; the value is null when there are no
			// conditions.
			FormItemFinderResult formItemResults = formItemFinderCriteria != null && formItemFinderCriteria.hasConditions() ?
					formItemFinderCriteria.find(viewer, db, criteria.getFirstRecordIdInRange(), criteria.getLastRecordIdInRange(), criteria.getDelFlag())
					: null;

			// An empty form item result ends the search without issuing SQL, reusing that result
			// when it is already a DataRecordSet.
			if (formItemResults != null && formItemResults.isEmpty()) {
				return formItemResults instanceof DataRecordSet ?
						(DataRecordSet) formItemResults
						: new DataRecordSetImpl();
			}

			// If can be implemented as sql orderby clause, we don't specify comparator for DataRecordSetImpl.
			// Rather, createdByFinderWithoutFiltering truthfully indicates whether criteria conditions are empty
			Comparator<DataRecord> sorter = null;
			// Sort fields 1, 7 and 11 take the form item sorter, which may be null after inlining;
			// fields 5, 6 and 8 take account comparators, where sortOrder true selects the
			// descending one.
			if (formItemFinderCriteria != null &&
					(criteria.getSortField() == 1 ||
							criteria.getSortField() == 7 ||
							criteria.getSortField() == 11
							)) {
				sorter = formItemFinderCriteria.getSorter();
			}
			else if (criteria.getSortField() == 5) {
				sorter = criteria.getSortOrder() ? DataRecordFinderCriteriaImpl.REG_ACCOUNT_DESC : DataRecordFinderCriteriaImpl.REG_ACCOUNT_ASC;
			}
			else if (criteria.getSortField() == 6) {
				sorter = criteria.getSortOrder() ? DataRecordFinderCriteriaImpl.UPD_ACCOUNT_DESC : DataRecordFinderCriteriaImpl.UPD_ACCOUNT_ASC;
			}
			else if (criteria.getSortField() == 8) {
				sorter = criteria.getSortOrder() ? DataRecordFinderCriteriaImpl.DEL_ACCOUNT_DESC : DataRecordFinderCriteriaImpl.DEL_ACCOUNT_ASC;
			}
			else {
				sorter = null;
			}

			// A multi-key sorter is turned into SQL ordering only for a single table and only when
			// getSqlSorter returns non-null; otherwise it remains an in-memory comparator.
			if (sorter instanceof MultiKeyDataRecordSorter && criteria.getTableList().size() == 1) {
				// Inline SQL ordering is only applied when there is a single table.
				String recordTableName = smartDatabase.getRecordTableName();
				SqlDataRecordSorter s = ((MultiKeyDataRecordSorter) sorter).getSqlSorter(recordTableName);
				if (s != null) {
					sorter = s;
				}
			}

			// With no sorter, or an SQL sorter, the set is built without a comparator because any
			// order comes from the ORDER BY; a DataRecordSorter instead gets a restricted
			// comparator built from the session and the form item results.
			if (sorter == null || sorter instanceof SqlDataRecordSorter)
				result = new DataRecordSetImpl();
			else
				result = new DataRecordSetImpl(sorter instanceof DataRecordSorter ? ((DataRecordSorter) sorter).createRestrictedComparator(db, formItemResults) : sorter);

			// Starts true only when there was no form item filter; findFromATable sets it to false
			// for each further condition it adds.
			result.createdByFinderWithoutFiltering = formItemResults == null;
			// Use the doc table when the form item results come from the document list cache,
			// otherwise the record table.
			for (String tableName : criteria.getTableList()) {
				String docTableName = null;
				if (formItemResults instanceof DLC_FinderResult) {
					docTableName = DocumentListCache.getDocTableName(smartDatabase.getCabinet());
				}
				if (docTableName != null) {
					return findFromDocTable(db, smartDatabase, result, criteria, formItemResults, sorter, docTableName);
				} else {
					findFromRecordTable(db, smartDatabase, result, criteria, tableName, formItemResults, sorter);
				}
			}

			return result;
		}
		finally {
			if (log.isTraceEnabled()) log.trace("#find() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
		}
	}

	/**
	 * Same as the five-argument find with a null locale.
	 */
	@Override
	public DataRecordSet find(DatabaseSession db, DataRecordFinderCriteria argCriteria, Account viewer, SmartDatabaseImpl smartDatabase) throws Exception {
		return find(db, argCriteria, viewer, smartDatabase, null);
	}

	/**
	 * 対象のcabinetのtigerデータベースで検索を行いRecordIdを返す。
	 *
	 * @return 検索条件に合致するのRecordIdのリスト
	 */
	public List<Long> findRecordIdListForTiger(DatabaseSession db, SmartCabinet cabinet,
			DataRecordFinderCriteria criteria) throws Exception {
		// Any failure is logged and rethrown as an ActionErrorException; a null result list
		// becomes an empty list.
		try {
			DocumentQueryFinder f = new DocumentQueryFinder();
			f.setCabinet(cabinet).convertCriteria(criteria).find(db);
			List<Long> result = f.getResults();

			return result != null ? result : new ArrayList<Long>();
		} catch (Exception e) {
			log.error("Has error when search document list.", e);
			throw new ActionErrorException("error.message.exception", "HBK");
		}
	}

	/**
	 * sqlStart is a complete SELECT ... FROM; conditions are appended in a fixed order and each
	 * bind value is added at the moment its placeholder is appended, so binds stays aligned with
	 * the ? marks.
	 */
	private void findFromATable(DatabaseSession db, SmartDatabaseImpl database, DataRecordSetImpl result, DataRecordFinderCriteriaImpl criteria, String sqlStart,
			FormItemFinderResult filter, Comparator<DataRecord> sorter) throws SQLException {
		String updDateWhere = generateUpdDateWhere(criteria);
		String regDateWhere = generateRegDateWhere(criteria);

		ArrayList<Object> binds = new ArrayList<Object>();
		StringBuilder sqlbuf = new StringBuilder(sqlStart);
		long dbId = criteria.getDbId();

		// The constant 1=1 lets every later condition start with AND, whichever ones are present.
		sqlbuf.append(" WHERE 1=1");
		// A missing bound becomes a sentinel string; the upper bound is rounded up to a whole
		// second because the fragment compares with a strict less-than.
		if (updDateWhere != null) {
			result.createdByFinderWithoutFiltering = false;
			sqlbuf.append(" AND ");
			sqlbuf.append(updDateWhere);
			Date fromUpdDate = criteria.getFromUpdDate();
			Date toUpdDate = criteria.getToUpdDate();
			binds.add(fromUpdDate != null ? DateUtil.serializeDate(fromUpdDate) : "0002-01-01 00:00:00");
			binds.add(toUpdDate != null ? DateUtil.serializeDate(roundupMilliSeconds(toUpdDate)) : "9999-12-31 00:00:00");
		}
		if (regDateWhere != null) {
			result.createdByFinderWithoutFiltering = false;
			sqlbuf.append(" AND ");
			sqlbuf.append(regDateWhere);
			Date fromRegDate = criteria.getFromRegDate();
			Date toRegDate = criteria.getToRegDate();
			binds.add(fromRegDate != null ? DateUtil.serializeDate(fromRegDate) : "0002-01-01 00:00:00");
			binds.add(toRegDate != null ? DateUtil.serializeDate(roundupMilliSeconds(toRegDate)) : "9999-12-31 00:00:00");
		}

		// The account id lists are called without a null check, so the criteria must return an
		// empty collection rather than null; WhereinClipper appends the IN clause and its binds.
		Collection<Integer> updAccountWhere = criteria.getUpdAccountIdList();
		if (!updAccountWhere.isEmpty()) {
			result.createdByFinderWithoutFiltering = false;
			sqlbuf.append(" AND ");
			WhereinClipper.singleton.makeSQL(updAccountWhere, "UPD_ACCOUNT", sqlbuf, binds);
		}

		Collection<Integer> regAccountWhere = criteria.getRegAccountIdList();
		if (!regAccountWhere.isEmpty()) {
			result.createdByFinderWithoutFiltering = false;
			sqlbuf.append(" AND ");
			WhereinClipper.singleton.makeSQL(regAccountWhere, "REG_ACCOUNT", sqlbuf, binds);
		}

		RowProcessor rowProcessor = new DataRecordRowProcessor(database);
		// Three filter kinds are handled differently: a concrete record set becomes a RECORD_ID IN
		// clause, a negated set filters rows in Java through the row processor, and an SQL result
		// contributes its own WHERE fragment and binds.
		if (filter != null) {
			if (filter instanceof DataRecordSetImpl) {
				// if nothing matches criteria, finder just return empty list
				// without issuing SQL
				DataRecordSetImpl ffilter = (DataRecordSetImpl) filter;
				// Records from other databases are removed from the filter set itself; if none
				// remain, the method returns before querying and leaves result empty.
				Iterator<DataRecord> iter = ffilter.iterator();
				while (iter.hasNext()) {
					final DataRecord element = iter.next();
					if (element.getDbId() != dbId) {
						iter.remove();
					}
				}
				if (ffilter.isEmpty()) return;

				sqlbuf.append(" AND ");
				// The IN clause may return a wrapping row processor, which replaces the current
				// one; the criteria's record id range is then narrowed to the filter's range.
				rowProcessor = WhereinClipper.singleton.makeSQL(getRecordIdFromDataRecord.iterateInto(ffilter.iterator(),
						new LongSet()), "RECORD_ID", sqlbuf, binds, rowProcessor);
				criteria.intersectRecordIdRange(ffilter.getFirstRecordIdInRange(), ffilter.getLastRecordIdInRange());
			}
			else if (filter instanceof NegatedDataRecordSet) {
				NegatedDataRecordSet ffilter = (NegatedDataRecordSet) filter;
				FilteringRowProcessor r = new FilteringRowProcessor(rowProcessor);
				r.addSingleColumnFilter("RECORD_ID", ffilter.getRecordIdFilter());
				rowProcessor = r;
			}
			else if (filter instanceof SqlFormItemFinderResult) {
				SqlFormItemFinderResult s = (SqlFormItemFinderResult) filter;
				// A document-list-cache result supplies its cache-table fragment in parentheses,
				// but its binds come from the same getSqlWhereBinds call as other SQL results.
				if (s instanceof DLC_FinderResult) {
					sqlbuf.append(" and (");
					sqlbuf.append(((DLC_FinderResult) filter).getCacheTableInlineSqlWhere());
					sqlbuf.append(" ) ");
					binds.addAll(s.getSqlWhereBinds());
				} else {
					sqlbuf.append(" and ");
					sqlbuf.append(s.getSqlWhere());
					binds.addAll(s.getSqlWhereBinds());
				}
			}
			else {
				// Any other FormItemFinderResult type is rejected.
				throw new IllegalArgumentException("FormItemFinderResult of class " + filter.getClass()
						+ " not supported");
			}
		}

		Set<Long> recordIds = criteria.getRecordIds();
		if (recordIds != null && !recordIds.isEmpty()) {
			// Beyond 100 ids, the list is replaced by a min..max range and the rows are trimmed
			// after the query; for example ids {5, 40, ..., 9000} become RECORD_ID 5 to 9000, and
			// retainAll then drops the ids in between.
			if (recordIds.size() > 100) {
				// RecordId指定が100を超える場合は範囲指定へ変更
				criteria.intersectRecordIdRange(Collections.min(recordIds), Collections.max(recordIds));
			} else {
				result.createdByFinderWithoutFiltering = false;
				// Up to 100 ids are written as an IN clause by the two-argument makeSQL, which
				// adds nothing to binds.
				sqlbuf.append(" AND " + WhereinClipper.singleton.makeSQL(recordIds, "RECORD_ID"));
			}
		}

		// The range bounds may already have been narrowed by the filter or by the id count above.
		Long first = criteria.getFirstRecordIdInRange();
		if (first != null) {
			result.createdByFinderWithoutFiltering = false;
			sqlbuf.append(" AND RECORD_ID >= ? ");
			binds.add(first);
		}

		Long last = criteria.getLastRecordIdInRange();
		if (last != null) {
			result.createdByFinderWithoutFiltering = false;
			sqlbuf.append(" AND RECORD_ID <= ? ");
			binds.add(last);
		}

		// For deleted records the whole query becomes subquery a joined to the deletion table b to
		// obtain DEL_DATE and DEL_ACCOUNT; deletion filters go into the ON clause, and their binds
		// come after the inner query's binds, which matches their position in the SQL.
		boolean isDelFlag1 = criteria.getDelFlag() == DelFlag.DELETED;
		if (isDelFlag1) {
			sqlbuf.append(" AND DEL_FLAG=1");
			StringBuilder sqlbuf2 = new StringBuilder("SELECT a.*,b.DEL_DATE,b.DEL_ACCOUNT FROM (");
			sqlbuf2.append(sqlbuf);
			sqlbuf2.append(") a JOIN ");
			sqlbuf2.append(database.getDelTableName());
			sqlbuf2.append(" b ON a.RECORD_ID = b.RECORD_ID ");
			String delDateWhere = generateDelDateWhere(criteria, binds);
			if (delDateWhere != null) {
				sqlbuf2.append(" AND ");
				sqlbuf2.append(delDateWhere);
			}
			Collection<Integer> delAccountWhere = criteria.getDelAccountIdList();
			if (CollectionUtils.isNotEmpty(delAccountWhere)) {
				sqlbuf2.append(" AND ");
				WhereinClipper.singleton.makeSQL(delAccountWhere, "b.DEL_ACCOUNT", sqlbuf2, binds);
			}
			sqlbuf = sqlbuf2;
		} else {
			sqlbuf.append(" AND DEL_FLAG=0");
		}
		// sortOrder false means ascending; RECORD_ID takes the a. prefix in the joined query,
		// where both a and b have that column.
		String order = criteria.getSortOrder() == false ? "ASC" : "DESC";
		String alias = isDelFlag1 ? "a." : "";
		switch (criteria.getSortField()) {
			case 10:
				// Sort field 10 orders by record id, then update date.
				sqlbuf.append(String.format(" ORDER BY %sRECORD_ID %s, UPD_DATE %s", alias, order, order));
				break;

			case 2:
				sqlbuf.append(String.format(" ORDER BY REG_DATE %s, %sRECORD_ID %s", order, alias, order));
				break;

			case 3:
				sqlbuf.append(String.format(" ORDER BY UPD_DATE %s, %sRECORD_ID %s", order, alias, order));
				break;

			// An SQL sorter rewrites the whole statement through inline, which may also add binds;
			// without one, field 1 adds no ORDER BY.
			case 1:
				if (sorter instanceof SqlDataRecordSorter) {
					sqlbuf = new StringBuilder(((SqlDataRecordSorter) sorter).inline(sqlbuf.toString(), binds));
				}
				break;

			case 9:
				// Deletion date ordering exists only in the joined query, so field 9 adds nothing
				// for live records.
				if (isDelFlag1) {
					sqlbuf.append(String.format(" ORDER BY b.DEL_DATE %s, a.RECORD_ID %s", order, order));
				}
				break;

			default:
				// do nothing
		}

		QueryRunner q = new DatabaseSessionQueryRunner(db);

		BeanCollectorHandler<DataRecord> collector = new BeanCollectorHandler<DataRecord>(result, rowProcessor, DataRecord.class);
		// A stop key is set only without a comparator, because in-memory sorting needs every row
		// before the first ones can be known.
		if (!result.hasComparator() && criteria.getCountOnlyUntil() != null) {
			collector.setStopKey(criteria.getCountOnlyUntil());
		}

		Integer fetchSize = null;
		String fetchSizeKey = "brd.documentlist.search-fetch-size";
		// If the system default cannot be read, fetchSize stays null and is passed on as is.
		try {
			fetchSize = Application.getHibikiApplication().getSystemDefault().getInteger(fetchSizeKey);
		} catch (Exception e) {
			log.warn("Has error when get default value for " + fetchSizeKey + " use default value.", e);
		}
		((DatabaseSessionQueryRunner) q).queryWithFetchSize(fetchSize, sqlbuf.toString(), collector, binds.toArray());

		// 範囲指定に変更したRecordIdで結果を絞り込む
		if (criteria.getRecordIds() != null && criteria.getRecordIds().size() > 100) {
			DataRecordSet recordIdsDataRecordSet = new DataRecordSetImpl();
			for (Long recordId : criteria.getRecordIds()) {
				recordIdsDataRecordSet.add(new DataRecordImpl(database.getId(), recordId));
			}
			result.retainAll(recordIdsDataRecordSet);
		}

		// Logs the SQL with the binds filled in only when tracing, after the query has run.
		if (log.isTraceEnabled()) log.trace(CABHelper.fillSql(sqlbuf.toString(), binds));
	}

	/**
	 * Rounds up to the next whole second unless already exact; for example 1,500 ms becomes (1 +
	 * 1) * 1000 = 2,000 ms, while 2,000 ms is returned unchanged.
	 */
	private Date roundupMilliSeconds(Date date) {
		long t = date.getTime();
		if (t % 1000 == 0)
			return date;
		else {
			t = (t / 1000 + 1) * 1000;
			return new Date(t);
		}
	}

	/**
	 * Maps a record to its record id; findFromATable uses it to collect filter ids into a LongSet
	 * for the IN clause.
	 */
	static final ObjectFilterCondition<DataRecord, Long> getRecordIdFromDataRecord =
			new ObjectFilterCondition.AbstractFilterCondition<DataRecord, Long>() {
				@Override
				public Long filter(DataRecord in) {
					return in.getRecordId();
				}
			};

	/**
	 * RowProcessor that generates DataRecord rows
	 */
	private static class DataRecordRowProcessor extends BasicRowProcessor {
		private final SmartDatabaseImpl database;

		private DataRecordRowProcessor(SmartDatabaseImpl database) {
			this.database = database;
		}

		@SuppressWarnings("unchecked")
		public <T> T toBean(ResultSet rs, Class<? extends T> type) throws SQLException {
			long recordId = rs.getLong("RECORD_ID");
			DataRecordImpl rec = new DataRecordImpl(database, recordId);
			SmartDatabaseImpl.setRecordTableValueFromResultSet(rec, rs);
			return (T) rec;
		}
	}

	/**
	 * Selects the record-table columns, including DEL_FLAG, which the DEL_FLAG condition and the
	 * row processor refer to.
	 */
	private void findFromRecordTable(DatabaseSession db, SmartDatabaseImpl database, DataRecordSetImpl result, DataRecordFinderCriteriaImpl criteria, String tableName,
			FormItemFinderResult filter, Comparator<DataRecord> sorter) throws SQLException {
		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("SELECT DB_ID, RECORD_ID,UPD_DATE,UPD_ACCOUNT,REG_DATE,REG_ACCOUNT,DEL_FLAG FROM ");
		sqlbuf.append(database.getRecordTableName());

		findFromATable(db, database, result, criteria, sqlbuf.toString(), filter, sorter);
	}

	/**
	 * Returns a fragment with two placeholders when either bound is set; the caller adds both
	 * binds, using sentinels for a missing side.
	 */
	private String generateUpdDateWhere(DataRecordFinderCriteriaImpl criteria) {
		if (criteria.getFromUpdDate() == null && criteria.getToUpdDate() == null)
			return null;
		else {
			return "(UPD_DATE>=? AND UPD_DATE<?)";
		}
	}

	private String generateRegDateWhere(DataRecordFinderCriteriaImpl criteria) {
		if (criteria.getFromRegDate() == null && criteria.getToRegDate() == null)
			return null;
		else {
			return "(REG_DATE>=? AND REG_DATE<?)";
		}
	}

	/**
	 * Unlike the update and registration variants, this adds its own two binds before returning
	 * the fragment, so it must be called at the point where the fragment is appended.
	 */
	private String generateDelDateWhere(DataRecordFinderCriteriaImpl criteria, List<Object> binds) {
		if (criteria.getFromDelDate() == null && criteria.getToDelDate() == null)
			return null;
		else {

			Date fromDelDate = criteria.getFromDelDate();
			Date toDelDate = criteria.getToDelDate();
			binds.add(fromDelDate != null ? DateUtil.serializeDate(fromDelDate) : "0002-01-01 00:00:00");
			binds.add(toDelDate != null ? DateUtil.serializeDate(roundupMilliSeconds(toDelDate)) : "9999-12-31 00:00:00");

			return "(b.DEL_DATE>=? AND b.DEL_DATE<?)";
		}
	}

	/**
	 * The doc table SELECT writes the database id as a numeric literal aliased DB_ID, then shares
	 * the same condition building as the record table.
	 */
	private DataRecordSet findFromDocTable(DatabaseSession db, SmartDatabaseImpl database, DataRecordSetImpl result, DataRecordFinderCriteriaImpl criteria,
			FormItemFinderResult filter, Comparator<DataRecord> sorter, String docTableName) throws SQLException {
		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("SELECT ");
		sqlbuf.append(database.getId());
		sqlbuf.append(" AS DB_ID, RECORD_ID,UPD_DATE,UPD_ACCOUNT,REG_DATE,REG_ACCOUNT FROM ");
		sqlbuf.append(docTableName);

		findFromATable(db, database, result, criteria, sqlbuf.toString(), filter, sorter);

		return result;
	}

	/**
	 * 対象のcabinetで検索条件に合致するデータレコード群における、recordIdのリストを取得します。
	 *
	 * @return 検索条件に合致するデータレコードのrecordIdのリスト
	 */
	public List<Long> findRecordIds(DatabaseSession db, SmartCabinet cabinet,
			DataRecordFinderCriteriaImpl criteria, Account viewer) throws Exception {
		// Like find, the tiger path returns the DocumentQueryFinder results as is, with no null
		// check; otherwise a full find runs and its records are mapped to ids in the set's
		// iteration order.
		long beginTime = 0;
		if (log.isTraceEnabled()) beginTime = System.currentTimeMillis();
		try {
			SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();
			boolean enableTigerSearch = DocSearchUtils.isEnableTigerSearch();
			if (enableTigerSearch && !criteria.isNoTiger()) {
				if (log.isTraceEnabled()) log.trace("Find documents with tiger search.");
				DocumentQueryFinder f = new DocumentQueryFinder();
				DocumentQueryFinder result = f.setCabinet(cabinet).convertCriteria(criteria).find(db);
				return result.getResults();
			}
			DataRecordSet dataSet = find(db, criteria, viewer, database, null);
			return Lists.newArrayList(Iterables.transform(dataSet, new Function<DataRecord, Long>() {
				@Override
				public Long apply(DataRecord input) {
					return input.getRecordId();
				}
			}));
		}
		finally {
			if (log.isTraceEnabled()) log.trace("#findRecordIds() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
		}
	}
}
