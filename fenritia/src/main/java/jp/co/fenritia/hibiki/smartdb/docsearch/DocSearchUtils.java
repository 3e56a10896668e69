/*
 * Holds two search helpers: one decides whether full-text search is on, from the database product
 * and a system setting, and the other runs a query and turns its rows into DataRecordImpl objects
 * keyed by record id.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 全文検索共通利用関数群
 *
 */
public class DocSearchUtils {

	private static Log log = LogFactory.getLog(DocSearchUtils.class);

	/**
	 * DB種別とシステム設定から全文検索が有効かどうかを返す
	 *
	 */
	public static boolean isEnableTigerSearch() {

		// On Oracle the tiger-search setting decides, defaulting to true. On another product, or
		// on an exception (which is only logged), control moves on to the MySQL check. A product
		// that is neither gives false, and so does an exception in the MySQL step.
		try {
			// Oracle系
			boolean isOracleDB = DatabaseSessionJDBC
					.isOracle(Application.getHibikiApplication().getDatabaseProductName());
			if(isOracleDB) {
			    return Application.getHibikiApplication().getSystemDefault().getBoolean("brd.documentlist.tiger-search.enable", true);
			}
		}
		catch (Exception e) {
		    log.error("Error on default setting \"brd.documentlist.tiger-search.enable\"", e);
		}

		try {
			// Mysql系
			boolean isMysqlDB = DatabaseSessionJDBC
				.isMysql(Application.getHibikiApplication().getDatabaseProductName());
			if(!isMysqlDB) {
				return false;
			}
		    return Application.getHibikiApplication().getSystemDefault().getBoolean("brd.documentlist.dolphin-search.enable", true);

		}
		catch (Exception e) {
		    log.error("Error on default setting \"brd.documentlist.dolphin-search.enable\"", e);
		    return false;
		}
	}



	/**
	 * SQL発行処理
	 *
	 */
	public static Map<Long, DataRecordImpl> load(QueryRunner q, StringBuilder sql, ArrayList<Object> binds, final SmartDatabaseImpl database) throws Exception {
		Map<Long, DataRecordImpl> recordMap;
		// The binds are passed as an array in placeholder order. The query must return RECORD_ID,
		// UPD_DATE, UPD_ACCOUNT, REG_DATE, REG_ACCOUNT and DEL_FLAG; DEL_DATE and DEL_ACCOUNT are
		// optional and are checked for on each row.
		recordMap = q.query(sql.toString(), new ResultSetHandler<Map<Long, DataRecordImpl>>() {
			@Override
			public Map<Long, DataRecordImpl> handle(ResultSet rs) throws SQLException {
					Map<Long, DataRecordImpl> recordMap = new HashMap<Long, DataRecordImpl>();
					while (rs.next()) {
						long recordId = rs.getLong("RECORD_ID");
						DataRecordImpl record = new DataRecordImpl(database, recordId);
						record.setLastUpdDate(DateUtil.parseDateString(rs.getString("UPD_DATE")));
						record.setLastUpdAccountId(rs.getInt("UPD_ACCOUNT"));
						record.setRegDate(DateUtil.parseDateString(rs.getString("REG_DATE")));
						record.setRegAccountId(rs.getInt("REG_ACCOUNT"));
						// Only the value 1 marks a record as deleted.
						record.setDeleted(rs.getInt("DEL_FLAG") == 1);
						if (SmartDatabaseImpl.containsColumn(rs, "DEL_DATE")) {
							record.setDelDate(DateUtil.parseDateString(rs.getString("DEL_DATE")));
						}
						if (SmartDatabaseImpl.containsColumn(rs, "DEL_ACCOUNT")) {
							record.setDelAccountId(rs.getInt("DEL_ACCOUNT"));
						}
						// A HashMap keeps no row order, and if a record id repeats, the later row
						// replaces the earlier one.
						recordMap.put(recordId, record);
					}
					return recordMap;
			}
		}, binds.toArray());

		return recordMap;
	}
}
