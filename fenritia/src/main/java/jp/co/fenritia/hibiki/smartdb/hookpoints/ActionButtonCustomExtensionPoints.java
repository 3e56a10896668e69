/*
 * Base extension point for changing the button bars on the document detail and document list
 * screens. Both hooks are empty no-ops, so a subclass overrides the ones it needs and edits the
 * passed ButtonBar in place instead of returning a new one. The SmartdbAPI given at construction
 * is kept for subclasses and is read through getAPI.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionButtonCustomExtensionPoints {
  protected final static Log log = LogFactory
      .getLog(ActionButtonCustomExtensionPoints.class);

  /**
   * 文書詳細画面のボタンをカスタマイズする。
   * 
   * @param key
   *          現在の画面ボタン種別。
   * @param doc
   *          現在の文書。
   * @param currentButtons
   *          現在のボタン定義。修正のみ可能、返却不要。
   */
  public void customizeButtonsForDocumentAction(ButtonBar.InterfaceKey key,
      APIDocument doc, ButtonBar currentButtons) {

  }

  /**
   * 文書一覧画面のボタンをカスタマイズする。
   * 
   * @param key
   *          現在の画面ボタン種別。
   * @param currentButtons
   *          現在のボタン定義。修正のみ可能、返却不要。
   */
  public void customizeButtonsForDocumentListAction(ButtonBar.InterfaceKey key,
      long binderId, int viewId, List<Long> docIds, ButtonBar currentButtons) {

  }
  
  /**
   * Set only by the constructor and stays null if the caller passes null.
   */
  private SmartdbAPI api = null;

  public ActionButtonCustomExtensionPoints(SmartdbAPI api) {
    super();
    this.api = api;
  }

  public SmartdbAPI getAPI() {
    return api;
  }
}
