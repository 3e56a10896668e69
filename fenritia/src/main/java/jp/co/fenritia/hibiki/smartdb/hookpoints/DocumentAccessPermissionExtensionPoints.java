/*
 * Abstract base that lets a subclass adjust, per binder, which accounts may view it and which may
 * create documents in it. Both hooks return the list they receive unchanged, so an override may
 * add to that list and return it, or return a different list. The SmartdbAPI from the constructor
 * is available through getAPI.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DocumentAccessPermissionExtensionPoints {

  protected static final Log log = LogFactory
      .getLog(DocumentAccessPermissionExtensionPoints.class);

  private SmartdbAPI api = null;

  public DocumentAccessPermissionExtensionPoints(SmartdbAPI api) {
    this.api = api;
  }

  public SmartdbAPI getAPI() {
    return api;
  }

  /**
   * バインダーに対して、そのアスセスを許可するアカウントを追加します。
   * 
   * @param viewableAccountList
   *          メインエンジンから返した許可するアカウントリスト。
   * @return 返却値。
   */
  public List<Account> customizeExtraViewableAccountList(APIBinder binder,
      List<Account> viewableAccountList) {
    // Returns the same list instance, so a null input comes back as null.
    return viewableAccountList;
  }

  /**
   * バインダーに対して、文書を作成できるアカウントを、返却します。
   * 
   * @param creatableViewableAccountList
   *          メインエンジンから返した許可するアカウントリスト。
   * @return 返却値。
   */
  public List<Account> customizeExtraCreatableAccountList(APIBinder binder,
      List<Account> creatableViewableAccountList) {
    return creatableViewableAccountList;
  }

}
