/*
 * Handles the absence-proxy settings screen, reached either as the user's own settings
 * (proxyManage) or as a search for a chosen target account (search). Both entry points set the top
 * menu and then pass into common. common resolves the target account and blocks edit, update and
 * row append on other accounts for users who are not process administrators. It then saves
 * submitted rows, adds a blank row, or loads rows from the manager. Submitted rows are rebuilt
 * from request parameters by parseItemFromRequest and validated by check and checkPeriod before
 * the manager saves them, and audit values for operation, exception and result are written to the
 * request along the way.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.module.LazyMenuManager;
import jp.co.fenritia.hibiki.toolbox.widgets.TopMenu;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.time.DateUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 出席代理設定画面のアクションクラスです。
 */
public class AbsenceProxyManageAction extends HibikiDispatchAction {
    /** ＜終了日＞の時刻補正値(ミリ秒)：24*60*60*1000-1秒 */
    private static final int ENDDATE_TIME_OFFSET = ((24 * 60 * 60 * 1000) - 1000);

    /**
     * {@inheritDoc}
     */
    @Override
    public String defaultFunctionName() {
        // Dispatch uses proxyManage when the request names no function.
        return "proxyManage";
    }

    /**
     * 出席代理設定を表示します。
     * @param mapping マッピング
     * @param form アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return アクションフォワード
     * @throws Exception 例外
     */
    public ActionForward proxyManage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AbsenceProxyManageForm actionForm = (AbsenceProxyManageForm) form;

        /* メニューを設定 */
        Session session = SessionValidator.getRequestSession();
        // The selected menu item is the only difference from search; both then run common.
        setTopMenu(session, request, "proxyManage");

        return common(mapping, actionForm, request, response);
    }

    /**
     * 操作対象アカウントを指定した出席代理設定の検索画面を表示します。
     * @param mapping マッピング
     * @param form アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return アクションフォワード
     * @throws Exception 例外
     */
    public ActionForward search(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AbsenceProxyManageForm actionForm = (AbsenceProxyManageForm) form;

        /* メニューを設定 */
        Session session = SessionValidator.getRequestSession();
        setTopMenu(session, request, "search");

        return common(mapping, actionForm, request, response);
    }

    /**
     * このクラスのメソッドから呼び出される共通処理です。
     * @param mapping マッピング
     * @param actionForm アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return アクションフォワード
     * @throws Exception 例外
     */
    private ActionForward common(ActionMapping mapping, AbsenceProxyManageForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        WfAbsenceProxyDefinitionManager manager = WfAbsenceProxyDefinitionManager.getInstance();

        /* 監査ログ用に操作名を設定 */
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procProxyList", "Wf");

        try {
            /* 編集モード以外のときは、スクロール位置を初期化する */
            if (!"eidt".equals(actionForm.getView())) {
                actionForm.setScrollPosition(-1);
            }

            /* 業務アプリ管理者かどうか */
            boolean isProcessAdmin = ProcessAuthorityManager.isProcessAdministrator(account);
            // Exposed to the view as a Boolean attribute; the same flag gates the authority check
            // below.
            request.setAttribute("isProcessAdmin", Boolean.valueOf(isProcessAdmin));

            /* 操作対象のアカウント */
            Account destAccount = null;

            // Only the search function lets the caller pick a target account; every other function
            // works on the logged-in account.
            if ("search".equals(actionForm.getFunc())) {
                /* 「検索」するとき */
                if (actionForm.getDestAccountId() == null || actionForm.getDestAccountId().intValue() == 0) {
                    /* 未設定の場合は初期値として「選択してください」とする */
                    actionForm.setIsSearchInit(true);
                    // A missing id and 0 both mean nothing has been chosen. The id is cleared to
                    // null and isSearchInit is set, so no list is built below.
                    actionForm.setDestAccountId(null);
                } else {
                    // The search target is loaded by its id from the account manager.
                    destAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(actionForm.getDestAccountId());
                    request.setAttribute("destAccount", destAccount);

                    /*
                     * 業務アプリ管理者でない場合、自分以外のアカウントの出席代理設定は
                     * 編集・更新・行追加ができないように制御する。
                     */
                    if (!isProcessAdmin && account.getId() != destAccount.getId()) {
                        // A non-administrator may view someone else's settings. Edit mode, update
                        // and appendRow on another account stop with an ActionErrorException,
                        // which the catch below records for the audit log and rethrows.
                        if ("eidt".equals(actionForm.getView()) || "update".equals(actionForm.getAction())
                                || "appendRow".equals(actionForm.getAction())) {
                            throw new ActionErrorException("process.error.noAuthorityToStartProcess", "Wf");
                        }
                    }
                }
            } else {
                /* 「検索」しないとき */
                destAccount = account;
            }

            /* 下部リストなどの表示・更新対象になっているアカウントを設定 */
            if (destAccount != null) {
                // The resolved target id is written back so the redirect URL and the next request
                // keep the same account.
                actionForm.setDestAccountId(destAccount.getId());
                request.setAttribute("destAccount", destAccount);
            }

            /* [actionForm.getIsSearchInit()==false] はアカウントが指定されている（選択してくださいでない）状態 */
            if (actionForm.getIsSearchInit() == false && destAccount != null) {
                // その画面に出力する一覧リスト
                List<ListItemData> itemList = new ArrayList<ListItemData>();

                // Exactly one of three branches fills itemList: update, appendRow, or plain
                // display.
                if ("update".equals(actionForm.getAction())) {
                    /* 「更新」ボタンを押したとき */

                    // リストをServletRequestから作成
                    itemList = parseItemFromRequest(actionForm, request);
                    // 入力エラー時に入力内容を再表示するために設定
                    request.setAttribute("proxyListTool", new AbsenceProxyListTool(itemList));

                    /* 追加・変更・削除しようとするデータが妥当なのか判定 */
                    if (check(actionForm, request, itemList, destAccount)) {
                        // DBに対し、追加・変更・削除のいずれかを行う。
                        int updateResult = manager.save(itemList, actionForm.getMaxUpdDatesFromView(), destAccount);
                        // The manager receives the last-update times captured when the list was
                        // shown, so it can compare them with the database before saving. Its int
                        // result is passed on through the redirect.
                        actionForm.setUpdateResult(updateResult);

                        /* リダイレクト */
                        String uri = "WfAbsenceProxyManage.do?func=" + actionForm.getFunc() + "&view=" + AbsenceProxyManageForm.VIEW_VIEW
                            + "&updateResult=" + updateResult + "&destAccountId=" + actionForm.getDestAccountId();
                        // Redirecting after a successful save means a browser reload repeats a
                        // view request, not the update, and the URL carries a CSRF token from the
                        // session. If check fails, no redirect happens and the submitted rows are
                        // shown again with the messages.
                        ResponseWrapper.sendAbsoluteRedirect(response, session.addCSRFToken(uri));
                        // Null tells Struts the response is already complete, so no forward is
                        // rendered.
                        return null;
                    }
                } else if ("appendRow".equals(actionForm.getAction())) {
                    /* 「 + 」ボタンを押したとき */

                    itemList = parseItemFromRequest(actionForm, request);

                    // The new blank row takes the id supplied by the form and update flag 1. The
                    // rows already on screen are kept as submitted, not reloaded.
                    ListItemData emptyItem = new ListItemData();
                    emptyItem.setId(actionForm.getEmptyItemId());
                    emptyItem.setUpdFlg(1);
                    itemList.add(emptyItem);

                } else {
                    /* 初期表示・「検索」したとき */

                    // リストをDBから作成
                    itemList = manager.list(destAccount);
                    // When the target has no settings yet, one blank row with flag 1 is shown so
                    // the user has a row to fill in.
                    if (itemList.size() == 0) {
                        ListItemData emptyItem = new ListItemData();
                        emptyItem.setId(actionForm.getEmptyItemId());
                        emptyItem.setUpdFlg(1);
                        itemList.add(emptyItem);
                    }

                    // 排他処理用に、リスト表示直後の各データの最終更新日時を取得
                    String[] maxUpdDate = manager.getMaxUpdDate(destAccount.getId());
                    // These times are stored only on plain display, so a later update compares
                    // against what the user actually saw.
                    actionForm.setMaxUpdDatesFromView(maxUpdDate);
                }

                // DBから被代理者の情報を取得して被代理者リストとする
                List<ListItemData> proxyInItemList = new ArrayList<ListItemData>();
                // destAccount is already non-null inside this block, so the proxied-account rows
                // are always fetched here.
                if (destAccount != null) {
                    proxyInItemList = manager.getProxyIn(destAccount.getId());
                }

                /* 出席代理設定一覧で入力エリア、参照エリアなどに使用 */
                AbsenceProxyListTool proxyListTool = new AbsenceProxyListTool(itemList);
                // The tool gets both the rows to show and the proxied-account grouping built by
                // addProxyIn.
                proxyListTool.addProxyInByList(proxyInItemList);
                request.setAttribute("proxyListTool", proxyListTool);
            }
        } catch (Exception e) {
            /* 監査ログ用に例外セット */
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "Wf");
            // The exception is stored for auditing before being rethrown, so the OK result below
            // is never set on failure.
            throw e;
        }

        /* 監査ログ用に操作結果をOKにセット */
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");

        // The main forward is returned only when no exception occurred; an exception is set for
        // the audit log and then rethrown.
        return mapping.findForward("main");
    }

    /**
     * 追加・変更・削除しようとするデータが妥当なのか判定します。
     * @param actionForm 出席代理設定画面フォーム
     * @param request リクエスト
     * @param listItem 一覧リスト
     * @param destAccount 操作対象アカウント
     * @return エラーがないときに true を返します。
     */
    private boolean check(AbsenceProxyManageForm actionForm, HttpServletRequest request, List<ListItemData> listItem, Account destAccount) {
        /* 入力チェックしたあとでメッセージを出力するためのメッセージクラス */
        ActionMessages message = (ActionMessages) request.getAttribute("actionMessages");

        /* 判定結果 */
        boolean isValid = true;

        for (ListItemData item : listItem) {
            // Rows flagged 2 are not validated at all.
            if (item.getUpdFlg() == 2) {
                continue;
            }

            // 代理者が設定されていないか判定
            if (item.getProxyList().size() == 0) {
                // Messages are keyed per row by id string, e.g. message.proxy.negative_2 for row
                // -2, so the page can place each message next to its row.
                message.add("message.proxy." + item.getIdStr(), new ActionMessage("AbsenceProxy.message.invalidProxy"));
                isValid = false;
            } else {
                // 自身を代理者として設定していないか判定
                if (item.getProxyList().contains(destAccount.getId())) {
                    // A row whose proxy list contains the target account's id gets the isSelf
                    // message instead of the empty-list one.
                    message.add("message.proxy." + item.getIdStr(), new ActionMessage("AbsenceProxy.message.invalidProxy.isSelf"));
                    isValid = false;
                }
            }

            // 開始日・終了日が正しく入力されているか判定
            boolean isValidPeriod = checkPeriod(item, message);
            // Checking continues over all rows after an error so that every faulty row gets its
            // message.
            if (isValidPeriod == false) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * 任意のデータに関する＜開始日＞＜終了日＞の正当性を判定します。
     * さらに＜開始日＞≦＜終了日＞の妥当性を判定します。
     * @param item 一覧リストの一データ
     * @param message 入力チェックしたあとでメッセージを出力するためのメッセージクラス
     * @return エラーがある場合に <code>false</code> を返します。
     */
    private boolean checkPeriod(ListItemData item, ActionMessages message) {
        boolean isValid = true;

        // 開始日の判定
        if (isDateValid(item.getBeginDateSelector()) == false) {
            message.add("message.period." + item.getIdStr(), new ActionMessage("AbsenceProxy.message.invalidDate.begin"));
            isValid = false;
            // Each check returns at once on failure, so a row gets at most one period message. The
            // order check runs only when both dates are valid.
            return isValid;
        }

        // 終了日の判定
        if (isDateValid(item.getEndDateSelector()) == false) {
            message.add("message.period." + item.getIdStr(), new ActionMessage("AbsenceProxy.message.invalidDate.end"));
            isValid = false;
            return isValid;
        }

        // ＜開始日＞≦＜終了日＞の妥当性を判定
        if (item.getBeginDate() != null && item.getEndDate() != null && item.getBeginDate().compareTo(item.getEndDate()) > 0) {
            // If either date is null the order check is skipped. A begin date after the end date
            // fails, while equal dates pass.
            message.add("message.period." + item.getIdStr(), new ActionMessage("AbsenceProxy.message.invalidPeriod"));
            isValid = false;
            return isValid;
        }

        return isValid;
    }

    /**
     * 渡された日付データの正当性を判定します。
     * @param dateSelector 日付データ
     * @return 妥当な場合に true を返します。
     */
    private boolean isDateValid(DateSelector dateSelector) {
        // Validity is decided entirely by the DateSelector.
        return dateSelector.isValid();
    }

    /**
     * リスト上の各レコードの詳細をリクエストパラメータから取り出します。
     *
     * @param actionForm 画面のフォーム
     * @param request リクエスト
     * @return 画面上に表示されている出席代理設定一覧のデータクラスのリスト
     */
    private List<ListItemData> parseItemFromRequest(AbsenceProxyManageForm actionForm, HttpServletRequest request) {
        List<ListItemData> itemList = new ArrayList<ListItemData>();
        String idStr;
        int id;
        String valid;
        String[] proxyIds;
        AccountList proxyList;
        Account proxy;
        DateSelector beginDateSelector;
        DateSelector endDateSelector;
        String updFlg;

        ListItemData item;

        // item_[name="item_id"] --> itemId[]
        String[] itemIds = actionForm.getItemId();

        // The form's itemId array gives the row order; every other value is read from parameters
        // suffixed with that row's id string.
        for (int i = 0; i < itemIds.length; i++) {
            idStr = itemIds[i];
            // Negative ids arrive as negative_ strings, e.g. "negative_2" becomes -2, and the same
            // string forms the parameter names such as item_proxy_negative_2.
            id = ListItemData.idStr2id(idStr);

            valid = request.getParameter("item_valid_" + idStr);

            // ある id に対して代理者は複数設定されうる
            proxyIds = request.getParameterValues("item_proxy_" + idStr);
            // Several item_proxy_ values may arrive per row and blank ones are skipped. A row with
            // only blanks therefore gets an empty list, which check rejects.
            proxyList = new AccountList();
            if (proxyIds != null) {
                for (String proxyId : proxyIds) {
                    if (proxyId.trim().isEmpty()) {
                        continue;
                    }
                    try {
                        proxy = Application.getHibikiApplication().getAccountManager().getAccountInstance(Integer.parseInt(proxyId));
                    } catch (NumberFormatException e) {
                        // A non-numeric proxy id or any lookup failure is wrapped in a
                        // RuntimeException, which ends the request instead of dropping that proxy.
                        throw new RuntimeException(e);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    proxyList.add(proxy);
                }
            }

            // 開始日の入力値を取得
            beginDateSelector = DateSelector.parseHttpParameters(request, "item_period_begin_" + idStr, 0, false);

            // 終了日の表記をyyyy/MM/dd 23:59:59にする
            endDateSelector = DateSelector.parseHttpParameters(request, "item_period_end_" + idStr, 1, false);
            if (endDateSelector.getSelectedDate() != null) {
                Date fixedDate = endDateSelector.getSelectedDate();
                // 86,400,000 ms minus 1,000 ms is 86,399,000 ms. A selected date at 00:00:00
                // therefore becomes 23:59:59 of the same day, so the end date covers the whole
                // day.
                fixedDate = DateUtils.addMilliseconds(fixedDate, ENDDATE_TIME_OFFSET);
                endDateSelector.setSelectedDate(fixedDate);
            }

            // 出席代理順位設定データ追加時で排他処理用フィールドが存在しない場合のnull対策
            Account updAccountObj = null;
            Date updDateObj = null;
            // Both the updater and the update-time parameters must be present. Rows added on
            // screen lack them and keep null values.
            if (request.getParameter("item_updAccount_" + idStr) != null && request.getParameter("item_updDate_" + idStr) != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // The time is parsed as yyyy/MM/dd HH:mm:ss in the request's time zone; a parse
                // failure is rethrown as a RuntimeException.
                sdf.setTimeZone(SessionValidator.getRequestTimeZone());
                try {
                    updAccountObj = Application.getHibikiApplication().getAccountManager().getAccountInstance(
                        Integer.parseInt(request.getParameter("item_updAccount_" + idStr)));
                    updDateObj = sdf.parse(request.getParameter("item_updDate_" + idStr));
                } catch (NumberFormatException e) {
                    throw new RuntimeException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            updFlg = request.getParameter("item_updFlg_" + idStr);

            item = new ListItemData();
            item.setId(id);
            // Only the exact string "true" marks the row valid; a missing parameter gives false.
            item.setValid("true".equals(valid));
            item.setProxyList(proxyList);
            // Setting each selector also copies its selected date into beginDate or endDate, which
            // checkPeriod compares.
            item.setBeginDateSelector(beginDateSelector);
            item.setEndDateSelector(endDateSelector);
            // The updFlg parameter must be present and numeric, otherwise Integer.parseInt throws.
            item.setUpdFlg(Integer.parseInt(updFlg));
            item.setUpdAccount(updAccountObj);
            item.setUpdDate(updDateObj);

            itemList.add(item);
        }

        return itemList;
    }

    /**
     * メニューを設定します。
     * @param session セッション
     * @param request リクエスト
     * @param selectedItem 選択状態にある項目
     * @return メニュー
     * @throws Exception 例外
     */
    private TopMenu setTopMenu(Session session, HttpServletRequest request, String selectedItem) throws Exception {
        // The menu is looked up in the workflow's menu registration under AbsenceProxyManage; the
        // selected item marks which entry is highlighted.
        LazyMenuManager man = Workflow.getInstance().getMenuRegistration();
        Menu menu = man.getMenu(Workflow.class, "AbsenceProxyManage");
        TopMenu topMenu = new TopMenu(session, menu);
        topMenu.setSelectedItem(selectedItem);
        request.setAttribute("menu", topMenu);

        return topMenu;
    }
}
