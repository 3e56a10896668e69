/*
 * Lets a user edit a binder's list of item styles, meaning format rules tied to form items and
 * filters, and keeps the edits in the HTTP session until they are saved to the database. The list
 * and save methods show the list. Save can also switch styles on or off, delete one, move one, or
 * write the whole map through ItemStyleDAO. The update and insert methods fill in the edit screen.
 * The doUpdate and doInsert methods copy the submitted form into the session map and then show the
 * list. Session attributes are keyed per binder id, and the style map and its highest id are
 * always stored together.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditItemStyleAction extends _BRDDispatchAction {

	/** リクエストスコープにおける部品マップ用キー */
	private static final String REQ_ITEM_MAP = "itemMap";

	/**
	 * Request key for the map of filters this account may use, keyed by filter id.
	 */
	private static final String REQ_FILTER_MAP = "filterMap";

	/** リクエストスコープにおける部品ID リスト用キー */
	private static final String REQ_ITEM_ID_LIST = "itemIdList";

	/** リクエストスコープにおける利用可能フィルタ リスト用キー */
	private static final String REQ_AVAILABLE_FILTERS = "availableFilters";

	/** リクエストスコープにおける書式設定 リスト用キー */
	private static final String REQ_ITEMSTYLEDATA_LIST = "itemStyleDataList";

	// セッションスコープにおける書式設定マップ用キー
	private static final String SESSION_ITEMSTYLEDATA_MAP = "itemStyleDataMap_";

	/**
	 * Session key prefix for the highest style id handed out so far. The binder id is appended,
	 * and doUpdate reads it when it creates a new id.
	 */
	private static final String SESSION_ITEMSTYLETDATA_MAX_ID = "itemStyleDataMaxId_";

	/**
	 * Shows the style list. It loads the map from the database when the form says this is the
	 * first visit, and from the session otherwise. It then puts the sorted live styles, the form
	 * items and the usable filters into the request.
	 */
	public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Account account = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();

		EditItemStyleForm actionForm = (EditItemStyleForm) _actionForm;
		// バインダ取得
		Binder binder = actionForm.getBinder();
		SmartCabinet cabinet = binder.getSmartCabinet();

		// SmartForm を取得
		SmartForm form = cabinet.getForm();
		// A cabinet with no form cannot have item styles, so the error page is shown with a
		// localized message.
		if (form == null) {
			request.setAttribute("errorMessage",
					new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm",
							"BRD"));
			return mapping.findForward("error-page");
		}

		// The boolean result is ignored here, so the list is shown whether or not the lock check
		// passes.
		BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

		// 書式設定マップを取得
		Map<Integer, ItemStyleData> itemStyleDataMap = getItemStyleDataMap(session, actionForm.isFirst(), binder);
		// itemStyleDataList to request
		setItemStyleDataListToRequest(itemStyleDataMap, request);
		// SmartForm から部品一覧マップを生成（キー＝部品ID、値＝部品）
		Map<String, FormItem> itemMap = ItemStyleUtil.convertTypeItemMap(cabinet.getForm().getItemMap());

		ItemStyleUtil.addCommonInfoItems(itemMap, cabinet.getForm());

		// 部品マップをリクエストスコープに保存
		request.setAttribute(REQ_ITEM_MAP, itemMap);

		// 利用可能なフィルタマップをリクエストスコープに保存
		request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(cabinet, account));

		return mapping.findForward("list");
	}

	/**
	 * Applies one list-screen action chosen by ctx, then shows the list again as list does.
	 */
	public ActionForward save(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Account account = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();

		EditItemStyleForm actionForm = (EditItemStyleForm) _actionForm;

		// バインダ取得
		Binder binder = actionForm.getBinder();

		SmartCabinet cabinet = binder.getSmartCabinet();

		SmartForm form = cabinet.getForm();
		if (form == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}
		// When the definition-lock check fails, err is set and no change below is applied, but the
		// list is still shown.
		boolean err = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

		// 書式設定マップを取得
		Map<Integer, ItemStyleData> itemStyleDataMap = getItemStyleDataMap(session, actionForm.isFirst(), binder);

		// Changes are applied only for POST requests.
		if (!err && "POST".equals(request.getMethod())) {
			// On the first visit the checkboxes have not been shown yet, so availability is left
			// alone. After that, each style's id must appear in availableStyles to stay on. Edited
			// is set only when the state changes. For example, style 10001 that was on and is
			// missing from the array becomes off and edited.
			if (!actionForm.isFirst()) {
				for (Map.Entry<Integer, ItemStyleData> style : itemStyleDataMap.entrySet()) {
					if (ArrayUtils.contains(actionForm.getAvailableStyles(), String.valueOf(style.getKey()))) {
						// 有効⇒有効の場合、変更なし
						if (!style.getValue().isAvailable()) {
							// 有効に変更する時、変更ある
							style.getValue().setEdited(true);
						}
						style.getValue().setAvailable(true);
					} else {
						// 無効⇒無効の場合、変更なし
						if (style.getValue().isAvailable()) {
							// 無効に変更する時、変更ある
							style.getValue().setEdited(true);
						}
						// 有効 => 無効の場合
						style.getValue().setAvailable(false);
					}
				}
			}
			// The ctx value selects del, one of the four moves, or save. Any other value applies
			// only the availability update above.
			String ctx = actionForm.getCtx();
			int dataId = actionForm.getFormatDataId();
			// delete
			if ("del".equals(ctx)) {

				ItemStyleData target = itemStyleDataMap.get(dataId);
				if (target == null) {
					throw new ActionErrorException("ItemStyle.noFormatData.message", "BRD_ItemStyle");
				}
				// 変更ある
				target.setEdited(true);
				// The target is marked edited before it is deleted, so an entry that is only
				// flagged as deleted still counts as changed.
				deleteItemStyle(target, binder.getId(), itemStyleDataMap, session);

			}
			// 並び替え
			if ("up".equals(ctx) || "down".equals(ctx) || "top".equals(ctx) || "bottom".equals(ctx)) {

				changePosition(itemStyleDataMap, ctx, dataId);

				// Moves change the entries in place. Storing the same map again keeps the session
				// attribute in step.
				session.setAttribute(SESSION_ITEMSTYLEDATA_MAP + binder.getId(), itemStyleDataMap);
			}
			if ("save".equals(ctx)) {
				// Writes the whole map to the database, clears the edit flag and sets dataSaved so
				// the page can report the save.
				ItemStyleDAO.saveItemStyleDataMap(itemStyleDataMap, cabinet, account);
				actionForm.setEditFlag(false);
				request.setAttribute("dataSaved", true);

				session.setAttribute(SESSION_ITEMSTYLEDATA_MAP + binder.getId(), itemStyleDataMap);
			}
		}
		// The list is built after the action, so the response shows the new order and flags.
		setItemStyleDataListToRequest(itemStyleDataMap, request);
		// SmartForm から部品一覧マップを生成（キー＝部品ID、値＝部品）
		Map<String, FormItem> itemMap = ItemStyleUtil.convertTypeItemMap(cabinet.getForm().getItemMap());

		ItemStyleUtil.addCommonInfoItems(itemMap, cabinet.getForm());

		// 部品マップをリクエストスコープに保存
		request.setAttribute(REQ_ITEM_MAP, itemMap);

		// 利用可能なフィルタマップをリクエストスコープに保存
		request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(cabinet, account));

		return mapping.findForward("list");
	}

	/**
	 * バインダの存在と設定変更権限をチェックする
	 */
	@Override
	protected ActionForward checkAuthority(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String method) throws Exception {
		// Throws ActionErrorException when the binder is missing or the account may not edit form
		// settings, and returns null when both checks pass.
		Account account = SessionValidator.getRequestAccount();

		// バインダを取得
		EditItemStyleForm actionForm = (EditItemStyleForm) form;
		Binder binder = actionForm.getBinder();
		if (binder == null) {
			throw new ActionErrorException("Document.message.noBinder", "BRD");
		}

		// 設定変更権限があるかチェックする
		BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(account);
		if (!authorityChecker.isSettingFormEditable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		return null;
	}

	/**
	 * 書式設定を削除し、残りのIDと表示順を詰めてセッションに保存する
	 */
	private void deleteItemStyle(ItemStyleData target, long binderId, Map<Integer, ItemStyleData> itemStyleDataMap,
			Session session) {

		// A style that exists only in the session is removed outright. A stored style is kept in
		// the map and flagged as deleted.
		if (target.isTempSaveInSession()) {
			itemStyleDataMap.remove(target.getId());
		} else {
			target.setDeleted(true);
		}
		Map<Integer, ItemStyleData> itemStyleDataMapNew = new HashMap<Integer, ItemStyleData>();

		for (Integer itemStyleDataId : itemStyleDataMap.keySet()) {

			ItemStyleData data = itemStyleDataMap.get(itemStyleDataId);

			if (!data.isDeleted()) {

				// Only for a session-only target: live ids above it move down by one to close the
				// gap. Live sort orders above the target's order also move down. For example, with
				// target id 10002 at order 2, entry 10003 at order 3 becomes id 10002 at order 2.
				if (target.isTempSaveInSession() && data.getId() > target.getId()) {
					data.setId(data.getId() - 1);
				}

				if (data.getSortOrder() > target.getSortOrder()) {
					data.setSortOrder(data.getSortOrder() - 1);
				}
			}
			// Entries flagged as deleted keep their id and order. The new map is keyed by each
			// entry's possibly renumbered id.
			itemStyleDataMapNew.put(data.getId(), data);
		}
		itemStyleDataMap = itemStyleDataMapNew;
		// The rebuilt map and its highest id, which is never below 10000, replace the session
		// attributes for this binder.
		saveItemStyleDataMapIntoSession(session, binderId, itemStyleDataMap,
				getMaxIdFromSet(itemStyleDataMap.keySet()));

	}

	/**
	 * @param itemStyleDataMap
	 * @param request
	 */
	private void setItemStyleDataListToRequest(Map<Integer, ItemStyleData> itemStyleDataMap, HttpServletRequest request) {
		// Collects the styles not flagged as deleted and sorts them using ItemStyleData's own
		// compareTo before giving them to the view.
		List<ItemStyleData> itemStyleDataList = new ArrayList<ItemStyleData>();
		for (Integer itemStyleDataId : itemStyleDataMap.keySet()) {
			ItemStyleData data = itemStyleDataMap.get(itemStyleDataId);
			if (!data.isDeleted()) {
				itemStyleDataList.add(data);
			}
		}
		Collections.sort(itemStyleDataList);
		request.setAttribute(REQ_ITEMSTYLEDATA_LIST, itemStyleDataList);
	}

	/**
	 * Moves one style in the display order. Up and down swap order values with the neighbour: a
	 * target at 3 moving up becomes 2, and the entry at 2 becomes 3. The target id must be in the
	 * map. Each entry whose order changes is marked edited.
	 */
	private void changePosition(Map<Integer, ItemStyleData> itemStyleDataMap, String ctx, int itemStyleId) {
		ItemStyleData target = itemStyleDataMap.get(itemStyleId);
		int targetSortOrder = target.getSortOrder();
		if ("up".equals(ctx)) {

			// 一つ上
			int sortOrderNew = targetSortOrder - 1;
			for (Integer dataId : itemStyleDataMap.keySet()) {

				ItemStyleData data = itemStyleDataMap.get(dataId);

				if (data.isDeleted()) {
					continue;
				}
				if (data.getId() == target.getId()) {
					data.setSortOrder(sortOrderNew);
					// dataのsortOrderは変更ある
					data.setEdited(true);
					continue;
				}

				if (data.getSortOrder() == sortOrderNew) {
					data.setSortOrder(targetSortOrder);
					// 表示順変更ある
					data.setEdited(true);
				}
			}
		} else if ("down".equals(ctx)) {
			int sortOrderNew = targetSortOrder + 1;
			for (Integer dataId : itemStyleDataMap.keySet()) {
				ItemStyleData data = itemStyleDataMap.get(dataId);
				if (data.isDeleted()) {
					continue;
				}

				if (data.getId() == target.getId()) {
					data.setSortOrder(sortOrderNew);
					// dataのsortOrderは変更ある
					data.setEdited(true);
					continue;
				}

				if (data.getSortOrder() == sortOrderNew) {
					data.setSortOrder(targetSortOrder);
					// 表示順変更ある
					data.setEdited(true);
				}
			}
		} else if ("top".equals(ctx)) {
			// Top sets the target to order 1 and raises every other live order of 1 or more by
			// one. With orders 1, 2, 3 and target 3, the others become 2 and 3.
			int sortOrderNew = 1;
			for (Integer dataId : itemStyleDataMap.keySet()) {
				ItemStyleData data = itemStyleDataMap.get(dataId);
				if (data.isDeleted()) {
					continue;
				}
				if (data.getId() == target.getId()) {
					data.setSortOrder(sortOrderNew);
					// dataのsortOrderは変更ある
					data.setEdited(true);
					continue;
				}
				if (data.getSortOrder() >= sortOrderNew) {
					data.setSortOrder(data.getSortOrder() + 1);
					// 表示順変更ある
					data.setEdited(true);
				}
			}
		} else if ("bottom".equals(ctx)) {
			// Bottom gives the target the highest live order and lowers by one every other live
			// order that is at or below it. With orders 1, 2, 3 and target 1, the target becomes 3
			// and the others become 1 and 2.
			int sortOrderNew = getMaxSortOrder(itemStyleDataMap);
			for (Integer dataId : itemStyleDataMap.keySet()) {
				ItemStyleData data = itemStyleDataMap.get(dataId);
				if (data.isDeleted()) {
					continue;
				}
				if (data.getId() == target.getId()) {
					data.setSortOrder(sortOrderNew);
					// dataのsortOrderは変更ある
					data.setEdited(true);
					continue;
				}
				if (data.getSortOrder() <= sortOrderNew) {
					data.setSortOrder(data.getSortOrder() - 1);
					// 表示順変更ある
					data.setEdited(true);
				}
			}
		}
	}

	private int getMaxSortOrder(Map<Integer, ItemStyleData> itemStyleDataMap) {
		// Starting at 1 means an empty map, or one where every entry is deleted, gives 1.
		int result = 1;
		for (Map.Entry<Integer, ItemStyleData> entry : itemStyleDataMap.entrySet()) {
			if (entry.getValue().isDeleted()) {
				continue;
			}
			if (entry.getValue().getSortOrder() > result) {
				result = entry.getValue().getSortOrder();
			}
		}
		return result;
	}

	private Map<Integer, DataFilter> getAvailableFiltersMap(SmartCabinet cabinet, Account account)
			throws SmartCabinetException {
		// Filters are keyed by id. If an id appears twice, the later filter replaces the earlier
		// one.
		Map<Integer, DataFilter> result = new HashMap<Integer, DataFilter>();

		List<? extends DataFilter> filterList = cabinet.getManager().getDataFilterFactory()
				.getAvailableFilters(cabinet, account);
		for (DataFilter filter : filterList) {
			result.put(filter.getId(), filter);
		}

		return result;
	}

	/**
	 * 書式設定マップをセッションから取得する。初回またはセッションに無い場合はDBから読み込む。
	 */
	@SuppressWarnings("unchecked")
	private Map<Integer, ItemStyleData> getItemStyleDataMap(Session session, boolean isFirst, Binder binder)
			throws Exception {
		// The map is reloaded from the database on a first visit or when this binder has no map in
		// the session. That reload also resets the stored highest id.
		if (isFirst || session.getAttribute(SESSION_ITEMSTYLEDATA_MAP + binder.getId()) == null) {
			Map<Integer, ItemStyleData> itemStyleDataMap = ItemStyleDAO.getAllItemStyleDataMap(binder
					.getSmartCabinet());
			saveItemStyleDataMapIntoSession(session, binder.getId(), itemStyleDataMap,
					getMaxIdFromSet(itemStyleDataMap.keySet()));

		}
		// Returns the map object held in the session. Changes callers make to its entries are
		// therefore already in the session.
		return (Map<Integer, ItemStyleData>) session.getAttribute(SESSION_ITEMSTYLEDATA_MAP + binder.getId());
	}

	/**
	 * IDの最大値を返す（最低値は10000）
	 */
	private int getMaxIdFromSet(Set<Integer> itemStyleIds) {
		// The result is never below 10000. A null or empty set gives 10000, and {10001, 10005}
		// gives 10005.
		int result = 10000;
		if (itemStyleIds != null) {
			for (Integer id : itemStyleIds) {
				if (id > result) {
					result = id;
				}
			}
		}
		return result;
	}

	/**
	 * @param session
	 * @param binderId
	 * @param itemStyleDataMap
	 * @param maxId
	 */
	private void saveItemStyleDataMapIntoSession(Session session, long binderId,
			Map<Integer, ItemStyleData> itemStyleDataMap, int maxId) {
		// Both keys end with the binder id, so different binders in one session keep separate maps
		// and counters.
		session.setAttribute(SESSION_ITEMSTYLEDATA_MAP + binderId, itemStyleDataMap);
		session.setAttribute(SESSION_ITEMSTYLETDATA_MAX_ID + binderId, maxId);
	}

	public ActionForward insert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		return update(mapping, _actionForm, request, response);
	}

	/**
	 * Fills in the insert/edit screen with the form items that can take a style, the usable
	 * filters and the system formats. When formatDataId is positive, it also loads that style's
	 * current values into the form.
	 */
	public ActionForward update(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Account account = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();

		EditItemStyleForm actionForm = (EditItemStyleForm) _actionForm;

		// バインダ取得
		Binder binder = actionForm.getBinder();
		SmartCabinet cabinet = binder.getSmartCabinet();

		// SmartFormから部品マップを取得
		SmartForm form = cabinet.getForm();
		Map<Integer, FormItem> itemMap = form.getItemMap();

		// Removes items that do not take a style: comment areas, the document title item, workflow
		// history, labels, design images, design links, subforms and templates.
		for (Map.Entry<Integer, FormItem> entry : form.getItemMap().entrySet()) {
			FormItem item = entry.getValue();
			// CommentAreaItem(注釈エリア)は対象としない
			if (item instanceof CommentAreaItem) {
				itemMap.remove(item.getId());
				continue;
			}

			// ID 9002 の部品は対象としない
			if (item.getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
				itemMap.remove(item.getId());
				continue;
			}

			// ワークフロー履歴は対象としない
			if ("WorkflowHistory".equals(item.getTypeDescriptor())) {
				itemMap.remove(item.getId());
				continue;
			}
			// ラベル部品
			if ((item instanceof LabelItem)) {
				itemMap.remove(item.getId());
				continue;
			}
			// 画像部品
			if (item instanceof DesignImageItem) {
				itemMap.remove(item.getId());
				continue;
			}
			// リンク部品
			if (item instanceof DesignLinkItem) {
				itemMap.remove(item.getId());
				continue;
			}

			// サブフォーム
			if ("SubForm".equals(item.getTypeDescriptor())) {
				itemMap.remove(item.getId());
				continue;
			}
			// テンプレート部品
			if ("Template".equals(item.getTypeDescriptor())) {
				itemMap.remove(item.getId());
				continue;
			}

		}

		// The view works with string item ids, so the filtered map is converted and the common
		// info items are added to it.
		Map<String, FormItem> sItemMap = ItemStyleUtil.convertTypeItemMap(itemMap);

		ItemStyleUtil.addCommonInfoItems(sItemMap, form);
		request.setAttribute(REQ_ITEM_MAP, sItemMap);

		// Keeps the full list of selectable ids. If an existing style selects as many items as
		// this list holds, checkAllItem is set.
		List<String> itemIdList = new ArrayList<String>(sItemMap.keySet());
		// ソート済みの部品IDリストをリクエストスコープに保存
		request.setAttribute(REQ_ITEM_ID_LIST, ItemStyleUtil.sortItemIdKeys(itemIdList));

		// フィルタ設定定義ファイルの取得
		List<? extends DataFilter> filterList = new ArrayList<DataFilter>();
		// If the filters fail to load, the error is logged and an empty list is used, so the
		// screen still opens.
		try {
			filterList = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
		} catch (Exception e) {
			log.error("Failed to load Filter definition file", e);
		}
		request.setAttribute(REQ_AVAILABLE_FILTERS, filterList);

		// システム書式を取得
		Map<Integer, DecorationFormat> systemStyleDataMap = ItemStyleDAO.getSystemDecorationFormatMap();

		// The systemStyleData attribute is set only when there are system formats, sorted by
		// DecorationFormat's own order.
		if (!systemStyleDataMap.isEmpty()) {
			List<DecorationFormat> systemStyleDataList = new ArrayList<DecorationFormat>();
			for (Map.Entry<Integer, DecorationFormat> entry : systemStyleDataMap.entrySet()) {
				systemStyleDataList.add(entry.getValue());
			}
			Collections.sort(systemStyleDataList);
			request.setAttribute("systemStyleData", systemStyleDataList);
		}

		// A positive id means an existing style is being edited. Its filter condition, decoration,
		// item ids and filter ids are copied into the form.
		if (actionForm.getFormatDataId() > 0) {
			// 書式設定マップを取得
			Map<Integer, ItemStyleData> itemStyleDataMap = getItemStyleDataMap(session, false, binder);

			ItemStyleData data = itemStyleDataMap.get(actionForm.getFormatDataId());

			actionForm.setFilterCondition(data.getFilterCondition());

			actionForm.setDecorationFormat(data.getDecorationFormat());

			actionForm.setFormatDataId(data.getId());

			actionForm.setBuhinSelector(data.getItemIds());
			actionForm.setFilterSelector(changeToStringArray(data.getFilterIds()));
			if (actionForm.getBuhinSelector().length == itemIdList.size()) {
				request.setAttribute("checkAllItem", true);
			}
		}

		return mapping.findForward("insert");
	}

	/**
	 * @param array
	 * @return
	 */
	private String[] changeToStringArray(int[] array) {
		// Turns filter ids into strings for the form selector. For example, {3, 12} becomes {"3",
		// "12"}.
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = String.valueOf(array[i]);
		}
		return result;
	}

	public ActionForward doInsert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		return doUpdate(mapping, _actionForm, request, response);
	}

	/**
	 * Writes the submitted style into the session map, changing it in place or adding a new one,
	 * and then shows the list. Nothing is written to the database until save runs. Non-POST
	 * requests, or a failed lock check, skip the change, and the list is still shown.
	 */
	public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Session session = SessionValidator.getRequestSession();

		EditItemStyleForm actionForm = (EditItemStyleForm) _actionForm;
		if ("POST".equalsIgnoreCase(request.getMethod())) {

			// バインダ取得
			Binder binder = actionForm.getBinder();
			boolean err = !BinderService.singleton.checkBinderDefLock(request, binder,
					SessionValidator.getRequestAccount());

			if (!err) {
				SmartCabinet cabinet = binder.getSmartCabinet();
				// 書式IDを取得し、更新対象の書式設定を取得
				int formatDataId = actionForm.getFormatDataId();
				ItemStyleData itemStyleData = null;
				// 書式設定マップを取得
				Map<Integer, ItemStyleData> itemStyleDataMap = getItemStyleDataMap(session, false, binder);
				// A positive id must match a style already in the map, or ActionErrorException is
				// thrown. Zero or a negative id creates a new style.
				if (formatDataId > 0) {
					itemStyleData = itemStyleDataMap.get(formatDataId);
					if (itemStyleData == null) {
						throw new ActionErrorException("ItemStyle.noFormatData.message", "BRD_ItemStyle");
					}
				} else {
					itemStyleData = new ItemStyleData();
				}

				itemStyleData.setItemIds(actionForm.getBuhinSelector());
				// A null selector gives no filters. Blank entries stay 0 in filterIds.
				int filterSize = actionForm.getFilterSelector() != null ? actionForm.getFilterSelector().length : 0;
				int[] filterIds = new int[filterSize];
				for (int i = 0; i < filterSize; i++) {
					if (!StringUtils.isEmpty(actionForm.getFilterSelector()[i])) {
						filterIds[i] = Integer.valueOf(actionForm.getFilterSelector()[i]);
					}
				}
				itemStyleData.setFilterIds(filterIds);
				itemStyleData.setFilterCondition(actionForm.getFilterCondition());
				// dataの中身は変更ある
				itemStyleData.setEdited(true);
				// A "system" type replaces the format with the stored system format that has the
				// chosen id. A "custom" type uses the submitted format. Any other type leaves the
				// decoration as it was.
				if ("system".equals(actionForm.getDecorationFormat().getType())) {
					itemStyleData.setDecorationFormat(ItemStyleDAO.getSystemDecorationFormatById(actionForm
							.getDecorationFormat().getFormatId()));
				} else if ("custom".equals(actionForm.getDecorationFormat().getType())) {
					itemStyleData.setDecorationFormat(actionForm.getDecorationFormat());
				}

				int nextId = 0;
				if (formatDataId > 0) {
					session.setAttribute(SESSION_ITEMSTYLEDATA_MAP + binder.getId(), itemStyleDataMap);
				} else {

					// A new style takes the larger of the database's next id and the session's
					// highest id plus one. With a database value of 10004 and a session highest id
					// of 10006, the new id is 10007. Live styles at or after the chosen index move
					// down one place to make room.
					itemStyleData.setSortOrder(actionForm.getIndex());
					nextId = ItemStyleDAO.getItemStyleDataNextIdFromVar(cabinet);
					int nextIdFromSession = (Integer) session.getAttribute(SESSION_ITEMSTYLETDATA_MAX_ID
							+ binder.getId()) + 1;
					if (nextIdFromSession > nextId) {
						nextId = nextIdFromSession;
					}
					itemStyleData.setId(nextId);
					for (Integer itemStyleDataId : itemStyleDataMap.keySet()) {

						ItemStyleData data = itemStyleDataMap.get(itemStyleDataId);
						if (data.isDeleted()) {
							continue;
						}

						if (data.getSortOrder() >= itemStyleData.getSortOrder()) {
							data.setSortOrder(data.getSortOrder() + 1);
						}
					}
					itemStyleDataMap.put(itemStyleData.getId(), itemStyleData);
					saveItemStyleDataMapIntoSession(session, binder.getId(), itemStyleDataMap, nextId);
					// The new id is added to availableStyles, so the new style counts as switched
					// on.
					actionForm.setAvailableStyles((String[]) ArrayUtils.add(actionForm.getAvailableStyles(),
							String.valueOf(nextId)));
				}
				// Clearing first makes list read the session map instead of reloading it from the
				// database and losing the edit.
				actionForm.setFirst(false);
				actionForm.setEditFlag(true);
				actionForm.setEditMode(true);
			}
		}

		return list(mapping, actionForm, request, response);
	}

}
