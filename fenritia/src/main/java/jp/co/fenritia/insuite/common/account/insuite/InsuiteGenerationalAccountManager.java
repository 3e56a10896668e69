/*
 * Account manager tied to one generation. The constructor creates a generational DAO, so every
 * table name carries the generation suffix. init loads a fast cache from that DAO and creates the
 * account cache and the account list cache, which are assigned only there. It gathers the caches
 * into a GenerationAccountCacheGroup and registers that group for expiration checks when a servlet
 * context is given. The info URLs and every account list it creates carry the same generation id.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GenerationalAccountList;
import jp.co.fenritia.insuite.common.account.cache.AccountCacheTime;
import jp.co.fenritia.insuite.common.account.cache.AccountListCache;
import jp.co.fenritia.insuite.common.account.cache.GenerationAccountCacheGroup;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 世代別アカウントのManagerクラス
 */
public class InsuiteGenerationalAccountManager extends InsuiteAccountManager {

  private static Log log = LogFactory.getLog( InsuiteGenerationalAccountManager.class );

  protected int generationId = 0;

  public InsuiteGenerationalAccountManager(int generationId) {
    this.generationId = generationId;
    // The DAO is created here so that it already exists when init loads the fast cache from it.
    this.dao = new InsuiteGenerationalAccountDAO(this, generationId);
  }

  public void init(String dataDir, ServletContext servletContext) throws Exception {
    HibikiApplication app = Application.getHibikiApplication();
    Configuration conf = app.getSystemDefault();
    dataDirectory = dataDir;
    GenerationAccountCacheGroup cacheGroup = new GenerationAccountCacheGroup(generationId, this); 

    try {
      fastCacheEnabled = true;
      if ( fastCacheEnabled ) {
        fastCache = new InsuiteFastCache( this );
        // fastCacheの再利用時間の設定
        try {
          // The setting is in seconds: 300 becomes a cache age of 300000 ms, and 0 leaves the age
          // unset.
          long recycleTime = conf.getLong( "system.account.fast-cache-recycle-time", 0 );
          if ( recycleTime == 0 ) {
            log.info( "FastCache recycle time set to 0, it will never expire automatically" );
          } else {
            fastCache.setCacheAge( recycleTime * 1000L );
          }
        } catch ( Exception e ) {
          // A failed read of this setting is only logged; the fast cache is still loaded below.
          log.error( "failed to get FastCache config system.account.fast-cache-recycle-time", e );
        }
        try {
          fastCache.loadFastCache( dao );
          fastCacheLoaded = true;
          cacheGroup.add(fastCache);
        } catch ( SQLException e ) {
          // After a SQL failure the fast cache is neither marked loaded nor added to the group,
          // and init goes on to set up the other caches.
          fastCacheLoaded = false;
          log.error( "Failed loading FastCache, FastCache disabled.", e );
        }
      } else {
        log.info( "FastCache is disabled." );
      }
    } catch ( Exception e ) {
      log.error( "failed to get FastCache configuration system.account.fast-cache-enabled", e );
    }
    accountCache = new AccountCacheTime();
    accountCache.init( this, servletContext );
    cacheGroup.add(accountCache);

    accountListCache = new AccountListCache();
    accountListCache.setLoadMode(AccountListCache.LoadMode.PASSIVE);
    accountListCache.init( this, servletContext );
    cacheGroup.add(accountListCache);

    // 時間経過では期限切れにしない
    accountCache.setCacheAge( Long.MAX_VALUE );
    // With both ages at Long.MAX_VALUE, these two caches are cleared only through the cache
    // group's expiry path.
    accountListCache.setCacheAge( Long.MAX_VALUE );

    // Without a servlet context the group is built but never registered, so the expiration checker
    // never expires it.
    if (servletContext != null) {
      // サーブレットコンテキストがある場合のみ期限切れチェックに登録
      getCacheExpirationChecker().addAccountCacheGroup(cacheGroup);
    }
  }

  @Override
  public String getInfoUrl(int accountId) {
    if (isUseInsuiteInfoUrl()) {
      // Example: for generation 2, "&msid=2" is appended to the INSUITE info URL.
      return getInsuiteInfoUrl(accountId) + "&msid="  + generationId;
    } else {
      // Example: account 15 in generation 2 gives
      // "GenerationalAccountInfo.do?func=info&accountId=15&generationId=2".
      return "GenerationalAccountInfo.do?func=info&accountId=" + accountId + "&generationId=" + generationId;
    }
  }

  public int getGenerationId() {
    return generationId;
  }

  /**
   * この世代に対応する空のアカウントリストを作って返す。
   */
  @Override
  public AccountList createAccountList() {
    // The returned list carries this generation, so its own account manager lookup goes to the
    // same generation.
    return new GenerationalAccountList(generationId);
  }

  public AccountList createAccountList(List<?> objList) {
    return new GenerationalAccountList(objList, generationId);
  }

  public AccountList createAccountList(int... accountIds) {
    return new GenerationalAccountList(accountIds, generationId);
  }
}
