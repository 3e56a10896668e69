package jp.co.fenritia.insuite.smartcab;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * DataFilter作成用Factoryクラスのインターフェース。
 * 抽象化のために作成される。
 */
public interface DataFilterFactory {
    /**
     * DataFilterのリストを返す。
     * <p>IDの昇順でソートしている。
     * @param cabinet - 必須
     * @return すべてのフィルタを結果セットに含めるリスト
     * @throws SmartCabinetException
     */
    List<? extends DataFilter> getFiltersWithoutDelTypeRecord(SmartCabinet cabinet) throws SmartCabinetException;

    /**
     * DataFilterのリストを返す。
     * <p>IDの昇順でソートしている。
     * <p>いわゆる「タイプが削除」のフィルタは元から使い物にならないので、
     * 結果セットには最初から含めないようにしている。
     * @param cabinet - 必須
     * @param target - 必須
     * @return 利用可能なフィルタが含まれたリスト
     * @throws SmartCabinetException
     * @deprecated
     */
    @Deprecated
    List<? extends DataFilter> getAvailableFilters(SmartCabinet cabinet, Account target) throws SmartCabinetException;

    /**
     * DataFilterのリストを返す。
     * <p>IDの昇順でソートしている。
     * @param cabinet - 必須
     * @return 保持しているフィルタが含まれたリスト
     */
    List<? extends DataFilter> getAllFilters(SmartCabinet cabinet);

    /**
     * 指定したIDのDataFilterを取得する。
     * @param cabinet - 必須
     * @param filterId - 必須
     * @return 指定したIDのフィルタ
     * @throws SmartCabinetException
     */
    DataFilter load(SmartCabinet cabinet, int filterId) throws SmartCabinetException;

    /**
     * 指定したIDのDataFilterを表定義を利用して取得する。
     * <p>表定義は、フィルタ・オプションの保存と読み込みの高速化に利用する。
     * @param cabinet - 必須
     * @param filterId - 必須
     * @param tableDefinition - 必須
     * @return 指定したIDのフィルタ
     * @throws SmartCabinetException
     */
    DataFilter load(SmartCabinet cabinet, int filterId, DataFilter.DataFilterDefinition tableDefinition) throws SmartCabinetException;

    /**
     * 指定したフィルタ・キーのDataFilterを取得する。
     * @param cabinet - 必須
     * @param filterKey - 必須
     * @return 指定したIDのフィルタ
     * @throws SmartCabinetException
     */
    DataFilter load(SmartCabinet cabinet, String filterKey) throws SmartCabinetException;

    /**
     * DataFilterの設定内容をデータベースに書き込みを行う。
     * <p>常にレコードの更新として処理を行う。
     * @param target - 必須
     * @throws SmartCabinetException
     */
    void save(DataFilter target, Account account) throws SmartCabinetException;

    /**
     * DataFilterの設定内容を以前取得したデータベースのフィルタキーを用いて保存する。
     * @param target
     * @param oldKey
     * @param account
     * @throws SmartCabinetException
     */
    void save(DataFilter target, String oldKey, Account account) throws SmartCabinetException;

    /**
     * DataFilterをデータベースから削除する。
     * @param cabinet - 必須
     * @param target - データベースから削除するフィルターの情報
     * @param account - 必須
     * @throws SmartCabinetException
     */
    void delete(SmartCabinet cabinet, DataFilter target, Account account) throws SmartCabinetException;

    /**
     * DataFilterの新しいインスタンスをDataFilterインターフェースのリファレンスで返す。
     * @param cabinet - 必須
     * @return DataFilterの新しいインスタンス
     */
    DataFilter create(SmartCabinet cabinet);

    /**
     * 共通条件のリストを返す。
     * <p>IDの昇順でソートしている。
     * @return 保持しているフィルタが含まれたリスト
     * @throws SmartCabinetException
     */
    List<DataFilterRecord> getCommonRecords() throws SmartCabinetException;

    /**
     * フォームアイテムからレコードのインスタンスを生成する。
     * @param item - 対象となるアイテム
     * @return 生成したレコードのインスタンス
     */
    DataFilterRecord createRecordInstance(FormItem item, SmartCabinet cabinet);

    /**
     * 指定したアイテムが、現在のユーザーが利用可能かを判定する。
     * @param item
     * @return 判定結果。利用可能な場合にtrue。
     */
    boolean isAvailableItem(FormItem item);

    /**
     * 共通条件からレコードのインスタンスを生成する。
     * @param key - 対象となるキー
     * @return 生成したレコードのインスタンス
     */
    DataFilterRecord createCommonRecord(String key, SmartCabinet cabinet);

    /**
     * 指定したフィルターがほかのビューで使用されているかをチェックする。
     * 
     * @param cabinet - 必須
     * @param target - 検索条件
     * @param account - 必須
     * @return ほかのビューで使用されていればtrue
     * @throws SmartCabinetException
     */
    public boolean isUsingInView(SmartCabinet cabinet, DataFilter target, Account account) throws SmartCabinetException;

    /**
     * キーが重複していないかをチェックする。既に使われているキーを使おうとした場合にエラーをスローする
     * 
     * @param filterId - 必須
     * @param key - 候補 
     * @param cabinet - 必須
     * @return チェックに通ったキー(nullが選択肢された場合は自分のID)
     * @throws SmartCabinetException 実行時のエラー
     * @throws IllegalArgumentException すでに使われているキーを使おうとした場合にスローする
     */
    public String checkKey(int filterId, String key, SmartCabinet cabinet) throws SmartCabinetException, IllegalArgumentException;

    /**
     * 文書ロック情報レコードのリストを返す.
     * <p>IDの昇順でソートしている。
     * @return 保持しているフィルタが含まれたリスト
     * @throws SmartCabinetException
     */
    List<DataFilterRecord> getDocumentLockRecords() throws SmartCabinetException;

    /**
     * レコード一覧を取得するためのフィルターを返す
     * @param cabinet -cab
     * @param tempFilterKey - filk
     * @return  - filter
     * @throws SmartCabinetException - exc
     */
    DataFilter getFilter(SmartCabinet cabinet, String tempFilterKey) throws SmartCabinetException;

    /**
     * 該当するフィルターの保存IDの取得
     * @param cabinet - cab
     * @param key - k
     * @return - result
     * @throws SmartCabinetException - SmartCabinetException
     */
    Integer findFilterIdByKey(SmartCabinet cabinet, String key) throws SmartCabinetException;

    /**
     * Returns a map from key strings to Integer values for the cabinet. Its shape matches what
     * saveFilterKeys takes, so a map read here can be passed back there. This read declares no
     * checked exception.
     */
    public Map<String, Integer> getKeys(SmartCabinet cab);

    /**
     * Writes the key-to-Integer map for the target cabinet. Unlike getKeys, this can fail with
     * SmartCabinetException, so callers handle failure only on the write side.
     */
    public void saveFilterKeys(SmartCabinet target, Map<String, Integer> keys) throws SmartCabinetException;

    /**
     * 一時的に保存
     * @param filter - filter
     * @param key - 元となるキー
     * @throws SmartCabinetException - exc
     */
    public void saveTemporaryKey(DataFilter filter, String key) throws SmartCabinetException;


    /**
     * 一時キーからもとのキーを読み込む
     * @param key - k
     * @return - new key
     */
    public String loadTemporaryKey(String key);
}
