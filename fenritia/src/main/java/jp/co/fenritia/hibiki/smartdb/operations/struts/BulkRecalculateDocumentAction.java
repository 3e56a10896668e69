/*
 * Runs a bulk recalculation of auto-calculated form items over selected documents in a binder, as
 * a dispatch action split across four request handlers. recalculate lists the items that may be
 * recalculated. bulkRecalculate validates the chosen items, checks authority and the binder lock,
 * starts the shared LumpUpdateService and writes an audit record. bulkRecalculateStatus reports
 * progress as XML for polling, and bulkRecalculateResult reports the errors. Status and errors are
 * looked up on the static service by binder and the request session, so the polling and result
 * calls depend on the session that started the run.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.LumpUpdateService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AutoCalculateItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 文書一括操作の文書再計算処理です。
 *
 */
public class BulkRecalculateDocumentAction extends BinderBulkOperationAction {

	private static final String BINDER_RECALCULATE_LABLE = "bulkOperationButton.Binder_recalculate.label";

	private static final String RECORD_SIZE = "recordSize";

	private static final String ERROR = "error";

	/**
	 * A single instance shared by every request and thread; each run is identified through the
	 * binder and session passed to it.
	 */
	private static LumpUpdateService lumpUpdateService = new LumpUpdateService("lumpUpdate");

	@Override
	protected String defaultFunctionName() {
		return "recalculate";
	}

	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String method) throws Exception {

		// When the superclass answers with a "noSession" forward for bulkRecalculate, that forward
		// is replaced by an exception, so this asynchronous call fails as an error instead of
		// being sent to a session page.
		ActionForward forward = super.dispatchMethod(mapping, form, request, response, method);

		// セッションエラーの場合
		if (forward != null
				&& "noSession".equalsIgnoreCase(forward.getName())
				&& "bulkRecalculate".equalsIgnoreCase(method)) {
			throw new ActionErrorException("error.logout.invalidSession", "HBK");
		}
		return forward;
	}

	/**
	 * 文書再計算画面を表示します。
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public ActionForward recalculate(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
		) throws Exception {

		BulkEditForm actionForm = (BulkEditForm)form;
		Account account = SessionValidator.getAccount(request);
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet.getForm();
		int viewId = actionForm.getViewId();

		BulkOperationUtil.checkBulkOperationAuthority(binder, viewId);

		FormItem titleItem = BinderService.singleton.getTitleItem(binder);
		// Any title item whose id is not 9002 counts as a custom title here; with no title item,
		// isCustomTitle is false.
		boolean isCustomTitle = titleItem != null && titleItem.getId() != 9002;
		boolean hasTitle = isSetedTitle(smartForm);

		// Keeps an item only when it is an AutoCalculateItem whose mode is not 2, has auto
		// calculation enabled and forbids manual edits. Item 9002 is also dropped when no title is
		// set or a custom title is configured. For example, an auto-calculated item that allows
		// editing is excluded.
		List<FormItem> items = smartForm.getItemList().stream().filter(input -> {
			Boolean isCanRecalculateItem = true;
			if (input instanceof AutoCalculateItem) {
				if (!(input.getMode() == 2)) {
					// 自動計算を使用する場合
					if (((AbstractFormItem) input).isUseAutoCalculate()) {
						// 手入力を許可しない場合
						if (!((AbstractFormItem) input).isAllowEdit()) {
							// タイトル項目が未設定の場合
							if((9002 == input.getId()) && (!hasTitle || isCustomTitle)) {
								isCanRecalculateItem = false;
							}
						} else {
							isCanRecalculateItem = false;
						}
					} else {
						isCanRecalculateItem = false;
					}
				} else {
					isCanRecalculateItem = false;
				}
			} else {
				isCanRecalculateItem = false;
			}
			return isCanRecalculateItem;
		}).collect(Collectors.toList());

		// The view builds the selectable items from this list, and the submitted ids are checked
		// again in bulkRecalculate.
		request.setAttribute("items", items);
		return mapping.findForward("recalculate");
	}

	/**
	 * 一括文書再計算処理を実行します。
	 */
	public ActionForward bulkRecalculate(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
		) throws Exception {

		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getRequestAccount();

		BulkEditForm actionForm = (BulkEditForm)form;
		ActionMessages actionMessages = new ActionMessages();

		Binder binder = loadBinder(actionForm.getBinderId(), account, request);

		if(binder == null) {
			return mapping.findForward(ERROR);
		}
		SmartForm smartForm = binder.getSmartCabinet().getForm();
		int viewId = actionForm.getViewId();

		// Parsed before the JSON, so a malformed "selected" value fails with a
		// NumberFormatException before any item is checked.
		List<Long> recordIds = loadDisplayRecords(actionForm);

		String json = request.getParameter("json");
		Set<FormItem> items = new HashSet<>();
		// Expects a JSON array of item ids. Any id missing from the form's item map aborts the
		// whole request, and the HashSet collapses duplicates, so [12,12] yields one item.
		JSONArray jsonArray = JSONArray.fromString(json);
		Map<Integer, FormItem> itemMap = smartForm.getItemMap();
		for (int i = 0; i < jsonArray.length(); i++ ) {
			if(!itemMap.containsKey(jsonArray.getInt(i))) {
				throw new ActionErrorException("bulkRecalculate.doRecalculate.message.noSuchItem", "BRD");
			}
			items.add(smartForm.findItem(jsonArray.getString(i)));
		}

		// Runs only after the item list has parsed and validated, so bad input is rejected before
		// the authority check.
		BulkOperationUtil.checkBulkOperationAuthority(binder, viewId);

		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl)binder.getAuthorityChecker(account);

		// While a lock is present, nothing is updated; the lock details go on the request for the
		// confirmError page.
		PickupBinder binderLock = bac.getBinderLock();
		if (binderLock != null) {
			BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
			return mapping.findForward("confirmError");
		}

		// 再計算対象項目が存在しない場合
		if (items.isEmpty()) {
			return mapping.findForward(ERROR);
		}

		AuditBean auditBean = new AuditBean();
		try {
			// Set before the update so the carrier reaches whichever forward follows, including
			// the error forward.
			request.setAttribute("carrier", actionForm.getCarrier());
			lumpUpdateService.update(binder, items, session, account, recordIds);
			auditBean.setResult(AuditBean.OperationResult.OK);

		} catch (ActionErrorException e) {
			auditBean.setResult(AuditBean.OperationResult.NG);
			auditBean.setException(e);
			ActionErrorException error = e;
			actionMessages.add(ERROR, new ActionMessage(error.getKey(), error.getBundle()));
			saveMessages(request, actionMessages);
			return mapping.findForward(ERROR);
		} catch (Exception e) {
			auditBean.setResult(AuditBean.OperationResult.NG);
			auditBean.setException(e);
			log.error(e.getMessage(), e);
			return mapping.findForward(ERROR);
		} finally {
			// Runs for success and for both failure paths, so each attempt that reaches the update
			// writes exactly one audit entry. The earlier returns for a missing binder, a lock or
			// empty items write none.
			auditBean.setWhen(new Date());
			auditBean.setWhere(request.getRemoteAddr());
			auditBean.setWho(account);
			auditBean.setModule("BRD");
			auditBean.setOperation("bulkDocRecalculate");
			auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
			// Uses List.toString, so ids 101 and 205 are recorded as "[101, 205]".
			String targetIds = recordIds.toString();
			auditBean.setTarget(targetIds);
			auditBean.setView(String.valueOf(viewId));
			AuditUtil.logWithoutReq(auditBean);
		}
		return mapping.findForward("bulkRecalculateStatus");
	}

	/**
	 * 現在の一括文書再計算処理の状況を返します。
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return null
	 */
	public ActionForward bulkRecalculateStatus(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
		) throws Exception {

		BulkEditForm actionForm = (BulkEditForm)form;

		// 現在行っている一括文書再計算処理の状況を取得
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getRequestAccount();
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);

		// ステータス取得
		int[] status = lumpUpdateService.status(binder, session);

		// 現在行っている一括文書再計算処理が無い場合は、成功とする
		if( status != null ){

			int remaining = 0;
			// Skips the estimate when nothing has been counted yet, which also avoids a division
			// by zero. The long cast keeps the product from overflowing int. Example: status
			// {4000, 2, 10} gives (10*4000/2 - 4000)/1000 = 16.
			if (0 < status[1]) {
				remaining = (int)((long) status[2] * status[0] / status[1] - status[0]) / 1000;
			}

			// わずかな時間で処理が終了した場合は、負の値にならない様にする
			if(remaining < 0){
				remaining = 1;
			}

			// The method returns null because sendResponseXml has already written the response
			// body.
			return sendResponseXml(request, response, remaining,status[1],status[2]);
		}

		return sendResponseXml(request, response, 0, 1L, 1L);
	}

	/**
	 * 一括文書再計算処理結果を取得します。
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return null
	 */
	public ActionForward bulkRecalculateResult(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
		) throws Exception {

		BulkEditForm actionForm = (BulkEditForm)form;
		HibikiMessageTool tool = new HibikiMessageTool();

		// 現在行っている一括文書再計算処理の結果を取得
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getRequestAccount();
		Binder binder =  loadBinder(actionForm.getBinderId(), account, request);
		List<LumpUpdateService.LumpUpdateError> ngList = lumpUpdateService.getErrors(binder, session);
		// Subtracts the error count from the client-supplied total: recordSize 50 with 3 errors
		// gives 47. A missing or non-numeric recordSize makes parseInt throw.
		int okcounts = Integer.parseInt(request.getParameter(RECORD_SIZE)) - ngList.size();

		request.setAttribute("isBulkRecalculate", true);
		request.setAttribute("operationLabel", tool.get(BINDER_RECALCULATE_LABLE, "BRD_Operations"));
		request.setAttribute("NGList", ngList);
		// Passed back unchanged as the original request string, not as the parsed number.
		request.setAttribute(RECORD_SIZE, request.getParameter(RECORD_SIZE));
		request.setAttribute("noBulkFire",true);
		request.setAttribute("isBackground", false);
		request.setAttribute("OKCounts", okcounts);
		request.setAttribute("carrier", actionForm.getCarrier());

		return mapping.findForward("bulkRecalculateResult");
	}

	/**
	 * 画面に表示されている文書フォルダのレコードID一覧を取得します。
	 * @param actionForm 画面フォーム
	 * @return 画面に表示されている文書フォルダのレコードID一覧
	 */
	private List<Long> loadDisplayRecords(BulkEditForm actionForm) {
		// The value is comma-separated, and only entries at odd positions are parsed as record
		// ids: "a,101,b,205" gives [101, 205]. A null or empty value gives an empty list, and a
		// non-numeric odd entry throws NumberFormatException.
		String strSelected = actionForm.getSelected();
		List<Long> idList = new ArrayList<>();
		if(!StringUtils.isEmpty(strSelected)) {
			String[] selected = strSelected.split(",");
			for(int i = 1; i < selected.length; i += 2){
				idList.add(Long.parseLong(selected[i]));
			}
		}
		return idList;
	}

	/**
	 * 文書フォルダタイトルが設定されていたらtrue
	 */
	private boolean isSetedTitle(SmartForm form) {
		String strTitleItemId = null;
		boolean bRet = false;

		// A title counts as set only when the meta block has a "titleItem" property other than
		// "0". A missing meta block or property counts as unset.
		MetaBlock metaBlock = BinderService.singleton.getMetaBlock(form);
		if (metaBlock != null) {
			strTitleItemId = metaBlock.getProperty("titleItem");
			if (strTitleItemId != null && !"0".equals(strTitleItemId)){
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * ステータス結果をXMLで出力します。
	 * @param request HTTPリクエスト
	 * @param response HTTPレスポンス
	 * @param remaining 残り時間
	 * @param count 処理済み件数
	 * @param numRecords 総レコード件数
	 */
	private ActionForward sendResponseXml(HttpServletRequest request, HttpServletResponse response,
	                                      int remaining, long count, long numRecords)
	                                      throws ParserConfigurationException, IOException {
		// The start time is read only when trace logging is on, so the cost is paid only then.
		long beginTime = 0L;
		if (log.isTraceEnabled()){
			beginTime = System.currentTimeMillis();
		}

		// try-with-resources closes the buffered stream, which flushes it and closes the response
		// stream. Any failure while building or writing is logged and not rethrown.
		try (BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream())) {

			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document dom = domBuilder.newDocument();

			Element root = dom.createElement("response");
			dom.appendChild(root);

			Element status = dom.createElement("status");
			status.setAttribute("remaining", String.valueOf(remaining));
			status.setAttribute("count", String.valueOf(count));
			status.setAttribute("num-records", String.valueOf(numRecords));
			root.appendChild(status);

			// Headers are set before marshalling writes any bytes. no-store stops caches from
			// serving an older progress reply to a later poll.
			response.setContentType("text/xml");
			response.setHeader("Cache-Control", "no-store");

			XmlTools.marshalize(xmlstream, dom);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		if (log.isTraceEnabled()){
			log.trace("#sendResponseXml() took " + Long.toString(System.currentTimeMillis() - beginTime) + "[ms]");
		}

		// A null forward tells Struts the response is complete and no page should be rendered.
		return null;
	}
}
