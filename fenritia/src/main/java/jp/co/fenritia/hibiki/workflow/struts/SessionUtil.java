/*
 * Keeps a working copy of one process definition in the HTTP session, keyed by
 * "wfProcessDefinition_" plus a transaction id. The constructor fixes that id, generating one when
 * none is given. loadProcessFacade reads the session copy first; only when it is absent does it
 * load by number and revision status from the database and store the result. setToSession and
 * clear write and remove the same key, and convertToRevisionStatus turns request strings into the
 * status enum.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *　セッション共有ツール.
 *
 */
public class SessionUtil {
  /** ログ */
  private static final Log log = LogFactory.getLog(SessionUtil.class);

  /** Session */
  private Session session;
  /** transaction Id */
  private String transactionId;



  /**
   * A null or whitespace-only id is replaced by a random 10-character string, so two such
   * instances never share session data unless the generated id is passed along.
   */
  public SessionUtil(final Session session, final String tid) {
    this.session = session;
    String transactionId = tid;
    if (StringUtils.isBlank(transactionId)) {
      transactionId = StringUtil.getRandomString(10);
    }
    this.transactionId = transactionId;
  }

  public String getTransactionId() {
    return this.transactionId;
  }

  /**
   * セッション上の WfProcessDefinitionFacadeを取得する.
   *
   * @return WfProcessDefinitionFacade
   * @throws Exception 取得に失敗
   */
  public WfProcessDefinitionFacade loadFromSession() throws Exception {
    // 一時保存されている定義を読み出す
    final WfProcessDefinitionFacade fac = (WfProcessDefinitionFacade) this.session
            .getAttribute("wfProcessDefinition_"
                    + this.transactionId);

    // Returns null when nothing is stored under this transaction id.
    return fac;
  }

  /**
   * セッション上にWfProcessDefinitionFacadeを設定する.
   *
   * @param facade 設定するプロセス定義
   */
  public void setToSession(final WfProcessDefinitionFacade facade) {
    try {
      this.session.setAttribute("wfProcessDefinition_" + this.transactionId, facade);
    } catch (final Exception e) {
      // Checked failures from the session are rethrown unchecked, so callers need no throws
      // clause.
      throw new RuntimeException(e);
    }
  }

  public void clear() {
    try {
      this.session.removeAttribute("wfProcessDefinition_" + this.transactionId);
    } catch (final Exception e) {
      // Removal failures are logged and swallowed, so clear never throws.
      SessionUtil.log.error("failed to remove transaction temporary data", e);
    }
  }

  /**
   * リビジョンのステータスやリビジョン番号を指定して、プロセス定義を読み出す.
   *
   * スコープ：
   *  1.セッション
   *  2.データベース
   *
   * @param number 定義番号
   * @param status リビジョンステータス
   * @return プロセス定義
   * @throws Exception 読み出し失敗
   */
  public WfProcessDefinitionFacade loadProcessFacade(final int number, final WfProcessDefinition.RevisionStatus status) throws Exception {
    // 1.セッション
    WfProcessDefinitionFacade facade = this.loadFromSession();
    // The session copy wins even when number or status differ from what it was loaded with. Only a
    // database hit is cached; a null result leaves the session untouched.
    if (facade == null) {
      // 2.DB
      facade = this.loadDBProcessFacade(number, status);
      if (facade != null) {
        this.setToSession(facade);
      }
    }
    return facade;
  }

  /**
   * リビジョンのステータスやリビジョン番号を指定して、プロセス定義を読み出す。DBからのみロード.
   * （ステータス無しで呼ぶとエラー）
   *
   * @param number 定義番号
   * @param status リビジョンステータス
   * @return プロセス定義
   * @throws Exception 　読み出し失敗
   */
  public WfProcessDefinitionFacade loadDBProcessFacade(final int number, final WfProcessDefinition.RevisionStatus status) throws Exception {
    WfProcessDefinitionFacade facade = null;
    final WfProcessDefinitionManager man = new WfProcessDefinitionManager();
    WfProcessDefinition def = null;
    // DRAFT and LATEST choose the loader. OLD and DELETED, and a null status, raise errors. Any
    // other constant would leave def null and return null.
    if (status == WfProcessDefinition.RevisionStatus.DRAFT) {
      def = man.loadDraftedRevision(number);
    } else if (status == WfProcessDefinition.RevisionStatus.LATEST) {
      def = man.loadLatestRevision(number);
    } else if ((status == WfProcessDefinition.RevisionStatus.OLD)
            || (status == WfProcessDefinition.RevisionStatus.DELETED)) {
      throw new ActionErrorException("error.unsupportedRevisionType", "Wf");
    } else if (status == null) {
      throw new ActionErrorException("error.noProcessDefinition", "Wf");
    }
    // A missing revision yields null rather than an error, and the caller decides how to report
    // it.
    if (def != null) {
      facade = man.loadFacade(def);
    }
    return facade;
  }

  /**
   * STATUSの文字列表現を指定して、プロセス定義を読み出す.
   *
   * スコープ：
   *  1.セッション
   *  2.データベース
   *
   * @param number 定義番号
   * @param statusString リビジョンステータスの文字列
   * @return プロセス定義
   * @throws Exception 読み出し失敗
   */
  public WfProcessDefinitionFacade loadProcessFacade(final int number, final String statusString) throws Exception {
    // An invalid string becomes a null status, which only causes an error when the session holds
    // no copy.
    return this.loadProcessFacade(number, SessionUtil.convertToRevisionStatus(statusString));
  }

  /**
   * 文字列からステータス種別へ変換する.
   *
   * @param statusString ステータスの文字列
   * @return ステータス種別（不正な場合はnull）
   */
  public static WfProcessDefinition.RevisionStatus convertToRevisionStatus(final String statusString) {
    WfProcessDefinition.RevisionStatus status;
    if (statusString != null) {
      try {
        // valueOf needs the exact constant name: "LATEST" works, "latest" throws and is logged as
        // invalid, yielding null.
        status = WfProcessDefinition.RevisionStatus.valueOf(statusString);
      } catch (final IllegalArgumentException e) {
        SessionUtil.log.warn("received invalid RevisionStatus: " + statusString + ", ignore.");
        status = null;
      }
    } else {
      status = null;
    }
    return status;
  }
}
