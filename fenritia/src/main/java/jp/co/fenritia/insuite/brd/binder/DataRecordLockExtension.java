package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * ドキュメントのロック・ロック解除制御 のカスタマイズ拡張インターフェース。
 */
public interface DataRecordLockExtension {

	/**
	 * ユーザが現在ドキュメントに対しロック解除ができるかを判定する。
	 *
	 * @param binder Binder
	 * @param dataRecord ドキュメント
	 * @return ロック解除ができる時は真
	 */
	boolean canUnlock(Account account, Binder binder, DataRecord dataRecord);

	/**
	 * ユーザが現在ドキュメントに対しロックができるかを判定する。
	 *
	 * @param binder Binder
	 * @param dataRecord ドキュメント
	 * @return ロックができる時は真
	 */
	boolean canLock(Account account, Binder binder, DataRecord dataRecord);

	/**
	 * ドキュメントLock処理、前処理。
	 * ここで例外が発生したらもうLock処理はされない。
	 * 
	 * @throws ActionErrorException 何か問題があった場合
	 */
	void beforeLock(Account account, Binder binder, DataRecord dataRecord) throws ActionErrorException;

	/**
	 * ドキュメントUnlock処理、後処理。
	 * この処理が行われたときはもうすでにドキュメントのLockを解除済みである。
	 */
	void afterUnlock(Account account, Binder binder, DataRecord dataRecord);
}
