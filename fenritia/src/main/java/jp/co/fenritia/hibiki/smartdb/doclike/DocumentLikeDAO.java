/*
 * Stores like reactions on records of a binder in two tables whose names are built from the binder
 * id. The detail table holds one row per like id, record and account. The summary table holds a
 * running count for each like id and record. requireLikeTable creates the tables on demand.
 * insertDocumentLikeData and deleteDocumentLikeData change a detail row and adjust the matching
 * count inside one transaction while holding a lock from the lock manager. The read methods take
 * counts from the summary table and who-liked-what from the detail table. Only table names are
 * formatted into the SQL; every other value is passed as a bind parameter.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentLikeDAO {
	
    private static final Log log = LogFactory.getLog(DocumentLikeDAO.class);
    
    /**
     * Returns at once when the detail table already exists, so the summary table is checked and
     * created only on a call that has just created the detail table. For example, binderId 42
     * gives TBL_BRD_DATA_42_LIKE and TBL_BRD_DATA_42_LIKE_SUM.
     */
    public static void requireLikeTable(long binderId) throws SQLException, InterruptedException{
    	String tableName = String.format("TBL_BRD_DATA_%d_LIKE", binderId);
        if (TableUtils.tableExists(tableName))
            return;
        
        TableDefinition tbl = new TableDefinition(tableName);
        tbl.addColumn("ID", "NUMBER(18)", false);
        tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("LIKE_DATE", "DATETIME", false);
        // The key on ID, RECORD_ID and ACCOUNT_ID lets an account hold several different like ids
        // on one record, but each of them only once.
        tbl.setPrimaryKey(new String[] { "ID", "RECORD_ID", "ACCOUNT_ID" });
        
        // The index name swaps the TBL_ prefix for IDX_, giving for example
        // IDX_BRD_DATA_42_LIKE_1; the index leads with ID and RECORD_ID, then LIKE_DATE.
        String prefix = tableName.replaceFirst("TBL_", "IDX_");
        tbl.addIndex(new String[] { "ID", "RECORD_ID", "LIKE_DATE" }, prefix + "_1");
        
        TableUtils.requireTable(tbl);
        log.info("Create new DocLike table '" + tableName + "'");
        
        String sumName = String.format("TBL_BRD_DATA_%d_LIKE_SUM", binderId);
        if (TableUtils.tableExists(sumName))
            return;
        
        TableDefinition sum = new TableDefinition(sumName);
        sum.addColumn("ID", "NUMBER(18)", false);
        sum.addColumn("RECORD_ID", "NUMBER(18)", false);
        sum.addColumn("LIKE_COUNT", "NUMBER(18)", false);
        // There is one summary row per like id and record; insertDocumentLikeData and
        // deleteDocumentLikeData keep LIKE_COUNT in step with the detail rows.
        sum.setPrimaryKey(new String[] { "ID", "RECORD_ID" });
        
        TableUtils.requireTable(sum);
        log.info("Create new DocLikeSum table '" + sumName + "'");
    }

    /**
     * Returns the like ids that this account has added to one record, or an empty list when there
     * are none.
     */
    public static List<Integer> getLikedIdList(long binderId, long recordId, int accountId) throws SQLException{
    	
    	String tableName = String.format("TBL_BRD_DATA_%d_LIKE", binderId);
        String sql = String.format("select id from %s where record_id = ? and account_id = ?",tableName);
        return new DatabaseSessionQueryRunner().query(sql,ImprovedScalarListHandler.integerListHandler,
                recordId,accountId);
    }
    
    
    /**
     * Maps each like id to its count for one record, using the summary table only. A like id with
     * no summary row is absent from the map; it is not mapped to zero.
     */
    public static Map<Integer,Integer> getLikeCountMap(long binderId,long recordId) throws SQLException{
    
        String tableName = String.format("TBL_BRD_DATA_%d_LIKE_SUM", binderId);
        String sql = String.format("select id, like_count from %s where record_id = ?",tableName);
        return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<Map<Integer, Integer>>(){
            public Map<Integer,Integer> handle(ResultSet rs) throws SQLException {
                Map<Integer,Integer> map = new HashMap<Integer,Integer>();
                while (rs.next()) {
                    map.put(rs.getInt("id"), rs.getInt("like_count"));
                }
                return map;
            }}, recordId);
    }
    
    /**
     * For one like id, maps record id to count, optionally narrowed to an inclusive range of
     * record ids. Either bound may be null. For example, from 100 and to null gives "... where id
     * = ? AND RECORD_ID >= ?" with binds [likeId, 100].
     */
    public static Map<Long,Integer> getLikeCountMap(long binderId,long likeId,Long recordIdFrom,Long recordIdTo) throws SQLException{
        
        String tableName = String.format("TBL_BRD_DATA_%d_LIKE_SUM", binderId);
        String sql = String.format("select record_id, like_count from %s where id = ?",tableName);
        List<Object> binds = Lists.newArrayList();
        binds.add(likeId);
        
        // Each placeholder is appended together with its bind value, so the two lists stay in the
        // same order.
        if(recordIdFrom!=null || recordIdTo!=null){
        	StringBuilder sqlbuf = new StringBuilder(sql);
        	if(recordIdFrom!=null){
        		sqlbuf.append(" AND RECORD_ID >= ? ");
        		binds.add(recordIdFrom);
        	}
        	if(recordIdTo!=null){
        		sqlbuf.append(" AND RECORD_ID <= ? ");
        		binds.add(recordIdTo);
        	}
        	sql = sqlbuf.toString();
        }
        
        return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<Map<Long, Integer>>(){
            public Map<Long,Integer> handle(ResultSet rs) throws SQLException {
                Map<Long,Integer> map = new HashMap<Long,Integer>();
                while (rs.next()) {
                    map.put(rs.getLong("record_id"), rs.getInt("like_count"));
                }
                return map;
            }}, binds.toArray());
    }
    
    /**
     * Adds one like and returns the record's new count for that like id. The detail row is
     * inserted only when the account has not already added it, so a repeated call just returns the
     * current count. For example, a count of 4 and a new account gives an insert plus LIKE_COUNT +
     * 1 and returns 5; the same account calling again skips to the final read and returns 5.
     */
    public static int insertDocumentLikeData(long binderId,long recordId,int likeId,int accountId)throws Exception{
    	
    	DatabaseSession session = null;
        Lock lock = null;
    	try{
            
            // get locks
            lock=Application.getHibikiApplication().getLockManager().getLock(String.format("lock_documentlike_%d_%d",binderId,recordId));
            // The lock key is built from binder and record, and the lock is held until the finally
            // block, covering the check-then-write steps below.
            lock.lock();
        	
            session = Application.getHibikiApplication().getDatabaseSession();
            session.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
            
            String likeTable = String.format("TBL_BRD_DATA_%d_LIKE", binderId);
            String sumTable = String.format("TBL_BRD_DATA_%d_LIKE_SUM", binderId);
            
            String sql_check = String.format("select id from %s where record_id = ? and account_id = ? and id = ?",likeTable);
            Integer id_check = q.query(sql_check,ImprovedScalarHandler.integerHandler,recordId,accountId,likeId);
            // The insert happens only when no detail row exists. The commit sits inside this
            // branch, so a call that writes nothing issues no commit.
            if(id_check == null){
                // The date goes in as the string from DateUtil.serializeDate and is parsed in SQL
                // by the expression built by toDate. The VALUES order follows the table
                // definition: ID, RECORD_ID, ACCOUNT_ID, LIKE_DATE.
                String sql_insert = String.format("insert into %s values(?,?,?,%s)",likeTable,toDate("?"));
                int resule =  q.update(sql_insert,likeId,recordId,accountId,DateUtil.serializeDate(new Date()));
                
                if(resule > 0){
                    String sql_check_sum = String.format("select like_count from %s where record_id = ? and id = ?",sumTable);
                    Integer sum_check = q.query(sql_check_sum,ImprovedScalarHandler.integerHandler,recordId,likeId);
                    // The first like for this like id and record creates the summary row with
                    // count 1; each later like increments that row in place.
                    if(sum_check == null){
                        String sql_sum = String.format("insert into %s values(?,?,?)",sumTable);
                        q.update(sql_sum,likeId,recordId,1);
                    }else{
                        String sql_sum = String.format("UPDATE %s SET LIKE_COUNT = LIKE_COUNT + 1 WHERE ID = ? AND RECORD_ID = ?",sumTable);
                        q.update(sql_sum,likeId,recordId);
                    }
                }
                session.commit();
            }
            
            // The count is read on the same session after the commit, so the returned value
            // includes this call's change.
            String sql_count = String.format("select like_count from %s where record_id = ? and id = ?",sumTable);
            int likeCount = q.query(sql_count,ImprovedScalarHandler.integerHandler,recordId,likeId);
            return likeCount;
            
        }catch(SQLException e){
            session.rollback();
            log.error(String.format("Error at insertDocumentLikeData. binderId:%d, recordId:%d, likeId:%d, account:%d.", 
            		binderId, recordId, likeId, accountId), e);
            throw e;
        }finally{
            if(session!=null)
                session.close();
            if (lock!=null)
            	lock.unlock();
        }
    }
    
    /**
     * Wraps a SQL expression, here a "?" placeholder, in the string-to-datetime function of the
     * running database. For example, on Oracle toDate("?") gives to_date(?, 'YYYY-MM-DD
     * HH24:MI:SS'). Any database other than Oracle, MySQL or H2 raises a RuntimeException, and so
     * does a SQLException while reading the product name.
     */
    private static String toDate(String field) {
        try{
            String dbname = Application.getHibikiApplication().getDatabaseProductName();
            
            String toDate;
            if (DatabaseSessionJDBC.isOracle(dbname)) {
                toDate = String.format("to_date(%s, 'YYYY-MM-DD HH24:MI:SS')",field);
            } else if (DatabaseSessionJDBC.isMysql(dbname)) {
                // The doubled percent signs are escapes for String.format, so the SQL receives the
                // pattern '%Y-%m-%d %T'.
                toDate = String.format("str_to_date(%s, '%%Y-%%m-%%d %%T')",field);
            } else if (DatabaseSessionJDBC.isH2(dbname)) {
                toDate = String.format("parsedatetime(%s, 'yyyy-MM-dd HH:mm:ss')",field);
            }else{
                throw new RuntimeException("unsuportted database " + dbname + ", abort.");
            }
            return toDate;
        }catch(SQLException e){
            throw new RuntimeException("Database error", e);
        }
    }

	/**
	 * Removes the account's like and returns the resulting count, or 0 when no summary row exists.
	 * The count is decremented only when a detail row was actually deleted, so removing a like
	 * that was never added just reads the count back.
	 */
	public static int deleteDocumentLikeData(long binderId, long recordId, int likeId, int accountId)throws Exception{
		DatabaseSession session = null;
 		Lock lock = null;
    	try{
    		// get locks
            lock=Application.getHibikiApplication().getLockManager().
            getLock(String.format("lock_documentlike_%d_%d_%d",binderId,recordId,likeId));
    		lock.lock();
    	
    		session = Application.getHibikiApplication().getDatabaseSession();
    		session.beginTransaction();
    		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);
    		String likeTable = String.format("TBL_BRD_DATA_%d_LIKE", binderId);
    		String sumTable = String.format("TBL_BRD_DATA_%d_LIKE_SUM", binderId);
    		

    		String sql_delete = String.format("delete from %s where record_id=? and account_id=? and id = ? ",likeTable);
    		int resule = q.update(sql_delete,recordId,accountId,likeId);
    		if(resule > 0){
    			String sql_sum = String.format("UPDATE %s SET LIKE_COUNT = LIKE_COUNT - 1 WHERE ID = ? AND RECORD_ID = ?",sumTable);
    			q.update(sql_sum,likeId,recordId);
    		}
    		// The commit runs whether or not a row was deleted. The count query after it uses the
    		// same session.
    		session.commit();
    		
    		String sql_count = String.format("select like_count from %s where record_id = ? and id = ?",sumTable);
    		Integer likeCount = q.query(sql_count,ImprovedScalarHandler.integerHandler,recordId,likeId);
    		return likeCount == null ? 0 : likeCount;
    		
    	}catch(SQLException e){
        	session.rollback();
        	log.error(String.format("Error at deleteDocumentLikeData. binderId:%d, recordId:%d, likeId:%d, account:%d.", 
            		binderId, recordId, likeId, accountId), e);
        	throw e;
    	}finally{
    		if(session!=null)
    			session.close();
    		if (lock!=null)
    			lock.unlock();
    	}
    
	}
   
	/**
	 * For every requested record id, builds a separate copy of likeList and fills in each bean's
	 * count and added flag. The caller supplies the session, and this method does not close it.
	 * For example, recordIds [7, 8] and two template beans give two lists of two beans each. A
	 * summary row with id 1, record 8 and count 3 then sets the count of bean 1 in record 8's list
	 * only.
	 */
	public static Map<Long, List<DocumentLikeBean>> getLikeListtMap(
			DatabaseSession db,long binderId, final int accountId, List<Long> recordIds, List<DocumentLikeBean> likeList)throws SQLException{
		
		// The like ids of the template beans restrict the summary query to those likes.
		List<Integer> likeIds = FluentIterable.from(likeList).transform(new Function<DocumentLikeBean, Integer>(){
			public Integer apply(DocumentLikeBean input) {
				return input.getId();
			}
		}).toList();
		String tableName = String.format("TBL_BRD_DATA_%d_LIKE_SUM", binderId);
        List<Object> binds = Lists.newArrayList();
		StringBuilder sql = new StringBuilder(String.format("select id, record_id, like_count from %s where ",tableName));
        // Each makeSQL call appends a condition on the named column to sql and adds its values to
        // binds. The summary query therefore filters on both the record ids and the like ids.
        WhereinClipper.singleton.makeSQL(recordIds,"record_id",sql,binds);
        sql.append(" and ");
        WhereinClipper.singleton.makeSQL(likeIds,"id",sql,binds);
        
        // The map is filled before either query runs. A record with no matching rows still gets
        // its beans, with whatever count and added values the templates carried.
        final Map<Long,List<DocumentLikeBean>> map = new HashMap<Long,List<DocumentLikeBean>>();
        for(long rid : recordIds){
        	List<DocumentLikeBean> list = Lists.newArrayList();
        	for(DocumentLikeBean bean : likeList)
        		list.add((DocumentLikeBean) SerializationUtils.clone(bean));
        	map.put(rid, list);
        }

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
    	// The handler's return value is discarded; the results land in the final map by side
    	// effect.
    	q.query(sql.toString(),new ResultSetHandler<Map<Long, List<DocumentLikeBean>>>(){
            public Map<Long, List<DocumentLikeBean>> handle(ResultSet rs) throws SQLException {
            	
                while (rs.next()) {
                	int likeId = rs.getInt("id");
                    int like_count   = rs.getInt("like_count");
                    long record_id   = rs.getLong("record_id");
                    // The record_id condition was built from recordIds, so map.get finds a list
                    // prepared above. Beans within that list are matched by like id.
                    List<DocumentLikeBean> list = map.get(record_id);
                    for(DocumentLikeBean bean : list)
                    	if(bean.getId()==likeId)
                    		bean.setCount(like_count);
                    
                }
                return map;
            }}, binds.toArray());
    	
    	String likeTable = String.format("TBL_BRD_DATA_%d_LIKE", binderId);
        // In the second pass the detail table is read for this account only. The query is
        // restricted to recordIds but not to the like ids, so a row whose like id matches no
        // template bean changes nothing.
        StringBuilder sqlLiked = new StringBuilder(String.format("select id, record_id from %s where account_id = ? and ",likeTable));
        List<Object> likeBinds = Lists.newArrayList();
        likeBinds.add(accountId);
        WhereinClipper.singleton.makeSQL(recordIds,"record_id",sqlLiked,likeBinds);
        
    	q.query(sqlLiked.toString(),new ResultSetHandler<Map<Long, List<DocumentLikeBean>>>(){
            public Map<Long, List<DocumentLikeBean>> handle(ResultSet rs) throws SQLException {
            	
                while (rs.next()) {
                	int likeId = rs.getInt("id");
                    long record_id   = rs.getLong("record_id");
                    List<DocumentLikeBean> list = map.get(record_id);
                    for(DocumentLikeBean bean : list)
                    	if(bean.getId()==likeId)
                    		bean.setAdded(true);
                }
                return map;
            }}, likeBinds.toArray());
    	
    	return map;
	}
    
	/**
	 * Returns one page of the accounts that added a like id to a record. scalar1 holds the total
	 * number of rows before paging and scalar2 holds the page. Groups, when given, narrow the
	 * accounts to each group's subordinate users. sortKey "user" orders by sort_level from the
	 * joined sort cache, and "date" orders by like_date. Any other sortKey adds no order by. An
	 * order above 0 means ascending; anything else means descending.
	 */
	public static TwoScalars<Integer, List<DocumentLikeUserBean>> getDocumentLikeUser(long binderId, long recordId, 
			int likeId,String sortKey,int order,AccountList groups,Integer page,int limit)throws Exception{
		
		List<Object> binds = Lists.newArrayList();
		String tableName = String.format("TBL_BRD_DATA_%d_LIKE", binderId);

		StringBuilder sql = new StringBuilder();
		
		StringBuilder baseSql = new StringBuilder(
                String.format("select account_id, like_date from %s ", tableName));
		
		// Only the user sort adds this join; the order by sort_level below relies on it.
		if(sortKey!=null && "user".equals(sortKey))
			baseSql.append(String.format("left join %s on mid = account_id ", "SYN_HBK_ACCOUNT_SORT_CACHE"));

		baseSql.append("where record_id = ? and id = ? ");

        binds.add(recordId);
        binds.add(likeId);
		
        // accountIds collects the subordinate user ids of every group. noAccountFilter becomes
        // true when groups is null or any group carries the all-accounts id.
        List<Integer> accountIds = Lists.newArrayList();
        boolean noAccountFilter = false;
        
        if(groups!=null){
			for(Account account : groups.getObjectList()){
				// 2000000 stands for all accounts and disables the filter
				if(account.getId()!=2000000)
					accountIds.addAll(account.getSubordinateUserAccountList(0).getIdList());
				else
					noAccountFilter = true;
			}
        }else
        	noAccountFilter = true;
        		
		// When a filter applies but no ids were collected, "and 1=0" makes the query match
		// nothing, so an empty selection returns no users rather than all of them.
		if(!noAccountFilter){
	        if(!accountIds.isEmpty()){
	        	baseSql.append("and ");
	        	WhereinClipper.singleton.makeSQL(accountIds,"account_id",baseSql,binds);
	        }else
	        	baseSql.append("and 1=0");
		}
		
		if("user".equals(sortKey) || "date".equals(sortKey)){
			if("user".equals(sortKey))
				baseSql.append(" order by sort_level ");
			else if("date".equals(sortKey))
				baseSql.append(" order by like_date ");
			
			// For example, sortKey "date" with order -1 gives " order by like_date desc".
			baseSql.append(order>0?"asc":"desc");
		}

        // On MySQL, sql_calc_found_rows is combined with LIMIT offset,count, and the total is read
        // later with found_rows(). For example, page 3 with limit 20 gives "limit 40,20". A null
        // page returns all rows.
        if(SqlUtil.isMySQL()){
            sql.append(String.format("select sql_calc_found_rows account_id, like_date from (%s) dummy ",baseSql.toString()));
            if(page!=null)
            	sql.append(String.format("limit %d,%d", (page - 1) * limit, limit));
		}else{
			// On other databases, count(*) over() puts the unpaged total on every row and rownum
			// numbers the rows, so paging becomes a range filter on rnum. For example, page 3 with
			// limit 20 gives "where rnum between 41 AND 60".
			sql.append(String.format("select account_id, like_date, found_rows from " +
            		"(select account_id, like_date, count(*) over() found_rows, rownum rnum from (%s) dummy1) dummy2 ",baseSql.toString()));
            if(page!=null)
            	sql.append(String.format("where rnum between %d AND %d" ,(page - 1) * limit + 1, page * limit));
		}
        
        // The session is opened here and closed by try-with-resources. This lets the MySQL
        // found_rows() query below run on the same session as the main query.
        try(DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()){
	        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
	        TwoScalars<Integer, List<DocumentLikeUserBean>> result = q.query(sql.toString(),
	                new ResultSetHandler<TwoScalars<Integer, List<DocumentLikeUserBean>>>() {
	                    public TwoScalars<Integer, List<DocumentLikeUserBean>> handle(ResultSet rs)
	                            throws SQLException {
	                    	TwoScalars<Integer, List<DocumentLikeUserBean>> result = new TwoScalars<Integer, List<DocumentLikeUserBean>>();
	                        List<DocumentLikeUserBean> list = new ArrayList<DocumentLikeUserBean>();
	                        
	                        while (rs.next()) {
	                            // The total is read from the first row only, because every row
	                            // carries the same value. When there are no rows, scalar1 stays
	                            // null on this path.
	                            if(!SqlUtil.isMySQL() && result.getScalar1()==null)
	                                result.setScalar1(rs.getInt("found_rows"));
	                            
	                            DocumentLikeUserBean info = new DocumentLikeUserBean();
	                            
	                        	String dateString = rs.getString("like_date");
		                        Date date = dateString != null ? DateUtil.parseDateString(dateString) : null;
		                        info.setDate(date);
	                            // setUser(int) looks the account up. If the lookup fails, the
	                            // failure is logged and the bean is still added, with user left
	                            // null.
	                            try{
	                                info.setUser(rs.getInt("account_id"));
	                            }catch(Exception e){
	                                log.warn("no account, id:" + rs.getInt("account_id"), e);
	                            }
	                            list.add(info);
	                        }
	                        result.setScalar2(list);
	                        return result;
	                    }
	                }, binds.toArray());
	        // On MySQL the total comes from found_rows() after the paged query has run.
	        if(SqlUtil.isMySQL())
	        	result.setScalar1(q.query("select found_rows()", ImprovedScalarHandler.integerHandler));
	
	        return result;
        }
	}

}
