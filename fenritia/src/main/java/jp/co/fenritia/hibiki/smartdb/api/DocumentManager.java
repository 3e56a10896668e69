/*
 * Declares the document operations offered for binders: loading, creating, copying, saving,
 * deleting, recovering and purging documents, plus search, locking, read tracking and moving
 * documents between binders. Most operations come in pairs, one naming the binder by numeric id
 * and one by string key. Searches are built as DocumentSearchCondition objects from
 * createDocumentSearchCondition or orCondition and then passed to getSearchResult or
 * getSearchResultCount. Option-taking load and save variants use objects obtained from
 * newLoadDocumentOptions and newChangeDocumentOptions.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.AuthorityException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.LockException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;

public interface DocumentManager {

  APIDocument loadDocument(long binderId, long recordId) throws Exception;

  /**
   * The options object carries a deletion-flag filter, whether basic info is loaded, and which
   * item keys are read.
   */
  APIDocument loadDocument(long binderId, long recordId, LoadDocumentOptions options) throws Exception;

  APIDocument loadDocument(String binderKey, long recordId) throws Exception;

  APIDocument loadDocument(String binderKey, long recordId, LoadDocumentOptions options) throws Exception;

  APIDocument newDocument(long binderId) throws Exception;

  APIDocument newDocument(String binderKey) throws Exception;

  APIDocument newDefaultDocument(long binderId) throws Exception;

  APIDocument newDefaultDocument(String binderKey) throws Exception;

  APIDocument copyDocument(APIDocument doc) throws Exception;

  void saveDocument(APIDocument doc) throws Exception;

  void saveDocument(APIDocument doc, ChangeDocumentOptions options) throws Exception;

  void saveDocumentWithNotify(APIDocument doc) throws Exception;

  void deleteDocument(long binderId, long recordId) throws Exception;

  void deleteDocument(String binderKey, long recordId) throws Exception;

  /**
   * Unlike most methods here, recovery declares only NotFoundException and SQLException, so
   * callers handle just those checked failures.
   */
  void recoverDocument(long binderId, long recordId) throws NotFoundException, SQLException;

  void recoverDocument(String binderKey, long recordId) throws NotFoundException, SQLException;

  void purgeDocument(long binderId, long recordId) throws Exception;

  void purgeDocument(String binderKey, long recordId) throws Exception;

  APIDocument copyDocumentToBinder(APIDocument doc, long binderId) throws Exception;

  APIDocument copyDocumentToBinder(APIDocument doc, String binderKey) throws Exception;

  APIDocument loadEmptyDocument(long binderId, long recordId) throws Exception;

  APIDocument loadEmptyDocument(String binderKey, long recordId) throws Exception;

  DocumentSearchCondition createDocumentSearchCondition() throws Exception;

  /**
   * Takes any number of conditions as varargs and returns one condition object, usable with
   * getSearchResult, getSearchResultCount or another condition's withSearchCondition.
   */
  DocumentSearchCondition orCondition(DocumentSearchCondition... conditions) throws Exception;

  /**
   * offset is a primitive int while size is a boxed Integer, so the type lets callers pass null
   * for size. sortFields is a SortDocumentsBy, whose keys are read in insertion order.
   */
  List<APIDocument> getSearchResult(DocumentSearchCondition condition, SortDocumentsBy sortFields, int offset, Integer size) throws Exception;

  /**
   * Takes the same condition object as getSearchResult but no sort or paging arguments.
   */
  int getSearchResultCount(DocumentSearchCondition condition) throws Exception;

  DocumentAuthority getDocumentAuthority();

  /**
   * Locking additionally declares LockException, and the lock is returned as a SmartLock, the same
   * type getDocumentLock returns.
   */
  SmartLock lockDocument(long binderId, long recordId) throws NotFoundException, AuthorityException, LockException;

  SmartLock lockDocument(String binderKey, long recordId) throws NotFoundException, AuthorityException, LockException;

  /**
   * Returns a boolean and, unlike lockDocument, does not declare LockException.
   */
  boolean unlockDocument(long binderId, long recordId) throws NotFoundException, AuthorityException;

  boolean unlockDocument(String binderKey, long recordId) throws NotFoundException, AuthorityException;

  boolean isDocumentLocked(long binderId, long recordId) throws NotFoundException;

  boolean isDocumentLocked(String binderKey, long recordId) throws NotFoundException;

  SmartLock getDocumentLock(long binderId, long recordId) throws NotFoundException;

  SmartLock getDocumentLock(String binderKey, long recordId) throws NotFoundException;

  /**
   * Returns void, so callers read the outcome from the APIDocument objects they passed in. The
   * items are chosen by numeric item ids, not keys.
   */
  void loadDocumentsItemsData(List<APIDocument> apiDocuments, Set<Integer> itemIds) throws Exception;

  /**
   * 複数のドキュメントを取得します。
   * @param binderKey           バインダーKEY
   * @param recordIds           レコードIDリスト
   * @param itemKeys            アイテムKEYリスト(nullまたは空リストの場合、ドキュメント初期化で使われる項目全てを取得)
   * @param withBasicInfo       標準項目を取得するか
   * @return                    次のフィールドは以下の値が設定されます。
   *                              baseItem, subformItem, delFlagはフィールドにアクセスが認められた項目のみしか読み込まれません。
   *                              linked*アクセス権のないファイルはusernameにnullが設定されます。
   *                              subformItem, indexedのマップ要素はリストが昇順に並んだMap型
   * @throws Exception
   */
  List<APIDocument> loadDocuments(String binderKey, List<Long> recordIds,
      Collection<String> itemKeys, boolean withBasicInfo) throws Exception;

  /**
   * 複数のドキュメントを取得します。
   * @param binderId            バインダーID
   * @param recordIds           レコードIDリスト
   * @param itemKeys            アイテムKEYリスト(nullまたは空リストの場合、ドキュメント初期化で使われる項目全てを取得)
   * @param withBasicInfo       標準項目を取得するか
   * @return                    次のフィールドは以下の値が設定されます。
   *                              baseItem, subformItem, delFlagはフィールドにアクセスが認められた項目のみしか読み込まれません。
   *                              linked*アクセス権のないファイルはusernameにnullが設定されます。
   *                              subformItem, indexedのマップ要素はリストが昇順に並んだMap型
   * @throws Exception
   */
  List<APIDocument> loadDocuments(long binderId, List<Long> recordIds,
      Collection<String> itemKeys, boolean withBasicInfo) throws Exception ;

  /**
   * Option-based form of the multi-document load. LoadDocumentOptions holds the same item keys and
   * basic-info flag as the four-argument overloads, plus a deletion flag.
   */
  List<APIDocument> loadDocuments(long binderId, List<Long> recordIds, LoadDocumentOptions options) throws Exception;

  List<APIDocument> loadDocuments(String binderKey, List<Long> recordIds, LoadDocumentOptions options) throws Exception;

  List<APIDocumentReadStats> getReadStats(long binderId, long doneActivityId, List<Integer> accountIds, int daysBeforeLimit) throws Exception;

  /**
   * dateFrom and dateTo are plain strings and status is a nullable Integer here, while
   * getReadCount takes its status as a String.
   */
  List<APIDocumentReadRecord> getReadRecords(long binderId, long documentId, List<Integer> accountIds, String dateFrom, String dateTo,
      int offset, int limit, Integer status) throws Exception;

  int getReadCount(long binderId, long doneActivityId, List<Integer> accountIds, String status) throws Exception;

  /**
   * Read state is set for one account and one document at a time, whereas getReadStatus reads it
   * for many documents at once.
   */
  void setReadStatus(long binderId, long documentId, int accountId, boolean isRead) throws Exception;

  Map<Long, String> getReadStatus(long binderId, List<Long> documentIds, int accountId) throws Exception;

  /**
   * Results come back as a map keyed by Long document ids. The four-argument overload below has no
   * withHistory parameter.
   */
  Map<Long, Long> moveDocuments(long sourceBinderId, long targetBinderId, List<Long> documentIds, boolean withFile,
      boolean withHistory) throws Exception;

  Map<Long, Long> moveDocuments(long sourceBinderId, long targetBinderId, List<Long> documentIds, boolean withFile)
      throws Exception;

  /**
   * Factories for the option objects taken by loadDocument, loadDocuments and saveDocument.
   */
  LoadDocumentOptions newLoadDocumentOptions();

  ChangeDocumentOptions newChangeDocumentOptions();
}
