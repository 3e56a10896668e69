/*
 * Cache group for one account generation. For generation 0 it defers to the parent's trigger file
 * and ignores expiry of positive account ids. Each other generation gets its own trigger file path
 * under the data directory. That generation also gets checkExpire, which compares the INSUITE
 * account last-modified time with this cache's creation time and calls notifyExpiration when
 * INSUITE is newer or when forced.
 */
package jp.co.fenritia.insuite.common.account.cache;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.client.InsuiteApiUtil;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 世代別のアカウントキャッシュグループ
 */
public class GenerationAccountCacheGroup extends CacheGroup {
  private static Log log = LogFactory.getLog(GenerationAccountCacheGroup.class);
  
  /**
   * Stays null until the first getTriggerFile call computes it, and is fixed after that.
   */
  private String triggerFile;
  final private int generationId;
  
  public GenerationAccountCacheGroup(int genId, InsuiteAccountManager iam) {
    super(iam);
    generationId = genId;
  }
  
  /**
   * 指定したアカウントIDのキャッシュを期限切れにする
   * 世代ID 0 では、正のアカウントIDに対しては何もしない
   * @param accountId
   * @param expireListCache
   */
  @Override
  public void expireAccountCache(int accountId, boolean expireListCache) throws Exception {
    // Example: in generation 0, account id 5 is ignored while ids 0 and -3 reach the parent; in
    // generation 2 every id reaches the parent.
    if (generationId != 0 || accountId <= 0) {
      super.expireAccountCache(accountId, expireListCache);
    }
  }

  /**
   * 期限切れにする。
   */
  @Override
  public void expire() {
    super.expire();
  }

  @Override
  public String getTriggerFile() {
    // The path is worked out once: the second null check under the lock on this stops two first
    // callers from both computing it.
    if (triggerFile == null) {
      synchronized(this) {
        if (triggerFile == null) {
          if (generationId == 0) {
            triggerFile = super.getTriggerFile();
          } else {
            // Example: generation 3 gives the data directory followed by
            // "/tmp/.accountCacheExpirationTrigger_g3.dat".
            triggerFile = Application.getHibikiApplication().getDataDirectory()
                + String.format("/tmp/.accountCacheExpirationTrigger_g%d.dat", generationId);
          }
        }
      }
    }
    return triggerFile;
  }
  
  /**
   * キャッシュ生成時刻以降にINSUITE上のアカウント情報が更新されているかをチェックし、更新されていれば期限切れにする
   * 
   * @param accountIds
   * @param expireListCache
   * @param force trueの場合、チェックせずに期限切れにする
   * @throws IOException
   */
  public void checkExpire(final int[] accountIds, final boolean expireListCache, boolean force)
    throws IOException {
    
    // Generation 0 never expires through this method, even when force is true.
    if (getGenerationId() == 0) {
      return;
    }
    
    // Forced expiry skips the remote last-modified lookup entirely.
    if (force) {
      notifyExpiration( accountIds, expireListCache );
      return;
    }

    // A null answer leaves the caches as they are and only logs the error.
    String iseValue = InsuiteApiUtil.getInsuiteAccountLastModified(getGenerationId());
    if (iseValue == null) {
      log.error( "getInsuiteAccountLastModified() returns null, checkExpire ignored");
      return;
    }
    
    // INSUITE側の更新時刻と生成時刻は、どちらもシステムタイムゾーンで扱う
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
    format.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());

    Calendar cal = new GregorianCalendar();
    cal.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
    cal.setTimeInMillis(bornedTime);
    try {
      Date iseDateValue = format.parse(iseValue);
      Date bornedDate = cal.getTime();
      // The comparison is strictly after, so a last-modified time equal to the creation time does
      // not expire anything.
      if(iseDateValue.after(bornedDate)) {
        notifyExpiration( accountIds, expireListCache );
      } else {
        // The log line prints both times with their zone offset so they can be compared.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        log.info(String.format("AccountCache born time %s is after INSUITE Account last modified time %s, no account expired.", 
            dt.format(bornedDate), dt.format(iseDateValue)));
      }
    } catch (ParseException e) {
      // An unparseable remote value is logged and nothing expires.
      log.error("Has error while parse date with value " + iseValue, e);
    }

  }

  public int getGenerationId() {
    return generationId;
  }
}
