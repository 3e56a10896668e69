package jp.co.fenritia.insuite.smartcab;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;

import org.apache.struts.action.ActionMessages;

/**
 * フィルタのレコードを扱うためのインターフェース。
 * 抽象化のために作成される。
 */
public interface DataFilterRecord {
    // フィルタのタイプ。どこから取得するか。
    // フィルタのタイプは定数以外も受け付ける前提でint値で定義する。
    /** フィルタのタイプ。どこから取得するか。アカウント情報：文字列 */
    public static final int COMMON_INFO = 0;
    /** フィルタのタイプ。どこから取得するか。カスタムデータ */
    public static final int CUSTOM_DATA = 1;


    /**
     * レコードIDを返す。
     * @return レコードID
     */
    int getId();


    /**
     * レコードIDをセットする。
     * @param filterRecordId - フィルタレコードID
     */
    void setId(int filterRecordId);


    /**
     * フィルタのタイプを返す。
     * @return フィルタのタイプ
     */
    int getType();

    /**
     * フィルタのタイプをセットする。
     * @param type - 必須
     * @throws SmartCabinetException 
     */
    void setType(int type) throws SmartCabinetException;

    /**
     * フォーム・アイテムを返す。
     * @return フォーム・アイテム
     */
    FormItem getFormItem();


    /**
     * フォーム・アイテムをセットする。
     * @param formItem - 必須
     */
    void setFormItem(FormItem formItem);


    /**
     * キーを返す。<br>
     * 状況に応じて返す内容が変わる。
     * <ul>
     * <li>アカウント情報: LoginId</li>
     * <li>カスタムデータ: アイテムID</li>
     * </ul>
     * @return キー
     */
    String getKey();


    /**
     * キーをセットする。
     * @param key - 必須
     * @throws SmartCabinetException なんらかの理由で失敗した場合
     */
    void setKey(String key) throws SmartCabinetException;

    /**
     * この条件を付与するSmartCabinetをセットする
     * @param cabinet
     * @throws SmartCabinetException 取得に失敗したとき
     */
    void setCabinet(SmartCabinet cabinet) throws SmartCabinetException;

    /**
     * HTTPリクエスト・パラメータのコレクションを受け、フィルタのレコードに対して
     * 内容をセットまたは変更する。
     * @param httpFormParams - 必須
     * @param actionMessages - 必須
     * @param isSearchConditionReference - リクエストが検索条件からの内容を持っており値の保持動作に影響を与える
     * @return フィルタのレコードに対する内容の変更状況を表す。何かしらのインパクトがあればtrue、何も起こらなければfalse。
     */
    boolean parseHttpParameters(HttpFormParameters httpFormParams, ActionMessages actionMessages, boolean isSearchConditionReference);


    /**
     * HTTPパラメータを元に、必要なワーカー群を返す
     * @param scf - finder
     * @param session - session
     * @param cab - cab
     * @return - 結果
     */
    FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder scf, Session session, SmartCabinet cab);

    /**
     * エラーが発生した場合に、Messageを特定するためのキーの取得
     * @return - key
     */
    public String getMessageKey();

    /**
     * 検索条件が全くない場合に、デフォルトの内容を結びつけるメソッド
     * @param form - form
     * @param account - acc
     */
    public void setDefaultCondition(SmartForm form, Account account);
}
