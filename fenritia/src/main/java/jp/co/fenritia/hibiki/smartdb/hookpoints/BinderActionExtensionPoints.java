/*
 * Base hook for checking binder input, plus helpers that queue errors for display. checkInputData
 * returns OK unless it is overridden. The helpers append an ErrorForDisplay to the list stored
 * under the "errors" context key of the SmartdbAPI, which is state shared with other hook classes
 * that use the same key.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

public class BinderActionExtensionPoints {
  private SmartdbAPI api = null;

  public BinderActionExtensionPoints(SmartdbAPI api) {
    super();
    this.api = api;
  }

  /**
   * 〇入力データを検査します。
   * 
   * @param request
   * @param response
   * @param binder
   */
  public ReturnType checkInputData(HttpServletRequest request,
      HttpServletResponse response, APIBinder binder) {
    return ReturnType.OK;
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
  public final void addErrorForDisplay(String messageKey, String bundle,
      Object... args) {
    // Reads the list already stored under "errors", or creates one when none exists, so errors
    // from earlier calls in the same context build up in order. Writing the list back at the end
    // is what stores it when it was newly created.
    @SuppressWarnings("unchecked")
    List<DocumentActionHookPoints.ErrorForDisplay> errors = (List<DocumentActionHookPoints.ErrorForDisplay>) getAPI()
        .getContext("errors");
    if (errors == null) {
      errors = new ArrayList<DocumentActionHookPoints.ErrorForDisplay>();
    }
    errors.add(new DocumentActionHookPoints.ErrorForDisplay(messageKey, bundle,
        args));
    getAPI().setContext("errors", errors);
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
    this.addErrorForDisplay("Message.asit", "BRD", message);
  }

  public final SmartdbAPI getAPI() {
    return api;
  }

}
