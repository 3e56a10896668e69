package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses must supply getAPI, because the error helpers write to its context. Every hook
 * returns DECLINED by default, leaving the outcome to internal processing as ReturnType describes.
 */
public abstract class DocumentActionHookPoints {
  protected static final Log log = LogFactory
      .getLog(DocumentActionHookPoints.class);

  /**
   * 流用の場合、既存の文書に基づいて、新規文書を作成します。
   * 
   * @param request
   * @param response
   * @param existDoc
   *          既存の文書。
   */
  public ReturnType beforeReuse(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc, APIDocument existDoc) {
    // doc is the new document, and existDoc is the existing one it is reused from.
    return ReturnType.DECLINED;
  }

  /**
   * デフォルト値を設定します。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType defaultData(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * データをロードします。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType loadData(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 入力画面のデータを検証します。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType refreshData(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 更新する前に呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   * @param oldDoc
   *          更新する既存データ。
   */
  public ReturnType beforeUpdate(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc, APIDocument oldDoc) {
    // Gets both the edited doc and oldDoc, the stored data before the change. afterUpdate gets the
    // same pair.
    return ReturnType.DECLINED;
  }

  /**
   * 更新をした後、呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   * @param oldDoc
   *          更新前のデータ。
   */
  public ReturnType afterUpdate(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc, APIDocument oldDoc) {
    return ReturnType.DECLINED;
  }

  /**
   * 入力された文書を登録前、呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType beforeInsert(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 新規を登録した後、呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType afterInsert(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 文書を開く前に呼び出れます。<br>
   * 文書詳細画面に入る前に呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType beforeView(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 削除する前に呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType beforeConfirmDelete(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 文書を削除する前に呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType beforeDelete(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * 文書を削除した後、呼び出れます。
   * 
   * @param request
   * @param response
   * @param doc
   */
  public ReturnType afterDelete(HttpServletRequest request,
      HttpServletResponse response, APIDocument doc) {
    return ReturnType.DECLINED;
  }

  /**
   * Holds one queued display error: message key, bundle and arguments. The setters let an entry be
   * changed after it is in the list. args can be null if a caller passes a null array explicitly.
   */
  public static class ErrorForDisplay {
    private String key;
    private String bundle;
    private Object[] args;

    public ErrorForDisplay(String key, String bundle, Object[] args) {
      super();
      this.key = key;
      this.bundle = bundle;
      this.args = args;
    }

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getBundle() {
      return bundle;
    }

    public void setBundle(String bundle) {
      this.bundle = bundle;
    }

    public Object[] getArgs() {
      return args;
    }

    public void setArgs(Object[] args) {
      this.args = args;
    }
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
  public void addErrorForDisplay(String messageKey, String bundle,
      Object... args) {
    // Errors build up in the API context under "errors". A missing entry starts a new list, and
    // storing it back makes later calls in the same context append. If the entry is not a List,
    // the cast throws ClassCastException.
    List<ErrorForDisplay> errors = (List<ErrorForDisplay>) getAPI().getContext(
        "errors");
    if (errors == null) {
      errors = new ArrayList<ErrorForDisplay>();
    }
    // ErrorForDisplay keeps the args array it is given, not a copy.
    errors.add(new ErrorForDisplay(messageKey, bundle, args));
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
  public void addDirectErrorMessageForDisplay(String message) {
    // Uses a fixed key and bundle, with the message as the only argument.
    this.addErrorForDisplay("Message.asit", "BRD", message);
  }

  /**
   * Abstract, unlike the other hook classes, which hold the API in a field set by the constructor.
   */
  abstract public SmartdbAPI getAPI();

}
