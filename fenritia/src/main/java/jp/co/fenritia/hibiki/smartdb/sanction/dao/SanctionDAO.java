/*
 * Static helpers that build SQL for sanction tables sharing the GENERATION_ID, DEL_FLAG,
 * UPD_ACCOUNT and UPD_DATE columns, and wrap each SQLException in a SanctionException with code
 * -1. query runs a read on the caller's Connection, or opens and closes its own application
 * session when none is given. The max-date readers use query, while getMaxUpdDateAndAccount uses
 * the connection directly. The writers use a DatabaseSessionQueryRunner supplied by the caller:
 * delete is an update with DEL_FLAG=1, and overWrite flags a whole generation. Both writers stamp
 * the updater and the current serialized date. Table and column names are placed into the SQL
 * text, and only values are bound as parameters.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

public abstract class SanctionDAO
{
	private static Log log = LogFactory.getLog(SanctionDAO.class);
	/**
	 * With a null connection this falls back to the overload that opens its own session; otherwise
	 * it runs on the given connection and leaves it open. A null params array selects the runner
	 * call without bind values.
	 */
	public static <T> T query(Connection con, String sql, Object[] params,
						  ResultSetHandler<T> rsh)
			throws SanctionException
	{
		try
		{
			if(con == null)
				return query(sql,params,rsh);
			
	        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			if(params == null)
				return q.query(con, sql, rsh);
			
			return q.query(con, sql, rsh, params);
		}
		catch(SanctionException e)
		{
			// The fallback overload already throws SanctionException, so it is rethrown unchanged
			// instead of being wrapped a second time.
			throw e;
		}
		catch(SQLException e)
		{
			throw new SanctionException(-1, e);
		}
	}
	
	/**
	 * Opens a session from the Hibiki application for this one query and closes it in finally,
	 * whether the query returns or fails.
	 */
	public static <T> T query(String sql, Object[] params,
							  ResultSetHandler<T> rsh)
			throws SanctionException
	{
    	
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		
		try
		{
	        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			if(params == null)
				return q.query(sql, rsh);
			
			return q.query(sql, rsh, params);
		}
		catch(SQLException e)
		{
			throw new SanctionException(-1, e);
		}
		finally
		{
			if(db != null)
				db.close();
		}
	}
	
	
	/**
	 * Marks every live row (DEL_FLAG=0) of the given generation as deleted and stamps the updater
	 * and date. There are no key columns, so the whole generation is flagged through the caller's
	 * runner.
	 */
	public static void overWrite(DatabaseSessionQueryRunner q,
			  String tblName,
			  int toGenID)
			  throws SanctionException
	{
		StringBuffer sql = new StringBuffer();
		log.trace(new StringBuilder().append("over write ").append(tblName).toString() +" by generation is " + toGenID);
		Account upder = SessionValidator.getRequestAccount();
		String date = DateUtil.serializeDate();
		sql.append("UPDATE ");
		sql.append(tblName).append(" SET ");
		sql.append("DEL_FLAG=1, ");
		sql.append("UPD_ACCOUNT=?,");
		sql.append("UPD_DATE=? ");
		sql.append("WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID = ? "); 
		try
		{
			// Without a request account, the fixed id 1000000 is written as UPD_ACCOUNT. The
			// values follow the placeholder order: account, date, generation.
			int upderId = upder == null?1000000:upder.getId();
			q.update(sql.toString(),
					new Object[] {upderId,
								  date,
								  toGenID});
		}
		catch(SQLException e)
		{
			throw new SanctionException(-1, e);
		}
		
		log.trace(new StringBuilder().append("over write ").append(tblName).toString() +" by generation is " + toGenID + " sucess!");
	}
	
	/**
	 * Returns the newest UPD_DATE among all rows of the generation, including deleted rows,
	 * because DEL_FLAG is not filtered. It returns an empty string when the maximum is NULL or no
	 * row comes back.
	 */
	public static String getMaxUpdDate(Connection con, String tableName, int generationId)
					throws SanctionException
	{
		StringBuilder sql = new StringBuilder()
								.append("SELECT MAX(UPD_DATE) UPD_DATE FROM ")
								.append(tableName)
								.append(" WHERE GENERATION_ID = ? ");
		String maxUpdDate = SanctionDAO.query(con, sql.toString(), new Object[] {generationId},
				new ResultSetHandler<String>()
				{
					public String handle(ResultSet rs)
					    throws SQLException
					{
						String maxUpdDate = null;
						// MAX without GROUP BY yields one row, which is NULL when nothing matched;
						// both that case and a missing row become the empty string.
						if(rs.next())
							maxUpdDate = rs.getString("UPD_DATE");
						
						if(maxUpdDate == null)
							maxUpdDate = "";
						return maxUpdDate;
					}
				});
		if(maxUpdDate == null)
			maxUpdDate = "";
		return maxUpdDate;
	}
	/**
	 * Reads every UPD_DATE and UPD_ACCOUNT pair of the generation, newest first, and keeps only
	 * the first, returning them joined as "date,account". It returns an empty string when the
	 * generation has no rows.
	 */
	public static String getMaxUpdDateAndAccount(Connection con,
							   String tableName,
							   int generationId)
			 throws SanctionException
	{
		String dateAndAccountId = "";
		StringBuilder sql = new StringBuilder()
									.append("SELECT UPD_DATE,UPD_ACCOUNT FROM ")
									.append(tableName)
									.append(" WHERE GENERATION_ID = ? ")
									.append(" ORDER BY UPD_DATE DESC ");
		List<Object[]> rows = null;
        try
        {
        	DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        	rows = q.query(con,
        			sql.toString(),
                    new ArrayListHandler(),
                    generationId);
        	if(rows != null && rows.size()>0)
        	{
        		// Only row 0 is read, so when several rows share the newest date, the database's
        		// row order decides which account is reported.
        		dateAndAccountId = rows.get(0)[0].toString();
        		dateAndAccountId = dateAndAccountId + "," + rows.get(0)[1].toString();
        	}
        	return dateAndAccountId;
        }
        catch(SQLException e)
        {
        	log.error(new StringBuilder().append("failed to get Max updDate and account by generation is ")
        			.append(generationId).toString(), e);
            throw new SanctionException(-1, e);
        }
	}
	
	/**
	 * Gives the same result as the three-argument form, narrowed by one equality test per
	 * condition entry. For condition {STATUS=1} and generation 3, the statement ends
	 * "GENERATION_ID = ?  AND STATUS=? " with values [3, 1].
	 */
	public static String getMaxUpdDate(Connection con,
			 String tableName,
			 Map<String, Object> condition,
			 int generationId)
				 throws SanctionException
	{
		StringBuilder sql = new StringBuilder();
		// Slot 0 holds the generation and each condition entry takes one slot after it, which is
		// why idx starts at 1.
		Object[] vals = new Object[condition.size() + 1];
		int idx = 1;
		
		sql.append("SELECT MAX(UPD_DATE) UPD_DATE FROM ")
		   .append(tableName)
		   .append(" WHERE GENERATION_ID = ? ");
		vals[0] = generationId;
		
		// Column names and values come from the same pass over the map, so each placeholder stays
		// aligned with its value whatever order the map yields.
		for(Iterator iter = condition.entrySet().iterator();iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String colName = entry.getKey().toString();
			vals[idx] = entry.getValue();
			
			sql.append(" AND ").append(colName).append("=? ");
			idx++;
		}		
		
		String maxUpdDate = SanctionDAO.query(con, sql.toString(), vals,
				new ResultSetHandler<String>()
				{
					public String handle(ResultSet rs)
					    throws SQLException
					{
						String maxUpdDate = null;
						if(rs.next())
							maxUpdDate = rs.getString("UPD_DATE");
						
						if(maxUpdDate == null)
							maxUpdDate = "";
						return maxUpdDate;
					}
				});
		if(maxUpdDate == null)
			maxUpdDate = "";
		return maxUpdDate;
	}
	
	/**
	 * Treats two UPD_DATE snapshots as a conflict when they differ: both empty means no change,
	 * and exactly one empty means changed. Otherwise it compares the strings. For example, ("",
	 * "") gives false and ("", "x") gives true; the empty strings getMaxUpdDate returns for no
	 * rows therefore count as equal.
	 */
	public static boolean isOtherUserUpdate(String d1, String d2)
	{
		if(StringUtil.isEmpty(d1) && StringUtil.isEmpty(d2))
			return false;
		
		if(StringUtil.isEmpty(d1) || StringUtil.isEmpty(d2))
			return true;
		
		return !d1.equals(d2);
	}

	/**
	 * 受け取ったパラメータ（updObjの内容）により、<BR>
	 * DBにあるデータを更新する処理。
	 * @param q          クエリランナー
	 * @param tblName    テーブル名 
	 * @param updObj     更新されるデータ：DB上にあるカラム名とカラムに対応した値。
	 * @param keyObj     キー項目：DB上にあるカラム名（キー項目）とカラムに対応した値。
	 * @param generationId  世代情報
	 * @return int       更新したデータ数
	 * @throws SanctionException
	 */
	public static int update(DatabaseSessionQueryRunner q,
							 String tblName,
							 Map<String, Object>updObj,
							 Map<String, Object>keyObj,
							 int generationId)
				 throws SanctionException
	{
		log.trace("common function [update]:update " + tblName + " by generation is " + generationId);
		
		StringBuffer sql = new StringBuffer();
		Object[] vals = null;
		// Two extra slots hold UPD_ACCOUNT and UPD_DATE, and a third holds the generation when it
		// is zero or more. With one update column, one key and generation 5, the array has 5
		// slots: [value, account, date, key, 5].
		if(generationId < 0)
			vals = new Object[keyObj.size() + updObj.size() + 2];
		else
			vals = new Object[keyObj.size() + updObj.size() + 3];
		
		int idx = 0;
		sql.append("UPDATE ").append(tblName).append(" SET ");
		
		for(Iterator iter = updObj.entrySet().iterator();iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String colName = entry.getKey().toString();
			vals[idx] = entry.getValue();
			
			// Each SET item ends with a comma because UPD_ACCOUNT and UPD_DATE are always appended
			// after it, so no comma is left dangling.
			sql.append(colName).append("=?,");
			idx++;
		}
		sql.append("UPD_ACCOUNT=?, ");
		sql.append("UPD_DATE=? ");
		Account upder = SessionValidator.getRequestAccount();

		// The account id and the date take the two slots right after the update values, matching
		// the order of the SET placeholders.
		vals[idx] = upder.getId();
		vals[idx+1] = DateUtil.serializeDate();
		idx = idx + 2;
	             
		sql.append("WHERE ");
		for(Iterator iter = keyObj.entrySet().iterator();iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String colName = entry.getKey().toString();
			
			vals[idx] = entry.getValue();
			// Each key test ends with " AND " because the DEL_FLAG test is always appended last
			// and closes the chain. An empty key map leaves only the generation and DEL_FLAG
			// tests.
			sql.append(colName).append("=? AND ");
			idx++;
		}
		// A negative generation drops the GENERATION_ID test, matching the smaller array chosen
		// above.
		if(generationId > -1)
		{
			vals[idx] = generationId;
			sql.append("GENERATION_ID=? AND ");
		}
		// Only live rows are matched, so a row that is already deleted counts as not found and
		// adds nothing to the count.
		sql.append("DEL_FLAG =0 ");

		try
		{
			// Zero affected rows is not treated as an error; the count is returned for the caller
			// to judge.
			int upd_cnt =  q.update(sql.toString(), vals);
			if(upd_cnt == 0)
				log.trace("could not find update object !");
			else
				log.trace("common function [update]:update " + tblName + " by generation is " + generationId +" sucess!");
			
			return upd_cnt;
		}
		catch(SQLException e)
		{
			log.error(e);
			throw new SanctionException(-1, e);
		}
		
	}
	/**
	 * 受け取ったパラメータ（keyObjの内容）により、<BR>
	 * DBにあるデータを論理削除（DEL_FLAG=1）する処理。<BR>
	 * @param q         クエリランナー
	 * @param tblName   テーブル名 
	 * @param keyObj    キー項目：DB上にあるキー項目のカラム名とカラムに対応した値。
	 * @param generationId  世代IDの因子
	 * @return upd_cnt 削除したデータ数
	 * @throws SanctionException
	 */
	public static int delete(DatabaseSessionQueryRunner q,
							 String tblName,
							 Map<String, Object>keyObj,
							 int generationId)
				 throws SanctionException
	{
		log.trace("common function [delete]:delete " + tblName + " by generation is " + generationId);
		
		HashMap<String, Object> updObj = new HashMap<String, Object>();
		updObj.put("DEL_FLAG", 1);
		
		// Deletion is an update that sets DEL_FLAG to 1, so it also stamps UPD_ACCOUNT and
		// UPD_DATE and follows the same key and generation rules, including the skip of the
		// generation test when it is negative.
		int upd_cnt = update(q, tblName, updObj, keyObj, generationId);
        
        if(upd_cnt == 0)
    		log.trace("could not find delete object !");  	
    	else
    		log.trace("common function [delete]:delete " + tblName + " by generation is " + generationId +" sucess!");
    	
    	return upd_cnt;
	}
	
	/**
	 * toGenIdの世代に存在し、fromGenIdの世代に存在しないIDを取得する。
	 * 該当データがない場合はnullを返す。
	 * @throws SanctionException
	 */
	public static List<Long> getDiffIds(DatabaseSessionQueryRunner q,
									 String tableName,
									 String idColumn,
									 int fromGenId,
									 int toGenId)
			throws SanctionException
	{
		List<Object[]> rows = null;
		StringBuffer sql = new StringBuffer();
		// Selects the live ids of one generation that are absent from the live ids of another: the
		// first placeholder belongs to the outer query and the second to the subquery.
		sql.append("SELECT ").append(idColumn).append(" FROM ").append(tableName)
		   .append(" WHERE ")
		   .append("GENERATION_ID=? AND ")
		   .append("DEL_FLAG=0 AND ")
		   .append(idColumn)
		   .append(" NOT IN(")
		   .append("SELECT ").append(idColumn).append(" FROM ").append(tableName)
		   .append(" WHERE ")
		   .append("GENERATION_ID=? AND ")
		   .append("DEL_FLAG=0)");
		try
		{
			// Values are bound as toGenId then fromGenId, so the ids returned are those present in
			// toGenId and missing from fromGenId.
			rows = q.query(sql.toString(),
					new ArrayListHandler(),
					new Object[] {toGenId,fromGenId});
			if(rows==null||rows.size()==0)return null;
			List<Long> ids = new ArrayList<Long>();
			for(Object[] o:rows)
				ids.add(LongSet.convertToLong(o[0]));
			return ids;
		}
		catch(SQLException e)
		{
			log.error("failed to load diff ids", e);
			throw new SanctionException(-1, e);
		}
	}

}
