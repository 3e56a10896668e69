package jp.co.fenritia.hibiki.workflow.struts.extension;

import java.sql.Connection;

import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.insuite.common.account.Account;

/**
 * プロセス定義の更新時に呼ばれる拡張ポイント.
 */
public interface WfProcDefManagerExtension {
	/**
	 * プロセス更新時に呼ばれる.
	 *
	 * プロセス定義の追加および更新で利用する.
	 *
	 * @param conn データベースコネクション.
	 * @param facade プロセスファサード
	 * @param account ログインユーザ
	 */
	public void saveProcessExtensionInfo(Connection conn, WfProcessDefinitionFacade facade, Account account) throws Throwable;

	/**
	 * プロセス削除時に呼ばれる.
	 *
	 * プロセス定義の削除処理で利用する.
	 *
	 * @param conn データベースコネクション.
	 * @param proc プロセス
	 * @param account ログインユーザ
	 */
	public void deleteProcessExtensionInfo(Connection conn, WfProcessDefinition proc, Account account) throws Throwable;
}
