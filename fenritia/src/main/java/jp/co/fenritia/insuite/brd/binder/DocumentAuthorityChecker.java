package jp.co.fenritia.insuite.brd.binder;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * ドキュメントに対する実行権限フラグ
 * 全ての権限が認めるかどうかのチェッカー、
 * インターフェースクラス
 *
 */
public interface DocumentAuthorityChecker {

	/**
	 * ドキュメントの参照権
	 * @return
	 */
	boolean isViewable();

	/**
	 * ドキュメントの印刷権
	 * @return
	 */
	boolean isPrintable();

	/**
	 * ドキュメントの編集権
	 * @return
	 */
	boolean isEditable();

	/**
	 * ドキュメントの削除権
	 * @return
	 */
	boolean isDeletable();

	/**
	 * ドキュメントの一括操作権限
	 * @return
	 */
	boolean isBulkOperatable();

	/**
	 * ドキュメントがロックされているかどうかの判定
	 * @return
	 */
	boolean isLocked();

	/**
	 * ドキュメントがロックされていないかどうかの判定
	 * @return
	 */
	boolean isUnLocked();

	/**
	 * ドキュメントのロック権限
	 * @return
	 */
	boolean isLockable();

	/**
	 * ドキュメントのロック解除権限
	 * @return
	 */
	boolean isUnLockable();

	/**
	 * ロックされている場合のユーザの取得
	 * @return
	 */
	Account getLockAccount();

	/**
	 * ロックされていない場合、編集権限があるかどうかを判定する。
	 * @return
	 */
	boolean isEditableIfNotLocked();

	/**
	 * ロックされている場合は、ロックされた時刻を返す、
	 * ロックされていない場合、nullを返す。
	 * @return　ロック時刻
	 */
	Date getLockDate();

	/**
	 * ACLの権限をインデックスで取得する
	 * @param index
	 * @return
	 */
	List<Integer> getACL(int index);
}
