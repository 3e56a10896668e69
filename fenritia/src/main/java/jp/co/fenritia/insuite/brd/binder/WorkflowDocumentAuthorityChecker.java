package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * ワークフロー実行時のドキュメントの権限を制御する、
 * WorkflowDocumentAuthorityCheckerの構成要件を定める、インターフェースクラス
 * 
 */
public interface WorkflowDocumentAuthorityChecker {

	/**
	 * ワークフロー実行時のドキュメントに対する権限を制御する
	 * @param binder Binder
	 * @param dataRecord ドキュメント
	 * @param account アカウント
	 * @param authorityChecker ドキュメントの権限
	 * @return DocumentAuthorityChecker
	 * @throws BinderException Binder例外
	 */
	public DocumentAuthorityChecker getDocumentAuthorityChecker(
			Binder binder, DataRecord dataRecord, Account account,
			DocumentAuthorityChecker authorityChecker) throws BinderException;
}
