/*
 * Database event handler that carries a transaction id. It forwards each event, paired with that
 * id in a SessionHandlerBean, to form items implementing the nested listener interface, and
 * ignores all other items. Static helpers issue a new id, read the id from a request parameter or
 * attribute, and delete session temporary files whose names contain the id.
 */
package jp.co.fenritia.insuite.smartcab.action;

import java.io.File;
import java.io.IOException;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * トランザクションIDを保持するデータベースイベントハンドラ.
 * SetToSessionHandlerListener2を実装したスマートフォーム項目へイベントを通知する.
 */
public class SetToSessionHandler implements DatabaseEventHandler  {

	/**
	 * {@inheritDoc}
	 */
	public void fireEvent(String eventId, FormItem item, FormItemData data)
	throws Exception
	{
		// リスナであるかチェック
		if (item instanceof SetToSessionHandlerListener2) {

			// The transaction id is null when the handler was built with the no-argument
			// constructor.
			SessionHandlerBean info
				= new SessionHandlerBean(eventId, transactionId);

			((SetToSessionHandlerListener2)item).catchDatabaseEvent(info, data);
		}
	}

	/**
	 * SetToSessionHandlerListener2 インターフェイス.
	 * SetToSessionHandlerからイベントを受け取るスマートフォーム項目が実装する.
	 */
	public interface SetToSessionHandlerListener2 {
		/**
		 * データベースイベントを受け取る.
		 *
		 * @param  bean    セッション処理用のビーン
		 * @param  formItemData  フォームアイテムのデータ
		 * @throws SmartFormException
		 */
		void catchDatabaseEvent(SessionHandlerBean bean, FormItemData formItemData)
		throws SmartFormException;
	}

	/**
	 * トランザクションID
	 */
	private String transactionId = null;

	/**
	 * コンストラクタ.
	 *
	 * @param  transactionId トランザクションID
	 * @throws IllegalArgumentException
	 */
	public SetToSessionHandler(String transactionId)
	throws IllegalArgumentException
	{
		// Only null is rejected, so an empty string is accepted.
		if (transactionId == null) {
			throw new IllegalArgumentException("failed SetToSessionHandler: transactionId is null");
		}
		this.transactionId = transactionId;
	}

	/**
	 * コンストラクタ.
	 * トランザクションIDは設定されない.
	 */
	public SetToSessionHandler()
	throws IllegalArgumentException
	{
	}

	/**
	 * トランザクションIDを発行する.
	 *
	 * @return トランザクションID
	 * @throws Exception
	 */
	public static String issueTransactionId()
	throws Exception
	{
		// A 10-character random string from StringUtil.
		String transactionId =  StringUtil.getRandomString(10);
		return transactionId;
	}

	/**
	 * トランザクションID取得.
	 *
	 * @return トランザクションID
	 */
	public String getTransactionId() {
		return this.transactionId;
	}

	/**
	 * パラメータからトランザクションID取得.
	 *
	 * @param  param パラメータ
	 * @return       トランザクションID
	 */
	public static String getParamTransactionId(HttpFormParameters param) {
		// Without a servlet request neither source can be read, so the result is null.
		if (param.getHttpServletRequest() == null) {
			return null;
		}
		String transactionId = param.getParameter("transactionId");
		// An empty parameter falls back to the request attribute, which may itself be absent,
		// giving null.
		if (StringUtils.isEmpty(transactionId)) {
			// パラメータに無い場合はリクエスト属性から取得する
			transactionId = (String)param.getHttpServletRequest().getAttribute("transactionId");
		}
		return transactionId;
	}

	/**
	 * 一時ファイルの掃除を行う.
	 * ファイル名に引数のトランザクションIDを含む一時ファイルを削除する.
	 *
	 * @param  transactionId トランザクションID
	 * @throws IOException
	 */
	public static void clearTemporaryFiles(String transactionId)
	throws IOException
	{
		Session session = SessionValidator.getRequestSession();
		// An empty id must stop here, since indexOf of an empty string is 0 and every file would
		// match and be deleted.
		if (StringUtils.isEmpty(transactionId) || (session == null)) {
			return;
		}

		File tmpdir = new File(session.getTemporaryDirname());
		// listFiles returns null when the directory is missing or not a directory.
		File[] files = tmpdir.listFiles();
		if (files == null) {
			return;
		}

		// トランザクションIDを含む一時ファイルを削除する
		for (int i = 0; i < files.length; i++) {
			if(files[i].isFile()) {
				String cfnFilename = files[i].getName();
				if (cfnFilename.indexOf(transactionId) != -1) {
					File rmvFile = new File(tmpdir.getAbsolutePath() + "/" + cfnFilename);
					// The delete result is not checked, so a file that cannot be removed is
					// silently left in place.
					rmvFile.delete();
				}
			}
		}
	}
}
