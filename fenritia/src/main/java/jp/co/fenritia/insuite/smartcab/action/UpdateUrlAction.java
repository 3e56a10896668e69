/*
 * Struts dispatch action behind the link form item's edit form. "edit", the default, rebuilds the
 * title and URL entries from numbered request parameters and shows the form. "commit" validates
 * the same parameters. On errors it re-shows the form with messages; otherwise it packs the values
 * into a JSONObject request attribute for the "commit" forward. Parameter names are a prefix plus
 * an index from 1 up to the form's link count.
 */
package jp.co.fenritia.insuite.smartcab.action;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.smartcab.form.UpdateUrlForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.LinkData;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Linkフォームアイテム用Action
 */
public class UpdateUrlAction extends HibikiDispatchAction {

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(UpdateUrlAction.class);

	/** リンクタイトルのprefix **/
	private static final String LINK_TITLE_PREFIX = "linkTitle_";

	/** リンクURLのprefix **/
	private static final String LINK_URL_PREFIX = "linkUrl_";

	/**
	 * (non-Javadoc)
	 *
	 * @return デフォルトファンクション文字列
	 */
	public String defaultFunctionName() {
		// Used when the request names no dispatch function.
		return "edit";
	}

	/**
	 * editメソッド
	 * Link編集画面を出力する。
	 *
	 * @param  mapping   Mapping
	 * @param  form      ActionForm
	 * @param  request   HttpServletRequest
	 * @param  response  HttpServletResponse
	 * @return           ActionForward
	 * @throws Exception
	 */
	public ActionForward edit(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		UpdateUrlForm actionForm = (UpdateUrlForm)form;
		setLinkListToRequest(actionForm,request);

		return mapping.findForward("update_form");
	}

	/**
	 * Link編集画面からのパラメータからリンクリストを取得し、リクエストにセットする。
	 *
	 * @param actionForm
	 *            actionForm
	 *
	 * @param request
	 *            request
	 */
	private void setLinkListToRequest(UpdateUrlForm actionForm,
			HttpServletRequest request) {

		// A count of zero or less sets no linkList attribute at all.
		int linkCount = actionForm.getLinkCount();
		if (linkCount > 0) {

			List<LinkData.LinkEntry> list = new ArrayList<LinkData.LinkEntry>(linkCount);

			// Indexes start at 1. With a count of 2 this reads linkTitle_1, linkUrl_1, linkTitle_2
			// and linkUrl_2, each trimmed by wtrim.
			for (int i = 1; i <= linkCount; i++) {
				LinkData.LinkEntry entry = new LinkData.LinkEntry();
				entry.setLinkTitle(StringUtil.wtrim(request
						.getParameter(LINK_TITLE_PREFIX + i)));
				entry.setLinkUrl(StringUtil.wtrim(request
						.getParameter(LINK_URL_PREFIX + i)));
				list.add(entry);
			}

			request.setAttribute("linkList", list);
		}

	}

	/**
	 * commitメソッド.
	 *
	 * @param  mapping   Mapping
	 * @param  form      ActionForm
	 * @param  request   HttpServletRequest
	 * @param  response  HttpServletResponse
	 * @return           ActionForward
	 * @throws Exception
	 */
	public ActionForward commit(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		UpdateUrlForm actionForm = (UpdateUrlForm)form;
		ActionMessages messages = getActionMessages(request);

		//入力チェック
		if (!validateInput(actionForm,request,messages)) {
			// On invalid input the messages and form are kept, and the entered links are rebuilt
			// so the user sees them again.
			saveMessages(request, messages);
			request.setAttribute("actionForm",actionForm);
			setLinkListToRequest(actionForm,request);
			return mapping.findForward("update_form");
		}

		// Keys repeat the parameter names, for example linkTitle_1 and linkUrl_1. Rows left fully
		// blank are still included.
		JSONObject jo = new JSONObject();
		int linkCount = actionForm.getLinkCount();
		if (linkCount > 0) {

			for (int i = 1; i <= linkCount; i++) {
				jo.put(LINK_TITLE_PREFIX + i, StringUtil.wtrim(request
						.getParameter(LINK_TITLE_PREFIX + i)));
				jo.put(LINK_URL_PREFIX + i, StringUtil.wtrim(request
						.getParameter(LINK_URL_PREFIX + i)));
			}
		}

		request.setAttribute("linkJSON",jo);
		return mapping.findForward("commit");

	}

	/**
	 * コミットされたリンク情報のバリデーションチェックを実施する。
	 *
	 * @param  actionForm  actionForm
	 * @param  request     request
	 * @param  messages    messages
	 * @return 入力チェックした結果 true:エラーなし/false:エラーあり
	 * @throws MalformedURLException
	 */
	private boolean validateInput(UpdateUrlForm actionForm, HttpServletRequest request, ActionMessages messages)
		throws MalformedURLException {

		// Every row is checked and all errors are collected, rather than stopping at the first.
		boolean valid = true;

		int linkCount = actionForm.getLinkCount();

		for (int i = 1; i <= linkCount; i++) {
			String title = StringUtil.wtrim(request.getParameter(LINK_TITLE_PREFIX + i));
			// A row with both fields empty passes. A title without a URL fails. A non-empty URL is
			// checked for format, title length and URL length, and each failure adds its own
			// message.
			String url = StringUtil.wtrim(request.getParameter(LINK_URL_PREFIX + i));

			//URLの入力チェック
			if (StringUtils.isEmpty(url)) {
				// タイトルのみ入力されている場合
				if (StringUtils.isNotEmpty(title)) {
					messages.add("updateUrlForm_" + i
							,new HibikiActionMessage("smartcab.error.item.Link.urlMustInput","CAB"));
					valid = false;
				}
			} else {
				// 不正なURLチェック
				if (!CABHelper.isValidURL(url)) {
					// Messages are keyed per row, so the form can show each error next to its row.
					messages.add("updateUrlForm_" + i
							,new HibikiActionMessage("smartcab.error.item.Link.invalidUrl","CAB"));
					valid = false;
				}

				// 最大長チェック
				if (StringUtils.isNotEmpty(title) && title.length() > 150) {
					// The title length is checked only when a URL is present and uses the
					// updateTitleForm_ key. A 151-character title fails, while 150 passes.
					messages.add("updateTitleForm_" + i
							, new HibikiActionMessage("smartcab.item.Link.title.message.overLength","CAB",new Object[] { Integer.valueOf(150)}));
					valid = false;
				}

				// The limit is 1000 characters. A valid 1001-character URL gets only this message.
				if (url.length() > 1000) {
					messages.add("updateUrlForm_" + i
							, new HibikiActionMessage("smartcab.item.Link.url.message.overLength","CAB",new Object[] { Integer.valueOf(1000)}));
					valid = false;
				}

			}
		}

		return valid;
	}

}
