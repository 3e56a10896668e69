/*
 * Stores and queries apps, their admin and user role lists, per-account "my app" rows (favorite
 * flag, star score, last access time) and comments in relational tables. Each public method that
 * writes gets a session from the application, begins a transaction, passes one
 * DatabaseSessionQueryRunner through private helpers, commits, and on SQLException rolls back
 * where it has a catch for it, logs and rethrows; finally blocks close the session. Apps and
 * comments are soft-deleted through DEL_FLAG, where 1 means deleted, and dates are stored as
 * strings from DateUtil.serializeDate. The counters on TBL_IMP_APP (MYLIST_COUNT, COMMENT_COUNT,
 * STARS_SUM, STARS_COUNT) change by relative increments in the same transaction as the per-account
 * change they summarise. The tables and sequences these methods use are the ones init requires.
 */
package jp.co.fenritia.hibiki.imp.dao;

import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.app.AppDefinition;
import jp.co.fenritia.hibiki.imp.app.AppImpl;
import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.hibiki.imp.tools.ListComparator;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has no mutable fields. Public methods without a runner parameter open and close their own
 * session, while methods that take a DatabaseSessionQueryRunner run inside whatever session and
 * transaction the caller already holds.
 */
public class AppDAO {
	/**
	 * Names of the sequences that supply new app IDs (saveDefinition) and new comment INDX values
	 * (saveComment); init creates both if missing.
	 */
	public static final String SEQ_IMP_APP         = "imp_app_id";
	public static final String SEQ_APP_COMMENTS    = "app_comments_index";
	
	/** Score update type: first score (count up) */
	private final int STARS_INSERT = 1;
	/** Score update type: score changed (count unchanged) */
	private final int STARS_UPDATE = 2;
	/** Score update type: score cleared (count down) */
	private final int STARS_DELETE = 3;
	
	/**
	 * Used for error logging in every catch block and for trace timing in loadComments.
	 */
	private static final Log log = LogFactory.getLog(AppDAO.class);
	// Columns shared by the app list queries
	private static final String LIST_SELECT_FIELDS =
		"APP.ID, " +
		"APP.COMMENT_COUNT, " +
		"APP.MYLIST_COUNT, " +
		"APP.REG_DATE, " +
		"APP.STARS_COUNT, " + 
		"APP.STARS_SUM, " + 
		"COALESCE(MY.FAVORITE, 0) AS FAVORITE ";
		
	/**
	 * Creates the sequences and tables if they do not exist.
	 */
	public void init() throws Exception {
		// App IDs start at 10001 with step 1, so the first app's files land under
		// getBaseDirectory(10001) = "imp/10000/10001".
		SequentialNumber.requireSequence(SEQ_IMP_APP, 10001L, 999999999999999999L, 1L, false);
		// Comment indexes start at 1, so a comment index of 0 can mean "not yet saved", which
		// saveComment relies on.
		SequentialNumber.requireSequence(SEQ_APP_COMMENTS, 1L, 999999999999999999L, 1L, false);
		TableDefinition tbl;
		// One row per app. The four counter columns are never recomputed from the detail tables;
		// they change only through the relative UPDATEs below. Dates such as LAST_MTIME are
		// 19-character strings, not date columns.
		tbl = new TableDefinition("TBL_IMP_APP");
		tbl.addColumn("ID", "INTEGER", false);
		tbl.setPrimaryKey("ID");
		tbl.addColumn("NAME", "VARCHAR2(480)", false);
		tbl.addColumn("PHONETIC_NAME", "VARCHAR2(480)", false);
		tbl.addColumn("DESCRIPTION", "VARCHAR2(2000)", true);
		tbl.addColumn("CATEGORY_ID", "INTEGER", false);
		tbl.addColumn("OWNER_ID", "NUMBER(10)", false);
		tbl.addColumn("STATUS", "INTEGER", false);
		tbl.addColumn("LAST_MTIME", "VARCHAR2(19)", false);
		tbl.addColumn("LAST_MACCOUNT", "NUMBER(10)", false);
		tbl.addColumn("STARS_SUM", "INTEGER", false);
		tbl.addColumn("STARS_COUNT", "INTEGER", false);
		tbl.addColumn("MYLIST_COUNT", "INTEGER", false);
		tbl.addColumn("COMMENT_COUNT", "INTEGER", false);
		// addCommonColumns must supply UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE and DEL_FLAG,
		// because the INSERT and UPDATE statements below write those columns without declaring
		// them here.
		tbl.addCommonColumns();
		TableUtils.requireTable(tbl);

		// Role table with no primary key: one row per app, role and account. ROLE_TYPE 1 holds the
		// admin list and 2 the user list, matching the calls in insertDefinition and
		// loadRoleDefinition.
		tbl = new TableDefinition("TBL_IMP_ACCOUNTS");
		tbl.addColumn("APP_ID", "INTEGER", false);
		tbl.addColumn("ROLE_TYPE", "INTEGER", false);
		tbl.addColumn("ACCOUNT_ID", "INTEGER", false);
		tbl.addCommonColumns();
		TableUtils.requireTable(tbl);

		// Per-account state for an app, created on the first favorite, score or recorded access.
		// FAVORITE is 0 or 1, and a STARS value of 0 is read as "no score given" by the score
		// methods.
		tbl = new TableDefinition("TBL_IMP_MY_APP");
		tbl.addColumn("ACCOUNT_ID", "INTEGER", false);
		tbl.addColumn("APP_ID", "INTEGER", false);
		tbl.addColumn("FAVORITE", "NUMBER(1)", false);
		tbl.addColumn("STARS", "INTEGER", false);
		tbl.addColumn("LAST_ATIME", "VARCHAR2(19)", true);
		tbl.addColumn("FAVORITE_REG_DATE", "VARCHAR2(19)", true);
		tbl.addCommonColumns();
		TableUtils.requireTable(tbl);

		// Comments are identified by INDX (from SEQ_APP_COMMENTS) rather than by a primary key,
		// and deleteComment and removeComment look them up by that value.
		tbl = new TableDefinition("TBL_IMP_COMMENTS");
		tbl.addColumn("APP_ID", "INTEGER", false);
		tbl.addColumn("ACCOUNT_ID", "INTEGER", false);
		tbl.addColumn("TITLE", "VARCHAR2(480)", false);
		tbl.addColumn("CONTENT", "VARCHAR2(2000)", false);
		tbl.addColumn("INDX", "INTEGER", false);
		tbl.addCommonColumns();
		TableUtils.requireTable(tbl);

		// Declared without common columns but with an index on APP_ID; no method in this class
		// reads or writes this table.
		tbl = new TableDefinition("TBL_IMP_LINKS");
		tbl.addColumn("APP_ID", "INTEGER", false);
		tbl.addColumn("TYPE", "INTEGER", false);
		tbl.addColumn("LINK_ID", "INTEGER", false);
		tbl.addIndex("APP_ID", "IDX_IMP_LINKS_APP_ID");
		TableUtils.requireTable(tbl);
	}

  /**
   * save AppDefinition
   * @param def : AppDefinition
   * @param user : save account
   * @param date : save date
   */
  public void saveDefinition(AppDefinition def, Account user, Date date) throws SQLException {
    // An ID of 0 marks a new app. The ID is taken from the sequence before the session opens and
    // stays on def even if the transaction later rolls back, so calling again with the same object
    // takes the update path.
    boolean isNew = false;
    if (def.getId() == 0) {
      def.setId((int)Application.getHibikiApplication().getNextSequentialNumber(SEQ_IMP_APP));
      isNew = true;
    }
    // Kept null until obtained so the catch and finally blocks can tell whether there is a session
    // to roll back or close.
    DatabaseSession session = null;
    try {
      session = Application.getHibikiApplication().getDatabaseSession();
      session.beginTransaction();
      if (isNew) {
        insertDefinition(session, def, user, date);
      } else {
        updateDefinition(session, def, user, date);
      }
      // The app row and both role lists are committed together, so a failure in either role write
      // also undoes the app row.
      session.commit();
    } catch (SQLException e) {
      if (session != null) {
        session.rollback();
      }
      // The message reads user.getId(), so user must be non-null even on the error path.
      log.error("Error at saveDefinition. id:" + def.getId() + ",account:" + user.getId(), e);
      throw e;
    } finally {
      if (session != null) {
        session.close();
      }
    }
  }

	/**
	 * @param session
	 * @param def
	 * @param user
	 * @param date
	 * @throws SQLException
	 */
	private void insertDefinition(DatabaseSession session, AppDefinition def, Account user, Date date) throws SQLException {
		// A new app starts with STATUS 0, all four counters at 0 and DEL_FLAG 0, and uses one
		// serialized timestamp for LAST_MTIME, UPD_DATE and REG_DATE. The 18 placeholders line up
		// one-to-one with the 18 values in args, so column and value order must be changed
		// together.
		String sql = "INSERT INTO TBL_IMP_APP(" +
			"ID, NAME, PHONETIC_NAME, DESCRIPTION, CATEGORY_ID, OWNER_ID, STATUS, LAST_MTIME, LAST_MACCOUNT, " +
			"STARS_SUM, STARS_COUNT, MYLIST_COUNT, COMMENT_COUNT, UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, " +
			"DEL_FLAG) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] {
				def.getId(), def.getName(), def.getPhoneticName(), def.getDescription(), def.getCategoryId(),
				def.getOwnerId(), 0, now, user.getId(), 0, 0, 0, 0, user.getId(), now, user.getId(), now, 0
		};
		q.update(sql, args);
		// Role lists go in after the app row and in the same transaction: 1 for the admin list, 2
		// for the user list.
		insertRoleDefinition(q, def, user, now, def.getAdminList(), 1);
		insertRoleDefinition(q, def, user, now, def.getUserList(), 2);
	}

	/**
	 * Writes one TBL_IMP_ACCOUNTS row per account in accountList using a single batch.
	 */
	private void insertRoleDefinition(DatabaseSessionQueryRunner q, AppDefinition def, Account user, String now, AccountList accountList, int role) throws SQLException {
		// ACCOUNT_ID is placed last in the column list, after the seven values in fixedParams,
		// while the account ID list is passed to batch separately.
		String sql = "INSERT INTO TBL_IMP_ACCOUNTS(" +
			"APP_ID, ROLE_TYPE, UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG, ACCOUNT_ID" +
			") VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

		Object[] fixedParams = new Object[] {
				def.getId(), role, user.getId(), now, user.getId(), now, 0
		};

		q.batch(sql, fixedParams, new Object[] { accountList.getIdList() });
	}

	/**
	 * Replaces an app's stored list for one role only when it differs from the list being saved,
	 * so saving an unchanged definition writes no role rows. A change is applied by deleting every
	 * stored row for that role and inserting the new list, which also resets those rows'
	 * REG_ACCOUNT and REG_DATE to the current save.
	 */
	private void updateRoleDefinition(DatabaseSessionQueryRunner q, AppDefinition def, Account user, String now, AccountList accountList, int role) throws SQLException {
		// 入力されたロールリストが、データベースから取得したロールリストと等しいかを調べる
		AccountList origList = selectRoleDefinition(q, def, role);
		ListComparator<Integer> comp = new ListComparator<Integer>();
		if (comp.isEqualList(accountList.getIdList(), origList.getIdList())) {
			return;
		}

		// Only runs the DELETE when rows were stored; an empty new list leaves the role with no
		// rows at all.
		if (origList != null && !origList.isEmpty()) {
			deleteRoleDefinition(q, def, role);
		}
		if (accountList != null && !accountList.isEmpty()) {
			insertRoleDefinition(q, def, user, now, accountList, role);
		}
	}

	/**
	 * Removes rows outright instead of setting DEL_FLAG, so an old role list cannot be recovered
	 * after a changed save commits.
	 */
	private void deleteRoleDefinition(DatabaseSessionQueryRunner q, AppDefinition def, int role) throws SQLException {
		String sql = "DELETE FROM TBL_IMP_ACCOUNTS WHERE APP_ID=? AND ROLE_TYPE=?";

		q.update(sql, new Object[] {def.getId(), role});
	}

	/**
	 * Reads the account IDs for one app and role without filtering on DEL_FLAG, so any row written
	 * by insertRoleDefinition counts.
	 */
	private AccountList selectRoleDefinition(DatabaseSessionQueryRunner q, AppDefinition def, int role) throws SQLException {
		String sql = "SELECT ACCOUNT_ID FROM TBL_IMP_ACCOUNTS WHERE APP_ID=? AND ROLE_TYPE=?";

		List<Integer> idList = q.query(sql, ImprovedScalarListHandler.integerListHandler, new Object[] {def.getId(), role});
		// Ints.toArray converts the boxed list to int[]; no rows give an empty AccountList rather
		// than null.
		return new AccountList(Ints.toArray(idList));
	}

	
	/**
	 * @param session
	 * @param def
	 * @param user
	 * @param date
	 * @throws SQLException
	 */
	private void updateDefinition(DatabaseSession session, AppDefinition def, Account user, Date date) throws SQLException {
		// Locks the app row with SELECT ... FOR UPDATE; the lock is held until saveDefinition
		// commits or rolls back. The lock query does not check DEL_FLAG, so a soft-deleted app can
		// still be edited.
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
		String lockSql = "SELECT ID FROM TBL_IMP_APP WHERE ID=? FOR UPDATE";
		Integer id = (Integer)q.query(lockSql, new ImprovedScalarHandler(Integer.class), new Object[] {def.getId()});
		// A null or 0 result means no such app. The method then returns without writing, and
		// saveDefinition still commits an empty transaction.
		if (id == null || id.intValue() == 0) {
			return;
		}
		// 更新処理
		String updSql = "UPDATE TBL_IMP_APP SET " +
			"NAME=?, " + 
			"PHONETIC_NAME=?, " +
			"DESCRIPTION=?, " + 
			"CATEGORY_ID=?, " +
			"OWNER_ID=?, " + 
			"LAST_MTIME=?, " + 
			"LAST_MACCOUNT=?, " +
			"UPD_ACCOUNT=?, " +
			"UPD_DATE=? WHERE " +
			"ID=?";
		// STATUS, the counters, DEL_FLAG and the REG_* columns are left as they are; only the
		// editable fields and the modification stamps change.
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] {
				def.getName(), def.getPhoneticName(), def.getDescription(), def.getCategoryId(),
				def.getOwnerId(), now, user.getId(), user.getId(), now,
				def.getId()
		};
		q.update(updSql, args);
		// Role lists are reconciled after the app row update and under the same row lock.
		updateRoleDefinition(q, def, user, now, def.getAdminList(), 1);
		updateRoleDefinition(q, def, user, now, def.getUserList(), 2);

	}

	/**
	 * delete app
	 * @param def : AppDefinition
	 * @param user : save account
	 * @param date : save date
	 */
	public void deleteDefinition(AppDefinition def, Account user, Date date) throws SQLException {
		// ID 0 means the definition was never saved, so there is nothing to delete and no session
		// is opened.
		if (def.getId() == 0) {
			return;
		}
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			// Soft delete: only DEL_FLAG and the update stamps change. Role rows, my-app rows and
			// comments stay in place. The list queries filter on APP.DEL_FLAG = 0, so the app
			// drops out of them, but loadApp still returns it.
			String lockSql = "SELECT ID FROM TBL_IMP_APP WHERE ID=? FOR UPDATE";
			Integer id = (Integer)q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] {def.getId()});
			if (id == null || id.intValue() == 0) {
				// Returning here skips the commit, but the finally block still closes the session.
				return;
			}
			// 更新処理
			String updSql = "UPDATE TBL_IMP_APP SET DEL_FLAG=?, UPD_ACCOUNT=?, UPD_DATE=? WHERE ID=?";
			String now = DateUtil.serializeDate(date);
			Object[] args = new Object[] {
					1, user.getId(), now, def.getId()
			};
			q.update(updSql, args);
			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at deleteDefinition. id:" + def.getId() + ",account:" + user.getId(), e);
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * @param q
	 * @param accountIds
	 * @param accountId
	 * @param categoryId
	 * @param order
	 * @param hasLimit
	 * @return app list
	 * @throws SQLException
	 */
	public List<? extends App> getAppListByCategory(DatabaseSessionQueryRunner q, Set<Integer> accountIds, int accountId, String categoryId, String order, boolean hasLimit) throws SQLException {
		// The conditions list must follow the order of the ? marks as they appear in the SQL:
		// accountId and "0" for the MY subquery, "0" for APP.DEL_FLAG, then whatever
		// addAuthorityFilterSql appends, then categoryId. Appending SQL and parameters in a
		// different order would bind values to the wrong columns.
		StringBuilder sql = new StringBuilder();
		List<Object> conditions = new ArrayList<Object>();
		conditions.add(accountId);
		conditions.add("0");
		conditions.add("0");
		
		sql.append("SELECT ");
		sql.append(LIST_SELECT_FIELDS);
		sql.append("FROM ");
		sql.append("TBL_IMP_APP APP ");
		// A LEFT OUTER JOIN keeps apps the account has no my-app row for; COALESCE in
		// LIST_SELECT_FIELDS turns their missing FAVORITE into 0.
		sql.append("LEFT OUTER JOIN ");
		sql.append("(");
		sql.append(" SELECT APP_ID, FAVORITE ");
		sql.append(" FROM TBL_IMP_MY_APP WHERE ACCOUNT_ID = ? AND DEL_FLAG = ?");
		sql.append(") MY ");
		sql.append("ON APP.ID = MY.APP_ID ");
		sql.append("WHERE ");
		sql.append("APP.DEL_FLAG = ? ");
		// Role "2" limits the list to apps whose user list contains one of accountIds; passing
		// null accountIds skips the filter and lists every app that is not deleted.
		this.addAuthorityFilterSql(sql, accountIds, conditions, "2");
		
		// A null categoryId lists all categories; otherwise the category is bound as a string
		// against the INTEGER column.
		if (categoryId != null) {
			sql.append("AND APP.CATEGORY_ID = ? ");
			conditions.add(categoryId);
		}
		sql.append("ORDER BY ");
		// The order value is appended as raw SQL text, not bound, so the caller must pass a column
		// expression valid for this query. For example, "APP.REG_DATE" produces "ORDER BY
		// APP.REG_DATE DESC".
		sql.append(order);
		sql.append(" DESC");
		// Limits the result to 50 rows, applied after ORDER BY so the rows kept are the first 50
		// in that order.
		if (hasLimit) {
			this.addResultLimitSql(sql , 50);
		}
		// The bean handler maps result columns onto AppImpl properties, which is why FAVORITE is
		// aliased in LIST_SELECT_FIELDS.
		return q.query(sql.toString() , new ImprovedBeanListHandler<AppImpl>(AppImpl.class), conditions.toArray());
	}
	
	/**
	 * Uses the same join and parameter layout as getAppListByCategory, but filters on role "1"
	 * (the admin list), has no category filter or row limit, and sorts by last modification.
	 */
	public List<? extends App> getEditableAppList(DatabaseSessionQueryRunner q, Set<Integer> accountIds, int accountId) throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> conditions = new ArrayList<Object>();
		conditions.add(accountId);
		conditions.add("0");
		conditions.add("0");
		
		// ユーザーが編集可能な実行プログラム一覧(管理者権限持ち)
		sql.append("SELECT ");
		sql.append(LIST_SELECT_FIELDS);
		sql.append("FROM ");
		sql.append("TBL_IMP_APP APP ");
		sql.append("LEFT OUTER JOIN ");
		sql.append("(");
		sql.append(" SELECT APP_ID, FAVORITE ");
		sql.append(" FROM TBL_IMP_MY_APP WHERE ACCOUNT_ID = ? AND DEL_FLAG = ?");
		sql.append(") MY ");
		sql.append("ON APP.ID = MY.APP_ID ");
		sql.append("WHERE ");
		sql.append("APP.DEL_FLAG = ? ");
		this.addAuthorityFilterSql(sql, accountIds, conditions, "1");
		// LAST_MTIME is unqualified, which works because the MY subquery exposes only APP_ID and
		// FAVORITE, so the column can only come from APP.
		sql.append("ORDER BY LAST_MTIME DESC");
		return q.query(sql.toString(), new ImprovedBeanListHandler<AppImpl>(AppImpl.class), conditions.toArray());
	}
	
	/**
	 * @param q
	 * @param accountIds アカウントIdリスト
	 * @param accountId ログインユーザーのアカウントid
	 * @return マイリストとして登録済みのアプリケーション一覧
	 * @throws SQLException
	 */
	public List<? extends App> getMyAppList(DatabaseSessionQueryRunner q, Set<Integer> accountIds, int accountId) throws SQLException {
		// An inner join with FAVORITE = 1 returns only apps the account has marked as favorite.
		// Four leading parameters cover MY.ACCOUNT_ID, MY.DEL_FLAG, MY.FAVORITE and APP.DEL_FLAG
		// in that order.
		StringBuilder sql = new StringBuilder();
		List<Object> conditions = new ArrayList<Object>();
		conditions.add(accountId);
		conditions.add("0");
		conditions.add("1");
		conditions.add("0");
		
		// ユーザーが登録したマイアプリ(実行権限持ち)
		sql.append("SELECT ");
		sql.append(LIST_SELECT_FIELDS);
		sql.append("FROM ");
		sql.append("TBL_IMP_APP APP, ");
		sql.append("TBL_IMP_MY_APP MY ");
		sql.append("WHERE ");
		sql.append("MY.ACCOUNT_ID = ? AND ");
		sql.append("MY.DEL_FLAG   = ? AND ");
		sql.append("MY.FAVORITE   = ? AND ");
		sql.append("MY.APP_ID     = APP.ID AND ");
		sql.append("APP.DEL_FLAG  = ? ");
		this.addAuthorityFilterSql(sql, accountIds, conditions, "2");
		// Groups favorites by category, with the most recently favorited first inside each
		// category, using the date set by addMyApp.
		sql.append("ORDER BY APP.CATEGORY_ID, MY.FAVORITE_REG_DATE DESC");
		return q.query(sql.toString(), new ImprovedBeanListHandler<AppImpl>(AppImpl.class), conditions.toArray());
	}
	
	/**
	 * 最近使った実行プログラムを取得
	 * @param q
	 * @param accountIds アカウントIdリスト
	 * @param accountId アカウントId
	 * @return 最近使った実行プログラム一覧
	 * @throws SQLException
	 */
	public List<? extends App> getRecentUsedAppList(DatabaseSessionQueryRunner q, Set<Integer> accountIds, int accountId) throws SQLException {
		// Only my-app rows with LAST_ATIME set appear here. recordAccess sets that column, while
		// addMyApp and the score methods insert it as null, so favoriting or scoring alone does
		// not make an app "recent".
		StringBuilder sql = new StringBuilder();
		List<Object> conditions = new ArrayList<Object>();
		conditions.add(accountId);
		conditions.add("0");
		conditions.add("0");
		
		// ユーザーが最近アクセスしたアプリ(実行権限持ち)
		sql.append("SELECT ");
		sql.append(LIST_SELECT_FIELDS);
		sql.append("FROM ");
		sql.append("TBL_IMP_APP APP, ");
		sql.append("TBL_IMP_MY_APP MY ");
		sql.append("WHERE ");
		sql.append("MY.ACCOUNT_ID = ? AND ");
		sql.append("MY.DEL_FLAG   = ? AND ");
		sql.append("MY.APP_ID     = APP.ID AND ");
		sql.append("MY.LAST_ATIME IS NOT NULL AND ");
		sql.append("APP.DEL_FLAG  = ? ");
		this.addAuthorityFilterSql(sql, accountIds, conditions, "2");
		sql.append("ORDER BY MY.LAST_ATIME DESC");
		// Unlike the category list, this list is always capped at the 50 most recent accesses.
		this.addResultLimitSql(sql, 50);
		return q.query(sql.toString(), new ImprovedBeanListHandler<AppImpl>(AppImpl.class), conditions.toArray());
	}
	
	/**
	 * Appends a row limit in the syntax of the "hibikidb" product. Any database that is neither
	 * Oracle nor MySQL gets no limit at all.
	 */
	private void addResultLimitSql(StringBuilder sql, int limit) throws SQLException{
		String dbProductName = Application.getHibikiApplication().getDatabaseProductName("hibikidb");
		if (DatabaseSessionJDBC.isOracle(dbProductName)) {
			// For Oracle the whole query is wrapped so ROWNUM is applied after the inner ORDER BY.
			// "SELECT * FROM(" is 14 characters and the inner query starts with "SELECT ", which
			// is 7 more, so offset 21 puts "ROWNUM, " just before the selected columns. This
			// requires every caller's SQL to begin with "SELECT ".
			sql.insert(0, "SELECT * FROM(");
			sql.insert(21,"ROWNUM, ");
			sql.append(") where " + "ROWNUM <= " + limit);
		} else if (DatabaseSessionJDBC.isMysql(dbProductName)) {
			// MySQL form "limit offset,count": with limit 50 this returns rows 1 to 50.
			sql.append(" limit 0," + limit);
		}
	}
	
	/**
	 * Adds "AND app.ID in (...)" so only apps with a live TBL_IMP_ACCOUNTS row for roleType and
	 * one of accountIds remain. The alias case differs from APP, which works because unquoted SQL
	 * identifiers are case-insensitive.
	 */
	private void addAuthorityFilterSql(StringBuilder sql, Set<Integer> accountIds, List<Object> conditions, String roleType) {
	    if (accountIds == null){
	      return;
	    }

	    // The role and DEL_FLAG values are added before makeSQL runs because their ? marks come
	    // first in the subquery. makeSQL is handed both sql and conditions so the ACCOUNT_ID
	    // condition it writes can follow them in the same order.
	    conditions.add(roleType);
	    conditions.add("0");
	    sql.append("AND app.ID in (");
	    sql.append("SELECT APP_ID FROM TBL_IMP_ACCOUNTS acc ");
	    sql.append("WHERE acc.APP_ID = app.ID and ROLE_TYPE = ? and DEL_FLAG = ? and ");
	    WhereinClipper.singleton.makeSQL(accountIds, "ACCOUNT_ID", sql, conditions);
	    sql.append(")");
	  }
	
	/**
	 * add to my app
	 * @param account
	 * @param appId
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	public boolean addMyApp(Account account, int appId, Date date) throws SQLException {
		// Marks the app as a favorite for the account and, only when that actually changed a row,
		// adds 1 to MYLIST_COUNT. If the app is already a favorite, the guarded UPDATE matches
		// nothing, so the method returns false and the count stays as it is.
		boolean result = false;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			// When a my-app row exists it is locked and its FAVORITE flipped from 0 to 1;
			// otherwise a new row is inserted with FAVORITE 1 and no access time.
			if (lockMyAppRecord(q, appId, account.getId())) {
				result = updateMyAppFavorite(q, appId, account.getId(), date, true);
			} else {
				result = insertMyAppFavorite(q, appId, account.getId(), date, true, false);
			}
			if (result) {
				updateMyListCount(q, appId, account.getId(), date, true);
			}
			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			// The account is logged through its string form, unlike the methods above that log
			// getId().
			log.error("Error at addMyApp. id:" + appId + ",account:" + account, e);
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}

	/**
	 * delete from my app
	 * @param account
	 * @param appId
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	public boolean removeMyApp(Account account, int appId, Date date) throws SQLException {
		// The lock result is not used to branch here: the UPDATE only matches a row whose FAVORITE
		// is 1, so a missing or non-favorite row returns false and MYLIST_COUNT is not lowered.
		// The row itself is kept, with FAVORITE 0.
		boolean result = false;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			lockMyAppRecord(q, appId, account.getId());
			result = updateMyAppFavorite(q, appId, account.getId(), date, false);
			if (result) {
				updateMyListCount(q, appId, account.getId(), date, false);
			}
			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at removeMyApp. id:" + appId + ",account:" + account, e);
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}

	/**
	 * update my list count
	 * @param q
	 * @param appId
	 * @param accountId
	 * @param date
	 * @param up
	 * @return result
	 * @throws SQLException
	 */
	private boolean updateMyListCount(DatabaseSessionQueryRunner q, int appId, int accountId, Date date, boolean up) throws SQLException {
		// Adds +1 or -1 rather than writing a computed total, so changes from separate
		// transactions add up correctly on the same row. Returns whether the app row exists;
		// addMyApp and removeMyApp ignore this result.
		String sql = "UPDATE TBL_IMP_APP SET " +
				"MYLIST_COUNT = MYLIST_COUNT + ?, " + 
				"UPD_ACCOUNT = ?, " +
				"UPD_DATE = ? WHERE ID = ?";
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] { up ? 1 : -1, accountId, now, appId };
		int resultCount = q.update(sql, args);
		return resultCount > 0;
	}

	/**
	 * @param q
	 * @param appId
	 * @param accountId
	 * @return true if record exists, false otherwise
	 * @throws SQLException
	 */
	private boolean lockMyAppRecord(DatabaseSessionQueryRunner q, int appId, int accountId) throws SQLException {
		// Locks the single my-app row for the pair until the transaction ends, regardless of
		// DEL_FLAG. Returns true only if the row exists, for example when selectId equals appId
		// after unboxing.
		String lockSql = "SELECT APP_ID FROM TBL_IMP_MY_APP" +
			" WHERE ACCOUNT_ID = ? AND APP_ID = ?" +
			" FOR UPDATE";
		Integer selectId = (Integer)q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] { accountId, appId });
		return selectId != null && selectId == appId;
	}

	/**
	 * @param q
	 * @param appId
	 * @param accountId
	 * @param date
	 * @param favorite
	 * @param setAtime
	 * @return result
	 * @throws SQLException
	 */
	private boolean insertMyAppFavorite(DatabaseSessionQueryRunner q, int appId, int accountId, Date date, boolean favorite, boolean setAtime) throws SQLException {
		// Creates the my-app row with STARS 0. FAVORITE and FAVORITE_REG_DATE are set only when
		// favorite is true, and LAST_ATIME only when setAtime is true. addMyApp passes (true,
		// false) and recordAccess passes (false, true).
		String sql = "INSERT INTO TBL_IMP_MY_APP (" +
			"ACCOUNT_ID, APP_ID, FAVORITE, STARS, LAST_ATIME, FAVORITE_REG_DATE, " + 
			"UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, " + 
			"DEL_FLAG) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] {
			accountId, appId, favorite ? 1 : 0, 0, setAtime ? now : null, favorite ? now : null, accountId, now, accountId, now, 0
		};
		int resultCount = q.update(sql, args);
		return resultCount > 0;
	}

	/**
	 * @param q
	 * @param appId
	 * @param accountId
	 * @param date
	 * @param add
	 * @return result
	 * @throws SQLException
	 */
	private boolean updateMyAppFavorite(DatabaseSessionQueryRunner q, int appId, int accountId, Date date, boolean add) throws SQLException {
		// The WHERE clause requires FAVORITE to hold the opposite of the new value, so the update
		// succeeds only when the flag really flips, and a true result means the state changed.
		String sql = "UPDATE TBL_IMP_MY_APP SET " +
			"FAVORITE = ?, " +
			"FAVORITE_REG_DATE = ?, "+
			"UPD_ACCOUNT = ?, " +
			"UPD_DATE = ? WHERE " +
			"APP_ID = ? AND " +
			"ACCOUNT_ID = ? AND " +
			"FAVORITE = ?";
		String now = DateUtil.serializeDate(date);
		int addFavorite = add ? 1 : 0;
		// On removal FAVORITE_REG_DATE becomes an empty string rather than null.
		String favoriteRegDate = add ? now : "";
		// (addFavorite ^ 1) flips the bit: adding sets 1 where FAVORITE = 0, and removing sets 0
		// where FAVORITE = 1.
		Object[] args = new Object[] {
			addFavorite, favoriteRegDate, accountId, now, appId, accountId, (addFavorite ^ 1)
		};
		int resultCount = q.update(sql, args);
		return resultCount > 0;
	}

	/**
	 * load app
	 * @param id
	 * @return app
	 * @throws SQLException
	 */
	public App loadApp(int id) throws SQLException {
		// ID 0 returns null without touching the database. No transaction is opened: the app row,
		// its live comments and the distinct commenter count are read in one session, and the last
		// two only when the app row exists. DEL_FLAG is not filtered, so a soft-deleted app is
		// returned with delFlag set.
		if (id == 0) {
			return null;
		}
		App app = null;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			app = selectOneApp(q,id);
			if (app != null) {
				app.setComments(loadComments(q, id));
				app.setCommentUserCount(getCommentUserCount(q, id));
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return app;
	}

	/**
	 * select one app
	 * @param q
	 * @param id
	 * @return app
	 * @throws SQLException
	 */
	private App selectOneApp(DatabaseSessionQueryRunner q, int id) throws SQLException {
		// Maps columns by hand instead of by bean conventions, so the string dates can be parsed
		// back into Date values. Since ID is the primary key the loop sees at most one row; an
		// empty result gives null.
		String sql = "SELECT " +
				"ID, NAME, PHONETIC_NAME, DESCRIPTION, CATEGORY_ID, OWNER_ID, STATUS, LAST_MTIME, LAST_MACCOUNT, " +
				"STARS_SUM, STARS_COUNT, MYLIST_COUNT, COMMENT_COUNT, UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, " +
				"DEL_FLAG" +
				" FROM TBL_IMP_APP" +
				" WHERE ID=?";
		App app = q.query(sql, new ResultSetHandler<App>() {
			@Override
			public App handle(ResultSet rs) throws SQLException {
				List<App> list = new ArrayList<App>();
				while (rs.next()) {
					App app = new AppImpl();
					// JDBC getInt returns 0 for SQL NULL, so nullable integer columns come back as
					// 0 here.
					app.setId(rs.getInt("ID"));
					app.setName(rs.getString("NAME"));
					app.setPhoneticName(rs.getString("PHONETIC_NAME"));
					app.setDescription(rs.getString("DESCRIPTION"));
					app.setCategoryId(rs.getInt("CATEGORY_ID"));
					app.setOwnerId(rs.getInt("OWNER_ID"));
					app.setStatus(rs.getInt("STATUS"));
					app.setLastMtime(DateUtil.parseDateString(rs.getString("LAST_MTIME")));
					app.setLastMaccount(rs.getInt("LAST_MACCOUNT"));
					app.setStarsSum(rs.getInt("STARS_SUM"));
					app.setStarsCount(rs.getInt("STARS_COUNT"));
					app.setMylistCount(rs.getInt("MYLIST_COUNT"));
					app.setCommentCount(rs.getInt("COMMENT_COUNT"));
					app.setUpdAccount(rs.getInt("UPD_ACCOUNT"));
					app.setUpdDate(DateUtil.parseDateString(rs.getString("UPD_DATE")));
					app.setRegAccount(rs.getInt("REG_ACCOUNT"));
					app.setRegDate(DateUtil.parseDateString(rs.getString("REG_DATE")));
					app.setDelFlag(rs.getInt("DEL_FLAG"));
					list.add(app);
				}
				return list != null && !list.isEmpty() ? list.get(0) : null;
			}
		},
		new Object[] {id});

		return app;
	}

	/**
	 * load comments
	 * @param q
	 * @param appId
	 * @return comments
	 * @throws SQLException
	 */
	private List<Comment> loadComments(QueryRunner q, int appId) throws SQLException {
		// appId 0 gives an empty list rather than null and skips the query. Otherwise only
		// comments with DEL_FLAG 0 are returned, in REG_DATE string order. The runner parameter
		// has the base QueryRunner type, so callers may pass any runner tied to an open session.
		long beginTime = 0;
		// The clock is read only when trace logging is on, so timing costs nothing otherwise.
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		List<Comment> commentList = null;
		try {
			if (appId != 0) {
				String sql = "SELECT * FROM TBL_IMP_COMMENTS" +
					" WHERE APP_ID=? AND DEL_FLAG=0 ORDER BY REG_DATE";
				Object[] args = new Object[] { new Long(appId) };
				commentList = q.query(sql, new ImprovedBeanListHandler<Comment>(Comment.class), args);
			} else {
				commentList = new ArrayList<Comment>();
			}
		}
		finally {
			if (log.isTraceEnabled()) {
				log.trace("#load() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
		return commentList;
	}

  /**
   * get comments
   * @param appId
   * @return comments
   */
  public List<Comment> getComments(int appId) throws SQLException {
    // Reads comments in a session of its own, without a transaction; errors are logged with the
    // app ID and rethrown.
    List<Comment> commentList = null;
    DatabaseSession session = null;
    try {
      session = Application.getHibikiApplication().getDatabaseSession();
      DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
      commentList = loadComments(q, appId);
    } catch (SQLException e) {
      log.error("Error at getComment. ,appId:" + appId, e);
      // とりあえずthrowしておく
      throw e;
    } finally {
      if (session != null) {
        session.close();
      }
    }
    return commentList;
  }
  
	/**
	 * save comment
	 * @param bean
	 * @param accountId
	 * @param appId
	 * @param date
	 * @throws SQLException
	 */
	public void saveComment(Comment bean, int accountId, int appId, Date date) throws SQLException {
		// Index 0 marks a new comment, which gets the next SEQ_APP_COMMENTS value before the
		// session opens; the bean keeps that index even if the transaction rolls back. The row
		// uses bean.getAppId() while the counter uses the appId argument, so callers must pass the
		// same app in both.
		boolean isNew = false;
		if (bean.getIndex() == 0) {
			bean.setIndex((int)Application.getHibikiApplication().getNextSequentialNumber(SEQ_APP_COMMENTS));
			isNew = true;
		}
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			if (isNew) {
    		boolean result = insertComment(q, bean);
    		// Commentのcount数を加算する
    		if (result) {
    			// COMMENT_COUNT goes up only if the insert reported an affected row, in the same
    			// transaction as the insert.
    			updateCommentCount(q, appId, accountId, date, true);
    		}
			} else {
				updateComment(q, bean);
			}

			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at saveComment. index:" + bean.getIndex() + ",account:" + bean.getRegAccountId(), e);
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * insert comment
	 * @param q
	 * @param bean
	 * @return result
	 * @throws SQLException
	 */
	private boolean insertComment(DatabaseSessionQueryRunner q, Comment bean) throws SQLException {
		// Audit values come from the bean's own UPD and REG fields, not from the date passed to
		// saveComment, so the caller must fill them before saving. Title and content go through
		// DbString.convert before binding.
		String sql = "INSERT INTO TBL_IMP_COMMENTS" +
			"(APP_ID,ACCOUNT_ID,TITLE,CONTENT,INDX,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) " +
			"VALUES (?,?,?,?,?,?,?,?,?,?)";
		Object[] args = new Object[] {
				new Long(bean.getAppId()),
				new Long(bean.getAccountId()),
				DbString.convert(bean.getTitle()),
				DbString.convert(bean.getContent()),
				new Long(bean.getIndex()),
				new Integer(bean.getUpdAccountId()),
				DateUtil.serializeDate(bean.getUpdDate()),
				new Integer(bean.getRegAccountId()),
				DateUtil.serializeDate(bean.getRegDate()),
				new Integer(0)
				};
		int resultCount = q.update(sql,args);
		return resultCount > 0;
	}

	/**
	 * update comment
	 * TODO : 実装する
	 * @param q
	 * @param bean
	 * @throws SQLException
	 */
	private void updateComment(DatabaseSessionQueryRunner q, Comment bean) throws SQLException {

	}
	
	/**
	 * update comment count
	 * @param q
	 * @param appId
	 * @param accountId
	 * @param date
	 * @param up
	 * @return result
	 * @throws SQLException
	 */
	private boolean updateCommentCount(DatabaseSessionQueryRunner q, int appId, int accountId, Date date, boolean up) throws SQLException {
		// Locks the app row before adjusting the counter. If the app does not exist the method
		// returns false and changes nothing, while the comment insert or delete that came before
		// stays in the transaction.
		int resultCount = 0;
		String lockSql = "SELECT ID FROM TBL_IMP_APP WHERE ID=? FOR UPDATE";
		Integer id = (Integer)q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] {appId});
		if (id == null || id.intValue() == 0) {
			return false;
		}
		String sql = "UPDATE TBL_IMP_APP SET " +
			"COMMENT_COUNT = COMMENT_COUNT + ?, " + 
			"UPD_ACCOUNT = ?, " +
			"UPD_DATE = ? WHERE ID = ?";
		
		String now = DateUtil.serializeDate(date);
		// Relative change: up adds 1, otherwise 1 is subtracted.
		Object[] args = new Object[] { up ? 1 : -1, accountId, now, appId };
		resultCount = q.update(sql, args);
		return resultCount > 0;
	}
	
	/**
	 * delete comment
	 * @param q
	 * @param index
	 * @param accountId
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	private boolean deleteComment(DatabaseSessionQueryRunner q, int index, int accountId, Date date) throws SQLException {
		// The lock query finds the comment whatever its DEL_FLAG, but the UPDATE only matches
		// DEL_FLAG=0. Deleting an already-deleted comment therefore returns false, so
		// removeComment does not lower COMMENT_COUNT twice.
		int result = 0;
		String lockSql = "SELECT INDX FROM TBL_IMP_COMMENTS WHERE INDX=? FOR UPDATE";
		Integer id = (Integer)q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] {index});
		if (id == null || id.intValue() == 0) {
			return false;
		}
		// 更新処理
		String sql = "UPDATE TBL_IMP_COMMENTS" +
			" SET " +
			"DEL_FLAG=1, " +
			"UPD_ACCOUNT = ?, " +
			"UPD_DATE = ? " +
			"WHERE INDX = ? AND " + 
			"DEL_FLAG=0";
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] {
				new Integer(accountId),
				now,
				new Integer(index)
		};
		result = q.update(sql, args);
		return result > 0;
	}

	/**
	 * remove comment
	 * @param index
	 * @param accountId
	 * @param appId
	 * @param date
	 */
	public void removeComment(int index, int accountId, int appId, Date date) throws SQLException {
		// The decrement uses the appId argument and is applied only when deleteComment marked a
		// live comment as deleted; both changes commit together.
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			boolean result = deleteComment(q, index, accountId, date);
			// Commentのcount数を減算する
    		if (result) {
    			updateCommentCount(q, appId, accountId, date, false);
			} 
	    	session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at removeComment. index:" + index + ",account:" + accountId, e);
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * get comment user count
	 * @param q
	 * @param appId
	 * @return count
	 * @throws SQLException
	 */
	private int getCommentUserCount(DatabaseSessionQueryRunner q, int appId) throws SQLException{
		// Counts distinct accounts among live comments. COUNT always returns one row, so the
		// unboxing below does not meet a null for an existing query result.
		String sql = "SELECT COUNT(DISTINCT(ACCOUNT_ID)) FROM TBL_IMP_COMMENTS" +
			" WHERE APP_ID=? AND DEL_FLAG=0";
		Integer count = (Integer)q.query(sql, new ImprovedScalarHandler(int.class), new Object[] {appId});
		return count;
	}

	/**
	 * get my app information
	 * @param accountId
	 * @param appId
	 * @return my score and favorite of the app, or null if not found
	 */
	public App getMyAppInfoForApp(int accountId, int appId) {
		// Uses its own session and no transaction. The inner join returns nothing when the account
		// has no live my-app row or the app is deleted, giving null. The MYSCORE alias feeds the
		// bean's myScore property read by the score methods. A SQLException is logged and turned
		// into a null result instead of being thrown.
		DatabaseSession session = null;
		App app = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			String sql = "SELECT " + "COALESCE(MY.STARS, 0) AS MYSCORE," + "COALESCE(MY.FAVORITE, 0) AS FAVORITE " +
					"FROM TBL_IMP_APP APP,TBL_IMP_MY_APP MY "
					+ "WHERE MY.ACCOUNT_ID = ? AND MY.APP_ID = ? AND MY.DEL_FLAG = ? AND MY.APP_ID = APP.ID AND "
					+ "APP.DEL_FLAG  = ? ";
			Object[] conditions = {accountId, appId, "0", "0"};
			List<? extends App> rs = q.query(sql.toString(),
					new ImprovedBeanListHandler<AppImpl>(AppImpl.class), conditions);
			app = rs.isEmpty() ? null : rs.get(0);
		} catch (SQLException e) {
			log.error("Error at getMyAppInfoForApp. id:" + appId + ",account:" + accountId, e);
			return app;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return app;
	}

	/**
	 * delete app score
	 * 
	 * @param appId
	 * @param account
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	public boolean clearAppScore(int appId, Account account, Date date) throws SQLException {
		// Resets the app's STARS_SUM and STARS_COUNT to 0 and then sets STARS to 0 on every my-app
		// row of the app. The method returns true only if at least one my-app row was reset; the
		// app totals are zeroed either way, and a missing app returns false before anything is
		// written.
		boolean result = false;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			String lockSql = "SELECT ID FROM TBL_IMP_APP WHERE ID=? FOR UPDATE";
			Integer id = (Integer) q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] { appId });
			if (id == null || id.intValue() == 0) {
				return false;
			}
			
			String now = DateUtil.serializeDate(date);
			// TBL_IMP_APPのスコアを更新する
			StringBuilder updSql = new StringBuilder();
			updSql.append("UPDATE TBL_IMP_APP ");
			updSql.append("SET STARS_SUM = ?," + "STARS_COUNT = ?, ");
			updSql.append("UPD_ACCOUNT = ?," + "UPD_DATE = ? ");
			updSql.append("WHERE ID=? ");
			Object[] args = new Object[] { 0, 0, 
					account.getId(), now, appId };
			q.update(updSql.toString(), args);
						
			// TBL_IMP_MY_APPのスコアを削除する
			if (clearAllAppScoreByAppId(q, appId, account, date)) {
				result = true;
			}
			
			session.commit();
		} catch (SQLException e) {
			// DBレコード更新失败时
			log.error("Error at updateAppScore. id:" + appId, e);
			result = false;
			// とりあえずthrowしておく
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}
	
	/**
	 * 按appId对所有的相关平行记录分数进行更新
	 * 
	 * @param q
	 * @param appId
	 * @param account
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	private boolean clearAllAppScoreByAppId(DatabaseSessionQueryRunner q, int appId, Account account, Date date) throws SQLException {
		// Locks the my-app rows of the app, then sets STARS=0 on all of them regardless of
		// DEL_FLAG or FAVORITE. The rows themselves stay. Returns false when the app has no my-app
		// row.
		boolean result = false;
		try {
			String lockSql = "SELECT APP_ID FROM TBL_IMP_MY_APP WHERE APP_ID = ? FOR UPDATE";
			Integer selectId = (Integer) q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] { appId });
			if (selectId != null && selectId == appId) {
				String now = DateUtil.serializeDate(date);
				// TBL_IMP_MY_APPのスコアを削除する
				String sql = "UPDATE TBL_IMP_MY_APP SET STARS=0,"
							+ "UPD_ACCOUNT=?,UPD_DATE=? WHERE APP_ID"
							+ " = ?";
				Object[] args = new Object[] { account.getId(), now,  appId };
				int resultCount = q.update(sql, args);
				if (resultCount > 0) {
					result = true;
				}
			}
			return result;
		} catch (SQLException e) {
			// DBレコード更新失败时
			log.error("Error at clearAllAppScoreByAppId. id:" + appId, e);
			// とりあえずthrowしておく
			throw e;
		}
	}
	
	/**
	 * delete my app score
	 * 
	 * @param account
	 * @param appId
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	public boolean clearMyAppScore(Account account, int appId, Date date) throws SQLException {
		// Clears the account's score and takes it out of the app totals. Example: a previous score
		// of 4 gives scoreDiff -4, so STARS_SUM drops by 4 and STARS_COUNT by 1 through
		// STARS_DELETE. If there was no row, or its score was 0, the totals are left alone and the
		// method returns false or the result of the STARS update.
		boolean result = false;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			if (lockMyAppRecord(q, appId, account.getId())) {
				result = updateMyAppScore(q, appId, 0, account.getId(), date);
			} 
			// getMyAppInfoForApp reads through its own session, so it does not see the uncommitted
			// STARS=0 written just above, and orgScore is the score as it stood before this call.
			App myApp = getMyAppInfoForApp(account.getId(), appId);
			int orgScore = myApp != null ? myApp.getMyScore() : 0;
			int scoreDiff = -(orgScore);
			// 分数更新差异为0时，不进行更新
			if (scoreDiff != 0) {
				// &= keeps false from the STARS update: the result is true only if both the my-app
				// row and the totals were updated.
				result &= updateAppScore(q, account, appId, date, scoreDiff, STARS_DELETE);
			}
			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at deleteMyAppScore. id:" + appId + ",account:" + account, e);
			// とりあえずthrowしておく
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}

	/**
	 * 更新总分和打分数次数
	 * 
	 * @param q
	 * @param account
	 * @param appId
	 * @param date
	 * @param scoreDiff
	 * @param updateFlag
	 * @return result
	 * @throws SQLException
	 */
	private boolean updateAppScore(DatabaseSessionQueryRunner q, Account account, int appId, Date date, int scoreDiff, int updateFlag)
			throws SQLException {
		// Adds scoreDiff to STARS_SUM and moves STARS_COUNT by +1 for STARS_INSERT, -1 for
		// STARS_DELETE and 0 for STARS_UPDATE or any other flag. Returns false only when the app
		// row is missing; otherwise it returns true once the UPDATE has run.
		boolean result = false;
		try {
			String lockSql = "SELECT ID FROM TBL_IMP_APP WHERE ID=? FOR UPDATE";
			Integer id = (Integer) q.query(lockSql, new ImprovedScalarHandler(int.class),
					new Object[] { appId });
			if (id == null || id.intValue() == 0) {
				return result;
			}
			// 更新票数和总分
			String now = DateUtil.serializeDate(date);
			int countUp = 0;
			if (updateFlag == STARS_INSERT) {
				countUp = 1;
			} else if (updateFlag == STARS_DELETE) {
				countUp = -1;
			}
			
			StringBuilder updSql = new StringBuilder();
			updSql.append("UPDATE TBL_IMP_APP");
			updSql.append(" SET STARS_SUM=STARS_SUM+?,");
			updSql.append(" STARS_COUNT=STARS_COUNT+?,");
			updSql.append(" UPD_ACCOUNT=?,UPD_DATE=?");
			updSql.append(" WHERE ID=? ");
			Object[] args = new Object[] { 
					scoreDiff, 
					countUp, 
					account.getId(), 
					now, 
					appId };
			q.update(updSql.toString(), args);

			result = true;
		} catch (SQLException e) {
			// DBレコード更新失败时
			log.error("Error at updateAppScore. id:" + appId + ",account:" + account, e);
			result = false;
			// とりあえずthrowしておく
			throw e;
		}
		return result;
	}

	/**
	 * brief score
	 * 
	 * @param account
	 * @param appId
	 * @param score
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	public boolean updateMyAppWithScore(Account account, int appId, int score, Date date) throws SQLException {
		// Records the account's score and keeps the app totals consistent, by updating the
		// existing my-app row or creating one with FAVORITE 0.
		boolean result = false;
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			// 分数变动方式（默认0表示无效果）
			int updateFlag = 0;
			// 分数更新的差异（默认0表示无差异）
			int scoreDiff = 0;

			if (lockMyAppRecord(q, appId, account.getId())) {
				result = updateMyAppScore(q, appId, score, account.getId(), date);
				// orgScore is read through another session, so it is the previously committed
				// score. Example: previous 3 and new 5 gives STARS_UPDATE with scoreDiff 2, so
				// STARS_SUM rises by 2 and STARS_COUNT is unchanged. A previous value of 0 counts
				// as a first score, so STARS_COUNT goes up by 1.
				App myApp = getMyAppInfoForApp(account.getId(), appId);
				int orgScore = myApp != null ? myApp.getMyScore() : 0;
				if (orgScore == 0) {
					updateFlag = STARS_INSERT;
				} else {
					updateFlag = STARS_UPDATE;
				}
				scoreDiff = score - orgScore;
			} else {
				// With no row yet, the whole score is the difference. Example: a first score of 4
				// adds 4 to STARS_SUM and 1 to STARS_COUNT.
				result = addMyAppScore(q, appId, score, account.getId(), date);
				updateFlag = STARS_INSERT;
				scoreDiff = score;
			}
			// Totals are adjusted only when the my-app write affected a row. The return value
			// reflects only that write, not updateAppScore.
			if (result) {
				updateAppScore(q, account, appId, date, scoreDiff, updateFlag);
			}
			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at updateMyAppWithScore. id:" + appId + ",account:" + account, e);
			// とりあえずthrowしておく
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}
	
	/**
	 * @param q
	 * @param appId
	 * @param star
	 * @param accountId
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	private boolean addMyAppScore(DatabaseSessionQueryRunner q, int appId, int star, int accountId, Date date)
			throws SQLException {
		// Inserts a score-only row: FAVORITE 0, LAST_ATIME null, and no value given for
		// FAVORITE_REG_DATE.
		String sql = "INSERT INTO TBL_IMP_MY_APP (ACCOUNT_ID, APP_ID"
				+ ", FAVORITE, STARS, LAST_ATIME, "
				+ "UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, "
				+ "REG_DATE, DEL_FLAG) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] { accountId, appId, 0, star, null, accountId, now, accountId, now, 0 };
		int resultCount = q.update(sql, args);
		return resultCount > 0;
	}

	/**
	 * @param q
	 * @param appId
	 * @param star
	 * @param accountId
	 * @param date
	 * @return result
	 * @throws SQLException
	 */
	private boolean updateMyAppScore(DatabaseSessionQueryRunner q, int appId,
			int star, int accountId, Date date) throws SQLException {
		// Overwrites STARS for the pair without a DEL_FLAG filter; returns true if the row exists.
		String sql = "UPDATE TBL_IMP_MY_APP SET "
				+ "STARS = ?, "
				+ "UPD_ACCOUNT = ?, " 
				+ "UPD_DATE = ? WHERE " 
				+ "APP_ID = ? AND "
				+ "ACCOUNT_ID = ?";
		String now = DateUtil.serializeDate(date);
		Object[] args = new Object[] { star, accountId, now, appId, accountId };
		int resultCount = q.update(sql, args);
		return resultCount > 0;
	}
	
	/**
	 * registered application is deleted or not
	 * @param id
	 * @throws SQLException
	 */
	public Boolean selectAppDeleteFlag(int id) throws SQLException {
		// Opens a session only to delegate to the runner overload; no transaction is started, and
		// the finally block closes the session even when the query throws.
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			return selectAppDeleteFlag(q, id);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	/**
	 * registered application is deleted or not
	 * @param q
	 * @param id
	 * @return TRUE if deleted, FALSE if not, null if not found
	 * @throws SQLException
	 */
	public Boolean selectAppDeleteFlag(DatabaseSessionQueryRunner q,int id) throws SQLException {
		String sql = "SELECT DEL_FLAG FROM TBL_IMP_APP" +
				" WHERE ID=?";
		try {
			Integer flag = (Integer)q.query(sql, new ImprovedScalarHandler(int.class), new Object[] {id});
			// Only DEL_FLAG 1 maps to TRUE; 0 or any other stored value maps to FALSE, and a null
			// scalar maps to null.
			return flag == null ? null : flag.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE;
		} catch (SQLException e) {
			log.error("Error at selectAppDeleteFlag. app_id:" + id, e);
			throw e;
		}
	}
	

	/**
	 * undelete application
	 * @param def
	 * @param user
	 * @param date
	 * @throws SQLException
	 */
	public void undeleteDefinition(AppDefinition def, Account user, Date date) throws SQLException {
		// Mirror of deleteDefinition that sets DEL_FLAG back to 0 under the same row lock, so the
		// app reappears in the list queries.
		if (def.getId() == 0) {
			return;
		}
		DatabaseSession session = null;
		try {
			session = Application.getHibikiApplication().getDatabaseSession();
			session.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
			// 対象レコードをロック
			String lockSql = "SELECT ID FROM TBL_IMP_APP WHERE ID=? FOR UPDATE";
			Integer id = (Integer)q.query(lockSql, new ImprovedScalarHandler(int.class), new Object[] {def.getId()});
			if (id == null || id.intValue() == 0) {
				return;
			}
			// 更新処理
			String updSql = "UPDATE TBL_IMP_APP SET DEL_FLAG=?, UPD_ACCOUNT=?, UPD_DATE=? WHERE ID=?";
			String now = DateUtil.serializeDate(date);
			Object[] args = new Object[] {
					0, user.getId(), now, def.getId()
			};
			q.update(updSql, args);
			session.commit();
		} catch (SQLException e) {
			if (session != null) {
				session.rollback();
			}
			log.error("Error at deleteDefinition. id:" + def.getId() + ",account:" + user.getId(), e);
			throw e;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * アプリケーションに対してユーザーの最終アクセス日時を記録する。
	 * @param appId
	 * @param user
	 * @throws SQLException
	 */
	public void recordAccess(int appId, Account user) throws SQLException {
		// Update-first upsert of the access time: if no my-app row matched, a new one is inserted
		// with FAVORITE 0 and LAST_ATIME set, which puts the app into getRecentUsedAppList. It
		// uses the current time rather than a caller-supplied date and runs without
		// beginTransaction.
		String sql = "UPDATE TBL_IMP_MY_APP" +
			" SET LAST_ATIME=?, UPD_ACCOUNT=?, UPD_DATE=? WHERE " +
			"APP_ID=? AND ACCOUNT_ID=?";
		Date date = new Date();
		String now = DateUtil.serializeDate(date);
		DatabaseSession session = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
		try {
			int count;
			count = q.update(sql, new Object[] { now, user.getId(), now, appId, user.getId() });
			// まだ登録されていない場合は、insertする
			if (count == 0) {
				insertMyAppFavorite(q, appId, user.getId(), date, false, true);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	
	/**
	 * load roles by app
	 * @param q
	 * @param def
	 * @throws SQLException
	 */
	public void loadRoleDefinition(DatabaseSessionQueryRunner q, AppDefinition def) throws SQLException {
		// Fills both role lists from TBL_IMP_ACCOUNTS using the caller's runner: role 1 into the
		// admin list and role 2 into the user list, matching what insertDefinition writes.
		def.setAdminList(selectRoleDefinition(q, def, 1));
		def.setUserList(selectRoleDefinition(q, def, 2));
	}

	/**
	 * Reads manual.txt from the app's base directory under the data directory and returns its
	 * whole content decoded as UTF-8, or null when the file does not exist. The file is read in
	 * 32000-character chunks until read returns -1.
	 */
	public String loadRichTextData(int id) throws FileNotFoundException, IOException {
		BufferedReader buf = null;
		InputStreamReader in = null;
		String absoluteRichTextFilename = Application.getHibikiApplication().getDataDirectory() + "/" + getBaseDirectory(id) + "/" + "manual.txt";
		File file = new File(absoluteRichTextFilename);
		if (!file.exists()) {
			return null;
		}
		try {
			in = new InputStreamReader(FileUtil.getSafeInputStream(absoluteRichTextFilename), "UTF-8");
			buf = new BufferedReader(in);
			StringBuffer valueBuffer = new StringBuffer();
			char[] buffer = new char[32000];
			int read;
			while ((read = buf.read(buffer, 0, 32000)) > -1) {
				valueBuffer.append(buffer, 0, read);
			}
			return valueBuffer.toString();
		}
		finally {
			// Closing the BufferedReader also closes the wrapped reader; the second close then has
			// no further effect.
			if (buf != null) {
				buf.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * ディレクトリを取得する
	 * @param id
	 * @return ディレクトリ(idが0の場合はnull)
	 */
	public String getBaseDirectory(int id) {
		// Groups apps into buckets of 1000 by integer division. Example: id 12345 gives 12345 /
		// 1000 * 1000 = 12000, so the path is "imp/12000/12345", and id 999 lands in "imp/0/999".
		int hi = id / 1000 * 1000;
		return id != 0 ? "imp/" + hi + "/" + id : null;
	}
}
