/*
 * Holds at most one active account generation in memory. It loads the generation from the DAO
 * given to the constructor on first request and reuses it until clear or expire drops it. Any
 * expire call discards the single entry, whatever account id it names, so the next
 * getActiveAccountGeneration call queries again.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.insuite;

import java.sql.SQLException;

import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGeneration;
import jp.co.fenritia.insuite.common.account.cache.AccountCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache for InsuiteAccountGeneration
 */
public class InsuiteAccountGenerationCache implements AccountCache {
	private static Log log = LogFactory.getLog(InsuiteAccountGenerationCache.class);
	private InsuiteAccountGenerationDAO dao;
	
	public InsuiteAccountGenerationCache(InsuiteAccountGenerationDAO dao){
		this.dao = dao;
	}
	
	private AccountGeneration activeAccountGeneration = null;
	
	public void clear() {
		log.info("InsuiteAccountGenerationCache#clear()");
		activeAccountGeneration = null;
	}

	public void expire(int accountId, boolean expireHierarchy) {
		activeAccountGeneration = null;
	}

	public int getSize() {
		return activeAccountGeneration == null ? 0: 1;
	}

	public String getName() {
		return "InsuiteAccountGenerationCache";
	}

	/**
	 * If the DAO returns null, nothing is kept, and each later call queries the DAO again.
	 */
	public AccountGeneration getActiveAccountGeneration() throws SQLException{
		if(activeAccountGeneration != null){
			return activeAccountGeneration;
		}
		activeAccountGeneration = dao.getActiveAccountGeneration();
		return activeAccountGeneration;
	}
	
}
