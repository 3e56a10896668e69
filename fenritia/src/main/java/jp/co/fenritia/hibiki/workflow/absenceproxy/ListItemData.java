package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.utils.DateSelector;

/**
 * 出席代理設定一覧で入力エリア、参照エリアなどに使用するデータを扱うクラスです。
 *
 */
public class ListItemData {

    /** id(インデックス)。マイナス(負)の値である可能性もある */
    private int id;
    /** idのString版。負の数の場合に “-1” などのように記載するのではなく、“negative_xxx” の形式で対応 */
    private String idStr;
    /** 代理者のアカウントモデルのリスト */
    private AccountList proxyList = new AccountList();
    /** 被代理者のアカウントモデル */
    private Account proxied = null;
    /** 開始日時。nullの場合は未設定 */
    private Date beginDate;
    /** 終了日時 */
    private Date endDate;
    /** 追加・変更・削除などの更新状況を格納。初期は3 */
    private int updFlg = 3;
    /** ＜開始日＞を入力するためのオブジェクトです。 */
    private DateSelector beginDateSelector = new DateSelector();
    /** ＜終了日＞を入力するためのオブジェクトです。 */
    private DateSelector endDateSelector = new DateSelector();
    /** 有効かどうか */
    private boolean isValid = false;
    /** 更新日時 */
    private Date updDate;
    /** 更新者 */
    private Account updAccount;

    /**
     * コンストラクタです。
     */
    public ListItemData() {
    }

    /**
     * コンストラクタです。
     * @param id  IDです。
     * @param isValid 有効/無効の状態です。
     * @param proxyList 代理者のアカウントモデルのリストです。
     * @param beginDate  出席代理設定の開始日時です。
     * @param endDate 出席代理設定の終了日時です。
     */
    public ListItemData(int id, boolean isValid, AccountList proxyList, Date beginDate, Date endDate) {
        // Uses the same default updFlg, 3, as the field initializer.
        init(id, isValid, proxyList, beginDate, endDate, 3);
    }

    /**
     * コンストラクタです。
     * @param id  IDです。
     * @param isValid 有効/無効の状態です。
     * @param proxyList 代理者のアカウントモデルのリストです。
     * @param beginDate  出席代理設定の開始日時です。
     * @param endDate 出席代理設定の終了日時です。
     * @param updFlg 追加・変更・削除などの更新状況です。
     */
    public ListItemData(int id, boolean isValid, AccountList proxyList, Date beginDate, Date endDate, int updFlg) {
        init(id, isValid, proxyList, beginDate, endDate, updFlg);
    }

    /**
     * 初期化します。
     * @param id  IDです。
     * @param isValid 有効/無効の状態です。
     * @param proxyList 代理者のアカウントモデルのリストです。
     * @param beginDate  出席代理設定の開始日時です。
     * @param endDate 出席代理設定の終了日時です。
     * @param updFlg 追加・変更・削除などの更新状況です。
     */
    private void init(int id, boolean isValid, AccountList proxyList, Date beginDate, Date endDate, int updFlg) {
        this.id = id;
        // Here idStr is always derived from id, so the two match.
        this.idStr = id2IdStr(this.id);
        this.isValid = isValid;
        this.proxyList = proxyList;
        // Only the dates are set here. The selectors keep their own values until setBeginDate or
        // setEndDate is called.
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.updFlg = updFlg;
    }

    /**
     * id(int型)をidStr(String型)に変換します。
     * id が負の場合、 "negative_xxx" の形式になります。
     * @param id id(int型)
     * @return id(String型)
     */
    public static String id2IdStr(int id) {
        // For example, -5 becomes "negative_5" and 7 becomes "7". This keeps the minus sign out of
        // parameter names such as item_valid_negative_5. Integer.MIN_VALUE gives
        // "negative_-2147483648", which idStr2id still maps back through int overflow.
        if (id < 0)
            return "negative_" + Math.abs(id);
        return id + "";
    }

    /**
     * idStr(String型)をid(int型)に数値変換します。
     * idStr が負の場合、 "negative_xxx" の形式を想定しています。
     * @param idStr idStr(String型)
     * @return id(int型)
     */
    public static int idStr2id(String idStr) {
        // "negative_5" becomes -5. Any other non-numeric text throws NumberFormatException, and
        // null throws NullPointerException.
        if (idStr.startsWith("negative_"))
            return -1 * Integer.parseInt(idStr.replace("negative_", ""));
        return Integer.parseInt(idStr);
    }

    /**
     * ＜識別文字列＞を設定します。
     * idと同期は取ってありません。使用にはご注意ください。
     * @param idStr 識別文字列。
     */
    public void setIdStr(String idStr) {
        // Unlike setId, this leaves id unchanged.
        this.idStr = idStr;
    }

    /**
     * ＜識別文字列＞を返します。
     * "negative_(値)" という文字列フォーマットで負のIDを扱います。
     * @return 識別文字列。
     */
    public String getIdStr() {
        return idStr;
    }

    /**
     * ＜識別値＞を返します。
     * @return 識別値。
     */
    public int getId() {
        return id;
    }

    /**
     * ＜識別値＞を設定します。
     * 設定時に #idStrと同期を取ります。
     * @param id 識別値。
     */
    public void setId(int id) {
        this.id = id;
        this.idStr = id2IdStr(this.id);
    }

    /**
     * 代理者のアカウントリストを返します。
     * @return 代理者のアカウントリスト。
     */
    public AccountList getProxyList() {
        return proxyList;
    }

    /**
     * 代理者のアカウントリストを設定します。
     * @param proxyList 代理者のアカウントリスト。
     */
    public void setProxyList(AccountList proxyList) {
        this.proxyList = proxyList;
    }

    /**
     * 出席代理期間の＜開始日時＞を返します。
     * @return ＜開始日時＞
     */
    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * 出席代理期間の＜開始日時＞を設定します。
     * ＜開始日＞を入力するためのオブジェクトにも反映します。
     * @param beginDate ＜開始日時＞
     */
    public void setBeginDate(Date beginDate) {
        // The date setters push the value into the selector, and the selector setters pull the
        // date back out. Whichever was set last decides both.
        this.beginDate = beginDate;
        this.beginDateSelector.setSelectedDate(this.beginDate);
    }

    /**
     * 出席代理期間の＜終了日時＞を返します。
     * @return ＜終了日時＞。
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * 出席代理期間の＜終了日時＞を設定します。
     * @param endDate ＜終了日時＞。
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
        this.endDateSelector.setSelectedDate(this.endDate);
    }

    /**
     * ＜開始日＞を設定するためのオブジェクトを返します。
     * @return ＜開始日＞を設定するためのオブジェクト。
     */
    public DateSelector getBeginDateSelector() {
        return beginDateSelector;
    }

    /**
     * ＜開始日＞を設定するためのオブジェクトを設定します。
     * @param beginDateSelector ＜開始日＞を設定するためのオブジェクト。
     */
    public void setBeginDateSelector(DateSelector beginDateSelector) {
        this.beginDateSelector = beginDateSelector;
        this.beginDate = this.beginDateSelector.getSelectedDate();
    }

    /**
     * ＜終了日＞を設定するためのオブジェクトを返します。
     * @return ＜終了日＞を設定するためのオブジェクト。
     */
    public DateSelector getEndDateSelector() {
        return endDateSelector;
    }

    /**
     * ＜終了日＞を設定するためのオブジェクトを設定します。
     * @param endDateSelector ＜終了日＞を設定するためのオブジェクト。
     */
    public void setEndDateSelector(DateSelector endDateSelector) {
        this.endDateSelector = endDateSelector;
        // The end date takes the selector's date as given, including the 23:59:59 shift that
        // parseItemFromRequest applies before calling this.
        this.endDate = this.endDateSelector.getSelectedDate();
    }

    /**
     * 出席代理設定が有効状態かどうかを返します。
     * @return true:有効 false:無効。
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * 出席代理設定を有効状態にするかどうかを設定します。
     * @param isValid true:有効 false:無効。
     */
    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * 追加・変更・削除などの更新状態を返します。
     * @return 追加・変更・削除などの更新状態。
     */
    public int getUpdFlg() {
        return updFlg;
    }

    /**
     * 追加・変更・削除などの更新状態を設定します。
     * @param updFlg 追加・変更・削除などの更新状態。
     */
    public void setUpdFlg(int updFlg) {
        this.updFlg = updFlg;
    }

    /**
     * このインスタンスのid, beginDate, endDate, isValid, proxyListが対象インスタンスと等しいか判定します。
     * @param data チェック対象のデータクラス。
     * @return すべて等しい場合 true を返します。
     */
    public boolean equalsMain(ListItemData data) {
        // Two null dates count as equal. updFlg, proxied, updAccount and updDate are not compared.
        // data must not be null.
        if (data.getId() != this.id)
            return false;

        if (data.getBeginDate() == null) {
            if (this.beginDate != null)
                return false;
        } else {
            if (this.beginDate == null)
                return false;
            else if (!data.getBeginDate().equals(this.beginDate))
                return false;
        }

        if (data.getEndDate() == null) {
            if (this.endDate != null)
                return false;
        } else {
            if (this.endDate == null)
                return false;
            else if (!data.getEndDate().equals(this.endDate))
                return false;
        }

        if (data.isValid() != this.isValid())
            return false;

        if (! AccountList.isSame(data.getProxyList(), this.proxyList))
            return false;

        return true;
    }

    /**
     * 渡されたアカウントモデルリストが、このインスタンスのproxyListと等しいか判定します。
     * @param proxyList 被比較対象のアカウントモデルリスト
     * @return 等しい場合 true を返します。
     */
    public boolean equalsProxyList(AccountList proxyList) {
        // Uses the argument's equals, so the argument must not be null.
        return proxyList.equals(this.proxyList);
    }

    /**
     * このデータの被代理者(proxied属性)を返します。
     * @return 被代理者。
     */
    public Account getProxied() {
        return proxied;
    }

    /**
     * このデータの被代理者(proxied属性)を設定します。
     * @param proxied 被代理者。
     */
    public void setProxied(Account proxied) {
        this.proxied = proxied;
    }

    /**
     * このデータの更新者を返します。
     * @return このデータの更新者。
     */
    public Account getUpdAccount() {
        return updAccount;
    }

    /**
     * このデータの更新者を設定します。
     * @param updAccount このデータの更新者。
     */
    public void setUpdAccount(Account updAccount) {
        this.updAccount = updAccount;
    }

    /**
     * このデータの更新日時を返します。
     * @return このデータの更新日時。
     */
    public Date getUpdDate() {
        return updDate;
    }

    /**
     * このデータの更新日時を設定します。
     * @param updDate このデータの更新日時。
     */
    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

}
