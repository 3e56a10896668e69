package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;

/**
 * サブクエリーをビルドしたり、的を絞るAccessorインターフェイス
 */
public interface DocumentQueryCondition {

    /**
     * レコードのIDの範囲を指定する。
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withRecordIdRange(Long from, Long to);

    /**
     * レコードのIDの一つを指定する。
     * @param ids レコードのIDリスト
     * @return 条件
     */
    DocumentQueryCondition withRecordIds(long... ids);

    /**
     * レコードのIDの一覧を指定する。
     * @param ids レコードのIDリスト
     * @return 条件
     */
    DocumentQueryCondition withRecordIds(Collection<Long> ids);

    /**
     * 登録者のIDの範囲を指定する。
     * @param accountIds 登録者のID
     * @return 条件
     */
    DocumentQueryCondition withRegAccountId(int... accountIds);

    /**
     * 登録者のIDの範囲を指定する。
     * @param accountIds 登録者のID
     * @return 条件
     */
    DocumentQueryCondition withRegAccountId(Collection<Integer> accountIds);

    /**
     * 最終更新者のIDの範囲を指定する。
     * @param accountIds 最終更新者のID
     * @return 条件
     */
    DocumentQueryCondition withLastUpdAccountId(int... accountIds);

    /**
     * 最終更新者のIDの範囲を指定する。
     * @param accountIds 最終更新者のID
     * @return 条件
     */
    DocumentQueryCondition withLastUpdAccountId(Collection<Integer> accountIds);

    /**
     * 削除者のIDの範囲を指定する。
     * @param accountIds 削除者のID
     * @return 条件
     */
    DocumentQueryCondition withDelAccountId(int... accountIds);

    /**
     * 削除者のIDの範囲を指定する。
     * @param accountIds 削除者のID
     * @return 条件
     */
    DocumentQueryCondition withDelAccountId(Collection<Integer> accountIds);

    /**
     * 登録日付の範囲を指定する。
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withRegDateRange(Date from, Date to);

    /**
     * 最終更新日付の範囲を指定する。
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withLastUpdDateRange(Date from, Date to);

    /**
     * 削除日付の範囲を指定する。
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withDelDateRange(Date from, Date to);

    /**
     * 削除フラグの値を指定する。
     * @param delFlag 削除フラグの値
     * @return 条件
     */
    DocumentQueryCondition withDelFlag(DelFlag delFlag);

    /**
     * IDとマッチ方法でアカウントを検索する。
     * @param accountIds advUserId
     * @param matchMode 検索方法
     * @param itemId アイテムID(itemXX)
     * @return 条件
     */
    DocumentQueryCondition withAccountIds(String itemId, MatchMode matchMode, int... accountIds);

    /**
     * IDとマッチ方法でアカウントを検索する。
     * @param accountIds advUserId
     * @param matchMode 検索方法
     * @param itemId アイテムID(itemXX)
     * @return 条件
     */
    DocumentQueryCondition withAccountIds(String itemId, MatchMode matchMode, Collection<Integer> accountIds);

    /**
     * IDとマッチ方法で分類を検索する。
     * @param categoryIds advCatId
     * @param itemId アイテムID(itemXX)
     * @param matchMode マッチ方法
     * @return 条件
     */
    DocumentQueryCondition withCategories(String itemId, MatchMode matchMode, long... categoryIds);

    /**
     * IDとマッチ方法で分類を検索する。
     * @param categoryIds advCatId
     * @param itemId アイテムID
     * @param matchMode マッチ方法
     * @return 条件
     */
    DocumentQueryCondition withCategories(String itemId, MatchMode matchMode, Collection<Long> categoryIds);

    /**
     * アイテムIDに対してのチャオイスIDを指定する。
     * @param choiceIds チャオイスIDリスト
     * @param itemId アイテムID
     * @param matchMode マッチ方法
     * @return 条件
     */
    DocumentQueryCondition withChoices(String itemId, MatchMode matchMode, int... choiceIds);

    /**
     * アイテムIDに対してのチャオイスIDを指定する。
     * @param choiceIds チャオイスIDリスト
     * @param itemId アイテムID
     * @param matchMode マッチ方法
     * @return 条件
     */
    DocumentQueryCondition withChoices(String itemId, MatchMode matchMode, Collection<Integer> choiceIds);

    /**
     * アイテムIDに対してのチャオイスIDを指定する。
     * @param choices チャオイス名リスト
     * @param itemId アイテムID
     * @param matchMode マッチ方法
     * @return 条件
     */
    DocumentQueryCondition withChoices(String itemId, MatchMode matchMode, String... choices);

    /**
     * アイテムIDの数値の範囲を指定する。
     * @param itemId アイテムID
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withNumberRange(String itemId, Number from, Number to);

    /**
     * アイテムIDの日付の範囲を指定する。
     * @param itemId アイテムID
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withDateRange(String itemId, Date from, Date to);

    /**
     * アイテムIDのテキストでを検索する。
     * @param itemId アイテムID
     * @param matchMode 検索方法
     * @param value テキスト項目の値
     * @return 条件
     */
    DocumentQueryCondition withText(String itemId, MatchMode matchMode, String value);

    /**
     * 個別の検索条件をワンパッケージされた検索条件を指定する。
     * @param searchCondition 検索条件
     * @return 条件
     */
    DocumentQueryCondition withSearchCondition(DocumentQueryCondition searchCondition);

    /**
     * ロック日付の範囲を指定する。
     * @param from Fromの値
     * @param to Toの値
     * @return 条件
     */
    DocumentQueryCondition withLockDateRange(Date from, Date to);

    /**
     * ロックIDの範囲を指定する。
     * @param accountIds typeAccountId
     * @return 条件
     */
    DocumentQueryCondition withLockAccountId(int... accountIds);

    /**
     * ロックIDの範囲を指定する。
     * @param accountIds typeAccountId
     * @return 条件
     */
    DocumentQueryCondition withLockAccountId(Collection<Integer> accountIds);

    /**
     * ロック状態と見なし
     * @param lock ロック状態
     * @return 条件
     */
    DocumentQueryCondition withLock(boolean lock);

    /**
     * アイテムが空('')を検索する。
     * @param itemId アイテムID
     * @return 条件
     */
    DocumentQueryCondition withNullItemData(String itemId);

    /**
     * SQL条件を指定する。
     * @param sql サブクエリーSQLを指定する。例：M.item10 like concat('%',?,'%')
     * @param binds サブクエリーSQLのバインド
     * @return 条件
     */
    DocumentQueryCondition withSql(String sql, List<? extends Object> binds);

    /**
     * 常時かなる条件(true)を指定する。
     * @return 条件
     */
    DocumentQueryCondition withTrue();

    /**
     * 常時かなる条件(false)を指定する。
     * @return 条件
     */
    DocumentQueryCondition withFalse();

    /**
     * 自分の現状態の検索条件をなるべくオーチマイズする。
     * 例：(false)
     * @return true:全て該当、false:該当レコードなし、null:条件あり
     */
    Boolean optimize();

    /**
     * 自分の現状態の検索条件のSQLをビルドする。
     * @param binds SQLのバインドリスト
     * @param sorters ソータに参照できるようなカラム名を補足のため
     * @return 例：((R.record_id between ? and ?) and (S3.user_id=? and S3.candidate_end_tm >= ?))
     */
    SqlResult buildSql(List<Object> binds, List<DocumentQuerySorter> sorters) throws Exception;

    /**
     * このANDはNested SQLで再帰呼び出しするため、Nest階層最大深度計算のため。 ANDとORは例外を発する
     * @param maxDepth
     * @throws IllegalArgumentException
     */
    void validateMaxDepth(int maxDepth) throws IllegalArgumentException;

    /**
     * Dataを直接対象する検索条件を作る。
     * @param itemId
     * @param recordIds
     * @return
     */
    DocumentQueryCondition withDataRecordIds(String itemId, long... recordIds);

    /**
     * 所属帳票の検索条件を作る。
     * @param itemId
     * @param linkedFormId
     * @return
     */
    DocumentQueryCondition withLinkedDocument(String itemId, String linkedFormId, long recordId);

    /**
     * 削除フラグのステートを取得する。
     * @return
     */
    DelFlag getDelFlag();

    /**
     * 検索条件がExprがないと見なし
     * @return
     */
    boolean isEmpty();

    /**
     * 形態素解析インデックス検索条件設定します。
     * 
     * @param docLike {@link DocumentLikeBean}
     * @param useDocLikeDef docLike defが利用するかどうか
     * @return
     */
    DocumentQueryCondition withDocLike(DocumentLikeBean docLike, boolean useDocLikeDef);
}
