/*
 * Carries the settings screen's state between the page and the action. This covers display versus
 * edit mode, the requested action, the target account, row ids, the id for a new blank row and the
 * last-update times captured on display. The action reads these fields to choose its branch. It
 * writes back destAccountId, isSearchInit, updateResult and maxUpdDatesFromView so the next page
 * and the redirect carry them.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * 出席代理設定画面のアクションフォームクラスです。
 */
public class AbsenceProxyManageForm extends HibikiActionForm {

    /** serialVersionUID */
    private static final long serialVersionUID = -6150526640578733132L;

    /** value:「表示」モード */
    public static final String VIEW_VIEW = "view";

    /** value:「編集」モード */
    public static final String VIEW_EDIT = "eidt";

    /** value:「更新」 */
    public static final String ACTION_UPDATE = "update";

    /** value:「検索」 */
    public static final String ACTION_SEARCH = "search";

    /** value:「＋」ボタン */
    public static final String ACTION_APPEND_ROW = "appendRow";

    /** 出席代理設定一覧・更新画面の現在の表示/編集モードを判定(value属性) */
    private String view = VIEW_VIEW;

    /** 実行する操作（更新・行追加）を判定するときに使用(value属性) */
    private String action = "";

    /** 出席代理設定の更新処理後にどのステータスになったかという情報を更新結果画面で受け渡すために使用(updateResult属性) */
    private int updateResult = -1;

    /** 一覧リスト内の各レコードの識別値が入っています(item_id属性) */
    private String[] itemId = {};

    /**
     * 新規に追加する空行に割り当てる識別値を格納します。
     */
    private int emptyItemId = 0;

    /** ポートレット表示時の場合は、true が設定されます。(isPortlet属性) */
    private boolean isPortlet = false;

    /** 初期表示時観点で、どのアカウントも選択されていずに何も検索していない場合はtrue (isSearchInit属性) */
    private Boolean isSearchInit = false;

    /** 上部の操作対象者ドロップダウンボックスの内容のアカウントIDが入っています(name="destAccountId") */
    private Integer destAccountId = null;

    /**
     * 表示、編集を通して各設定が他の処理で変更されていないことの整合性チェック用に、表示しているデータの最終更新日時が入っています。
     * （現在の画面と最新のDBでは最終更新日時が異なっているときは編集しないようにする）
     */
    private String[] maxUpdDatesFromView = {};

    /**
     * 操作対象アカウントID(name="destAccountId")を返します。
     * @return 操作対象アカウントID。
     */
    public Integer getDestAccountId() {
        // Null means no target has been chosen; the action also treats 0 as unchosen and resets it
        // to null.
        return destAccountId;
    }

    /**
     * 操作対象アカウントID(name="destAccountId")を設定します。
     * @param destAccountId 操作対象アカウントID。
     */
    public void setDestAccountId(Integer destAccountId) {
        this.destAccountId = destAccountId;
    }

    /**
     * 初期表示時観点で、どのアカウントも選択されていずに何も検索していないかどうかを返します。
     * @return 初期表示時観点で、どのアカウントも選択されていずに何も検索していないかどうか。
     */
    public Boolean getIsSearchInit() {
        // Starts false; the action sets it true only when search has no target, which suppresses
        // building the list.
        return isSearchInit;
    }

    /**
     * 初期表示時観点で、どのアカウントも選択されていずに何も検索していないかどうかを設定します。
     * @param isSearchInit 初期表示時観点で、どのアカウントも選択されていずに何も検索していないかどうか。
     */
    public void setIsSearchInit(Boolean isSearchInit) {
        // Must not be set to null, because the action compares it with false, which unboxes it.
        this.isSearchInit = isSearchInit;
    }

    /**
     * ポートレット表示時の場合かの判別フラグを返します。
     * @return ポートレット表示時の場合かの判別フラグ。
     */
    public boolean isPortlet() {
        return isPortlet;
    }

    /**
     * ポートレット表示時の場合かの判別フラグを設定します。
     * @param isPortlet ポートレット表示時の場合かの判別フラグ。
     */
    public void setPortlet(boolean isPortlet) {
        this.isPortlet = isPortlet;
    }

    /**
     * actionフラグを返します。
     * @return actionフラグ。
     */
    public String getAction() {
        // Compared against update and appendRow; the default empty string selects plain display.
        return action;
    }

    /**
     * actionフラグを設定します。
     * @param action actionフラグ。
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * viewモードを返します。
     * @return viewモード。
     */
    public String getView() {
        // Defaults to view; the action compares it with VIEW_EDIT to decide whether to keep the
        // scroll position.
        return view;
    }

    /**
     * viewモードを設定します。
     * @param view viewモード。
     */
    public void setView(String view) {
        this.view = view;
    }

    /**
     * 一覧リスト内の各レコードの識別値(item_id属性)を返します。
     * @return 識別値。
     */
    public String[] getItemId() {
        // Each entry is a row id string, with a negative id written as negative_ plus its
        // magnitude; the array order is the row order.
        return itemId;
    }

    /**
     * 一覧リスト内の各レコードの識別値(item_id属性)を設定します。
     * @param itemId 識別値。
     */
    public void setItemId(String[] itemId) {
        this.itemId = itemId;
    }

    /**
     * 新規に追加する空行の識別値を返します。
     * @return 空行の識別値。
     */
    public int getEmptyItemId() {
        // Used as the id of the blank row added on appendRow or when the target has no settings.
        return emptyItemId;
    }

    /**
     * 新規に追加する空行の識別値を設定します。
     * @param emptyItemId 空行の識別値。
     */
    public void setEmptyItemId(int emptyItemId) {
        this.emptyItemId = emptyItemId;
    }

    /**
     * 出席代理設定の更新処理後にどのステータスになったかという情報を更新結果画面で受け渡すために使用します。
     * @return 出席代理設定の更新処理後にどのステータスになったかという情報。
     */
    public int getUpdateResult() {
        // Starts at -1; after a save it holds the manager's result and travels in the redirect
        // URL.
        return updateResult;
    }

    /**
     * 出席代理設定の更新処理後にどのステータスになったかという情報を更新結果画面で受け渡すために使用します。
     * @param updateResult 出席代理設定の更新処理後にどのステータスになったかという情報。
     */
    public void setUpdateResult(int updateResult) {
        this.updateResult = updateResult;
    }

    /**
     * 整合性チェック用に、前画面で表示しているデータの最終更新日時を返します。
     * @return 前画面で表示しているデータの最終更新日時。
     */
    public String[] getMaxUpdDatesFromView() {
        // Filled from the manager on plain display and handed back to the manager's save on
        // update.
        return maxUpdDatesFromView;
    }

    /**
     * 整合性チェック用に、最終更新日時を設定します。
     * @param maxUpdDatesFromView 前画面で表示しているデータの最終更新日時。
     */
    public void setMaxUpdDatesFromView(String[] maxUpdDatesFromView) {
        this.maxUpdDatesFromView = maxUpdDatesFromView;
    }
}
