/*
 * Static helpers for optimistic-lock checks and map-driven SQL. They compare stored update
 * timestamps and turn column-to-value maps into SELECT MAX, UPDATE and DELETE statements run
 * through commons-dbutils QueryRunner. Table and column names are concatenated into the SQL text,
 * while values are bound as "?" parameters. Each value goes into the vals array in the same order
 * its clause is appended. update also stamps UPD_ACCOUNT and UPD_DATE from the current request's
 * account. Every SQLException is rethrown to the caller.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.hibernate.Session;
import org.seasar.framework.util.StringUtil;

/**
 * {@link ToolDAO}.
 *
 */
public class ToolDAO {

	/**
	 * @param originDate
	 * @param currDate
	 * @return
	 */
	public static boolean isOtherUserUpdate(String originDate, String currDate) {

		// Both empty counts as unchanged, and exactly one empty counts as changed. Otherwise the
		// strings are compared exactly, so any textual difference is treated as another user's
		// update.
		if(StringUtil.isEmpty(originDate) && StringUtil.isEmpty(currDate)) {
			// データ無い場合
			return false;

		}else if(StringUtil.isEmpty(originDate) || StringUtil.isEmpty(currDate)) {
			// 片方のみデータ有る場合
			return true;

		}else {
			return !originDate.equals(currDate);
		}
	}

	/**
	 * @param session
	 * @param tableName
	 * @param where
	 * @return
	 * @throws SQLException
	 */
	public static String getMaxUpdDate(Session session, String tableName, Map<String, Object> where) throws SQLException {
		StringBuilder sql = new StringBuilder();
		// One bound value per map entry, filled in the same order the column clauses are appended.
		Object[] vals = new Object[where.size()];
		int idx = 0;

		// sql作成
		sql.append("SELECT MAX(UPD_DATE) UPD_DATE FROM ");
		sql.append(tableName);
		sql.append(" WHERE ");

		Iterator iter = where.entrySet().iterator();

		while (iter.hasNext()) {
			// " AND " goes between conditions; for example, {MID=5, VALID_FLAG=1} gives "MID=? AND
			// VALID_FLAG=? " with vals [5, 1], in the map's iteration order.
			if (idx != 0) {
				sql.append(" AND ");
			}

			Entry entry = (Entry) iter.next();
			String colName = entry.getKey().toString();
			vals[idx] = entry.getValue();

			sql.append(colName);
			sql.append("=? ");

			idx++;
		}

		List<Object[]> rows = null;

		try {
			QueryRunner q = new QueryRunner();
			// Runs on the Hibernate session's JDBC connection, so it reads within that session's
			// transaction; ArrayListHandler turns each row into an Object[].
			rows = (List<Object[]>) q.query(session.connection(),
					sql.toString(), (ResultSetHandler) new ArrayListHandler(),
					vals);
		} catch (SQLException e) {
			throw e;
		}

		// MAX over no matching rows yields one row with a null column, which becomes "" here, the
		// same as a missing row; isOtherUserUpdate treats "" as no data.
		if(rows == null || rows.size()==0 || rows.get(0)==null || rows.get(0)[0]==null) {
			return "";
		}

		return rows.get(0)[0].toString();
	}
	/**
	 * プロパティのList(Map型)とKEYの条件でUPDATE文を生成する。
	 *
	 * @param connection	トランザクションコネクション
	 * @param tblName		更新対象テーブル
	 * @param updObj		更新対象データのMapインスタンス
	 * @param keyObj		キーのデータMapインスタンス
	 * @return				指定で修正した行数
	 * @throws SQLException SQLExceptionが発生します。
	 */
	public static int update(
			Connection connection,
			String tblName,
			Map<String, Object> updObj,
			Map<String, Object> keyObj) throws SQLException {

		StringBuffer sql = new StringBuffer();
		// Sized for all update values, all key values and the two audit columns, filled in SQL
		// order: SET values, UPD_ACCOUNT, UPD_DATE, then WHERE values.
		Object[] vals = new Object[keyObj.size() + updObj.size() + 2];
		int idx = 0;

		// sql作成
		sql.append("UPDATE ");
		sql.append(tblName);
		sql.append(" SET ");

		Iterator iter = updObj.entrySet().iterator();

		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			String colName = entry.getKey().toString();
			vals[idx] = entry.getValue();

			sql.append(colName);
			// The trailing comma on each SET entry is absorbed by the fixed UPD_ACCOUNT clause
			// that follows, so an empty updObj still gives "SET UPD_ACCOUNT=?, UPD_DATE=? ".
			sql.append("=?,");

			idx++;
		}

		sql.append("UPD_ACCOUNT=?, ");
		sql.append("UPD_DATE=? ");

		// The updater comes from the current request, so this method needs a request context that
		// holds an account.
		Account upder = SessionValidator.getRequestAccount();
		vals[idx] = upder.getId();
		// These land right after the SET values; with two update columns, for example, they fill
		// vals[2] and vals[3].
		vals[idx + 1] = DateUtil.serializeDate();

		idx += 2;

		// WHERE句
		sql.append("WHERE ");

		iter = keyObj.entrySet().iterator();
		// A separate counter is needed because idx already starts past the SET and audit values
		// and cannot mark the first WHERE condition.
		int whereIdx = 0;

		while (iter.hasNext()) {
			if (whereIdx != 0) {
				sql.append(" AND ");
			}

			Entry entry = (Entry) iter.next();
			String colName = entry.getKey().toString();
			vals[idx] = entry.getValue();

			sql.append(colName);
			sql.append("=? ");

			idx++;
			whereIdx++;
		}

		try {
			QueryRunner q = new QueryRunner();
			// Runs on the caller's connection, so committing or rolling back is left to the
			// caller; the result is the JDBC affected-row count.
			int upd_cnt = q.update(connection, sql.toString(), vals);
			return upd_cnt;
		} catch (SQLException e) {

			throw e;
		}
	}
	/**
	 * KEYの条件でDELETE文を生成する。
	 *
	 * @param connection	トランザクションコネクション
	 * @param tblName		削除対象テーブル
	 * @param keyObj		削除データ条件のMapインスタンス
	 * @return				指定で削除した行数
	 * @throws SQLException SQLExceptionが発生します。
	 */
	public static int delete(
			Connection connection,
			String tblName,
			Map<String, Object> keyObj) throws SQLException {

		StringBuffer sql = new StringBuffer();
		// Builds the WHERE clause the same way as getMaxUpdDate, with one bound value per key
		// entry.
		Object[] vals = new Object[keyObj.size()];
		int idx = 0;

		// sql作成
		sql.append("DELETE FROM ");
		sql.append(tblName);
		sql.append(" WHERE ");

		Iterator iter = keyObj.entrySet().iterator();

		while (iter.hasNext()) {
			if (idx != 0) {
				sql.append(" AND ");
			}

			Entry entry = (Entry) iter.next();
			String colName = entry.getKey().toString();
			vals[idx] = entry.getValue();

			sql.append(colName);
			sql.append("=? ");

			idx++;
		}

	try {
			QueryRunner q = new QueryRunner();
			// Returns the number of deleted rows; 0 means no row matched the keys.
			int upd_cnt = q.update(connection, sql.toString(), vals);
			return upd_cnt;
		} catch (SQLException e) {

			throw e;
		}
	}

}
