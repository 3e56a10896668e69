/*
 * Wraps the inherited Struts dispatch so that a failure in a dispatched method reaches the client
 * as a JSON error object instead of an error page. It also adds a check method that answers
 * whether a file-folder entry exists and may be read by the current account. Both check and the
 * error paths write their JSON through forwardJSON, which returns null so no further forward is
 * followed.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.api;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.FileFolderDownloadAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.form.FileFolderDownloadForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Luxorの為のApplication Programing Interfaces.<br>
 * 
 */

/**
 * LuxorFileFolderDownloadAction.
 */
public class LuxorFileFolderDownloadAction extends FileFolderDownloadAction {

	/** ロガー */
	private static final Log log = LogFactory
			.getLog(LuxorFileFolderDownloadAction.class);

	/*
	 * (非 Javadoc)
	 * @see org.apache.struts.actions.DispatchAction#dispatchMethod(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response, String methodName) throws Exception {
		ActionForward forward = null;

		try {
			// The dispatched method, such as check, runs here, and a normal return passes its
			// forward straight through.
			forward = super.dispatchMethod(mapping, actionForm, request,
					response, methodName);

		} catch (ActionErrorException e) {
			// ActionErrorException is handled ahead of the general catch so its message text
			// reaches the client with error_code 10002, while any other exception gets the fixed
			// text "system error" and error_code 10001 and is logged with its stack trace.
			JSONObject result = new JSONObject();
			result.put("error", e.getMessage());
			result.put("error_code", 10002);
			return forwardJSON(result.toString(), response);

		} catch (Exception e) {
			JSONObject result = new JSONObject();
			result.put("error", "system error");
			result.put("error_code", 10001);
			log.error("System error", e);
			return forwardJSON(result.toString(), response);
		}

		return forward;
	}

	/**
	 * 
	 * JSON文字列を文字列としてそのまま返すメソッド.
	 * @param result JSON文字列
	 * @param response レスポンス 
	 * @return 常にnullを返す
	 * @throws IOException 入出力例外.
	 */
	private ActionForward forwardJSON(String result, HttpServletResponse response)
			throws IOException {

		// The content type is set before getWriter is called so the writer uses UTF-8 encoding.
		response.setContentType("application/json; charset=utf-8");
		PrintWriter out = response.getWriter();
		out.write(result);
		out.flush();

		// A null forward tells Struts the response is already complete.
		return null;
	}

	/**
	 * ファイルデータの有無確認.
	 *  ファイルフォルダリンク先文書の存在をチェックします。
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外.
	 * @throws ActionErrorException アクションエラー.
	 */
	public ActionForward check(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception, ActionErrorException {

		FileFolderDownloadForm form = (FileFolderDownloadForm) actionForm;

		Account account = SessionValidator.getRequestAccount();

		long binderId = form.getBinderId();
		// A binder id of 0 means the form carried only a cabinet id; it is mapped to the binder id
		// and stored back on the form so later steps see the resolved value.
		if (binderId == 0) {
			long cabinetId = form.getCabinetId();
			binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
			form.setBinderId(binderId);
		}
		long recordId = form.getRecordId();
		int itemId = form.getItemId();

		// Null here means there is no file entry matching the given member, index, version and at
		// values.
		FileFolderData.FileEntry data = CABHelper.getFileFolderSingleData(binderId, recordId,
				itemId, form.getMemberId(), form.getIdx(), form.getVer(),
				form.getAt());

		if (data == null) {
			// The thrown exception is turned into a JSON error by dispatchMethod rather than
			// propagating to Struts.
			throw new ActionErrorException(
					"smartcab.item.FileFolder.message.fileNotFound", "CAB");
		}

		// The authority check receives the raw "target" request parameter, which is null when the
		// parameter is absent.
		if (!CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId,
				recordId, itemId, true, request.getParameter("target"))) {
			log
					.info(String
							.format(
									"FileFloder data download denied. binderId %d, recordId %d, itemId %d, account %s",
									binderId, recordId, itemId, account));
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		// Success is signalled by an empty JSON object, "{}".
		JSONObject result = new JSONObject();
		return forwardJSON(result.toString(), response);
	}
}
