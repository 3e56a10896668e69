/*
 * Base hooks called before a notification is sent: beforeSend gets the notification definition,
 * and beforeDoSend gets the notification context and the document. Both return OK unless a
 * subclass overrides them.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyContext;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyActionHookPoints {

  protected static final Log log = LogFactory
      .getLog(NotifyActionHookPoints.class);

  /**
   * Set only through the constructor and read by subclasses through getApi.
   */
  private SmartdbAPI api = null;

  /**
   * 通知を送信する前に、呼び出します。
   * 
   * @param notify
   *          通知定義。
   * @return 返却値
   */
  public ReturnType beforeSend(APINotifyDefn notify) {
    return ReturnType.OK;
  }

  /**
   * 通知を送信する前に、呼び出します。
   * 
   * @param nContext
   *          通知コンテキスト。
   * @param doc
   *          文書。
   * @return 返却値
   */
  public ReturnType beforeDoSend(APINotifyContext nContext, APIDocument doc) {
    return ReturnType.OK;
  }

  public SmartdbAPI getApi() {
    return api;
  }

  public NotifyActionHookPoints(SmartdbAPI api) {
    super();
    this.api = api;
  }
}
