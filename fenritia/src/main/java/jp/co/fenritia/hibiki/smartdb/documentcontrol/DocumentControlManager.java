package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;

/**
 * ドキュメントアクションのフック管理(DocumentControlManagerImpl実装)
 */
public interface DocumentControlManager {

	/**
	 * 簡易フックポイント実装を取得します。
	 */
	DocumentActionHookPoints getSimpleDocumentActionHookPoints(SmartdbAPI api, Binder binder);

	/**
	 * コピーされたバインダにドキュメントコントロールの情報をコピーします。
	 * @param copiedBinder コピーされたバインダ
	 * @param templateBinder コピー元のバインダ
	 * @param updAccount 更新者
	 * @throws Exception
	 */
	void copyDocumentControlInfo(Binder.CopiedBinder copiedBinder, Binder templateBinder, Account updAccount) throws Exception;

	/**
	 * ドキュメントアクションのフック定義テーブルを返します。
	 * @param binder 指定バインダ
	 * @throws Exception フック定義の取得に失敗
	 */
	List<?> getSimpleDocumentActionHookPointDefinitions(Binder binder) throws Exception;

	/**
	 * 指定フック有効か判定します。
	 * @param binder 判定対象バインダ
	 * @param hookMethod フック定義
	 * @return フックが有効なときtrue
	 */
	boolean isSimpleHookPointEnabled(Binder binder, String hookMethod);
}
