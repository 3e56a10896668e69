/*
 * Base dispatch action for the binder screens. Every request goes through dispatchMethod, which
 * times the call, resolves the function name and verifies the session or falls back to basic
 * authentication. It then fills the request with shared attributes and runs global hooks,
 * pre-filters, the subclass authority check and the Struts method dispatch, in that order.
 * Post-filters run whenever that step is reached, even when it throws, and they see both the
 * result and the exception. Subclasses customize through defaultFunctionName, checkAuthority and
 * setFilteredExtensionPointTool, and they call loadBinder to get a visible binder once per
 * request.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BRDHookPoints;
import jp.co.fenritia.insuite.brd.action.filter._BRDActionFilterAccessLog;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * BRDアクションのベースクラス。<br>
 * セッション関連の初期化を主に担う。
 *
 */
public class _BRDDispatchAction extends DispatchAction {
    static public final String DIRTY_FLAG = "DIRTY_FLAG";
    // リクエストコンテキストキー
    /** アプリケーションタイトル（ex. BinderName(DocumentNum) : ApplicationTitle） */
    public static final String REQ_APP_TITLE = "appTitle";
    /** リフレッシュ処理か否かのフラグ */
    public static final String REQ_IS_REFRESH = "isRefreshAction";
    /** BinderServiceのインスタンス。BinderServiceの各種手続きを呼び出すために使用。 */
    public static final String REQ_BINDER_SERVICE = "binderService";
    /** Binderのインスタンス */
    public static final String REQ_BINDER = "binder";
    /** 特殊拡張ポイントをフィルタしたExtensionPointToolのインスタンス */
    public static final String REQ_FILTERED_EXTENSION_POINTS = "filteredExtensionPoints";
    /**
     * Request attribute key under which the profiler for the current request is stored.
     */
    protected static final String DA_PROF = "StrutsDAProf";

    protected final static Log log = LogFactory.getLog(_BRDDispatchAction.class);

    /**
     * Filters are applied in list order both before and after dispatch; the constructor seeds the
     * list with the access log filter.
     */
    ArrayList<_BRDActionFilter> filter = new ArrayList<_BRDActionFilter>();

    // 拡張ポイント
    private final ExtensionPointTool normalExtensionPoints;

    /**
     * Struts 1 shares one action instance across requests, so the filter list and extension tool
     * built here serve every request of this action.
     */
    public _BRDDispatchAction() {
        filter.add(new _BRDActionFilterAccessLog());
        this.normalExtensionPoints = new ExtensionPointTool();
        this.normalExtensionPoints.init(null);
    }
    /**
     * funcが指定されていない場合に使用するファンクション名を返す。
     * サブクラスでカスタマイズする為に作った。
     */
    protected String defaultFunctionName() {
        return null;
    }
    /**
     * @see org.apache.struts.actions.DispatchAction#dispatchMethod(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
     */
    @Override
    protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, String method) throws Exception {
        // The profiler label carries the request URI, and the finally block stops it on every exit
        // path, including login forwards and thrown exceptions.
        DAProf prof = new DAProf("BRDDispatchAction "+request.getRequestURI());
        prof.start();
        request.setAttribute(DA_PROF,prof);

        try {
            // 通常の拡張ポイントをセットする。
            this.setFilteredExtensionPointTool(request, this.normalExtensionPoints);

            // A missing or empty method, or the literal text null in any case, falls back to
            // defaultFunctionName. The form's func is updated to match, and with the default
            // implementation both become null.
            if(method == null || method.length() == 0 || "null".equalsIgnoreCase(method)) {
                // std model
                method = this.defaultFunctionName();
                if(form instanceof _BRDActionForm) ((_BRDActionForm)form).setFunc(method);
            }
            String func = ((_BRDActionForm)form).getFunc();

            // セッションの検証
            Session session = null;
            // sessionId validation
            try {
                // ActionErrorException passes through unchanged. A SessionException with error
                // code 1 or 2 sends the user to the login liaison forward. Any other failure is
                // logged and replaced by a generic HBK error.
                session = SessionValidator.verifySession(request);
            } catch (ActionErrorException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof SessionException) {
                    SessionException se = (SessionException)e;
                    int errorCode = se.getErrorCode();
                    if (errorCode == 1
                            || errorCode == 2) {
                        // 新規にフレーム内で再ログインさせる
                        return mapping.findForward(SessionValidator.startLiaison(request));
                    }
                }
                log.error("error trying to verify session", e);
                throw new ActionErrorException("error.message.exception", "HBK");
            }
            // basic auth
            if (session == null) {
                // When session verification yields no session, basic-auth credentials are tried
                // next.
                session = SessionValidator.verifyBasicAuth(request);
                if (session == null) {
                    // Any function not starting with rss, including a null func, goes to the login
                    // liaison forward; rss functions get an HTTP 401 challenge instead.
                    if (func == null || !func.startsWith("rss")) {
                        // 新規にフレーム内でログインさせる
                        return mapping.findForward(SessionValidator.startLiaison(request));
                    } else {
                        if (session == null) {
                            // 認証を求めるレスポンスをかえす
                            return requireAuth(response);
                        }
                    }
                }
            }

            if(InsuiteSSO.isInsuiteSSO()) {
                InsuiteSSO.setPendingCookieToResponse(session, request, response);
            }
            // 設定を復元
            this.setLocale(request, session.getLocale());
            request.setAttribute("showInvalidAccount",CAB.getInstance().getShowInvalidAccount());
            request.setAttribute("bundle", "BRD");
            // Views read the binder service, the form and the administrator list from these
            // request attributes.
            request.setAttribute(REQ_BINDER_SERVICE, BinderService.singleton);
            request.setAttribute("actionForm", form);
            request.setAttribute("systemAdministrators",
                    BRD.getSystemAdministrators());
            Exception e = null;
            ActionForward result = null;
            try {
                // 各種フックポイントを実行
                BRDHookPoints hooks = BRD.getInstance().getGlobalHookPoints();
                // Hooks are optional; when none are registered this step is skipped.
                if (hooks != null) {
                    hooks.brdBeforeDispatch (request, response, form);
                }
                // アクション前フィルタ
                for(_BRDActionFilter target : filter) {
                    target.pre_filter(this, mapping, form, request, response, method, result, e);
                }
                if (result == null) {
                    // A non-null forward from checkAuthority replaces the dispatch, so the target
                    // method never runs.
                    result = checkAuthority(mapping, form, request, response, method);
                }
                if (result == null) {
                    // Struts looks up the method named by method on this class with the standard
                    // action signature and invokes it by reflection.
                    result = super.dispatchMethod(mapping, form, request, response, method);
                }
            } catch (Exception _e) {
                // Any exception from the hooks, filters, check or method is recorded for auditing
                // and the error forward is chosen, so post-filters see both.
                e = _e;
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                result = mapping.findForward("error");
            }
            // アクション後フィルタ
            for(_BRDActionFilter target : filter) {
                // A post-filter failure is only logged as a warning, so later filters still run
                // and the original outcome is kept.
                try {
                    target.post_filter(this, mapping, form, request, response, method, result, e);
                } catch (Exception filterEx) {
                    log.warn(target.getClass().getName(), filterEx);
                }
            }
            if(e != null) {
                // The captured exception is rethrown after the post-filters, so the error forward
                // goes to the filters but is not returned.
                throw e;
            }
            return result;
        } finally {
            prof.finish();
        }
    }

    /**
     * Basic認証を要求する
     *
     * @param response
     * @return
     * @throws IOException
     */
    private ActionForward requireAuth(HttpServletResponse response) throws IOException {
        // Sends the basic challenge with a 401 status; the null forward tells Struts the response
        // is already complete.
        response.setHeader("WWW-Authenticate", "BASIC realm=\"HIBIKI Applications\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

        return null;
    }

    /**
     * 各ファンクションに共通する権限のチェックを行う。
     * エラーがある場合にForwardを返す。
     */
    protected ActionForward checkAuthority(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response, String method) throws Exception {
        // By default no common check is made and dispatch proceeds.
        return null;
    }

    /**
     * Closes a non-null session and returns null; a null argument is returned as null. Setting the
     * parameter does not change the caller's variable, so the caller must assign the result back
     * to clear it.
     */
    DatabaseSession safe_close(DatabaseSession db) {
        if (db != null) {
            db.close();
            db = null;
        }
        return db;
    }

    private Binder loadBinder(long id, Account account) {
        Binder binder = null;
        try {
            // The root binder id maps to the shared RootBinder instance, and any other id is
            // loaded through the binder factory.
            if (id == RootBinder.singleton.getId()) {
                binder = RootBinder.getInstance();
            } else {
                binder = BRD.getBinderFactory().loadBinder(id);
            }
        } catch (BinderException e) {
            // A load failure and a missing binder both surface as the same noBinder error, while a
            // binder the account cannot see gives access denied.
            log.error("failed to load binder "+id, e);
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        if (binder == null) {
            if (log.isDebugEnabled()) log.debug("Binder is not found (binderId="+id);
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        if (!checker.isVisible()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        return binder;
    }

    /**
     * binderをロードする。
     * binderがリクエスト属性に設定済なら、それをそのまま返す。
     * @param id
     * @param account
     * @param request
     * @return
     */
    protected Binder loadBinder(long id, Account account, HttpServletRequest request) {
        // Once a binder is stored for a request, every later call returns it whatever id is
        // passed, so each request works with one binder through this method.
        Binder binder = (Binder)request.getAttribute(REQ_BINDER);
        if (binder != null) return binder;
        binder = loadBinder(id, account);
        request.setAttribute(REQ_BINDER, binder);
        return binder;
    }

    /**
     * 特殊拡張ポイントをフィルタ
     * 特定の拡張ポイントをフィルタする。
     * @param filteredExtensions 拡張ポイント一覧に対するフィルタ
     */
    protected void setFilteredExtensionPointTool(HttpServletRequest request, ExtensionPointTool filteredExtensions) {
        // Later code in the request reads the tool from this attribute, so a second call during
        // the same request replaces the normal one that dispatchMethod set.
        request.setAttribute(REQ_FILTERED_EXTENSION_POINTS, filteredExtensions);
    }
}
