/*
 * Reads account generation rows from the IS_MASTER table through the "isdb" database session and
 * maps each row to an InsuiteAccountGeneration with one of two result set handlers. Each public
 * lookup first checks whether the table exists, and that check runs once per instance. When the
 * table is missing, lookups return the predefined generation with id 0, ACTIVE status and an empty
 * title instead of querying. Each query opens its own session and closes it in a finally block.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.insuite;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGeneration;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationDAO;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAO of InsuiteAccountGeneration
 */
public class InsuiteAccountGenerationDAO implements AccountGenerationDAO {
    
    private static final String CONF_ACCOUNT_DATA_SOURCE = "system.account.insuite.data-source";
    
    public static final String InsuiteGenerationMasterTableName = "IS_MASTER";

    private static Log log = LogFactory.getLog(InsuiteAccountGenerationDAO.class);
    
    /**
     * The status value is written into the SQL rather than bound. The handler maps only the first
     * matching row, or returns null when no row matches.
     */
    public AccountGeneration getActiveAccountGeneration() throws SQLException{
    	if(this.tableExists()){
	        String sql = 
	            "select * from " + InsuiteGenerationMasterTableName + " where status = 1";
	        return this.executeInsuiteQuery(sql, 
	        		new AccountGenerationHandler());
    	} else {
    		return getPredefinedActiveAccountGeneration();
    	}
    }

    /**
     * Builds a new object on each call rather than sharing one instance.
     */
    private AccountGeneration getPredefinedActiveAccountGeneration(){
    	InsuiteAccountGeneration ag = new InsuiteAccountGeneration();
    	ag.setId(0);
    	ag.setStatus(AccountGeneration.Status.ACTIVE);
    	ag.setTitle("");
    	return ag;
    }
    
	/**
	 * DISABLE generations are excluded, so asking for a disabled id yields null even though its
	 * row exists.
	 */
	public AccountGeneration getAccountGeneration(int generationId) throws SQLException{
		if(this.tableExists()){
	        String sql = 
	            "select * from " + InsuiteGenerationMasterTableName + " where msid = ? and status != ? order by msid";
	        return this.executeInsuiteQuery(sql, 
	        		new Integer[]{generationId, AccountGeneration.Status.DISABLE.getOrd()},
	        		new AccountGenerationHandler());
		} else {
			// dbテーブルが存在しないので本来の動作では有り得ないケースだが
			// insuite3の未インストール=ユーザーテーブル未作成の為にアクティブな互換世代しか存在しない
			return getPredefinedActiveAccountGeneration();
		}
	}

	/**
	 * Returns generations in ascending msid order, with DISABLE ones left out. Without the table,
	 * the list holds only the predefined generation.
	 */
	public List<AccountGeneration> getAccountGenerations() throws SQLException{
		if(this.tableExists()){
	        String sql = 
	            "select * from " + InsuiteGenerationMasterTableName + " where status != ? order by msid";
	        return this.executeInsuiteQuery(sql, AccountGeneration.Status.DISABLE.getOrd(),
	        		new AccountGenerationListHandler());
		} else {
			// dbテーブルが存在しないので本来の動作では有り得ないケースだが
			// insuite3の未インストール=ユーザーテーブル未作成の為にアクティブな互換世代しか存在しない
			List<AccountGeneration> result = new ArrayList<AccountGeneration>();
			result.add(this.getPredefinedActiveAccountGeneration());
			
			return result;
		}

	}
    /**
     * Execute query on insuite's datasource
     */
    protected <T> T executeInsuiteQuery(String sql, ResultSetHandler<T> rsh) throws SQLException {
    	// The finally block checks for null because getDatabaseSession may fail before any session
    	// is open to close.
    	DatabaseSession db = null;
    	try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");
    		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
    		return (T)q.query(sql, rsh);
    	} finally {
    		if(db != null){
    			db.close();
    		}
    	}
    }

    /**
     * For queries with exactly one placeholder, the value is wrapped in a one-element parameter
     * array.
     */
    protected <T> T executeInsuiteQuery(String sql, Object object, ResultSetHandler<T> rsh) throws SQLException  {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            return (T)q.query(sql, rsh, new Object[]{object});
        } finally {
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Params must match the placeholders in order. For example, getAccountGeneration passes
     * {generationId, DISABLE ordinal} for "msid = ? and status != ?".
     */
    protected <T> T executeInsuiteQuery(String sql, Object[] params, ResultSetHandler<T> rsh)
    throws SQLException {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            return (T)q.query(sql, rsh, params);
        } finally {
            if(db != null){
                db.close();
            }
        }
    }

    
	/**
	 * ResultSetHandler of AccountGeneration
	 */
	public class AccountGenerationHandler implements ResultSetHandler<AccountGeneration>{
		public AccountGeneration handle(ResultSet rset) throws SQLException {
			InsuiteAccountGeneration ag = null;
			// When there are no rows, ag stays null and null is returned.
			if (rset.next()) {
			    ag = new InsuiteAccountGeneration();
				ag.setId(rset.getInt("MSID"));
				// trimToNull turns blank TITLE and NOTE values into null, so "  " becomes null and
				// " A " becomes "A".
				ag.setTitle(StringUtils.trimToNull(rset.getString("TITLE")));
				ag.setNote(StringUtils.trimToNull(rset.getString("NOTE")));

				ag.setApplyDate(rset.getTimestamp("APPLY_DATE"));
				ag.setAddDate(rset.getTimestamp("ADD_DATE"));

				// getInt returns 0 for a SQL NULL STATUS, so fromInt receives 0 in that case.
				ag.setStatus(AccountGeneration.Status.fromInt(rset.getInt("STATUS")));
			}
			return ag;
		}
	}
	
	/**
	 * ResultSetHandler of AccountGeneration list
	 */
	public class AccountGenerationListHandler implements ResultSetHandler<List<AccountGeneration>>{
		public List<AccountGeneration> handle(ResultSet rset) throws SQLException {
			List<AccountGeneration> result = new ArrayList<AccountGeneration>();
			// Rows are added in result set order, which the query sorts by msid. No rows gives an
			// empty list, not null.
			while (rset.next()) {
			    InsuiteAccountGeneration ag = new InsuiteAccountGeneration();
                ag.setId(rset.getInt("MSID"));
                ag.setTitle(StringUtils.trimToNull(rset.getString("TITLE")));
                ag.setNote(StringUtils.trimToNull(rset.getString("NOTE")));

                Date applyDate = rset.getTimestamp("APPLY_DATE");
                ag.setApplyDate(applyDate);
				ag.setAddDate(rset.getTimestamp("ADD_DATE"));

				ag.setStatus(AccountGeneration.Status.fromInt(rset.getInt("STATUS")));
				result.add(ag);
			}
			return result;
		}
	}

	/**
	 * Null means not yet checked. Once set, the result is kept for the life of this DAO, so a
	 * table created later goes unnoticed.
	 */
	private Boolean tableExists = null;
	/**
	 * insuite3のテーブルが存在するかを確認する
	 */
	protected boolean tableExists() throws SQLException{
		if(tableExists == null){
			// The check uses InsuiteAccountManager's data source, while the queries use the "isdb"
			// session.
			tableExists = TableUtils.tableExistsInDataSource(InsuiteGenerationMasterTableName, InsuiteAccountManager.getDataSource());
			log.info("check isdb's " + InsuiteGenerationMasterTableName + "table's existence. result: " + tableExists);
		}
		return tableExists;
	}
}
