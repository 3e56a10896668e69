/*
 * Abstract base of hooks around category data entry and around category insert, update and delete,
 * each given the request and the APICategory. Every lifecycle hook is an empty no-op and
 * checkInputData returns DECLINED, so a subclass overrides only the steps it needs; afterUpdate
 * also receives the category as it was before the update. Errors are reported by appending to the
 * list under the "errors" context key of the SmartdbAPI held since construction.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APICategory;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CategoryAdminExtensionPoints {
  protected static final Log log = LogFactory
      .getLog(CategoryAdminExtensionPoints.class);

  private final SmartdbAPI api;

  public CategoryAdminExtensionPoints(SmartdbAPI api) {
    this.api = api;
  }

  public final SmartdbAPI getAPI() {
    return api;
  }

  public void defaultData(HttpServletRequest request, APICategory category) {

  }

  public void loadData(HttpServletRequest request, APICategory category) {

  }

  /**
   * カテゴリの入力データを検査します。
   * 
   * @param request
   * @param category
   */
  public ReturnType checkInputData(HttpServletRequest request,
      APICategory category) {
    // Returns DECLINED, unlike the binder hook's checkInputData, which returns OK. The ReturnType
    // comments describe DECLINED as leaving the outcome to internal processing.
    return ReturnType.DECLINED;
  }

  public void beforeInsert(HttpServletRequest request, APICategory category) {

  }

  public void afterInsert(HttpServletRequest request, APICategory category) {

  }

  public void beforeUpdate(HttpServletRequest request, APICategory category) {

  }

  public void afterUpdate(HttpServletRequest request, APICategory category,
      APICategory oldCategory) {

  }

  public void beforeDelete(HttpServletRequest request, APICategory category) {

  }

  public void afterDelete(HttpServletRequest request, APICategory category) {

  }

  /**
   * ○エラーを追加します。
   * 
   * <pre>
   * エラーメッセージのassetをそのまま表示します。
   * </pre>
   * 
   * @param message
   *          文字列。
   */
  public final void addDirectErrorMessageForDisplay(String message) {
    // Shortcut that passes the raw message as the only argument, with a fixed key and bundle.
    this.addErrorForDisplay("Message.asit", "BRD", message);
  }

  /**
   * ○エラーを追加します。
   * 
   * @param messageKey
   *          エラーメッセージのキー。
   * @param bundle
   *          エラーメッセージのバンドル。
   * @param args
   *          パラメーター。
   */
  @SuppressWarnings("unchecked")
  public final void addErrorForDisplay(String messageKey, String bundle,
      Object... args) {
    // Creates the list on first use; later calls append to the stored list, so every error raised
    // in one context is kept, in the order it was added.
    List<DocumentActionHookPoints.ErrorForDisplay> errors = (List<DocumentActionHookPoints.ErrorForDisplay>) getAPI()
        .getContext("errors");
    if (errors == null) {
      errors = new ArrayList<DocumentActionHookPoints.ErrorForDisplay>();
    }
    errors.add(new DocumentActionHookPoints.ErrorForDisplay(messageKey, bundle,
        args));
    getAPI().setContext("errors", errors);
  }
}
