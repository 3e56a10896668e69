/*
 * Collects the sanction module's shared constants and a few readers for tunable settings. The
 * constants cover status flags, record action codes, save results, approval types, route options
 * and request keys. Each reader asks the application's system default settings for one key on
 * every call, passes a default value, and turns any failure into SanctionException code -5. The
 * nested HierarchyConfig groups the thresholds used by the organisation hierarchy editor.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.Application;

/**
 * Sanction用変数の定義<br>
 * <br>
 * ＜内容＞<br>
 * ＊定数の定義<br>
 *<br>
 */
public class SanctionConfig {
    /*******************************************************************************
     * AJAX共通
     */
    /** レスポンスキー：レスポンス状態 */
    public static final String RES_AJAX_STATUS = "ajaxStatus";
    /**
     * Plain string constants for AJAX replies; none of them is read inside this class.
     */
    public static final String AJAX_STATUS_SUCCESS = "success";
    public static final String AJAX_STATUS_ERROR = "error";
    public static final String AJAX_STATUS_MESSAGE = "message";
    public static final String AJAX_STATUS_JSON = "json";

    /*******************************************************************************
     * 汎用
     */
    /** ステータス無効 */
    public static final int STATUS_OFF = 0;
    /** ステータス有効 */
    public static final int STATUS_ON = 1;


    /*******************************************************************************
     * 汎用値の設定：オンオフ2値
     */
    /** ステータス有効 */
    public static final int STATUS_VALID = 1;
    /** ステータス無効 */
    public static final int STATUS_INVALID = 0;

    /********************************************************************************
     * 主キーを持つDAO・DBレコードはアクション属性を持つ総称の番号<br>
     */
    /** 新規属性番号 */
    public static final int ACTION_INSERT = 1;
    /** 削除属性番号 */
    public static final int ACTION_DEL = 2;
    /** 変更属性番号 */
    public static final int ACTION_UPDATE = 3;
    /** 複写属性番号 */
    public static final int ACTION_COPY = 4;
    /** 非アクション属性番号 */
    public static final int NO_ACTION = 0;


    /** アクティブ世代ID指定番号 */
    public static final int ACTIVE_GENERATION = 0;

    /*********************************************************************************
     * 変更判断 NO_UPDATE=0    HAD_UPDATE=1
     */
    /** 変更のないものを表す */
    public static final int NO_UPDATE = 0;
    /** 変更があるものを表す */
    public static final int HAD_UPDATE = 1;

    /** カテゴリコードテーブル保存の保存結果を表す<br>
     * DB保存が成功し０<br>
     * エラーも発生しほぼ何も実行しなかった、<br>
     * 他のユーザにCopy～を行ったことがある、
     */
    /** DB保存が成功 し、編集中の最大更新時間が更新された */
    public static final int SAVE_SUCESS = 0;
    /** エラーも発生しほぼ何も実行しなかった */
    public static final int SAVE_NOTHING = 1;
    /** 形式的に保存は成功したが、 編集中の最大更新時間が一致しなく、 他のユーザにCopy～の操作を行ったことがある */
    public static final int OTHER_SAVED = 2;

    /*********************稟議操作利用者に表示したい内容のリソースキー*************/
    /** 承認 */
    public static final int SAN_TYPE_APPROVAL = 0;
    /** 合議 */
    public static final int SAN_TYPE_CONFIRM = 1;
    /** 決裁*/
    public static final int SAN_TYPE_SANCTION = 2;
    /** 空白*/
    public static final int SAN_TYPE_NONE = -1;

    /** カテゴリルートのID 0 */
    public static final long SAN_CATEGORY_ROOT = 0;

    /** 承認ステータス状態の番号：完了・未処理の番号0を標準値とする */
    public static final int SAN_NORMAL = 0;
    /** 承認ステータス状態の番号：差戻・中止など（強制終了）の番号1を標準値とする */
    public static final int SAN_SPECIAL = 1;
    /*******************************************************************************
     * 稟議ルールの作成案樹立<br>
     * 「作成案を樹立」 -> 「申請」 -> 「申請の受付」の三つの段階に分ける<br>
     *
     * 下記のこれらの内容は稟議ルールファイルの内容(ひとつのレコード)を判定<br>
     */
    /** 決裁が最後の要素を表す  0 */
    public static final int SAN_SANCTION_GTOP = 0;
    /** ルートオプション：枝申請あり */
    public static final int ROUTE_OPTION_BRANCH = 1;
    /** ルートオプション：なし */
    public static final int ROUTE_OPTION_NONE = 0;
    //ルート上の要素　-> 承認レベルの承認種別(BR_ROUTE_APPROVAL_FLG) -> 合議の中に行われる承認種別を表す<br>
    /** 承認種別：普通承認 */
    public static final int ROUTE_APPROVAL_NORMAL = 0;
    /** 承認種別：主承認 */
    public static final int ROUTE_APPROVAL_PRINCIPAL = 1;
    //ルート上の要素　-> 承認レベルの申請者自主承認フラグ(BR_ROUTE_APPLY_DEFAULT) -> 合議の中に行われる承認種別を表す<br>
    /** 申請者自主承認フラグ：自主承認しない*/
    public static final int ROUTE_SELF_APPROVAL_NO = 0;
    /** 申請者自主承認フラグ：自主承認する。*/
    public static final int ROUTE_SELF_APPROVAL_YES = 1;
    /** BRANCH番目申請属性-->番号/部署持ち/役職持ち**/

    /** BRANCH番目申請属性 - 番号*/
    public static final int ROUTE_BRANCH_TYPE_NUM = 0;
    /** BRANCH番目申請属性 - 部署持ち*/
    public static final int ROUTE_BRANCH_TYPE_DIS = 1;
    /** BRANCH番目申請属性 - 役職持ち*/
    public static final int ROUTE_BRANCH_TYPE_ROLE = 2;
    /** レベルタイプ：全て */
    public static final int LEVEL_TYPE_ALL = 0;
    /** 権限タイプ：全て */
    public static final int ROLE_TYPE_ALL = 0;
    /** 一般ユーザ */
    public static final int ROLE_TYPE_GENERAL_USER = 1;
    /** 課長、グループリーダ */
    public static final int ROLE_TYPE_LEADER = 2;
    /** 課長代理、リーダ代理 */
    public static final int ROLE_TYPE_LEADER_ACTING = 3;
    /** 合議グループ合議フラグ:AND**/
    public static final int SPEC_GROUP_CONFIRM_AND = 1;
    /** 合議グループ合議フラグ:OR**/
    public static final int SPEC_GROUP_CONFIRM_OR = 0;
    /** テンプレートを個人用からデフォルトに戻す(SYSTEM_DATA_IDを-1にする)**/
    public static final int TEMPLATE_DEFAULT_OFF = 0;
    /** テンプレートをデフォルトから個人用に変更する(SYSTEM_DATA_IDに個人IDを設定する)**/
    public static final int TEMPLATE_DEFAULT_ON = 1;

    /** リクエスト属性キー：世代ID */
    public static final String REQ_CATEGORY_GENERATION_ID = "generationId";
    /** リクエスト属性キー：最大更新時間 */
    public static final String REQ_CATEGORY_MAX_UPDATEDATE = "maxUpdateDate";
    /** リクエストパラメータ名：世代ID */
    public static final String PARA_CATEGORY_GENERATION_ID = "generationId";

    /**
     * 組織階層のロード種別
     */
    //iSuiteから:１
    public static final int CONF_HIERARCHY_LOADTYPE_FROM_INSUITE = 1;
    //通常:２
    public static final int CONF_HIERARCHY_LOADTYPE_FROM_NORMAL = 2;

    /** ルート組織ID */
    public static final int INSUITE_ROOT_ID = 2000000;

    /** systemDefault.xmlのルート編集画面、ルートおよび稟議一覧画面の一ページの表示件数 */
    public static int getDefaultRoutePageSize() throws SanctionException {
        // Nothing is cached: each call reads the setting again through the application object.
        try {
            // 20 is the default argument passed along with the routePageSize key.
            return Application.getHibikiApplication().getSystemDefault().getInt("hibiki.brd.sanction.routePageSize", 20);
        } catch (Exception e) {
            // Any exception, unchecked ones included, becomes code -5 with the cause kept, so
            // callers only deal with one checked type.
            throw new SanctionException(-5, e);
        }
    }
    /** systemDefault.xmlのルート編集画面における枝申請の最大件数 */
    public static int getRouteMaxBranches() throws SanctionException {
        // Follows the same pattern as the page size reader, with its own key.
        try {
            // 10 is the default argument for the branch limit.
            return Application.getHibikiApplication().getSystemDefault().getInt("hibiki.brd.sanction.routeMaxBranches", 10);
        } catch (Exception e) {
            throw new SanctionException(-5, e);
        }
    }
    /** systemDefault.xml ルートオプション設定のチェックボックスを初期状態でチェック済とするか */
    public static boolean getDefaultRouteOptionAllChecked() throws SanctionException {
        try {
            // Passing true as the default means the route option checkboxes start checked unless
            // the setting says otherwise.
            return Application.getHibikiApplication().getSystemDefault()
                .getBoolean("hibiki.brd.sanction.routeOptionAllChecked", true);
        } catch (Exception e) {
            // A read failure does not yield false; the caller gets code -5 instead of a default.
            throw new SanctionException(-5, e);
        }
    }

    /** 組織階層編集画面を表示する場合に使う設定値**/
    public static class HierarchyConfig {
        /** 全組織を表示させる時に警告付き強制展開する組織数
         * <pre>
         * 「全て展開」ボタンを押した時に、展開前に警告を表示する組織数
         * </pre>
         * @return 最大DIV表示サイズ
         * @throws SanctionException
         */
        public static int getShowProhibitOpenAllOrgsCount() throws SanctionException {
            // The HierarchyConfig readers read keys under the hibiki.brd.sanction.hierarchy prefix
            // and wrap failures as code -5, like the outer readers.
            try {
                // 200 is the default argument, against 30 for each of the three prompt thresholds
                // that follow.
                return Application.getHibikiApplication().getSystemDefault()
                    .getInt("hibiki.brd.sanction.hierarchy.showProhibitOpenAllOrgsCount", 200);
            } catch (Exception e) {
                // The error code is -5 whichever key failed, so the code alone does not show which
                // setting could not be read.
                throw new SanctionException(-5, e);
            }
        }
        /** 選択した組織データを表示する時に、推薦警告する組織サイズ
         * <pre>
         * 選択した組織ノードの下の組織件数がこの件数を超えれば、警告文を出力する。
         * </pre>
         * @return 最大DIV表示サイズ
         * @throws SanctionException
         */
         public static int getShowPromptOpenOrgsCount() throws SanctionException {
            // This one counts every organisation under the selected node, while the next reader
            // counts only its children; both default to 30 but use separate keys, so they can be
            // set apart.
            try {
                return Application.getHibikiApplication().getSystemDefault()
                    .getInt("hibiki.brd.sanction.hierarchy.showPromptOpenOrgsCount", 30);
            } catch (Exception e) {
                throw new SanctionException(-5, e);
            }
        }
       /** 選択した組織データを表示する時に、推薦警告する子供組織サイズ
         * <pre>
         * 選択した組織ノードの下の子供組織件数がこの件数を超えれば、警告文を出力する。
         * </pre>
         * @return 最大DIV表示サイズ
         * @throws SanctionException
         */
         public static int getShowPromptOpenChildOrgsCount() throws SanctionException {
            // Uses a key separate from the all-descendants count above.
            try {
                return Application.getHibikiApplication().getSystemDefault()
                    .getInt("hibiki.brd.sanction.hierarchy.showPromptOpenChildOrgsCount", 30);
            } catch (Exception e) {
                throw new SanctionException(-5, e);
            }
        }
       /** 選択した組織データを表示する時に、推薦警告する削除対象サイズ
         * <pre>
         * 選択した組織ノードの下の削除対象組織件数がこの件数を超えれば、警告文を出力する。
         * </pre>
         * @return 推薦削除件数のサイズ
         * @throws SanctionException
         */
         public static int getShowPromptDeleteOrgsCount() throws SanctionException {
            // Applies to the number of organisations marked for deletion under the selected node.
            try {
                // 30 is the default argument, the same as for the two open prompts.
                return Application.getHibikiApplication().getSystemDefault()
                    .getInt("hibiki.brd.sanction.hierarchy.showPromptDeleteOrgsCount", 30);
            } catch (Exception e) {
                throw new SanctionException(-5, e);
            }
        }
    }
}
