/*
 * Provides account generations and per-generation account managers. init must run before any other
 * call, since it creates the DAO, the cache and the manager map. Active-generation lookups go
 * through the cache when the generation-cache-enabled setting allows, and straight to the DAO
 * otherwise. Lookups by a non-zero id and the list query always go to the DAO. SQL errors are
 * logged and become null or an empty list. Managers for non-active generations are created on
 * demand and kept in a map guarded by its own lock.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.insuite;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGeneration;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.account.cache.GenerationAccountCacheGroup;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteGenerationalAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AccountGenerationManagerの実装
 */
public class InsuiteAccountGenerationManager implements AccountGenerationManager{

    private static final String CONF_ACCOUNT_GENERATION_CACHE_ENABLED = "system.account.generation-cache-enabled";

    private static Log log = LogFactory.getLog(InsuiteAccountGenerationManager.class);

    /** データディレクトリ */
    private String dataDir;
    
    /** サーブレットコンテキスト */
    private ServletContext servletContext;

    private InsuiteAccountGenerationDAO dao;
    private InsuiteAccountGenerationCache cache;
    
    /** キャッシュの利用可否（初期化時に設定から読み込む） */
    private boolean cacheEnabled = true;
    
    private Map<Integer, InsuiteAccountManager> accountManagerMap;

	/**
	 * 初期化する
	 */
    public void init(String dataDir, ServletContext servletContext) {
    	this.dataDir = dataDir;
    	this.servletContext = servletContext;
    	
		dao = new InsuiteAccountGenerationDAO();
		cache = new InsuiteAccountGenerationCache(dao);

		// The group is handed to the expiration checker only when a servlet context exists.
		GenerationAccountCacheGroup cacheGroup = new GenerationAccountCacheGroup(0, null);
		cacheGroup.add(cache);
		if(servletContext != null){
		    CacheExpirationCheckerImpl.getInstance().addAccountCacheGroup(cacheGroup);
		}

		// If reading the setting fails, the error is logged and cacheEnabled keeps its initial
		// value of true.
		try {
		    cacheEnabled = Application.getHibikiApplication().getSystemDefault().getBoolean(CONF_ACCOUNT_GENERATION_CACHE_ENABLED, true);
		} catch (Exception e) {
		    log.error(null, e);
		}

        accountManagerMap = new HashMap<Integer,InsuiteAccountManager>();
    }

    /**
     * 利用可能なアクティブな互換世代IDを取得する。insuiteが無効な場合、
     * またはアクティブな互換世代が取得できない場合は0を返す。
     */
    public int getActiveAccountGenerationId(){
    	// With insuite disabled, 0 is returned without touching the cache or the database.
    	if(!DefaultConfig.isInsuiteEnabled()){
    		return 0;
    	}
    	AccountGeneration ag = getActiveAccountGeneration();
    	return ag == null ? 0 : ag.getId();
    }

    /**
     * アクティブな互換世代を取得する
     */
    public AccountGeneration getActiveAccountGeneration(){
    	// A failed query leaves ag null, so the warning logs "return null" and the caller gets
    	// null.
    	AccountGeneration ag = null;
		try{
		    if(cacheEnabled){
		        ag = cache.getActiveAccountGeneration();
		    }else{
		        ag = dao.getActiveAccountGeneration();
		    }
		}catch(SQLException e){
			log.warn("Failed to get ActiveAccountGeneration. return " + ag);
		}
    	return ag;
	}

    /**
     * 互換世代を取得する
     */
    public AccountGeneration getAccountGeneration(int generationId){
    	AccountGeneration ag = null;
    	
    	// Id 0 means the active generation and uses the cached path. Any other id queries the DAO
    	// each time.
    	if(generationId == 0){
    		return getActiveAccountGeneration();
    	}
    	
		try{
			ag = dao.getAccountGeneration(generationId);
		}catch(SQLException e){
			log.warn("Failed to get AccountGeneration(generationId="+generationId+"). return " + ag);
		}
    	return ag;
	}

    /**
     * 互換世代リストを取得する
     */
	public List<AccountGeneration> getAccountGenerations(){
    	List<AccountGeneration> ags = new ArrayList<AccountGeneration>(0);
		try{
			ags = dao.getAccountGenerations();
		}catch(SQLException e){
			log.warn("Failed to get AccountGenerations. return empty list");
		}
    	return ags;
	}

    /**
     * アクティブな世代に対応したAccountManagerを返す
     */
    public InsuiteAccountManager getActiveAccountManager(){
    	return this.getAccountManager(0);
    }

    /**
     * 指定の互換世代に対応したAccountManagerを返す。
     *  generationId = 0 の場合はアクティブな世代に対応したAccountManagerを返す。
     */
    public InsuiteAccountManager getAccountManager(int generationId) {
    	// アクティブな互換世代が指定された場合は通常のInsuiteAccountManagerを返す
    	if(generationId == 0 || generationId == getActiveAccountGenerationId()){
            return ((HibikiApplicationImpl)Application.getHibikiApplication()).findInsuiteAccountManager();
    	}
        // Reached only for a non-zero id that differs from the active id, such as 5 while
        // generation 3 is active. With insuite disabled the active id is 0, so every non-zero id
        // lands here. The lock makes lookup, creation and insertion one step, so two threads
        // cannot both build a manager for the same id.
        synchronized(accountManagerMap){
        InsuiteAccountManager manager = accountManagerMap.get(generationId);
    	// A manager whose init throws is not stored. This call then returns null, and the next
    	// call for the same id tries again.
    	if(manager == null){
    		InsuiteGenerationalAccountManager am = new InsuiteGenerationalAccountManager(generationId);
    		try{
    			am.init(dataDir, servletContext);
    			accountManagerMap.put(generationId, am);
    			manager = am;
    		}catch(Exception e){
    			log.warn("Failed to init the accountManager for generationId:" + generationId);
    		}
    	}
    	return manager;
        }
    }
    
    /**
     * アカウント情報のキャッシュクリア
     */
	public void clearCache() {
		// Only the active-generation cache is cleared; managers held in accountManagerMap are
		// kept.
		this.cache.clear();
	}
    
}
