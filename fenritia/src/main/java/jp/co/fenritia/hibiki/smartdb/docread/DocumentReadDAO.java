/*
 * Keeps per-binder read-tracking data in a table TBL_BRD_DATA_<binderId>_READ, holding one row per
 * account and record with the last read date and a read count. Methods create that table, insert,
 * update, delete and fetch read dates, and work out read or unread status by joining the binder's
 * record table TBL_BRD_DATA_<binderId>_R on RECORD_ID and comparing READ_DATE with UPD_DATE. Other
 * methods list or count a record's readers, and purge expired rows for binders flagged
 * useDocumentRead in tbl_brd_binder_properties. Dates move as GMT text through toDate and toChar,
 * which emit Oracle, MySQL or H2 syntax and throw a RuntimeException for any other database.
 * purgeAllExpiredRecords and upsertDocumentReadProperty open and close their own DatabaseSession;
 * the remaining queries run through a DatabaseSessionQueryRunner built without one, or through a
 * QueryRunner the caller passes in.
 */
package jp.co.fenritia.hibiki.smartdb.docread;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 既読ドキュメント情報用のDAOクラス
 * 
 */
public class DocumentReadDAO {

	/**
	 * Shared by every static method: info when a table is created, trace for row changes and
	 * property updates, error when an expiry purge fails.
	 */
	private static final Log log = LogFactory.getLog(DocumentReadDAO.class);

	/**
	 * テーブル定義を生成
	 * 
	 * @param binderId
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void requireReadTable(long binderId) throws SQLException, InterruptedException {
		// The name comes from the binder id, e.g. binderId 42 gives TBL_BRD_DATA_42_READ; every
		// method rebuilds it with the same pattern, so a rename must touch each one.
		String tableName = String.format("TBL_BRD_DATA_%d_READ", binderId);
		// The early return lets callers invoke this before every use without recreating or
		// altering an existing table.
		if (TableUtils.tableExists(tableName)) {
			return;
		}

		TableDefinition tbl = new TableDefinition(tableName);
		tbl.addColumn("ACCOUNT_ID" , "NUMBER(10)", false);		// アカウントID
		tbl.addColumn("RECORD_ID" , "NUMBER(18)", false);		// レコードID
		tbl.addColumn("READ_DATE" , "DATETIME", false);		// 既読日
		tbl.addColumn("READ_COUNT" , "NUMBER(5)", false);		// 既読回数
	
		// The composite key allows at most one row per account and record, which upsertReadDate
		// relies on when it treats any updated row as the single existing entry.
		tbl.setPrimaryKey(new String[] {
			"ACCOUNT_ID", "RECORD_ID"
		});
		
		// Index names reuse the table name with its prefix swapped, e.g. TBL_BRD_DATA_42_READ
		// gives IDX_BRD_DATA_42_READ_1 and IDX_BRD_DATA_42_READ_2.
		String prefix = tableName.replaceFirst("TBL_", "IDX_");
		
		tbl.addIndex(new String[] {
				"ACCOUNT_ID", "READ_DATE"
			}, prefix + "_1");

		tbl.addIndex(new String[] {
				"RECORD_ID", "READ_DATE"
			}, prefix + "_2");

		// Called only after columns, key and both indexes are on the definition, so the table is
		// created with all of them in one step.
		TableUtils.requireTable(tbl);
		if( log.isInfoEnabled() ) {
			log.info("Create new ReadRecord table '" + tableName + "'");
		}
	}

	/**
	 * Builds the same columns and key without touching the database and without indexes;
	 * getDataTableIndices supplies the two index definitions separately.
	 */
	public static TableDefinition getDocReadTableDefinition(String tableName) throws SQLException {
		TableDefinition tbl = new TableDefinition(tableName);
		tbl.addColumn("ACCOUNT_ID" , "NUMBER(10)", false);		// アカウントID
		tbl.addColumn("RECORD_ID" , "NUMBER(18)", false);		// レコードID
		tbl.addColumn("READ_DATE" , "DATE", false);		// ドキュメント最終参照日
		tbl.addColumn("READ_COUNT" , "NUMBER(5)", false);		// 既読回数
		tbl.setPrimaryKey(new String[] { "ACCOUNT_ID", "RECORD_ID" });
		
		return tbl;
	}

	/**
	 * Returns the two non-unique indexes that requireReadTable adds, named with the same IDX_
	 * prefix and _1/_2 suffixes; split turns each space-separated string into its column array.
	 */
	public static TableDefinition.IndexDefinition[] getDataTableIndices(String tableName) {
		String prefix = tableName.replaceFirst("TBL_", "IDX_");

		TableDefinition.IndexDefinition[] indices = new TableDefinition.IndexDefinition[2];
		indices[0] = new TableDefinition.IndexDefinition(
				prefix + "_1",
				StringUtils.split("ACCOUNT_ID READ_DATE".toUpperCase()),
				false);
		
		indices[1] = new TableDefinition.IndexDefinition(
				prefix + "_2",
				StringUtils.split("RECORD_ID READ_DATE".toUpperCase()),
				false);

		return indices;
	}

	/**
	 * 既読ドキュメント日時取得
	 * 
	 * @param accountId
	 * @param binderId
	 * @param recordId
	 * @return
	 * @throws SQLException
	 */
	public static Date getReadDate(int accountId, long binderId, long recordId) throws SQLException {
		// READ_DATE is formatted to text in SQL and parsed by DateUtil, so the value reaches Java
		// as the stored GMT wall-clock time rather than being shifted by the JDBC driver.
		String tableName = String.format("TBL_BRD_DATA_%d_READ", binderId);
		
		// READ_DATEをGMTのまま取得するためにto_char使う
		String sql = String.format("select %s from %s where ACCOUNT_ID=? and RECORD_ID=?"
				, toChar("READ_DATE", null)
				, tableName);
		
		String gmt = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarHandler.stringHandler,
				accountId, recordId);
		
		return DateUtil.parseDateString(gmt);
	}

	/**
	 * 　既読日登録・更新。<br>
	 * 登録済みの場合は既読回数もカウントアップする。
	 * 
	 * @param accountId
	 * @param binderId
	 * @param recordId
	 * @param now
	 * @return
	 * @throws SQLException
	 */
	public static int upsertReadDate(int accountId, long binderId, long recordId, Date now) throws SQLException {
		String tableName = String.format("TBL_BRD_DATA_%d_READ", binderId);
		
		// The date is serialized to a string that toDate parses with the matching pattern on the
		// database side, so it is bound as a plain string parameter.
		String gmtDateStr = DateUtil.serializeDate(now);
		
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Tries the update first; on an existing row it overwrites READ_DATE and adds one to
		// READ_COUNT, e.g. a third read moves the count from 2 to 3.
		String updateSql = String.format("update %s set READ_DATE=%s, READ_COUNT=READ_COUNT+1 where ACCOUNT_ID=? and RECORD_ID=?",
						tableName , toDate("?"));
		int result = q.update(
				updateSql,
				gmtDateStr,
				accountId,
				recordId);
		
		// Any positive count means the row existed; because of the primary key this is one row,
		// and the method reports 1 without running the insert.
		if (result > 0) {
			if (log.isTraceEnabled())
				log.trace(String.format("Updated read record in %s: ACCOUNT_ID=%d, RECORD_ID=%d, READ_DATE=%s",
						tableName, accountId, recordId, gmtDateStr));
			return 1;
		}
		
		//既読日が存在しないので新たに登録する
		String insertSql = String.format(
				"insert into %s (ACCOUNT_ID,RECORD_ID,READ_DATE,READ_COUNT) values (?,?,%s,?)",
				tableName , toDate("?"));
		// Reached only when no row matched, so the first read of a record by an account starts
		// READ_COUNT at 1.
		result = q.update(
				insertSql,
				accountId,	// ACCOUNT_ID
				recordId,	// RECORD_ID
				gmtDateStr, // READ_DATE
				1		//  READ_COUNT
				);
		
		if(result > 0){
			if (log.isTraceEnabled())
				log.trace(String.format("Inserted read record in %s: ACCOUNT_ID=%d, RECORD_ID=%d, READ_DATE=%s",
						tableName, accountId, recordId, gmtDateStr));
			return 1;
		}
		
		// Returned only when the insert also reports no affected rows.
		return 0;
		
	}

	/**
	 * 既読ドキュメント日時削除
	 * NOTE：日付の引数は必要なし。完全削除のため。
	 * 
	 * @param accountId
	 * @param binderId
	 * @param recordId
	 * @return
	 * @throws SQLException
	 */
	public static int deleteReadDate(int accountId, long binderId, long recordId) throws SQLException {
		String tableName = String.format("TBL_BRD_DATA_%d_READ", binderId);
		
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		String updateSql = String.format("delete from %s where ACCOUNT_ID=? and RECORD_ID=?", tableName);
		int result = q.update(
				updateSql,
				accountId,
				recordId);
		
		if (result > 0) {
			if (log.isTraceEnabled())
				log.trace(String.format("Deleted read record in %s: ACCOUNT_ID=%d, RECORD_ID=%d",
						tableName, accountId, recordId));
		}
		
		// The delete count is returned as is, which the primary key limits to 0 or 1.
		return result;
	}

	/**
	 * 指定されたバインダ内のレコード毎の既読状態を取得する
	 * if documentReadDefinition.isUnreadWhenDocUpdate() == true
	 * 		{d.READ_DATE} >= {r.UPD_DATE} => read 
	 * 		{d.READ_DATE} < {r.UPD_DATE} => unread
	 * 		{d.READ_DATE}なし => unread
	 * if documentReadDefinition.isUnreadWhenDocUpdate() == false
	 * 		{d.READ_DATE}あり => read
	 * 		{d.READ_DATE}なし => unread
	 * 
	 * @param binder
	 * @param recordIds
	 * @param account
	 * @return key = recordId value = {unread|read}
	 * @throws SQLException
	 * @throws BinderException
	 */
	public static Map<Long,String> getReadingStatus(Binder binder,
			List<Long> recordIds, Account account)
			throws SQLException, BinderException {
	
		// Placeholders and binds must line up in order: the account id from the ON clause, then
		// the valid update date, then the record ids that WhereinClipper appends.
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		List<String> ons = Lists.newArrayList();
		
		final DocumentReadDefinition readDefns =
				DocumentReadUtils.getReadDefns(binder.getSmartCabinet());
		
		// 必ずSELECT句にUPD_DATEの取得項目を追加すること(処理の都合上。)
		String select = String.format("select r.RECORD_ID, r.UPD_DATE, %s from TBL_BRD_DATA_%d_R r",
				toChar("d.READ_DATE","READ_DATE"), // READ_DATEをGMTのまま取得するためto_charをする
				binder.getId());
		
		// A left outer join keeps records this account never read; their READ_DATE comes back null
		// and they are reported as unread.
		String join = String.format("left outer join TBL_BRD_DATA_%d_READ d",
				binder.getId());
		
		ons.add("on r.RECORD_ID=d.RECORD_ID");
		// The account filter sits in the ON clause; placed in WHERE it would drop records with no
		// read row for this account instead of returning them with a null date.
		ons.add("d.ACCOUNT_ID=?");
		binds.add(account.getId());
		
		// Records flagged as deleted are left out of the result map entirely.
		wheres.add("r.DEL_FLAG=0");
		
		// 有効な更新日時以降のものが対象
		wheres.add("r.UPD_DATE>=?");
		// Records whose UPD_DATE is before the cabinet's valid update date are not returned, so
		// callers find no key for them in the map.
		binds.add(DocumentReadUtils.getValidUpdDateGMT(binder.getSmartCabinet()));
		
        WhereinClipper p = WhereinClipper.singleton;
        // makeSQL builds the RECORD_ID condition and adds its values to binds, so it has to run
        // after the account id and date were added.
        wheres.add(p.makeSQL(recordIds, "r.RECORD_ID", binds));
		
		// Yields e.g. "select ... from TBL_BRD_DATA_42_R r left outer join TBL_BRD_DATA_42_READ d
		// on r.RECORD_ID=d.RECORD_ID and d.ACCOUNT_ID=? where r.DEL_FLAG=0 and r.UPD_DATE>=? and
		// <record id condition>".
		String sql = String.format("%s %s %s where %s"
				,select
				,join
				,Joiner.on(" and ").join(ons)
				,Joiner.on(" and ").join(wheres));
		
		Map<Long,String> map = new DatabaseSessionQueryRunner().query(sql,
				new ResultSetHandler<Map<Long,String>>() {
			@Override
			public Map<Long,String> handle(ResultSet rs) throws SQLException {
				Map<Long,String> result = Maps.newHashMap();
				while (rs.next()) {
					long recordId = rs.getLong("RECORD_ID");
                    String status = null;
					
					String readGmt = rs.getString("READ_DATE");
	        		// A null string here is the outer join's missing row, meaning this account has
	        		// never read the record.
	        		Date readDate = readGmt != null ? DateUtil.parseDateString(readGmt)
	        				:  null;	//既読日がない場合
					
	                Date updDate = DateUtil.parseDateString(rs.getString("UPD_DATE"));

                    // Example: read at 10:00, record updated at 11:00 gives read when reverting is
                    // off and unread when it is on; equal times count as read because before() is
                    // false.
                    if (!readDefns.isUnreadWhenDocUpdate()) {
                        //ドキュメント更新時に未読に戻らない
                        if(readDate == null)
                            status = "unread";
                        else
                            status = "read";
                    } else {
                        //ドキュメント更新時に未読に戻る
                        if (readDate == null || readDate.before(updDate))
                            status = "unread";
                        else
                            status = "read";
                    }
	                result.put(recordId, status);
				}
				
				return result;
			}
		}, binds.toArray());
		
		return map;
	}

	/**
	 * Wraps a placeholder or column in the database's string-to-date function with a pattern
	 * matching DateUtil.serializeDate; the doubled percent signs become MySQL's %Y, %m, %d and %T
	 * after String.format.
	 */
	private static String toDate(String field) {
		try {
			// The product name is looked up on each call; a SQLException from that lookup is
			// rethrown unchecked so callers building SQL need not declare it.
			String dbname = Application.getHibikiApplication().getDatabaseProductName();
			String toDate;
			if (DatabaseSessionJDBC.isOracle(dbname)) {
				toDate = String.format("to_date(%s, 'YYYY-MM-DD HH24:MI:SS')", field);
			} else if (DatabaseSessionJDBC.isMysql(dbname)) {
				toDate = String.format("str_to_date(%s, '%%Y-%%m-%%d %%T')", field);
			} else if (DatabaseSessionJDBC.isH2(dbname)) {
				toDate = String.format("parsedatetime(%s, 'yyyy-MM-dd HH:mm:ss')", field);
			} else {
				throw new RuntimeException("unsuportted database " + dbname + ", abort.");
			}
			return toDate;
		} catch (SQLException e) {
			throw new RuntimeException("Database error", e);
		}
	}
	
	/**
	 * The inverse of toDate: formats a date column as 'yyyy-MM-dd HH:mm:ss' text, and when an
	 * alias is given appends it as the column label, e.g. to_char(d.READ_DATE, 'YYYY-MM-DD
	 * HH24:MI:SS') READ_DATE, so the handlers can read the column as READ_DATE.
	 */
	private static String toChar(String field, String alias) {
		try {
			String dbname = Application.getHibikiApplication().getDatabaseProductName();
			String toChar;
			if (DatabaseSessionJDBC.isOracle(dbname)) {
				if (alias != null) {
					toChar = String.format("to_char(%s, 'YYYY-MM-DD HH24:MI:SS') %s", field, alias);
				} else {
					toChar = String.format("to_char(%s, 'YYYY-MM-DD HH24:MI:SS')", field);
				}
			} else if (DatabaseSessionJDBC.isMysql(dbname)) {
				if (alias != null) {
					toChar = String.format("date_format(%s, '%%Y-%%m-%%d %%T') %s", field, alias);
				} else {
					toChar = String.format("date_format(%s, '%%Y-%%m-%%d %%T')", field);
				}
			} else if (DatabaseSessionJDBC.isH2(dbname)) {
				if (alias != null) {
					toChar = String.format("FORMATDATETIME(%s, 'yyyy-MM-dd HH:mm:ss') %s", field, alias);
				} else {
					toChar = String.format("FORMATDATETIME(%s, 'yyyy-MM-dd HH:mm:ss')", field);
				}
			} else {
				throw new RuntimeException("unsuportted database " + dbname + ", abort.");
			}
			return toChar;
		} catch (SQLException e) {
			throw new RuntimeException("Database error", e);
		}
	}

	/**
	 * 既読機能が有効な全バインダについて、期限切れの既読情報を削除する
	 * 
	 * @param date
	 * @param delay
	 * @throws SQLException 
	 */
	public static void purgeAllExpiredRecords(Date date, int delay) throws SQLException {
		// dbにアクセス
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		// Every binder's purge runs on this one session, which the finally block closes even when
		// a purge throws.
		try {
			
			// Only binders whose useDocumentRead property is exactly the string true are purged;
			// binders with no property row or another value are skipped.
			String sql = "select binder_id, value from tbl_brd_binder_properties where name=? and value=?";
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<Long> binderIds = q.query(sql, ImprovedScalarListHandler.longListHandler,
					"useDocumentRead", "true");
			
			// A BinderException for one binder only skips that binder, but a SQLException from its
			// delete propagates and leaves the later binders unpurged.
			for (long binderId : binderIds) {
				deleteExpiredRecords(db, binderId, date, delay);
			}
		} finally {
			db.close();
		}
	}
	
	public static void upsertDocumentReadProperty(long binderId, boolean useDocumentRead) throws SQLException {
		// dbにアクセス
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// Enabling inserts the property row when absent, leaves it alone when already true,
			// and otherwise overwrites the value with true.
			if (useDocumentRead){
				
		        String sel = "select value from tbl_brd_binder_properties where binder_id=? and name=?";
		        String value = q.query(sel, ImprovedScalarHandler.stringHandler,
		        		binderId, "useDocumentRead");
		        
		        if (value == null) {
		        	final String ins = "insert into tbl_brd_binder_properties (binder_id,name,value) values (?,?,?)";
					q.update(ins, binderId, "useDocumentRead", 
							"true");
					log.trace("Successfully inserted useDocumentRead for binder "
							+ binderId + " into TBL_BRD_BINDER_PROPERTIES");
				} else if (value.equals("true")) {
					log.trace("useDocumentRead for binder " + binderId
							+ " is already enabled in TBL_BRD_BINDER_PROPERTIES");
				} else {
					final String upd = "update tbl_brd_binder_properties set value=? where binder_id=? and name=?";
					q.update(upd, "true", binderId, "useDocumentRead");
					log.trace(
							"Successfully updated useDocumentRead=true for binder "
									+ binderId + " into TBL_BRD_BINDER_PROPERTIES");
				}
			} else {
				// Disabling only updates an existing row; a binder without one gets no row, which
				// purgeAllExpiredRecords treats the same as disabled.
				final String upd = "update tbl_brd_binder_properties set value=? where binder_id=? and name=?";
				q.update(upd, "false", binderId, "useDocumentRead");
				log.trace("Successfully updated useDocumentRead=false for binder "
						+ binderId + " into TBL_BRD_BINDER_PROPERTIES");
			}
		} finally {
			db.close();
		}
	}

	private static void deleteExpiredRecords(DatabaseSession db, long binderId, Date date, int delay) throws SQLException {
        String recordTableName = String.format("TBL_BRD_DATA_%d_R", binderId);
        String readTableName = String.format("TBL_BRD_DATA_%d_READ", binderId);
        
        // The correlated subquery deletes read rows whose record has an UPD_DATE older than the
        // threshold, e.g. all readers' rows for a record last updated before the cutoff.
        String sql = String.format("delete from %s where RECORD_ID in (select RECORD_ID from %s where RECORD_ID=%s.RECORD_ID and UPD_DATE<?)",
        		readTableName,
        		recordTableName,
        		readTableName);
        
		Date deleteThresholdDate;
		try {
			deleteThresholdDate = DocumentReadUtils.getDeleteThreshold(db, binderId, date, delay);
		} catch (BinderException e) {
			// 既読情報削除の失敗で処理全体を落とさないよう、ログだけ出してこのバインダはスキップする。
			log.error("Failed to get SmartCabinet for binder:" + binderId + ", ignored.", e);
			return;
		}
		// A null threshold means no cutoff applies to this binder, so nothing is deleted.
		if (deleteThresholdDate == null) {
			return;
		}
		
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			int ret = q.update(sql, DateUtil.serializeDate(deleteThresholdDate));
			if( ret > 0 ) {
				log.trace(String.format("Successfully deleted %d expired read records for binder %d",
						ret, binderId));
			}		
		} catch (SQLException e) {
			// Logged with the binder id, then rethrown so the caller sees the failure.
			log.error(String.format("Failed to delete expired read records for binder %d, abort.",
							binderId));
			throw e;
		}
	}
	
	/**
	 * 指定したドキュメントの全既読カウントを返す。
	 * @param binderId
	 * @param recordId
	 * @return
	 * @throws SQLException
	 * @throws BinderException 
	 */
	public static int getDocumentReaderCount(long binderId, long recordId) throws SQLException, BinderException{
		
		StringBuffer sql = new StringBuffer();
		List<Object> binds = Lists.newArrayList();
		
        final DocumentReadDefinition readDefns =
        		DocumentReadUtils.getReadDefns(BRD.getBinderFactory().loadBinder(binderId).getSmartCabinet());
		
        // An inner join, so only accounts with a read row for this record are counted, and only
        // when the record is not deleted and its UPD_DATE is at or after the valid update date.
        sql.append(String.format("select count(1) from TBL_BRD_DATA_%d_R r,TBL_BRD_DATA_%d_READ d ", binderId, binderId));
        sql.append(" where r.RECORD_ID=d.RECORD_ID and d.RECORD_ID=? and r.DEL_FLAG=0 and r.UPD_DATE>=?");
        	
		// With reverting to unread on update, readers whose READ_DATE precedes the record's
		// UPD_DATE are not counted, matching the unread status in getReadingStatus.
		if (readDefns.isUnreadWhenDocUpdate()) {
			// 更新時に未読に戻す場合は、更新日時以降の既読のみを対象とする
			sql.append(" and ");
			sql.append(toChar("READ_DATE", null));
			sql.append(" >=UPD_DATE ");
		}
		
		// Bind order follows the placeholders: record id first, then the valid update date.
		binds.add(recordId);
		binds.add(DocumentReadUtils.getValidUpdDateGMT(BRD.getBinderFactory().loadBinder(binderId).getSmartCabinet()));

		Integer cnt = new DatabaseSessionQueryRunner().query(sql.toString(), new ImprovedScalarHandler<Integer>(int.class), binds.toArray());
		return cnt.intValue();
	}
	
	/**
	 * ソートされたアカウントID一覧を返す
	 *
	 * 
	 * @param order
	 * @param accountIds
	 * @return
	 * @throws SQLException
	 */
	public static List<Integer> getSortAccountId(int order, List<Integer> accountIds) throws SQLException {
	
		// Returns account ids in the sort cache's sort_level order; a null or empty list applies
		// no filter and returns every cached account.
		List<Integer> sortIds = new ArrayList<Integer>();
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        
        sql.append("select mid from "); 
       	sql.append("SYN_HBK_ACCOUNT_SORT_CACHE"); 
        if ((accountIds != null) && (accountIds.size() > 0)) {
            sql.append(" where ");
            WhereinClipper.singleton.makeSQL(accountIds, "mid", sql, binds);
        }
        sql.append(" order by sort_level ");
        
        // Any positive order sorts ascending; zero and negative values sort descending.
        if (order > 0){
        	sql.append(" asc ");
        }else{
        	sql.append(" desc ");
        }
        
		@SuppressWarnings("unchecked")
		List<Object[]> result = new DatabaseSessionQueryRunner().query(sql.toString(), new ArrayListHandler(), binds.toArray());
		if (result != null) {
			for (Object[] o : result) {
				// The first column is mid, converted through LongSet.convertToLong and narrowed to
				// int.
				sortIds.add(LongSet.convertToLong(o[0]).intValue());
			}
		}
		
		return sortIds;
	}
	
	/**
	 * 指定したドキュメントの閲覧者情報を返す。
	 * @param binderId
	 * @param recordId
	 * @param sortKey
	 * @param order
	 * @return
	 * @throws SQLException
	 * @throws BinderException 
	 */
	public static List<DocumentReaderInfo> getDocumentReaderInfoList(long binderId, long recordId, String sortKey, int order) 
			throws SQLException, BinderException {
		
		List<Object> binds = Lists.newArrayList();
		StringBuffer sql = new StringBuffer();
		StringBuffer whereSql = new StringBuffer();
		
		final DocumentReadDefinition readDefns =
				DocumentReadUtils.getReadDefns(BRD.getBinderFactory().loadBinder(binderId).getSmartCabinet());
		
        // READ_DATE goes through toChar with an alias so the handler gets GMT text under the
        // READ_DATE label.
        String select = String.format("select d.ACCOUNT_ID ACCOUNT_ID, %s ", toChar("d.READ_DATE","READ_DATE"));
        StringBuffer fromSql = new StringBuffer();
        fromSql.append(String.format(" from TBL_BRD_DATA_%d_R r,TBL_BRD_DATA_%d_READ d ", binderId, binderId));
        whereSql.append(" where r.RECORD_ID=d.RECORD_ID and d.RECORD_ID=? and r.DEL_FLAG=0 and r.UPD_DATE>=?");

        if (readDefns.isUnreadWhenDocUpdate()) {
			// 更新時に未読に戻す場合は、更新日時以降の既読のみを対象とする
			whereSql.append(" and ");
			whereSql.append(toChar("READ_DATE", null));
			whereSql.append(" >=UPD_DATE ");
		}
        
        StringBuffer orderSql = new StringBuffer();
        // Only readtime and user produce an ORDER BY; any other key, or null, leaves the rows
        // unsorted and order is ignored.
        if (sortKey != null && (sortKey.equals("readtime") || sortKey.equals("user"))) {
	        orderSql.append(" order by ");
	        if (sortKey.equals("readtime")) {
	        	orderSql.append(" d.read_date ");
	        } else if (sortKey.equals("user")) {
	            // Sorting by user joins the account sort cache; readers with no row in that cache
	            // drop out of the result.
	            fromSql.append(",");
	            fromSql.append("SYN_HBK_ACCOUNT_SORT_CACHE");
	            fromSql.append(" a ");
	            whereSql.append(" and a.mid=d.account_id ");
	            orderSql.append(" a.sort_level ");
	        }
	        
	        if (order > 0) {
	        	orderSql.append(" asc ");
	        } else {        	
	        	orderSql.append(" desc ");
	        }
        }
        
        sql.append(select).append(fromSql).append(whereSql).append(orderSql);
        // Added after the SQL is assembled; the user sort adds no placeholders, so these two binds
        // cover every variant.
        binds.add(recordId);
		binds.add(DocumentReadUtils.getValidUpdDateGMT(BRD.getBinderFactory().loadBinder(binderId).getSmartCabinet()));

		List<DocumentReaderInfo> list = new DatabaseSessionQueryRunner().query(sql.toString(),
				new ResultSetHandler<List<DocumentReaderInfo>>() {
			@Override
			public List<DocumentReaderInfo> handle(ResultSet rs) throws SQLException {
				
				List<DocumentReaderInfo> result = new ArrayList<DocumentReaderInfo>();
				
				while(rs.next()){
					
					String readGmt = rs.getString("READ_DATE");
	        		Date readDate = readGmt != null ? DateUtil.parseDateString(readGmt)
	        				:  null;	//既読日がない場合
	        		DocumentReaderInfo info= new DocumentReaderInfo();
	        		info.setReaderId(rs.getInt("account_id"));
					// Each returned row has a read row in the inner join, so every reader is
					// marked read.
					info.setStatus("read");
					info.setReadDate(readDate);
					result.add(info);
				}

				return result;
			}
		}, binds.toArray());
		
		return list;
	}

	/**
	 * 指定されたバインダデータに対するREADテーブル上の不要データを削除する
	 * 
	 * @param q
	 * @param database
	 * @param recordIds
	 * @return		処理したレコード数
	 * @throws SQLException 
	 */
	public static int purgeDocumentReadInfo(QueryRunner q, SmartDatabase database, Collection<Long> recordIds) throws SQLException {
		
		// The count is the number of ids processed, one per delete issued, not the number of rows
		// removed; it stays 0 when the table does not exist.
		int count = 0;
		
		// READテーブルが存在チェック
		if (TableUtils.tableExists(database.getTableName() + "_READ")) {
			// purgeリストを元に既読テーブルから情報を削除
			for (Long id : recordIds) {
				// Runs on the QueryRunner the caller supplies rather than opening its own session.
				String sql = "DELETE FROM " + database.getTableName() + "_READ WHERE RECORD_ID = ?";
				q.update(sql, id);
				count++;
			}
		}
		
		return count;
	}
}
