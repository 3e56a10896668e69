/*
 * Declares the binder operations offered to callers, with many binder-addressed methods overloaded
 * for a numeric id and a string key. Search conditions come from createBinderSearchCondition, are
 * narrowed through BinderSearchCondition's chainable with-methods, may be merged by orCondition,
 * and are then passed to getSearchResult or getSearchResultCount. Locks come in two separate
 * scopes, the binder definition and the binder's documents, each with query, get, lock and unlock
 * methods. The interface also covers export and import of definition files, cabinet operations
 * addressed only by id, and listing of children and descendants.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.AuthorityException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.LockException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;

/**
 * バインダを操作するインターフェース
 *
 */
public interface BinderManager {

	/**
	 * Starting point for searches: the returned condition is refined with its with-methods before
	 * being passed to getSearchResult or getSearchResultCount.
	 */
	BinderSearchCondition createBinderSearchCondition() throws Exception;

	APIBinder loadBinder(long binderId) throws Exception;
	
	APIBinder loadBinder(String binderKey) throws Exception;

	APIBinder newBinder() throws Exception;
	
	APIBinder copyBinder(APIBinder target) throws Exception;

	void saveBinder(APIBinder binder) throws Exception;

	void deleteBinder(long binderId) throws Exception;
	
	void deleteBinder(String binderKey) throws Exception;

	void purgeBinder(long binderId) throws Exception;

	/**
	 * Only the key form of purge is deprecated; purgeBinder(long) is not, so a caller holding a
	 * key can resolve it with findBinderIdByKey and purge by id.
	 */
	@Deprecated
	void purgeBinder(String binderKey) throws Exception;

	BinderSearchCondition orCondition(BinderSearchCondition... searchConditions) throws Exception;

	/**
	 * start is a primitive int while count is a boxed Integer, so count alone may be passed as
	 * null; what null or the range mean is decided by the implementation.
	 */
	List<APIBinder> getSearchResult(BinderSearchCondition searchCondition, int start, Integer count) throws Exception;
	
	/**
	 * Declares no checked exceptions and returns nothing, so any reordering has to be applied to
	 * the list passed in; BinderSortKey picks the field, together with HbkCriteria.SortType.
	 */
	void sortBinderList(List<APIBinder> binderList, BinderSortKey sortKey, HbkCriteria.SortType sortType);

	int getSearchResultCount(BinderSearchCondition searchCondition) throws Exception;

	/**
	 * The is...Locked and get...Lock queries declare no checked exceptions, unlike the lock and
	 * unlock methods.
	 */
	boolean isBinderDefinitionLocked(long binderId);
	
	boolean isBinderDefinitionLocked(String binderKey);

	boolean isBinderDocumentsLocked(long binderId);
	
	boolean isBinderDocumentsLocked(String binderKey);

	SmartLock getBinderDefinitionLock(long binderId);
	
	SmartLock getBinderDefinitionLock(String binderKey);

	SmartLock getBinderDocumentsLock(long binderId);
	
	SmartLock getBinderDocumentsLock(String binderKey);

	/**
	 * Acquiring declares LockException besides NotFoundException and AuthorityException, and
	 * returns the SmartLock obtained.
	 */
	SmartLock lockBinderDefinition(long binderId) throws NotFoundException, AuthorityException, LockException;
	
	SmartLock lockBinderDefinition(String binderKey) throws NotFoundException, AuthorityException, LockException;

	SmartLock lockBinderDocuments(long binderId) throws NotFoundException, AuthorityException, LockException;
	
	SmartLock lockBinderDocuments(String binderKey) throws NotFoundException, AuthorityException, LockException;

	/**
	 * Release returns a boolean and, unlike acquiring, declares no LockException.
	 */
	boolean unlockBinderDefinition(long binderId) throws NotFoundException, AuthorityException;
	
	boolean unlockBinderDefinition(String binderKey) throws NotFoundException, AuthorityException;

	boolean unlockBinderDocuments(long binderId) throws NotFoundException, AuthorityException;
	
	boolean unlockBinderDocuments(String binderKey) throws NotFoundException, AuthorityException;
	
	/** バインダキーからバインダのＩＤを取得する
	 * @param binderKey バインダキー
	 * @return バインダのＩＤ
	 * @throws Exception 
	 */
	long findBinderIdByKey(String binderKey) throws Exception;

	/**
	 * バインダに紐付いているレコード用のキー、項目マップを取得する
	 * 
	 * @param binderId
	 * @return 項目Keyと項目定義を紐付けたマップ
	 * @throws Exception
	 */
	Map<String, APIItemDefn> loadKeyItemMap(long binderId) throws Exception;
	
	/** 全てのバインダのバインダキーを取得します。
	 * @return 全てのバインダのバインダキー
	 * @throws Exception  */
	@SuppressWarnings("unused")
	List<String> getAllBinderKeys() throws Exception;
	
	/** バインダ権限を取得します。
	 * @return バインダ権限 */
	BinderAuthority getBinderAuthority();
	
	/** 指定されたバインダの階層の深さを取得します。
	 * @param binderId 対象のバインダのID
	 * @return バインダの階層の深さ
	 * @throws Exception  */
	@SuppressWarnings("unused")
	int getBinderHierarchyDepth(long binderId) throws Exception;
	
	/** バインダに含まれる定義ファイルをエクスポートします。
	 * @param binderId      エクスポート元のバインダID。
	 * @param definitions   エクスポート対象の定義種別
	 * @return 定義ファイルのエクスポート先となるファイルオブジェクト（.zip）*/
	File exportDefinitions
		(long binderId, BinderDefinitions... definitions) throws NotFoundException;
	
	/** バインダに含まれる定義ファイルをエクスポートします。
	 * @param binderKey      エクスポート元のバインダキー。
	 * @param definitions   エクスポート対象の定義種別
	 * @return 定義ファイルのエクスポート先となるファイルオブジェクト（.zip）*/
	File exportDefinitions
		(String binderKey, BinderDefinitions... definitions) throws NotFoundException;
	
	/** エクスポートされた定義ファイルをバインダへインポートします。
	 * @param binderId  インポート先のバインダID。
	 * @param file      インポートする定義が含まれるファイル（.zip）*/
	void importDefinitions(long binderId, File file)
		throws NotFoundException, FileNotFoundException;
	
	/** エクスポートされた定義ファイルをバインダへインポートします。
	 * @param binderKey  インポート先のバインダキー。
	 * @param file      インポートする定義が含まれるファイル（.zip）*/
	void importDefinitions(String binderKey, File file)
		throws NotFoundException, FileNotFoundException;
	
	
	/**
	 * Field choices for sortBinderList; as a member of an interface this enum is implicitly public
	 * and static.
	 */
	enum BinderSortKey
	{
		/** 管理者 */
		ADMIN,
		/** 名前 */
		NAME,
		/** オーナー */
		OWNER,
		/** 親 */
		PARENT,
		/** パブリック */
		PUBLIC,
		/** 最終更新日時 */
		LAST_UPD_DATE,
	}
	
	/**
	 * Definition kinds passed as varargs to exportDefinitions to choose what goes into the
	 * exported zip.
	 */
	public enum BinderDefinitions{
		FORM,
		VIEW,
		HISTORY,
		FILTER,
		NOTIFY,
		ITEM_STYLE,
		ITEM_CONTROL,
		LINKAGE,
		LEDGER_SHEET,
		DOCUMENT_CONTROL,
		JOB,
	}
	
	/**
	 * Cabinet methods exist only in id form, with no string-key overloads.
	 */
	APICabinet newCabinet() throws Exception;
	
	APICabinet loadCabinet(long cabinetId) throws Exception;
	
	void deleteCabinet(long cabinetId) throws Exception;
	
	void purgeCabinet(long cabinetId) throws Exception;

	void saveCabinet(APICabinet cabinet) throws Exception;
	
	List<APIMatryoshka> getChildren(long parentId) throws Exception;
	
	List<APIMatryoshka> getDescendants(long parentId) throws Exception;
	
}
