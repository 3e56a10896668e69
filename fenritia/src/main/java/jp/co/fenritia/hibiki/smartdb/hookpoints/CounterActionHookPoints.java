package jp.co.fenritia.hibiki.smartdb.hookpoints;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The accessor is named getApi here, not getAPI as in most hook classes.
 */
public abstract class CounterActionHookPoints {
  protected static final Log log = LogFactory
      .getLog(CounterActionHookPoints.class);

  private SmartdbAPI api = null;

  public CounterActionHookPoints(SmartdbAPI api) {
    this.api = api;
  }

  public SmartdbAPI getApi() {
    return api;
  }

  /**
   * カウンター計算が始まり前に呼び出します。
   * 
   * @param doc
   *          処理する文書です。
   * @param operationItemId
   *          カウンター操作項目です。
   * @param functionItems
   *          カウンターターゲット項目です。
   * @return 返却値
   */
  public ReturnType beforeCounter(APIDocument doc, int operationItemId,
      String functionItems) {
    // Both counter hooks return OK by default. functionItems arrives as one String, and
    // operationItemId as the item id of the counter operation.
    return ReturnType.OK;
  }

  /**
   * カウンター計算が完了したあと、呼び出します。
   * 
   * @param doc
   * @param operationItemId
   * @param functionItems
   * @return 返却値
   */
  public ReturnType afterCounter(APIDocument doc, int operationItemId,
      String functionItems) {
    return ReturnType.OK;
  }
}
