/*
 * Declares a fluent document search condition: every with* method and both setters return a
 * DocumentSearchCondition, so calls can be chained before the condition is handed to a search.
 * Criteria cover record ids, registering and updating accounts and dates, full text, typed item
 * values, parent documents, sub-form binders, saved filters and views, linked files and deletion
 * state. Conditions can be nested through withSearchCondition.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.Date;

import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;

public interface DocumentSearchCondition {
  /**
   * 参照モードを設定する
   *
   * @param accessMode 参照モード
   * @return this
   */
  DocumentSearchCondition withAccessMode(int accessMode);

  /**
   * Only a numeric binder id is accepted here; there is no binder-key form.
   */
  DocumentSearchCondition withBinderId(long id);

  /**
   * Both bounds are boxed Long, so the type allows a null bound on either side.
   */
  DocumentSearchCondition withRecordIdRange(Long recordIdFrom, Long recordIdTo);

  /**
   * Varargs, so one call can list several account ids.
   */
  DocumentSearchCondition withRegAccountId(int... accountIds);

  DocumentSearchCondition withLastUpdAccountId(int... accountIds);

  DocumentSearchCondition withRegDateRange(Date dateFrom, Date dateTo);

  DocumentSearchCondition withLastUpdDateRange(Date dateFrom, Date dateTo);

  /**
   * The MatchMode value from the SOAP transport package selects how the given strings are
   * compared.
   */
  DocumentSearchCondition withFullTextSearch(MatchMode mode, String... strings);

  DocumentSearchCondition withAccountIds(String itemKey, MatchMode mode, int... accountIds);

  /**
   * Category ids are long, while the choice ids in withChoices are int.
   */
  DocumentSearchCondition withCategories(String itemKey, MatchMode mode, long... categoryIds);

  DocumentSearchCondition withChoices(String itemKey, MatchMode mode, int... choiceIds);

  /**
   * Overload of withChoices that takes choice values as strings instead of numeric choice ids.
   */
  DocumentSearchCondition withChoices(String itemKey, MatchMode mode, String... choiceValues);

  DocumentSearchCondition withNumberRange(String itemKey, Number from, Number to);

  DocumentSearchCondition withDateRange(String itemKey, Date from, Date to);

  /**
   * The parent is given by binder id and record id, together with an int depth.
   */
  DocumentSearchCondition withParentDocument(long binderId, long recordId, int depth);

  DocumentSearchCondition withSubFormBinder(String subFormItemId, String... binderKeys);

  DocumentSearchCondition withText(String itemKey, MatchMode mode, String text);

  /**
   * Saved filters can be named by numeric id or by name. The withFiltersFromView overloads below
   * take a view the same way.
   */
  DocumentSearchCondition withFilter(int filterId);

  DocumentSearchCondition withFilter(String filterName);

  DocumentSearchCondition withFiltersFromView(int viewId);

  DocumentSearchCondition withFiltersFromView(String viewName);

  /**
   * Nests another condition inside this one and returns a condition, like every builder here.
   */
  DocumentSearchCondition withSearchCondition(DocumentSearchCondition condition);

  /**
   * Unlike the with* criteria, these two boolean switches also have getters.
   */
  DocumentSearchCondition setHybrid(boolean hybrid);

  boolean isHybrid();

  DocumentSearchCondition setNoTiger(boolean noTiger);

  boolean isNoTiger();

  /**
   * 関連ファイル項目でファイルIDをもとに関連ファイルを検索
   *
   * @param itemId アイテムID
   * @param binderKey バインダーKEY
   * @param fileId ファイルID
   * @return 検索条件自身
   */
  DocumentSearchCondition withLinkedDocument(String itemId, String binderKey, long fileId);

  /**
   * 関連ファイル項目でファイルIDをもとに関連ファイルを検索
   *
   * @param itemId アイテムID
   * @param fileIds 関連ファイル複数可
   * @return 検索条件自身
   */
  DocumentSearchCondition withLinkedDocument(String itemId, long... fileIds);

  /**
   * 削除フラグをもとにドキュメントを絞り込む
   * @param delFlag
   *    DelFlag.NORMAL -> 未削除ドキュメントのみを対象とする(デフォルト)
   *    DelFlag.DEL    -> 削除済ドキュメントのみを対象とする
   *    DelFlag.ALL    -> すべてのドキュメントを対象とする
   * @return 検索条件自身
   */
  DocumentSearchCondition withDelFlag(DelFlag delFlag);

  /**
   * 削除実施者をもとにドキュメントを絞り込む
   * @param accountIds
   *    未削除ドキュメントを対象とする場合、効果なし
   *    削除済ドキュメントのみ(withDelFlag(DelFlag.DEL))において、削除実施者アカウントIDをブロックデリート機能を用いて絞り込むことが出来る。
   * @return 検索条件自身
   */
  DocumentSearchCondition withDelAccountId(int... accountIds);

  /**
   * 削除日からドキュメントを絞り込む
   * @param delDateStart 削除日 (From)
   * @param delDateEnd 削除日 (To)
   * @return 検索条件自身
   */
  DocumentSearchCondition withDelDateRange(Date delDateStart, Date delDateEnd);

}
