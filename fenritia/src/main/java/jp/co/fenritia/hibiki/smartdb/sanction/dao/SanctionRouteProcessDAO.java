/*
 * Reads and writes the links between sanction routes and workflow process definitions, together
 * with process template settings and per-instance route records. Queries return raw rows through
 * ArrayListHandler, and the private mappers turn them into data objects by column position, so
 * select lists and mappers must keep the same order. Insert paths first check isValid and then
 * build positional parameter arrays, which may draw new keys from application sequences and stamp
 * the current request's account and date. SQL failures are rethrown as SanctionException code -1,
 * and invalid input as code -2. Template settings are saved in one batch, inside a transaction
 * opened here only when the caller has none, and the table's lock is released in a finally block.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionPrcTltSettings;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteIPRC;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Holds no state besides the logger and the shared instance; every method except
 * getSanctionRouteProcessList works through the session, runner or connection the caller passes
 * in.
 */
public class SanctionRouteProcessDAO {
	
	private static Log log = LogFactory.getLog(SanctionRouteProcessDAO.class);
	/**
	 * Created lazily on the first getInstance call and then reused.
	 */
	private static SanctionRouteProcessDAO instance = null;
	
	private SanctionRouteProcessDAO(){
		
	}
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized SanctionRouteProcessDAO getInstance(){
		if(instance == null){
			instance = new SanctionRouteProcessDAO();
		}
		return instance;
	}
	

	/**
	 * Passes processId -1 so no process filter is applied, then appends the title in column 7
	 * (PRC_TITLE) of each linked definition to the caller's list; processNames must be non-null
	 * and modifiable.
	 */
	public boolean isRouteUsedByProcess(DatabaseSessionQueryRunner q, long routeId, List<String> processNames) throws SanctionException {
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(routeId);
		List<Object[]> rows = getSanctionRouteProcessData(q, routeIds, -1);
		if(rows != null && rows.size() > 0) {
			for(Object[] o : rows) {
				processNames.add(o[7].toString());
			}
			return true;
		}
		return false;
	}

    /**
     * Instances are checked only when no definition is linked, so on a definition match the list
     * holds titles alone; instance entries read "processTitle - instanceTitle" because column 3 is
     * PRC_TITLE and column 2 is IPRC_TITLE.
     */
    public boolean isRouteUsedByProcessIncludeInstance(DatabaseSessionQueryRunner q, long routeId, List<String> processNames) throws SanctionException {
        List<Long> routeIds = new ArrayList<Long>();
        routeIds.add(routeId);
        List<Object[]> rows = getSanctionRouteProcessData(q, routeIds, -1);
        if(rows != null && rows.size() > 0) {
            for(Object[] o : rows) {
                processNames.add(o[7].toString());
            }
            return true;
        }
        List<Object[]> rowsInstance = getSanctionRouteProcessInstanceData(q, routeIds);
        if(rowsInstance != null && rowsInstance.size() > 0) {
            for(Object[] o : rowsInstance) {
                processNames.add(o[3].toString() + " - " + o[2].toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Opens its own DatabaseSessionQueryRunner rather than joining a caller's session; a processId
     * of 0 or less disables the process filter, and no rows yields an empty list, never null.
     */
    public List<SanctionRouteProcess> getSanctionRouteProcessList(List<Long> routeIds, long processId) throws SanctionException {

        List<SanctionRouteProcess> rpList = new ArrayList<SanctionRouteProcess>();
        List<Object[]> rows = getSanctionRouteProcessData(new DatabaseSessionQueryRunner(), routeIds, processId);

        if(rows != null) {
            for(Object[] o : rows) {
                SanctionRouteProcess rp = makeSanctionRouteProcessFromFields(o);
                rpList.add(rp);
            }
        }
        return rpList;
    }

	/**
	 * Finds WORKING instances whose definition appears in the route-process table for any of the
	 * given routes; with routeIds null the IN filter is omitted and every working instance is
	 * returned.
	 */
	private List<Object[]> getSanctionRouteProcessInstanceData(DatabaseSessionQueryRunner q, List<Long> routeIds) throws SanctionException {
        StringBuffer sql = new StringBuffer();
        List<Object[]> rows = null;
        sql.append("SELECT IP.IPRC_ID,IP.DEF_PRC_ID,IP.IPRC_TITLE,P.PRC_TITLE \n");
        sql.append(" FROM TBL_WF_IPRC IP,TBL_WF_DEF_PRC P \n");
        sql.append(" WHERE IP.IPRC_STATUS='WORKING' AND IP.DEF_PRC_ID=P.DEF_PRC_ID \n");
        if(routeIds != null) {
            sql.append(" AND P.DEF_PRC_ID IN ( \n");
            sql.append(" SELECT PROCESS_ID FROM TBL_SAC_ROUTE_PROCESS WHERE  \n");
            // The route condition comes from WhereinClipper over the ROUTE_ID column and closes
            // the subquery's WHERE.
            sql.append(WhereinClipper.singleton.makeSQL(routeIds , "ROUTE_ID"));
            sql.append(" ) \n");
        }
        String sLog = "get route process  instance data";
        try {
            rows = (List<Object[]>) q.query(sql.toString(), (ResultSetHandler) new ArrayListHandler());
            if (rows == null || rows.size() == 0){
                log.trace("there is not sanction route process instance data");
            }
            else{
                log.trace(sLog + " sucess!");
            }
        } catch (SQLException e) {
            log.error("failed to load Sanction route process  instance data", e);
            throw new SanctionException(-1, e);
        }
        return rows;
    }

	
	/**
	 * Columns 0-7 are read by position in makeSanctionRouteProcessFromFields and the two
	 * isRouteUsedByProcess methods, so the select order must not change.
	 */
	private List<Object[]> getSanctionRouteProcessData(DatabaseSessionQueryRunner q, List<Long> routeIds, long processId) throws SanctionException {
		StringBuffer sql = new StringBuffer();
		List<Object[]> rows = null;
		String sLog = "get route process";
        sql.append("SELECT ");
        sql.append("TBL_SAC_ROUTE_PROCESS.ROUTE_PROCESS_ID, ");
        sql.append("TBL_SAC_ROUTE_PROCESS.ROUTE_ID, ");
        sql.append("TBL_SAC_ROUTE_PROCESS.PROCESS_ID, ");
        sql.append("TBL_SAC_ROUTE_PROCESS.ACTV_ID, ");
        sql.append("TBL_WF_DEF_PRC.PRC_NO, ");
        sql.append("TBL_WF_DEF_PRC.PRC_REV_STATUS, ");
        sql.append("TBL_WF_DEF_PRC.PRC_OPEN_STATUS, ");
        sql.append("TBL_WF_DEF_PRC.PRC_TITLE ");
        
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_PROCESS, ");
        sql.append("TBL_WF_DEF_PRC ");
        sql.append("WHERE ");
        // Keeps one revision per process number: the LATEST row, or a DRAFT row only when no
        // LATEST row shares its PRC_NO; e.g. number 5 with DRAFT and LATEST rows joins only
        // LATEST, number 6 with only DRAFT joins its DRAFT.
        sql.append("(TBL_WF_DEF_PRC.PRC_NO >=0 AND (");
        sql.append("(PRC_REV_STATUS = 'DRAFT'  AND ");
        sql.append("(NOT EXISTS(");
        sql.append("SELECT PRC_NO FROM TBL_WF_DEF_PRC p2 ");
        sql.append("WHERE TBL_WF_DEF_PRC.PRC_NO = p2.PRC_NO AND p2.PRC_REV_STATUS= 'LATEST') ))");
        sql.append("OR  PRC_REV_STATUS = 'LATEST')) AND ");
        
        // Each optional clause ends in " AND " so the fixed DEL_FLAG and join conditions that
        // follow complete the expression.
        if(routeIds != null){
			sql.append(WhereinClipper.singleton.makeSQL(routeIds , "TBL_SAC_ROUTE_PROCESS.ROUTE_ID"));
        	sql.append(" AND ");        	
        }
        // The placeholder is added under the same processId > 0 test as the bound value, keeping
        // placeholder and parameter counts equal.
        if(processId > 0){
			sql.append("TBL_SAC_ROUTE_PROCESS.PROCESS_ID = ? AND ");
        }
        sql.append("TBL_SAC_ROUTE_PROCESS.DEL_FLAG = 0 AND ");
        sql.append("TBL_SAC_ROUTE_PROCESS.PROCESS_ID = TBL_WF_DEF_PRC.DEF_PRC_ID ");
        sql.append("ORDER BY TBL_WF_DEF_PRC.PRC_NO");
        
		try
        {
			List<Object> params = new ArrayList<Object>();
        	// With no process filter the array is empty, so the query runs with no bound
        	// parameters.
        	if(processId > 0){
        		params.add(processId);
        	}
        	rows = (List<Object[]>) q.query(sql.toString(), (ResultSetHandler)new ArrayListHandler(),params.toArray());
    		if (rows == null || rows.size() == 0){
    			log.trace("there is not sanction route process ");
    		}
    		else{
    			log.trace(sLog+" sucess!");
    		}
        }
        catch (SQLException e)
        {
        	log.error("failed to load Sanction route process ", e);
        	throw new SanctionException(-1, e);
        }
		return rows;
	}
	
	/**
	 * Runs on the caller's connection through a plain QueryRunner, so the insert joins whatever
	 * transaction that connection holds, and committing is left to the caller.
	 */
	public long insertSanctionRouteProcess(Connection c, SanctionRouteProcess routeProcess) throws SanctionException{
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		if(!routeProcess.isValid()){
			SanctionException e = new SanctionException(-2);
			log.error("RouteProcess data is not valid!", e);
			throw e;
		}
		// For update flag 1 or 4 this draws a new sequence key and writes it back into
		// routeProcess before the insert.
		fields = makeFieldsFromSanctionRouteProcess(routeProcess);
		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_ROUTE_PROCESS");
		// Nine positional values in table column order; makeFieldsFromSanctionRouteProcess
		// supplies them for flags 0, 1 and 4.
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");
		log.info("inserting new sanctionRouteProcess for route " + fields[1].toString() + "and process" + fields[2].toString());
		QueryRunner q =  new QueryRunner();
		try {
			q.update(c, sql.toString(), fields);
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		// Returns the key placed in slot 0, which is the freshly drawn one for flags 1 and 4.
		return LongSet.convertToLong(fields[0]);
	}
	
	/**
	 * Same insert as the Connection variant, executed through the caller's session runner.
	 */
	public long insertSanctionRouteProcess(DatabaseSessionQueryRunner q, SanctionRouteProcess routeProcess) throws SanctionException{
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		if(!routeProcess.isValid()){
			SanctionException e = new SanctionException(-2);
			log.error("RouteProcess data is not valid!", e);
			throw e;
		}
		fields = makeFieldsFromSanctionRouteProcess(routeProcess);
		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_ROUTE_PROCESS");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");
		log.info("inserting new sanctionRouteProcess for route " + fields[1].toString() + "and process" + fields[2].toString());
		try {
			q.update(sql.toString(), fields);
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		return LongSet.convertToLong(fields[0]);
	}
	
	/**
	 * Soft delete: marks every live link of the process with DEL_FLAG 1 and returns the number of
	 * rows changed; rows already flagged are excluded, so a repeat call returns 0.
	 */
	public int deleteSanctionRouteProcess(Connection c, long processId) throws SanctionException {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append("TBL_SAC_ROUTE_PROCESS");
		sql.append(" SET ");
		sql.append(" DEL_FLAG =1 ");
		sql.append(" WHERE ");
		sql.append(" PROCESS_ID = ? AND ");
		sql.append(" DEL_FLAG =0 ");
		log.info("delete  sanctionRouteProcess for process is " + processId);
		QueryRunner q =  new QueryRunner();
		try {
			return q.update(c, sql.toString(), processId);
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
	}
	
	/**
	 * Builds the list shown for choosing a template: a synthetic built-in entry first, then every
	 * stored setting in id order.
	 */
	public List<SanctionPrcTltSettings> getSanctionPrcTltSettings(DatabaseSessionQueryRunner q) throws SanctionException {
		
		List<SanctionPrcTltSettings> settings = new ArrayList<SanctionPrcTltSettings>();
		SanctionPrcTltSettings defaultSettings = new SanctionPrcTltSettings();
		// Name and memo of the built-in entry come from the BRD_Sanction resources in the request
		// locale; file name "-" and update flag 3 fill the rest.
		MessageResources resources = (new HibikiMessageTool()).getMessageResources("BRD_Sanction");
		Locale locale = SessionValidator.getRequestLocale();
		defaultSettings.setTemplateName(resources.getMessage(locale, "Template.defaultTemplateName"));
		defaultSettings.setFileName("-");
		String idStr = SanctionPrcTltSettings.id2IdStr(defaultSettings.getSettingsId());
		defaultSettings.setIdStr(idStr);
		defaultSettings.setUpdFlg(3);
		defaultSettings.setMemo(resources.getMessage(locale, "Template.defaultFileName"));

		settings.add(defaultSettings);	

		List<Object[]> rows = getSanctionPrcTltSettingsData(q);
		
		boolean hasDefaultTemplate = false;
		if(rows != null && rows.size() > 0) {
			for(Object[] fields : rows) {
				SanctionPrcTltSettings set = null;
				try {
					set = makeSanctionPrcTltSettingsFields(fields);
				} catch (SQLException e) {
					log.error("failed to sanction template settings list!", e);
					throw new SanctionException(-1, e);
				}
				// A stored row whose DEFAULT_FLAG is 1 turns off the fallback below.
				if(set.isDefaultTemplate()){
					hasDefaultTemplate = true;
				}
				settings.add(set);
			}
		}
		
		// When no stored setting is marked default, the built-in entry at index 0 becomes the
		// default, so the returned list always has at least one default.
		if(!hasDefaultTemplate){
			settings.get(0).setDefaultTemplate(true);
		}
		return settings;
	}
	
	
	/**
	 * Selects the eight columns in the order makeSanctionPrcTltSettingsFields reads them, skipping
	 * soft-deleted rows.
	 */
	private List<Object[]> getSanctionPrcTltSettingsData(DatabaseSessionQueryRunner q) throws SanctionException{
		StringBuffer sql = new StringBuffer();
		List<Object[]> rows = null;
		String sLog = "get process template settings data ";
		sql.append("SELECT ");
		sql.append("SETTINGS_ID,");
		sql.append("TEMPLATE_NAME,");
		sql.append("FILE_NAME,");
		sql.append("MEMO,");
		sql.append("TEMPLATE_DATA,");
		sql.append("DEFAULT_FLAG,");
		sql.append("UPD_ACCOUNT,");
		sql.append("UPD_DATE ");
		sql.append("FROM ");
		sql.append("TBL_SAC_PRC_TEMPLATE_SETTINGS");
		sql.append(" WHERE ");
		sql.append("DEL_FLAG =0 ");
		sql.append("ORDER BY ");
		sql.append("SETTINGS_ID ");
		try
        {
			rows = (List<Object[]>) q.query(sql.toString(), (ResultSetHandler)new ArrayListHandler());
    		if (rows == null || rows.size() == 0){
    			log.trace("there is not process template settings data ");
    		}
    		else{
    			log.trace(sLog + " sucess!");
    		}
        }
        catch (SQLException e)
        {
        	log.error("failed to " + sLog, e);
        	throw new SanctionException(-1, e);
        }
		return rows;
	}
	
	/**
	 * Returns null when no live row matches settingsId; otherwise returns the first row's
	 * TEMPLATE_DATA as text.
	 */
	public String getSanctionPrcTltSettingsXml(DatabaseSessionQueryRunner q, long settingsId) throws SanctionException{
		String xml = null;
		StringBuffer sql = new StringBuffer();
		List<Object[]> rows = null;
		String sLog = "get process template settings file data ";
		sql.append("SELECT ");
		sql.append("TEMPLATE_DATA ");
		sql.append("FROM ");
		sql.append("TBL_SAC_PRC_TEMPLATE_SETTINGS");
		sql.append(" WHERE ");
		sql.append("SETTINGS_ID=? AND ");
		sql.append("DEL_FLAG =0 ");
		try
        {
			rows = (List<Object[]>) q.query(sql.toString(), (ResultSetHandler)new ArrayListHandler(), new Object[] {settingsId});
    		if (rows == null || rows.size() == 0){
    			log.trace("there is not process template settings file data ");
    		}
    		else{
    			log.trace(sLog + " sucess!");
    			// Outside MySQL, TEMPLATE_DATA arrives as a Clob and is read fully by
    			// clobToString; on MySQL the driver value is converted with toString.
    			if(!DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName())) {
    				Clob clob = (Clob) rows.get(0)[0];
    				xml = clobToString(clob);
    			} else {
    				xml = rows.get(0)[0].toString();
    			}
    		}
        }
        catch (SQLException e)
        {
        	log.error("failed to " + sLog, e);
        	throw new SanctionException(-1, e);
        }
		return xml;
	}
	
	/**
	 * The key is drawn inside makeFieldsFromSanctionPrcTltSettings, so any id already on settings
	 * is replaced with a new sequence value before the 11-column insert.
	 */
	private long insertSanctionPrcTltSettings(DatabaseSessionQueryRunner q, SanctionPrcTltSettings settings) throws SanctionException{
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		if(!settings.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("settings data is not valid!", e);
			throw e;
		}
		fields = makeFieldsFromSanctionPrcTltSettings(settings);
		
		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_PRC_TEMPLATE_SETTINGS");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
		log.info("inserting new sanction process template settings.");
		try
        {
	        q.update(sql.toString(), fields);
        }
        catch (SQLException e)
        {
        	throw new SanctionException(-1, e);
        }
		return LongSet.convertToLong(fields[0]);
	}
	
	/**
	 * Rewrites the five editable columns of the row keyed by SETTINGS_ID; a count of 0 is only
	 * logged as a warning, and no exception is thrown.
	 */
	private int updateSanctionPrcTltSettings(DatabaseSessionQueryRunner q, SanctionPrcTltSettings settings) throws SanctionException{
		if(!settings.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("update sanction process template settings . by id is " + settings.getSettingsId() + " error!", e);
			throw e;
		}
		Map<String, Object> updObj = new HashMap<String, Object>();
		updObj.put("TEMPLATE_NAME", settings.getTemplateName());
		updObj.put("FILE_NAME", settings.getFileName());
		updObj.put("MEMO", settings.getMemo());
		updObj.put("TEMPLATE_DATA", settings.getProcessXmlData());
		updObj.put("DEFAULT_FLAG", settings.isDefaultTemplate() ? 1 : 0);
		
		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("SETTINGS_ID", settings.getSettingsId());
		int upd_cnt = SanctionDAO.update(q, "TBL_SAC_PRC_TEMPLATE_SETTINGS", updObj, keyObj, -1);
		if(upd_cnt == 0) {
			log.warn("could not find sanction process template settings by id " + settings.getSettingsId() + "for update");
		} else {
			log.trace("update sanction process template settings by id is " + settings.getSettingsId() + " sucess!");
		}
		return upd_cnt;
	}
	

	/**
	 * Unlike insert and update, no validity check runs here; the row is removed by SETTINGS_ID
	 * through SanctionDAO.delete.
	 */
	private int deleteSanctionPrcTltSettings(DatabaseSessionQueryRunner q, long settingsId) throws SanctionException{
		
		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("SETTINGS_ID", settingsId);
		log.trace("delete sanction process template settings  by id is " + settingsId);
		int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_PRC_TEMPLATE_SETTINGS", keyObj, -1);
		if(upd_cnt >= 0){
			log.trace("delete sanction process template settings by id is " + settingsId + " sucess!");
		}
		return upd_cnt;
	}
	
	/**
	 * Dispatches each entry by update flag: 1 inserts, 2 deletes, 3 updates, and any other flag is
	 * ignored.
	 */
	private int saveSanctionProcTltSettings(DatabaseSessionQueryRunner q, List<SanctionPrcTltSettings> settingsList) throws SanctionException {
		
		int result = 1;
		boolean hasSave = false;
		for(SanctionPrcTltSettings settings : settingsList) {
			// Entries with id 0 are skipped even when flagged, so a new entry (flag 1) needs a
			// nonzero placeholder id, which the insert then replaces.
			if(settings.getSettingsId() == 0) {
				continue;
			}
			switch (settings.getUpdFlg()) {
				case 1: {
					insertSanctionPrcTltSettings(q, settings);
					hasSave = true;
					break;
				}
				case 2: {
					deleteSanctionPrcTltSettings(q, settings.getSettingsId());
					hasSave = true;
					break;
				}
				case 3: {
					updateSanctionPrcTltSettings(q, settings);
					hasSave = true;
					break;
				}
			}
		}
		// Returns 0 when at least one operation ran and 1 when nothing was saved; e.g. [id 0 flag
		// 3, id 12 flag 0] returns 1.
		if(hasSave) {
			result = 0;
		}
		return result;
	}
	
	public int saveSanctionProcTltSettings(DatabaseSession db, List<SanctionPrcTltSettings> settingsList) throws SanctionException {
	    // Auto-commit off is taken to mean the caller already holds a transaction, so this method
	    // then neither begins, commits nor rolls back.
	    boolean hasParentTransaction = !db.getAutoCommit();
	    ReadWriteLock lock = null;
	    int result = 0;
	    if (!hasParentTransaction){
            db.beginTransaction();
        }
	    // The lock is looked up by table name and released in the finally block on both success
	    // and failure.
	    lock = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_PRC_TEMPLATE_SETTINGS");
	    try{
	        result = saveSanctionProcTltSettings(new DatabaseSessionQueryRunner(db), settingsList);
	        if (!hasParentTransaction) {
	            db.commit();
	        }
	        return result;
	    } catch (SanctionException e) {
	        // Only a SanctionException triggers the rollback here, and only when this method
	        // opened the transaction.
	        if (!hasParentTransaction) {
	            db.rollback();
	        }
	        throw e;   
	    } finally {
	        if (lock != null) {
	            try {
	                lock.unlock();
	            } catch (InterruptedException e) {
	                // An exception thrown inside finally replaces the method's return value or any
	                // pending exception.
	                throw new SanctionException(-1, e);
	            }
	        }
	    }
	}
	
	/**
	 * Returns null when no row has this iprcId; otherwise maps the first row.
	 */
	public SanctionRouteIPRC getSanctionRouteIPRC(DatabaseSessionQueryRunner q, long iprcId) throws SanctionException {
		SanctionRouteIPRC routeIprc;
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("IPRC_ID,");
		sql.append("START_GID,");
		sql.append("PARAM1,");
		sql.append("PARAM2 ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE_IPRC");
		sql.append(" WHERE ");
		sql.append("IPRC_ID=?");
		try
        {
        	List<Object[]> rows = (List<Object[]>) q.query(sql.toString(), (ResultSetHandler)new ArrayListHandler(), new Object[] {iprcId});
    		if (rows == null || rows.size() == 0){
    			log.trace("there is not sanction route iprc by by iprcId=" + iprcId);
    			return null;
    		}
    		routeIprc = makeSanctionRouteIPRCFromFields(rows.get(0));
    		log.trace("load sanction route iprc " + iprcId + " sucess!");
        }
        catch (SQLException e)
        {
        	log.error("failed to load Sanction route iprc by iprcId=" + iprcId, e);
        	throw new SanctionException(-1, e);
        }
		return routeIprc;
	}
	
	/**
	 * The key is the caller-supplied iprcId rather than a sequence value, and that same id is
	 * returned.
	 */
	public long insertRouteIPRC(DatabaseSessionQueryRunner q, SanctionRouteIPRC rIprc) throws SanctionException{
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		if(!rIprc.isValid()){
			SanctionException e = new SanctionException(-2);
			log.error("RouteIPRC data is not valid!");
			throw e;
		}
		fields = makeFieldsFromSanctionRouteIPRC(rIprc);
		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_ROUTE_IPRC");
		sql.append(" VALUES(?,?,?,?)");
		log.info("inserting new sanctionRouteIPRC for iprcId " + fields[0]);
		try
        {
	        q.update(sql.toString(), fields);
        }
        catch (SQLException e)
        {
        	throw new SanctionException(-1, e);
        }
		return LongSet.convertToLong(fields[0]);
	}

	private SanctionRouteIPRC makeSanctionRouteIPRCFromFields(Object[] fields){
		SanctionRouteIPRC routeIprc = new SanctionRouteIPRC();
		routeIprc.setIprcId(LongSet.convertToLong(fields[0]));
		// START_GID is narrowed from long to int.
		routeIprc.setStartGid(LongSet.convertToLong(fields[1]).intValue());
		routeIprc.setParam1(fields[2] == null ? null : fields[2].toString());
		routeIprc.setParam2(fields[3] == null ? null : fields[3].toString());
		return routeIprc;
	}
	
	/**
	 * Column positions follow getSanctionRouteProcessData; columns 5-7 are read with toString, so
	 * they must be non-null.
	 */
	private SanctionRouteProcess makeSanctionRouteProcessFromFields(Object[] fields){
		SanctionRouteProcess routeProcess = new SanctionRouteProcess();
		routeProcess.setRouteProcessId(LongSet.convertToLong(fields[0]));
		routeProcess.setRouteId(LongSet.convertToLong(fields[1]));
		routeProcess.setProcessId(LongSet.convertToLong(fields[2]));
		routeProcess.setActivityId(LongSet.convertToLong(fields[3]));
        routeProcess.setProcessnumber(LongSet.convertToLong(fields[4]));
        routeProcess.setProcessRevStatus(fields[5].toString());
        routeProcess.setProcessOpenStatus(fields[6].toString());
        routeProcess.setProcessName(fields[7].toString());
		// Flag 0 marks the object as loaded and unchanged; the same flag later keeps its id and
		// produces a full nine-column array.
		routeProcess.setUpdateFlg(0);
		return routeProcess;
	}	
	
	
	/**
	 * Only updateFlg 1 or 4 draws a new sequence key; any other flag keeps the existing
	 * routeProcessId. Flags 0, 1 and 4 build all 9 columns, and other flags build a 7-slot array.
	 */
	private Object[] makeFieldsFromSanctionRouteProcess(SanctionRouteProcess routeProcess) throws SanctionException{
		Object[] fields = null;
		if(routeProcess.getUpdateFlg() == 1 || routeProcess.getUpdateFlg() == 4){
			fields = new Object[9];
			long keyId;
			try {
				keyId = Application.getHibikiApplication().getNextSequentialNumber("sac_route_process_no");
			} catch (SQLException e) {
				throw new SanctionException(-1, e);
			}
			routeProcess.setRouteProcessId(keyId);
		}
		else{
			fields = new Object[routeProcess.getUpdateFlg() == 0 ? 9 : 7];
		}
		fields[0] = routeProcess.getRouteProcessId();
		fields[1] = routeProcess.getRouteId();
		fields[2] = routeProcess.getProcessId();
		fields[3] = routeProcess.getActivityId();
		// Columns 4 and 5 stamp the current request's account id and the serialized current date.
		Account upder = SessionValidator.getRequestAccount();
		fields[4] = upder.getId();
		fields[5] = DateUtil.serializeDate();
		// Flags 0, 1 and 4 copy that stamp into slots 6 and 7 and put 0 in slot 8; flag 2 sets
		// slot 6 to 1 and flag 3 sets it to 0.
		switch (routeProcess.getUpdateFlg()) {
			case 0:
			case 1:
			case 4:
				fields[6] = fields[4];
				fields[7] = fields[5];
				fields[8] = 0;
				break;
			case 2:
				fields[6] = 1;
				break;
			case 3:
				fields[6] = 0;
				break;
		}
		return fields;
	}
	
	/**
	 * Order matches the four columns of TBL_SAC_ROUTE_IPRC as selected in getSanctionRouteIPRC.
	 */
	private Object[] makeFieldsFromSanctionRouteIPRC(SanctionRouteIPRC rIprc){
		Object[] fields = new Object[4];
		fields[0] = rIprc.getIprcId();
		fields[1] = rIprc.getStartGid();
		fields[2] = rIprc.getParam1();
		fields[3] = rIprc.getParam2();
		return fields;
	}
	
	/**
	 * Positions follow getSanctionPrcTltSettingsData; only MEMO may be null, since the other text
	 * columns are read with toString.
	 */
	private SanctionPrcTltSettings makeSanctionPrcTltSettingsFields(Object[] fields) throws SQLException{
		SanctionPrcTltSettings settings = new SanctionPrcTltSettings();
		settings.setSettingsId(LongSet.convertToLong(fields[0]));
		String idStr = SanctionPrcTltSettings.id2IdStr(LongSet.convertToLong(fields[0]));
		settings.setIdStr(idStr);
		settings.setTemplateName(fields[1].toString());
		settings.setFileName(fields[2].toString());
		settings.setMemo(fields[3] != null ? fields[3].toString() : null);
  		// As in getSanctionPrcTltSettingsXml, non-MySQL databases return the template as a Clob,
  		// and a null Clob becomes an empty string.
  		if(!DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName())) {
  			Clob clob = (Clob) fields[4];
  			settings.setProcessXmlData(clobToString(clob));
  		} else {
  			settings.setProcessXmlData(fields[4].toString());
  		}
		// Only a stored value of 1 marks the default; any other number leaves it false.
		if(LongSet.convertToLong(fields[5]).intValue() == 1){
			settings.setDefaultTemplate(true);
		}
		else{
			settings.setDefaultTemplate(false);
		}
		settings.setUpdAccount(LongSet.convertToLong(fields[6]));
		settings.setUpdDate(fields[7].toString());
		return settings;
	}
	
	
	/**
	 * Always draws a new key from the sac_prc_tlt_key_no sequence; slots 8 and 9 repeat the
	 * account and date from slots 6 and 7, and slot 10 is 0.
	 */
	private Object[] makeFieldsFromSanctionPrcTltSettings(SanctionPrcTltSettings settings) throws SanctionException{
		Object[] fields = new Object[11];
		try {
			long keyId = Application.getHibikiApplication().getNextSequentialNumber("sac_prc_tlt_key_no");
			settings.setSettingsId(keyId);
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		fields[0] = settings.getSettingsId();
		fields[1] = settings.getTemplateName();
		fields[2] = settings.getFileName();
		fields[3] = settings.getMemo();
		fields[4] = settings.getProcessXmlData();
		
		fields[5] = settings.isDefaultTemplate() ? 1 : 0;
		Account upder = SessionValidator.getRequestAccount();
		fields[6] = upder.getId();
		fields[7] = DateUtil.serializeDate();
		fields[8] = fields[6];
		fields[9] = fields[7];
		fields[10] = 0;
		return fields;
	}
	
	/**
	 * Returns an empty string for a null Clob, and also when reading fails, because xmlData is
	 * only reassigned after a complete read.
	 */
	private String clobToString(Clob clob){
		String xmlData = "";
		if(clob == null){
			return xmlData;
		}
		try {
	          Reader inStreamDoc = clob.getCharacterStream();
	          // The buffer is sized to the Clob's reported length, which is cast to int.
	          char[] tempDoc = new char[(int) clob.length()];
	          int off = 0;
	          int n;
	          // read may return fewer characters than requested, so the loop advances by n until
	          // the buffer is full or the stream ends; e.g. length 10 read as 6 then 4 ends with
	          // off = 10.
	          while (off < tempDoc.length && (n = inStreamDoc.read(tempDoc, off, tempDoc.length - off)) != -1) {
	              off += n;
	          }
	          inStreamDoc.close();
	          xmlData = new String(tempDoc, 0, off) ;
		} catch (IOException e) {
			// Errors are printed rather than rethrown, so callers receive an empty string instead
			// of an exception.
			e.printStackTrace();
		} catch (SQLException es) {
			es.printStackTrace();
		}
		return xmlData;
	}
	
}
