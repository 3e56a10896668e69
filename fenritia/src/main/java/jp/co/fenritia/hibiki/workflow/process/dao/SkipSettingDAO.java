/*
 * Stores skip records for workflow process instances in TBL_WF_SKIP: getTableDefinition describes
 * the columns and the index, add inserts one row, get reads the live row for a process and skip
 * type, and clear soft-deletes those rows. Each data method opens its own session from the
 * application and closes it in a finally block, so no connection state is shared between calls. A
 * row is live while DEL_FLAG is 0, which add writes and which both get and clear filter on.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Skip情報DAO
 */
public class SkipSettingDAO {

	/**
	 * SkipSettingテーブル定義を取得します。
	 * @return Skip設定テーブル定義
	 */
	public static TableDefinition getTableDefinition() {
		// Column order here must match the bind order in add, because its insert names no columns
		// and fills all 16 positionally.
		TableDefinition tbl = new TableDefinition("TBL_WF_SKIP");
		tbl.addColumn("IPRC_ID", "NUMBER(20)", false);
		tbl.addColumn("IACTV_ID", "NUMBER(20)", false);
		tbl.addColumn("STEP_INDEX", "NUMBER(5)", true, -1);
		tbl.addColumn("DEF_ACTV_ID", "NUMBER(20)", false);
		tbl.addColumn("BUTTON_INDEX", "NUMBER(5)", false);
		tbl.addColumn("BUTTON_EXECUTING_TYPE", "VARCHAR2(20)", false);
		tbl.addColumn("IACTV_EXECUTOR", "NUMBER(10)", false);
		tbl.addColumn("TYPE", "NUMBER(5)", false);
		tbl.addColumn("ACTV_PATH", "VARCHAR2(480)", true);
		tbl.addColumn("SKIPABLE_ACTV", "VARCHAR2(480)", true);
		tbl.addColumn("STATUS", "NUMBER(5)", true, -1);
		tbl.addColumn("PARAM1", "VARCHAR2(255)", true);
		tbl.addColumn("PARAM2", "VARCHAR2(255)", true);
		tbl.addColumn("PARAM3", "VARCHAR2(255)", true);
		tbl.addColumn("REG_DATE", "VARCHAR2(19)", false);
		tbl.addColumn("DEL_FLAG", "NUMBER(5)", false);
		// This composite index matches the IPRC_ID, TYPE and DEL_FLAG conditions used by get and
		// clear.
		tbl.addIndex(new String[]{"IPRC_ID", "TYPE", "DEL_FLAG"}, "IDX_TBL_WF_SKIP_1");
		return tbl;
	}

	/**
	 * Skip情報を追加します。
	 * @param skip Skip情報
	 * @throws Exception 例外
	 */
	public static void add(SkipSetting skip) throws Exception {
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			// Sixteen placeholders, one per column declared in getTableDefinition, in the same
			// order.
			String sql = "insert into TBL_WF_SKIP values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// REG_DATE is stamped with the current time in DateUtil's string form and DEL_FLAG
			// starts at 0, so any registration date or delete flag held in skip is not used here.
			Object[] binds = {
				skip.getProcessId(),skip.getActivityId(),skip.getStepIndex(),
				skip.getDefActivityId(),skip.getButtonIndex(),skip.getButtonExecutingType(),
				skip.getExecutor(),skip.getType(),skip.getActivityPath(),skip.getSkipableActivity(),
				skip.getStatus(),skip.getParam1(),skip.getParam2(),skip.getParam3(),
				DateUtil.serializeDate(new Date()),0};
			q.update(sql, binds);
		} finally {
			// session is null only when obtaining it threw, so this guard keeps that exception
			// from being masked by a NullPointerException.
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * 目標のSkip情報を取得します。
	 * @param processId プロセス インスタンスID
	 * @param type スキップ種類
	 * @return Skip情報
	 * @throws Exception 例外
	 */
	public static SkipSetting get(final long processId, final int type) throws Exception {
		SkipSetting result = null;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

			// Only live rows match; rows flagged by clear stay in the table but are never
			// returned.
			String sql = "select * from TBL_WF_SKIP where IPRC_ID=? and TYPE=? and DEL_FLAG=0";

			result = q.query(sql, new ResultSetHandler<SkipSetting>(){
				@Override
				public SkipSetting handle(ResultSet rs) throws SQLException {
					SkipSetting skip = null;
					// Only the first row is read, so with several live rows for the same process
					// and type the database's row order decides which one is returned; with no row
					// the method returns null.
					if (rs.next()) {
						skip = new SkipSetting();
						skip.setProcessId(rs.getLong("IPRC_ID"));
						skip.setActivityId(rs.getLong("IACTV_ID"));
						// JDBC getInt returns 0 for SQL NULL, so a NULL STEP_INDEX or STATUS reads
						// back as 0, not -1.
						skip.setStepIndex(rs.getInt("STEP_INDEX"));
						skip.setDefActivityId(rs.getLong("DEF_ACTV_ID"));
						skip.setButtonIndex(rs.getInt("BUTTON_INDEX"));
						skip.setButtonExecutingType(rs.getString("BUTTON_EXECUTING_TYPE"));
						skip.setExecutor(rs.getInt("IACTV_EXECUTOR"));
						skip.setType(rs.getInt("TYPE"));
						skip.setActivityPath(rs.getString("ACTV_PATH"));
						skip.setSkipableActivity(rs.getString("SKIPABLE_ACTV"));
						skip.setStatus(rs.getInt("STATUS"));
						skip.setParam1(rs.getString("PARAM1"));
						skip.setParam2(rs.getString("PARAM2"));
						skip.setParam3(rs.getString("PARAM3"));
						// REG_DATE is parsed back from the string form that add wrote with
						// DateUtil.serializeDate.
						skip.setRegDate(DateUtil.parseDateString(rs.getString("REG_DATE")));
						skip.setDeleteFlag(rs.getInt("DEL_FLAG"));
					}
					return skip;
				}

			}, processId, type);

		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}

	/**
	 * Skipテーブルをクリアします。
	 * @param processId プロセス インスタンスID
	 * @param type スキップ種類
	 * @throws Exception 例外
	 */
	public static void clear(long processId, int type) throws Exception {
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			// Rows are flagged rather than deleted; the DEL_FLAG=0 condition leaves already
			// cleared rows untouched, so a repeated call updates nothing.
			String sql = "update TBL_WF_SKIP set DEL_FLAG=1 where IPRC_ID=? and TYPE=? and DEL_FLAG=0";
			q.update(sql, processId, type);

		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
}
