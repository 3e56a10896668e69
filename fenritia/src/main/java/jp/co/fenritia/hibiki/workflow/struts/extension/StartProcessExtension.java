package jp.co.fenritia.hibiki.workflow.struts.extension;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * プロセスの起動を拡張するためのインターフェース.
 */
public interface StartProcessExtension {
	/**
	 * プロセス起動画面への遷移前に呼ばれる.
	 * 
	 * @param definitionId プロセス定義ID
	 * @param mapping アクションマッピング
	 * @param form アクションフォーム
	 * @param request HTTP リクエスト
	 * @param response HTTP レスポンス
	 * @param errors エラーメッセージ
	 */
	public void beforeStart(
			long definitionId,
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			ActionMessages errors);

	/**
	 * プロセス起動画面への遷移前に呼ばれる(文書添付プロセスの起動時のみ).
	 *
	 * @param definitionId プロセス定義ID
	 * @param mapping アクションマッピング
	 * @param form アクションフォーム
	 * @param request HTTP リクエスト
	 * @param response HTTP レスポンス
	 * @param documents 起動時に添付される文書のID
	 */
	public void beforeStartWithDocument(
			long definitionId,
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			List<String> documents);

	/**
	 * プロセス起動画面に追加するフィールドのテンプレートのパスを取得する.
	 * @return テンプレートのパス
	 */
	public String getExtraStartTemplates();
	/**
	 * プロセス起動画面に追加するフィールドのテンプレートのパスを取得する(文書添付プロセスの起動時).
	 * @return テンプレートのパス
	 */
	public String getExtraStartTemplatesWithDocument();

	/**
	 * プロセス作成の準備を行う.
	 *
	 * @param process プロセス
	 * @param request HTTP リクエスト
	 */
	public void prepareStart(WfStartedProcess process, HttpServletRequest request);

	/**
	 * プロセス作成の準備を行う.
	 *
	 * @param process プロセス
	 * @param account プロセスを起動するユーザ
	 */
	public void prepareStart(WfStartedProcess process, Account account);

	/**
	 * ルート番号でプロセス定義を検索し、プロセス定義が存在するか否かを返す.
	 *
	 * @param routeNum ルート番号
	 * @return 存在する場合に true を返す
	 */
	public boolean hasSanctionRouteByNum(int routeNum) throws Exception;

	/**
	 * プロセスが起動可能かを判定する.
	 *
	 * @param def プロセス定義
	 * @param account ログインユーザ
	 * @param options 起動オプション
	 * @return プロセスが起動可能な場合は true, それ以外の場合は false
	 */
	public boolean canStartProcess(WfProcessDefinition def, Account account, StartProcessOptions options) throws Exception;

	/**
	 * デフォルトのプロセス起動グループ取得.
	 * 
	 * @param type プロセス起動権限区分
	 * @param definitionId プロセス定義ID
	 * @param account アカウント
	 * @return プロセス起動権限グループリスト
	 */
	public AccountList getDefaultStartGroups(int type, long definitionId, Account account);

}
