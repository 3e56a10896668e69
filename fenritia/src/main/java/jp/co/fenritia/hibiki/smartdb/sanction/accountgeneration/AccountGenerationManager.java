/*
 * Contract over account generations. init takes a table prefix and the servlet context, and
 * callers then ask for the active generation or its id, one or all generations, an account manager
 * per generation, or clearCache.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration;

import java.util.List;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;

public interface AccountGenerationManager{

	public void init(String tableprefix,ServletContext servlet);
	
	public AccountGeneration getActiveAccountGeneration();

	public void clearCache();
	
	public int getActiveAccountGenerationId();
	
	public AccountGeneration getAccountGeneration(int id);
	
	public List<AccountGeneration> getAccountGenerations();
	
	public InsuiteAccountManager getActiveAccountManager();
	
	public InsuiteAccountManager getAccountManager(int id);
	
}
