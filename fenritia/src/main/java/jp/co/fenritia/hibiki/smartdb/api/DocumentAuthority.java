package jp.co.fenritia.hibiki.smartdb.api;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException;

/**
 * 帳票権限を取得するインターフェース
 * 
 */
public interface DocumentAuthority {
	
	/**
	 * Set an account and a binder before any is-method, or it throws UsageException. Each setter
	 * returns this for chaining.
	 */
	DocumentAuthority setAccountId(int accountId);
	
	DocumentAuthority setAccount(Account account);
	
	/**
	 * Setting by id or key can fail with NotFoundException at once; setting by object declares no
	 * exception.
	 */
	DocumentAuthority setBinderId(long binderId) throws NotFoundException;
	
	DocumentAuthority setBinderKey(String binderKey) throws NotFoundException;
	
	DocumentAuthority setBinder(APIBinder binder);
	
	DocumentAuthority setRecordId(long orgRecordId) throws NotFoundException, UsageException;

	DocumentAuthority setDocument(APIDocument document);
	
	/** 帳票作成権限があれば true を返す。
	 * @return 帳票作成権限があれば true
	 * @throws UsageException 
	 *  accountId、orgBinderId、または binder が指定されていない場合 */
	boolean isCreatable() throws UsageException;

	/** 帳票閲覧権限があれば true を返す。
	 * @return 帳票閲覧権限があれば true 
	 * @throws UsageException 
	 *  accountId、orgBinderId、または binder が指定されていない場合 */
	boolean isViewable() throws UsageException;

	/** 帳票編集権限があれば true を返す。
	 * @return 帳票編集権限があれば true 
	 * @throws UsageException 
	 *  accountId、orgBinderId、または binder が指定されていない場合 */
	boolean isEditable() throws UsageException;
	
	/** 帳票削除権限があれば true を返す。
	 * @return 帳票削除権限があれば true 
	 * @throws UsageException 
	 *  accountId、orgBinderId、または binder が指定されていない場合 */
	boolean isDeletable() throws UsageException;
	
	/** 帳票一括操作権限があれば true を返す。
	 * @return 帳票一括操作権限があれば true 
	 * @throws UsageException 
	 *  accountId、orgBinderId、または binder が指定されていない場合 */
	boolean isBulkOperatable() throws UsageException;
}
