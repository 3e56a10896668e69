package jp.co.fenritia.hibiki.insuite.history;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;

/**
 * TBL_HBK_ACCOUNT_HISTORY: every change of an account adds one row per language with the date of
 * the change (REG_DATE); the rows it replaces get OLD_FLAG=1.
 */
public class AccountHistoryDAO {

	private static final String TABLE = "TBL_HBK_ACCOUNT_HISTORY";

	public static void checkDatabase() throws SQLException, InterruptedException {
		TableDefinition t = new TableDefinition(TABLE);
		t.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
		t.addColumn("ACCOUNT_TYPE", "NUMBER(1)", false);
		t.addColumn("ACCOUNT_STATUS", "NUMBER(1)", false);
		t.addColumn("PRIMARY_ASSIGNED_ACCOUNT", "NUMBER(10)", true);
		t.addColumn("LANG", "VARCHAR2(20)", true);
		t.addColumn("LANG_FLAG", "NUMBER(1)", false);
		t.addColumn("NAME", "VARCHAR2(400)", true);
		t.addColumn("PHONETIC_NAME", "VARCHAR2(400)", true);
		t.addColumn("SORT_ORDER", "NUMBER(10)", false);
		t.addColumn("OLD_FLAG", "NUMBER(1)", false);
		t.addColumn("REG_DATE", "VARCHAR2(19)", false);
		t.addIndex(new String[] { "ACCOUNT_ID", "REG_DATE" }, "IDX_HBK_ACCOUNT_HISTORY_1");
		t.addIndex(new String[] { "ACCOUNT_ID", "OLD_FLAG" }, "IDX_HBK_ACCOUNT_HISTORY_2");
		TableUtils.requireTable(t);
	}

	/**
	 * The rows of the account that were current at the date: those of its last change on or before
	 * it. Empty if the account has no history before the date.
	 */
	public static List<AccountHistoryRecord> find(DatabaseSession db, int accountId, Date date) throws SQLException {
		String sql = "SELECT ACCOUNT_ID, ACCOUNT_TYPE, ACCOUNT_STATUS, PRIMARY_ASSIGNED_ACCOUNT, LANG, LANG_FLAG, NAME, PHONETIC_NAME, SORT_ORDER"
				+ " FROM " + TABLE + " WHERE ACCOUNT_ID = ? AND REG_DATE = (SELECT MAX(REG_DATE) FROM " + TABLE
				+ " WHERE ACCOUNT_ID = ? AND REG_DATE <= ?)";
		return new DatabaseSessionQueryRunner(db).query(sql,
				new BeanListHandler<AccountHistoryRecord>(AccountHistoryRecord.class, new BasicRowProcessor(new GenerousBeanProcessor())),
				accountId, accountId, DateUtil.serializeDate(date));
	}

	/**
	 * @return the account described by the rows, or null if there are none
	 */
	public static AccountHistoryItem convertAccountHistoryRecordListToItem(List<AccountHistoryRecord> list) {
		return (list == null || list.isEmpty()) ? null : new AccountHistoryItem(list);
	}
}
