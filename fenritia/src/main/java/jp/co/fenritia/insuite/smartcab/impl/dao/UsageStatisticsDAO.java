/*
 * Computes per-cabinet usage statistics, covering record creations, updates, deletions and views,
 * by grouping date columns in SQL, and keeps a per-day summary table, tbl_cab_usage_stats. The
 * period-string methods return grouped rows of [bucket, count] directly. The range overloads count
 * per day over a range, clear that type's summary rows for the range, and then insert one row per
 * day that has a nonzero count. The shared instance fixes at construction whether the database is
 * MySQL, which picks the truncation function used for view grouping. Most summary-table helpers
 * log SQL errors and return -1, null, 0 or an empty map instead of throwing.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.CollectionMemberFilterCondition;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsageStatisticsDAO {
	
	/**
	 * The constructor is private, so this is the only instance, and the database product check
	 * below runs once, at class load.
	 */
	public static final UsageStatisticsDAO singleton = new UsageStatisticsDAO();

	private static final Log log = LogFactory.getLog(UsageStatisticsDAO.class);
	
	/**
	 * This flag selects MySQL's truncate(x, 0) or the trunc(x) form when grouping view dates.
	 */
	private boolean isMysql;
	
	private UsageStatisticsDAO () {
		try {
			this.isMysql = DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
		} catch (Exception e) {
			log.error("failed to check for MySQL DB", e);
			this.isMysql = false;
		}
	}
	
	/**
	 * A six-character period delegates to the daily query. Four characters give monthly buckets,
	 * the first 7 characters of reg_date within that prefix. An empty period gives yearly buckets
	 * over the whole "_r" table. The range overloads read the text date as year at positions 0-3,
	 * month at 5-6 and day at 8-9, so a 7-character prefix is year plus month.
	 */
	public List<Object[]> getCabinetStats_Create(QueryRunner q, String tablename, String period) throws SQLException {
		
		if (period == null) period = "";
		if (period.length() == 6) {
			return getDailyCabinetStats_Create(q, tablename, period);
		}
		
		int len = 4;
		int normalLen = 0;
		
		if (period.length() == 4) {
			len = 7;
			normalLen = 4;
		}
		
		// Only an empty period skips the LIKE filter entirely.
		if (period.length() == 0) {
			
			return (List) q.query(
					"select substr(reg_date, 1, " + len + ") , count(*) from " + tablename + "_r " +
					"group by substr(reg_date, 1, " + len + ") " +
					"order by 1 "
					, new ArrayListHandler()
					);
		}else {
			
			// For lengths other than 0, 4 and 6, normalLen stays 0, so the prefix is empty and the
			// pattern becomes "%", which matches every row; the result is still grouped by year.
			period = DateUtil.normalizeStartDateString(period).substring(0,normalLen);
			period = period + "%";
			
			return (List) q.query(
					"select substr(reg_date, 1, " + len + ") , count(*) from " + tablename + "_r where reg_date like ? " +
					"group by substr(reg_date, 1, " + len + ") " +
					"order by 1 "
					, new ArrayListHandler(),
					new Object[] {period}
					);
		}
	}

	/**
	 * This always groups by the first 10 characters, giving one row per day. A four-character
	 * period filters on the first 4 characters of the normalized start string, a six-character
	 * period on the first 7, and any other length, including empty, covers the whole table.
	 */
	public List<Object[]> getDailyCabinetStats_Create(QueryRunner q, String tablename, String period) throws SQLException {
		
		if (period == null) period = "";
		
		int normalLen = 0;
		
		if (period.length() == 4) {
			normalLen = 4;
		}
		if (period.length() == 6) {
			normalLen = 7;
		}
		
		if (normalLen == 0) {
			
			return (List) q.query(
					"select substr(reg_date, 1, 10) , count(*) from " + tablename + "_r " +
					"group by substr(reg_date, 1, 10) " +
					"order by 1 "
					, new ArrayListHandler()
					);
		}else {
			
			period = DateUtil.normalizeStartDateString(period).substring(0,normalLen);
			period = period + "%";
			
			return (List) q.query(
					"select substr(reg_date, 1, 10) , count(*) from " + tablename + "_r where reg_date like ? " +
					"group by substr(reg_date, 1, 10) " +
					"order by 1 "
					, new ArrayListHandler(),
					new Object[] {period}
					);
		}
	}
	
	/**
	 * normalizedFromTo must hold exactly two bound values, the inclusive start and end of
	 * reg_date. from and to are the integer day keys of the same range, used for the summary rows.
	 * This queries the record table name as given, without the "_r" suffix.
	 */
	public int getCabinetStats_Create(QueryRunner q, String[] normalizedFromTo, SmartDatabaseImpl db, Integer from, Integer to) throws SQLException {
		
		List<Object[]> daily = (List) q.query(
				"select substr(reg_date, 1, 10) , count(*) from " + db.getRecordTableName() + " where reg_date between ? and ? " +
				"group by substr(reg_date, 1, 10)  "
				, new ArrayListHandler()
				, (Object[]) normalizedFromTo
				);
		
		// The clear runs after the count and before the inserts. Days in the range that now count
		// zero get no row, because updateUsageInfo skips zero values, so stale rows disappear.
		clearUsageInfo(db.getId_(), SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_INSERTS, from, to);
		
		int total = 0;
		for (Object[] element : daily) {
			String date = (String) element[0];
			// This turns the text form yyyy-mm-dd into the integer yyyymmdd used as stat_date.
			Integer d = new Integer(date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10));
			Number amount = (Number) element[1];
			// The total is an int summed from intValue of each day's count, and it is returned to
			// the caller.
			total += amount.intValue();
			updateUsageInfo(db.getId_(), d, SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_INSERTS, amount);
		}
		return total;
	}
	
	/**
	 * Deletions are rows of the "_r" table with del_flag = 1, bucketed by upd_date. Unlike the
	 * create path, the four-character period is used raw rather than normalized. Any length other
	 * than 4 or 6, including a non-empty one, ignores the period and groups all deleted rows by
	 * year.
	 */
	public List<Object[]> getCabinetStats_Delete(QueryRunner q, String tablename, String period) throws SQLException {
		
		if (period == null) period = "";
		int l = period.length();
		
		if (l == 6) {
			return getDailyCabinetStats_Delete(q, tablename, period);
		}
		
		if (l == 4) {
			period = period + "%";
			return (List) q.query("select substr(upd_date, 1, 7) , count(*) from " + tablename + "_r " +
					"where upd_date like ? and del_flag = 1 group by substr(upd_date, 1, 7) " +
					"order by 1 "
					, new ArrayListHandler()
					, new Object[] { period }
					);
		}
		
		return (List) q.query("select substr(upd_date, 1, 4) , count(*) from " + tablename + "_r where del_flag = 1 " +
				"group by substr(upd_date, 1, 4) " +
				"order by 1 "
				, new ArrayListHandler()
				);
	}
	
	/**
	 * This matches getDailyCabinetStats_Create, but it counts only rows with del_flag = 1, by
	 * upd_date.
	 */
	public List<Object[]> getDailyCabinetStats_Delete(QueryRunner q, String tablename, String period) throws SQLException {
		
		if (period == null) period = "";
		
		int normalLen = 0;
		
		if (period.length() == 4) {
			normalLen = 4;
		}
		if (period.length() == 6) {
			normalLen = 7;
		}
		
		if (normalLen == 0) {
			
			return (List) q.query(
					"select substr(upd_date, 1, 10) , count(*) from " + tablename + "_r " + "where del_flag = 1 " + 
					"group by substr(upd_date, 1, 10) " +
					"order by 1 "
					, new ArrayListHandler()
					);
		}else {
			
			period = DateUtil.normalizeStartDateString(period).substring(0,normalLen);
			period = period + "%";
			
			return (List) q.query(
					"select substr(upd_date, 1, 10) , count(*) from " + tablename + "_r where upd_date like ? and del_flag = 1 " +
					"group by substr(upd_date, 1, 10) " +
					"order by 1 "
					, new ArrayListHandler(),
					new Object[] {period}
					);
		}
	}
	
	/**
	 * This counts by del_date in the delete table rather than by del_flag, then clears and
	 * rewrites the RECORD_DELETES rows exactly as the create range overload does.
	 */
	public int getCabinetStats_Delete(QueryRunner q, String[] normalizedFromTo, SmartDatabaseImpl db, Integer from, Integer to) throws SQLException {
		
		List<Object[]> daily = (List) q.query(
				"select substr(del_date, 1, 10) , count(*) from " + db.getDelTableName() + " where del_date between ? and ? " +
				"group by substr(del_date, 1, 10) "
				, new ArrayListHandler()
				, (Object[]) normalizedFromTo
				);
		
		clearUsageInfo(db.getId_(), SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_DELETES, from, to);
		
		int total = 0;
		for (Object[] element : daily) {
			String date = (String) element[0];
			Integer d = new Integer(date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10));
			Number amount = (Number) element[1];
			total += amount.intValue();
			updateUsageInfo(db.getId_(), d, SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_DELETES, amount);
		}
		return total;
	}
	
	/**
	 * view_date is numeric in yyyymmdd form, so integer division picks the bucket. For example,
	 * 12345678 / 10000 truncates to 1234 for a year bucket, and / 100 gives 123456 for a month
	 * bucket. Padding the period to 8 digits with 0s and 9s gives an inclusive range: an empty
	 * period spans 00000000 to 99999999, and a four-digit period spans that year's 0000 to 9999.
	 */
	public List<Object[]> getCabinetStats_View(QueryRunner q, long databaseId, String period) throws SQLException {
		
		if (period == null) period = "";
		
		String groupby = this.isMysql ? "truncate(view_date/10000, 0)" : "trunc(view_date/10000)";
		String from = StringUtils.rightPad(period, 8, '0');
		String to = StringUtils.rightPad(period, 8, '9');
		
		if (period.length() == 4) {
			groupby = this.isMysql ? "truncate(view_date/100, 0)" : "trunc(view_date/100)";
		}
		
		if (period.length() == 6) {
			groupby = "view_date";
		}
		
		// The bucket from trunc or truncate comes back as a database numeric type, so it is
		// normalised to Integer for callers.
		return convertFirstElementToInteger.map((Collection) q.query(
				"select " + groupby + ", sum(view_count) from tbl_cab_view_stats "
				+ " where db_id = ? and view_date between ? and ? "
				+ " group by " + groupby + " order by 1 "
				, new ArrayListHandler()
				, new Object[] {databaseId, from, to}
				));
	}
	
	/**
	 * The rows are always grouped per view_date. The period only narrows the padded range, so for
	 * an empty period every day is returned.
	 */
	public List<Object[]> getDailyCabinetStats_View(QueryRunner q, long databaseId, String period) throws SQLException {
		
		if (period == null) period = "";
		
		String from = StringUtils.rightPad(period, 8, '0');
		String to = StringUtils.rightPad(period, 8, '9');
		
		return convertFirstElementToInteger.map((Collection) q.query(
				"select view_date, sum(view_count) from tbl_cab_view_stats "
				+ " where db_id = ? and view_date between ? and ? "
				+ "group by view_date "
				+ " order by 1 "
				, new ArrayListHandler()
				, new Object[] {databaseId, from, to}
				));
	}
	
	/**
	 * This mutates the row array in place and returns the same array.
	 */
	private static final ObjectFilterCondition<Object[],Object[]> convertFirstElementToInteger = new ObjectFilterCondition.AbstractFilterCondition<Object[],Object[]>() {
		
		@Override
		public Object[] filter(Object[] in) {
			in[0] = ((Number) in[0]).intValue();
			return in;
		}
	};
	
	/**
	 * This is the long counterpart, used for db_id so that the ids compare with Long values.
	 */
	private static final ObjectFilterCondition<Object[],Object[]> convertFirstElementToLong = new ObjectFilterCondition.AbstractFilterCondition<Object[],Object[]>() {
		
		@Override
		public Object[] filter(Object[] in) {
			in[0] = ((Number) in[0]).longValue();
			return in;
		}
	};
	
	/**
	 * A null id collection means all cabinets, giving one [db_id, total views] row each. An empty
	 * collection returns an empty list without querying. Otherwise all cabinets are queried, and
	 * only rows whose db_id, taken by lookAtFirstArrayElement, is in databaseIds are kept. The
	 * values in databaseIds must be Long to match the converted ids.
	 */
	public List<Object[]> getCabinetStats_View(QueryRunner q, java.util.Collection<Long> databaseIds, String from, String to) throws SQLException {
		
		if (databaseIds == null) {
			return convertFirstElementToLong.map((Collection) q.query("select db_id, sum(view_count) from tbl_cab_view_stats " +
					"where view_date between ? and ? " +
					"group by db_id" ,
					new ArrayListHandler(),
					new Object[] {from, to}
					));
		}else if (databaseIds.isEmpty()) {
			return new ArrayList<Object[]>();
		}else {
			return new CollectionMemberFilterCondition(databaseIds).grep(getCabinetStats_View(q, null, from, to), lookAtFirstArrayElement);
		}
	}
	
	/**
	 * This extracts the db_id column as the key for membership filtering.
	 */
	private static final ObjectFilterCondition<Object[],Object> lookAtFirstArrayElement = new ObjectFilterCondition.AbstractFilterCondition<Object[],Object>() {

		@Override
		public Object filter(Object[] in) {
			return in[0];
		}
	};
	

	/**
	 * An update counts each distinct record_id and upd_date pair, excluding rows whose upd_date
	 * equals reg_date, so unedited inserts are not counted. The period handling matches
	 * getCabinetStats_Create, but the table name is used without the "_r" suffix.
	 */
	public List<Object[]> getCabinetStats_Update(QueryRunner q, String tablename, String period) throws SQLException {
		if (period == null) period = "";
		if (period.length() == 6) {
			return getDailyCabinetStats_Update(q, tablename, period);
		}
		int len = 4;
		int normalLen = 0;
		if (period.length() == 4) {
			len = 7;
			normalLen = 4;
		}
		if (period.length() == 0) {
			return (List) q.query(
					"select substr(upd_date, 1, " + len + ") , count(distinct concat(record_id,upd_date)) from " + tablename + " "
					+ "where upd_date != reg_date "
					+ "group by substr(upd_date, 1, " + len + ") "
					+ "order by 1 "
					, new ArrayListHandler()
					);
		}else {
			period = DateUtil.normalizeStartDateString(period).substring(0,normalLen);
			period = period + "%";
			return (List) q.query(
					"select substr(upd_date, 1, " + len + ") , count(distinct concat(record_id,upd_date)) from " + tablename + " "
					+ "where upd_date != reg_date "
					+ "and upd_date like ? "
					+ "group by substr(upd_date, 1, " + len + ") "
					+ "order by 1 "
					, new ArrayListHandler()
					, new Object[] {period}
					);
		}
	}

	/**
	 * This is the daily form of the update count, using the same period-length rules as
	 * getDailyCabinetStats_Create.
	 */
	public List<Object[]> getDailyCabinetStats_Update(QueryRunner q, String tablename, String period) throws SQLException {
		
		if (period == null) period = "";
		
		int normalLen = 0;
		
		if (period.length() == 4) {
			normalLen = 4;
		}
		if (period.length() == 6) {
			normalLen = 7;
		}
		
		if (normalLen == 0) {
			
			return (List) q.query(
					"select substr(upd_date, 1, 10) , count(distinct concat(record_id,upd_date)) from " + tablename + " "
					+ "where upd_date != reg_date "
					+ "group by substr(upd_date, 1, 10) "
					+ "order by 1 "
					, new ArrayListHandler()
					);
		}else {
			
			period = DateUtil.normalizeStartDateString(period).substring(0,normalLen);
			period = period + "%";
			
			return (List) q.query(
					"select substr(upd_date, 1, 10) , count(distinct concat(record_id,upd_date)) from " + tablename + " "
					+ "where upd_date != reg_date "
					+ "and upd_date like ? "
					+ "group by substr(upd_date, 1, 10) "
					+ "order by 1 "
					, new ArrayListHandler()
					, new Object[] {period}
					);
		}
	}
	
	/**
	 * This bounds upd_date by the two bound values, then clears and rewrites the RECORD_UPDATES
	 * summary rows for from..to, as the other range overloads do.
	 */
	public int getCabinetStats_Update(QueryRunner q, String[] normalizedFromTo, SmartDatabaseImpl db, Integer from, Integer to) throws SQLException {
		
		List<Object[]> daily = (List) q.query(
				"select substr(upd_date, 1, 10) , count(distinct concat(record_id,upd_date)) from " + db.getTableName() + " "
				+ "where upd_date between ? and ? and upd_date != reg_date "
				+ "group by substr(upd_date, 1, 10) "
				, new ArrayListHandler()
				, (Object[]) normalizedFromTo
				);
		
		clearUsageInfo(db.getId_(), SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_UPDATES, from, to);
		
		int total = 0;
		for (Object[] element : daily) {
			String date = (String) element[0];
			Integer d = new Integer(date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10));
			Number amount = (Number) element[1];
			total += amount.intValue();
			updateUsageInfo(db.getId_(), d, SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_UPDATES, amount);
		}
		return total;
	}
	
	/**
	 * This rebuilds all view summary rows for every cabinet and date. The delete must come first,
	 * because updateUsageInfo-style rows are plain inserts and would otherwise duplicate. Only
	 * view rows with record_id > 0 are summed, per cabinet and per view_date.
	 */
	public void rollupCabinetViewStats() {
		
		try {
			
			QueryRunner q = new DatabaseSessionQueryRunner();
			
			q.update("delete from tbl_cab_usage_stats where stat_type=? ", SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_VIEWS);
			
			q.update("insert into tbl_cab_usage_stats "
					+ "(db_id, stat_type, stat_date, value) "
					+ "select db_id, " + SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_VIEWS + ", view_date, sum(view_count) from tbl_cab_view_stats " +
					" where record_id > 0 " +
					"group by db_id, view_date");
		} catch (Exception e) {
			// Failures are only logged; the method has no return value to report them.
			log.error("failed to roll up cabinet view stats", e);
		}
	}
	
	/**
	 * This returns the stored value for one cabinet, day and type. It returns -1 both when no row
	 * exists and when the query fails, so callers cannot tell those cases apart.
	 */
	public long getUsageInfo(Long dbId, Integer today, Integer type) {
		try {
			Long result = (Long) new DatabaseSessionQueryRunner().query(
					"select value from tbl_cab_usage_stats where stat_date = ? and stat_type = ? and db_id = ?"
					, ImprovedScalarHandler.longHandler
					, new Object[] { today, type, dbId });
			if (result == null) return -1L;
			return result.longValue();
		}catch (Exception e) {
			log.error("failed to get usage info " + today + "/" + type + "/" + dbId, e);
			return -1L;
		}
	}
	
	/**
	 * The rows are sorted by stat_date descending, so the newest day comes first. This returns
	 * null on failure.
	 */
	@Deprecated
	public Long getUsageInfo(Long dbId, Integer type) {
		
		try {
			
			Long result = (Long) new DatabaseSessionQueryRunner().query(
					"select value from tbl_cab_usage_stats where stat_type = ? and db_id = ? "
					+ "order by stat_date desc"
					, ImprovedScalarHandler.longHandler
					, new Object[] { type, dbId });
			
			return result;
			
		}catch (Exception e) {
			log.error("failed to get recent usage info " + type + "/" + dbId, e);
			return null;
		}
	}
	
	/**
	 * 指定された期間の sdb のある type の values を総計する
	 */
	public Map<Long, Number[]> getUsageInfoSums(Collection<Long> dbIds, Integer from, Integer to) {
		
		// Only stat types 3 to 10 are read. Rows for cabinets outside dbIds are dropped in memory
		// rather than in SQL, and dbIds must not be null, because its size sizes the map.
		try {
			
			List<Object[]> data = (List) new DatabaseSessionQueryRunner().query(
					"select db_id, stat_type, sum(value), max(stat_date) from tbl_cab_usage_stats "
					+ "where stat_date between ? and ? and stat_type > 2 and stat_type < 11 "
					+ "group by db_id, stat_type"
					, new ArrayListHandler(),
					new Object[] { from, to }
					);
			
			Map<Long, Number[]> result = new HashMap<Long, Number[]>(dbIds.size());
			
			for (Object[] element : data) {
				
				Long dbId = ((Number) element[0]).longValue();
				
				if (!dbIds.contains(dbId)) continue;
				
				Number stat_type = (Number) element[1];
				
				Number[] r = result.get(dbId);
				if (r == null) {
					// Per cabinet, slot statType holds the summed value and slot statType + 4
					// holds the latest stat_date. For example, type 3 fills slots 3 and 7. Slots
					// with no data stay null.
					r = new Number[12];
					result.put(dbId, r);
				}
				
				int statType = stat_type.intValue();
				r[statType] = (Number) element[2];
				r[statType + 4] = (Number) element[3];
			}
			
			return result;
			
		}catch (Exception e) {
			log.error("failed to get usage info sums ", e);
			return new HashMap<Long, Number[]>();
		}
	}
	
	/**
	 * This deletes one day's rows of up to three types across every cabinet. The log message names
	 * only the first type.
	 */
	public void clearAllDatabaseUsageInfo(Integer today, Integer type, Integer type2, Integer type3) {
		
		try {
			new DatabaseSessionQueryRunner().update(
					"delete from tbl_cab_usage_stats where "
					+ "(stat_type=? or stat_type=? or stat_type=?) "
					+ "and stat_date = ?"
					, new Object[] { type, type2, type3, today });
		}catch (Exception e) {
			log.error("failed to clear out all Database usage info " + today + "/" + type, e);
		}
	}
	
	/**
	 * The bounds are inclusive. Failures are logged and ignored, so a following insert can
	 * duplicate existing rows.
	 */
	public void clearUsageInfo(Long dbId, Integer type, Integer from, Integer to) {
		
		try {
			new DatabaseSessionQueryRunner().update(
					"delete from tbl_cab_usage_stats where "
					+ "stat_type=? "
					+ "and  db_id = ? and stat_date between ? and ? "
					, new Object[] { type, dbId, from, to });
		}catch (Exception e) {
			log.error("failed to clear out usage info of type " + type + " from " + from + " to " + to, e);
		}
	}
	
	/**
	 * The insert runs even when the delete fails. A null or zero value leaves the day's row
	 * deleted and returns 0.
	 */
	public long clearAndUpdateUsageInfo(Long dbId, Integer today, Integer type, Number value) {
		
		try {
			new DatabaseSessionQueryRunner().update(
					"delete from tbl_cab_usage_stats "
					+ "where stat_date = ? and stat_type = ? and db_id = ?"
					, new Object[] { today, type, dbId });
			
		}catch (Exception e) {
			log.error("failed to update usage info " + today + "/" + type + "/" + dbId, e);
		}
		return updateUsageInfo(dbId, today, type, value);
	}
	
	/**
	 * A null or zero value stores nothing and returns 0. The value is inserted as a new row, with
	 * no upsert, so callers that may already have a row for the key clear it first. The value is
	 * returned even when the insert fails.
	 */
	public long updateUsageInfo(Long dbId, Integer today, Integer type, Number value) {
		
		if (value == null || value.longValue() == 0) return 0;
		
		try {
			new DatabaseSessionQueryRunner().update(
					"insert into tbl_cab_usage_stats "
					+ "(stat_date, stat_type, db_id, value) values(?,?,?,?)"
					, new Object[] { today, type, dbId, value });
		}catch (Exception e) {
			log.error("failed to update usage info " + today + "/" + type + "/" + dbId, e);
		}
		return value.longValue();
	}
	
	/**
	 * This returns null on an SQLException, not an empty map.
	 */
	public Map<Long, Long> getUsageInfoRecent(List<Long> dbIds, Integer type) {
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			// large id lists are filtered in memory instead of in the SQL
			if (dbIds.size() > 1000) {
				return getUsageInfoRecent(q, dbIds, type, false);
			} else {
				return getUsageInfoRecent(q, dbIds, type, true);
			}
		} catch (SQLException e) {
			log.error(String.format("failed to get recent usage info type=%d, dbid=[%s]", type, StringUtils.join(dbIds.toArray())), e);
			return null;
		}
	}
	
	/**
	 * The subquery finds each cabinet's latest stat_date for the type, and the join returns the
	 * value stored on that date. useWhereInClipper chooses between filtering ids in SQL and
	 * filtering them in the result handler.
	 */
	private Map<Long, Long> getUsageInfoRecent(DatabaseSessionQueryRunner q, List<Long> dbIds, Integer type, boolean useWhereInClipper) throws SQLException {
		List<Object> binds = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT A.DB_ID, VALUE FROM TBL_CAB_USAGE_STATS A JOIN ");
		sql.append("(SELECT MAX(STAT_DATE) STAT_DATE, STAT_TYPE, DB_ID FROM TBL_CAB_USAGE_STATS WHERE STAT_TYPE=?");
		binds.add(type);
		if (useWhereInClipper) {
			sql.append(" AND ");
			// WhereinClipper appends the DB_ID condition to sql and adds its bind values to binds
			// after the type, so the parameter order matches the placeholders.
			WhereinClipper.singleton.makeSQL(dbIds, "DB_ID", sql, binds);
		}
		sql.append(" GROUP BY STAT_TYPE, DB_ID) B");
		sql.append(" ON A.STAT_DATE=B.STAT_DATE");
		sql.append(" AND A.STAT_TYPE=B.STAT_TYPE");
		sql.append(" AND A.DB_ID=B.DB_ID");
		return q.query(sql.toString(), new ResultSetHandler<Map<Long, Long>>() {
			@Override
			public Map<Long, Long> handle(ResultSet rs) throws SQLException {
				Map<Long, Long> result = new HashMap<Long, Long>();
				while (rs.next()) {
					final long dbId = rs.getLong("DB_ID");
					// The in-memory membership check is needed only when the SQL has no id
					// condition.
					if (!useWhereInClipper && !dbIds.contains(dbId)) {
						continue;
					}
					// If several rows share a cabinet's latest date, the last row read wins. A SQL
					// NULL value is read as 0 by getLong.
					result.put(dbId, rs.getLong("VALUE"));
				}
				return result;
			}
		}, binds.toArray());
	}
}
