/*
 * Serves a binder's My Search screens as a Struts dispatch action. save writes the user's search
 * criteria and display settings in one database transaction, and list loads both into request
 * attributes for the "list" view. getMySearchMenuDataJSON writes a table view's side menu of
 * criteria buttons, plus the settings, as JSON. Each entry point turns the form's My Search type
 * string into both the criteria and the settings enum with valueOf, so that string must name a
 * constant in both. Menu buttons are filtered by isVisible, which checks each criterion's stored
 * filters against the kind of table view.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.action;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria.MySearchCriteriaType;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettings;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettings.MySearchSettingsType;
import jp.co.fenritia.hibiki.smartdb.mysearch.form.MySearchForm;
import jp.co.fenritia.hibiki.smartdb.mysearch.impl.MySearchCriteriaManager;
import jp.co.fenritia.hibiki.smartdb.mysearch.impl.MySearchSettingsManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * 項目: iNSUITE 機能: My検索用のアクション
 * 
 */
public class MySearchAction extends _BRDDispatchAction {

	/** ロガークラス **/
	private static final Log log = LogFactory.getLog(MySearchAction.class);

	/**
	 * データの保存処理
	 */
	public ActionForward save(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		MySearchForm acitonForm = (MySearchForm) _actionForm;
		Account account = SessionValidator.getRequestAccount();
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();
			// 検索条件を保存
			saveCriteria(db, acitonForm, request, account);
			// 設定値を保存
			saveSettings(db, acitonForm, request, account);

			db.commit();
		} catch (Exception e) {
			// Both saves share one transaction, so a failure in either undoes both. The error is
			// logged and rethrown; on success the caller gets no forward.
			db.rollback();
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			db.close();
		}
		return null;
	}
	
	
	/**
	 * 一覧表示用ActionForwardへのフォワード
	 */
	public ActionForward list(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		MySearchForm acitonForm = (MySearchForm) _actionForm;
		Account account = SessionValidator.getRequestAccount();
		DatabaseSession db = null;
		try {
			// No transaction is begun here because list only reads, and the session is still
			// closed in finally.
			db = Application.getHibikiApplication().getDatabaseSession();
			// 検索条件初期化
			criteriaInit(db, acitonForm, request, account);
			// 設定初期化
			settingsInit(db, acitonForm, request, account);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			db.close();
		}
		// The view reads the "criteriaList" and "searchSettings" request attributes set by the two
		// init helpers.
		return mapping.findForward("list");
	}


	/*************************************************************************************
	 * private
	 *************************************************************************************/

	/**
	 * 検索条件の保存
	 * @param db
	 * @param actionForm
	 * @param request
	 * @param account
	 * @throws Exception 
	 */
	private void saveCriteria(DatabaseSession db, MySearchForm actionForm, HttpServletRequest request, Account account)
			throws Exception {

		// With no criteria ids, nothing is written for criteria, but save still goes on to
		// saveSettings.
		if (ArrayUtils.isEmpty(actionForm.getAllCriteriaDataIdArray())) {
			return;
		}

		// actionFormの値
		MySearchCriteriaType type = MySearchCriteriaType.valueOf(actionForm.getMySearchType());
		// Detail keys are a field name, "_" and the criterion id, such as "name_12" or
		// "sortOrder_12".
		Map<String, String> criteriaDetails = actionForm.getCriteriaDetails();
		
		List<MySearchCriteria> criteriaList = new ArrayList<MySearchCriteria>();
		for (String criteriaId : actionForm.getAllCriteriaDataIdArray()) {
			MySearchCriteria criteria = MySearchCriteriaManager.create(type);
			criteria.setId(Long.valueOf(criteriaId));
			criteria.setBinderId(actionForm.getBinderId());
			// Row fields are copied only when details were posted and the request is not flagged
			// updateMySearchCriteria. A missing flag key gives false through Boolean.valueOf, but
			// a missing or non-numeric sortOrder_ entry throws NumberFormatException and rolls
			// back the whole save.
			if(criteriaDetails.size() > 0 && !Boolean.valueOf(request.getParameter("updateMySearchCriteria"))){
				criteria.setAvailable(Boolean.valueOf(criteriaDetails.get("available_" + criteriaId)));
				criteria.setDeleteFlag(Boolean.valueOf(criteriaDetails.get("deleteFlag_"+ criteriaId)));
				criteria.setDesc(StringUtil.wtrim(criteriaDetails.get("desc_"+ criteriaId)));
				criteria.setEditFlag(Boolean.valueOf(criteriaDetails.get("editFlag_"+ criteriaId)));
				criteria.setName(StringUtil.wtrim(criteriaDetails.get("name_"+ criteriaId)));
				criteria.setSortOrder(Integer.valueOf(criteriaDetails.get("sortOrder_"+ criteriaId)));
				criteria.setSortFlag(Boolean.valueOf(criteriaDetails.get("sortFlag_"+ criteriaId)));
			}
			criteria.setOwnerId(account.getId());
			criteria.setType(type);

			// 選択した場合、
			if (criteria.getId() == actionForm.getCriteriaId() && !criteria.isDeleteFlag()) {
				// Only the criterion the form has selected, and only if it is not marked deleted,
				// takes its search parameters from the request.
				criteria.parseHttpParams(request);
				// 条件拡張を選択した場合
				if (Boolean.valueOf(request.getParameter("mySearchShowExtra"))) {
					
					MySearchCriteria loadedMySearch = MySearchCriteriaManager
							.load(db, type, Long.valueOf(criteriaId), true);
					JSONObject targetSearchParams = criteria.getSearchParams();
					// リクエストにないキーは保存済みの検索条件の値で補完
					if (loadedMySearch != null && loadedMySearch.getSearchParams() != null) {
						JSONObject loadedMySearchParams = loadedMySearch.getSearchParams();
						// Stored keys absent from the request are copied in, while request values
						// win: request {a:1} and stored {a:0,b:2} give {a:1,b:2}.
						List<?> targetSearchParamsKeys = JSONArray.toList(targetSearchParams.names());
						Iterator<?> keys = loadedMySearchParams.keys();
						while(keys.hasNext()) {
							String key = (String) keys.next();
							if (!targetSearchParamsKeys.contains(key)) {
								targetSearchParams.put(key, loadedMySearchParams.get(key));
							}
						}

					}
					criteria.setSearchParams(targetSearchParams);
				}
			}

			/*
			 * ・NEWの検索条件保存用の値
			 * ・DELの検索条件ロード用の値
			 * は除外
			 */
			if (criteria.getId() != 0l || !criteria.isDeleteFlag()) {
				// A row is dropped only when its id is 0 and it is marked deleted. An unsaved row
				// with id 0 that is not deleted is kept, and so is an existing id marked deleted.
				criteriaList.add(criteria);
			}
		}

		// 検索条件の保存
		MySearchCriteriaManager.save(db, criteriaList, account);
	}


	/**
	 * 設定値の保存
	 * @throws Exception 
	 */
	private void saveSettings(DatabaseSession db, MySearchForm acitonForm, HttpServletRequest request, Account account)
			throws Exception {

		// A criteria-only update leaves settings untouched, the same flag that makes saveCriteria
		// skip the detail fields.
		if (Boolean.valueOf(request.getParameter("updateMySearchCriteria"))) {
			return;
		}

		MySearchSettingsType type = MySearchSettingsType.valueOf(acitonForm.getMySearchType());
		MySearchSettings settings = MySearchSettingsManager.create(type);
		settings.setBinderId(acitonForm.getBinderId());
		settings.setEditFlag(Boolean.valueOf(request.getParameter("setting_editFlag")));
		settings.setOwnerId(account.getId());
		// A missing or non-numeric setting_regAccountId throws NumberFormatException, which also
		// rolls back the criteria already saved in this transaction.
		settings.setRegAccountId(Integer.valueOf(request.getParameter("setting_regAccountId")));
		settings.setType(type);
		settings.parseHttpParams(request);

		// 設定値の保存
		MySearchSettingsManager.save(db, settings, account);
	}

	/**
	 * 検索条件初期化
	 * @param db
	 * @param acitonForm
	 */
	private void criteriaInit(DatabaseSession db, MySearchForm acitonForm,
			HttpServletRequest request, Account account) {

		MySearchCriteriaType criteriatype =
			MySearchCriteriaType.valueOf(acitonForm.getMySearchType());
		// Loads every criterion of this type that the account owns in the binder.
		List<MySearchCriteria> criteriaList = MySearchCriteriaManager.find(db,
				acitonForm.getBinderId(), account.getId(), criteriatype, false, false);	// 編集可能のチェックなし、該当ファイルチェックなしでロード

		// A criteria id of 0 means none is selected, so a blank criterion is appended with a sort
		// order one past the count, e.g. 3 stored give 4.
		if (acitonForm.getCriteriaId() == 0l) {
			int sortOrder = criteriaList.size() + 1;
			MySearchCriteria newCriteria = MySearchCriteriaManager.create(criteriatype);
			newCriteria.setSortOrder(sortOrder);
			criteriaList.add(newCriteria);
		}

		// Orders the list, including any appended blank, by MySearchCriteria's own compareTo.
		Collections.sort(criteriaList);

		// 画面にセット
		request.setAttribute("criteriaList", criteriaList);
	}

	/**
	 * 設定値初期化
	 * @param acitonForm
	 * @param request
	 */
	private void settingsInit(DatabaseSession db, MySearchForm acitonForm,
			HttpServletRequest request, Account account) {

		MySearchSettingsType settingsType =
			MySearchSettingsType.valueOf(acitonForm.getMySearchType());
		MySearchSettings settings = MySearchSettingsManager.load(db,
				acitonForm.getBinderId(), account.getId(), settingsType);
		// With nothing stored, fresh defaults are used, so the view never gets a null
		// "searchSettings".
		if (settings == null) {
			settings = MySearchSettingsManager.create(settingsType);
		}

		// リクエストにセェット
		request.setAttribute("searchSettings", settings);

	}

	/*
	 * 
	 * 以下は、テーブルビューのサイドメニューから参照
	 * 
	 */
	
	/**
	 * TableView上のMy検索を取得する
	 */
	public ActionForward getMySearchMenuDataJSON(
			ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
				throws Exception {

		MySearchForm actionForm = (MySearchForm) _actionForm;
		// Unlike save and list, the account here is taken from the request's session.
		Account account = SessionValidator.getAccount(request);
		long binderId = actionForm.getBinderId();
		int viewId = actionForm.getViewId();

		// Captions come from the "BRD" message bundle in the request's locale.
		HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());

		// ボタングループ
		JSONObject group = new JSONObject();
		group.put("img", ImageUtil.imageURL("smartdb/operations/icon_search",
			request.getHeader("User-Agent")));
		group.put("caption", text.get("mysearch.menu.group.caption", "BRD"));
		group.put("captionCss", "box_caption caption_color01");
		group.put("description", text.get("mysearch.menu.group.description", "BRD"));
		group.put("headCss", "kadomaru_box box_color02");
		group.put("id", "MySearchGroup");
		group.put("settingLabel", text.get("mysearch.menu.group.settingLabel", "BRD"));


		// ボタン群の設定
		JSONArray buttons = new JSONArray();

		// 検索条件を取得
		List<MySearchCriteria> criterias = MySearchCriteriaManager.find(
				binderId, account.getId(), MySearchCriteriaType.valueOf(actionForm.getMySearchType()),
				true, true);

		// The no-items text replaces the description set above when no criterion is found.
		if (criterias.size() == 0) {
			group.put("description", text.get("mysearch.menu.group.noItemDescription", "BRD"));
		}
		
		// The binder and cabinet are loaded only to reach the table view for viewId, which
		// isVisible checks against.
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		SmartCabinet smartCabinet = binder.getSmartCabinet();
		TableView tableView = smartCabinet.getManager().getTableViewFactory().load(smartCabinet, viewId);

		for (MySearchCriteria c : criterias) {
			if (isVisible(tableView, c)) {
				// Buttons keep the order that find returned, minus the criteria hidden for this
				// view.
				buttons.put(c.getMenuDataJSON());
			}
		}
		group.put("buttons", buttons);

		// メニュー配列
		JSONArray menu = new JSONArray();
		menu.put(group);


		// 設定値取得
		MySearchSettingsType settingsType =
			MySearchSettingsType.valueOf(actionForm.getMySearchType());
		MySearchSettings settings = MySearchSettingsManager.load(
				actionForm.getBinderId(), account.getId(), settingsType);

		if (settings == null) {
			settings = MySearchSettingsManager.create(settingsType);
		}

		// サイドメニューと設定を1つにしてレスポンス
		JSONObject menuSetting = settings.getSettingParams();
		JSONObject menuDataAndSetting = new JSONObject();
		menuDataAndSetting.put("setting", menuSetting);
		menuDataAndSetting.put("data", menu);
		response.setContentType("text/plain");
		// Written as UTF-8 and flushed but not closed, leaving the stream to the servlet
		// container.
		Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
		o.write(menuDataAndSetting.toString());
		o.flush();

		// The body has already been written, so no forward is returned.
		return null;
	}


	/**
	 * テーブルビュー上で表示可能かチェック
	 * @param tableView
	 * @param c
	 * @return
	 * @throws SmartCabinetException 
	 * @throws BinderException 
	 */
	private boolean isVisible(TableView tableView, MySearchCriteria c) throws BinderException, SmartCabinetException {
		// Each check that fails returns false at once, so reaching the end means no filter
		// conflicted with the view.
		boolean visible = true;

		JSONObject searchParams = c.getSearchParams();

		// In a deleted-group view, a criterion is hidden if it filters on lock date or full text,
		// or on a lock status other than a single "Filter.Status.all" (any case). For example,
		// ["Filter.Status.all"] passes but ["a","b"] hides.
		if (tableView.isDeletedGroup()) {
			if (!dateIsEmpty(searchParams, "filter_lockDate_from")) {
				return false;
			}

			if (!dateIsEmpty(searchParams, "filter_lockDate_to")) {
				return false;
			}

			if (searchParams.has("filter_lockStatus")) {
				Object param = searchParams.get("filter_lockStatus");
				// A value that is not a JSONArray is not checked and does not hide the criterion;
				// the same holds in the other branches.
				if (param instanceof JSONArray) {
					JSONArray paramArray = (JSONArray)param;
					if (paramArray.length() > 1) {
						return false;
					}
					if (paramArray.length() == 1 && !StringUtils.equalsIgnoreCase("Filter.Status.all", paramArray.getString(0))) {
						return false;
					}
				}
			}

			if (searchParams.has("filter_fullTextSearch")) {
				Object param = searchParams.get("filter_fullTextSearch");
				if (param instanceof JSONArray) {
					JSONArray paramArray = (JSONArray)param;
					if (paramArray.length() > 1) {
						return false;
					}
					if (paramArray.length() == 1 && !StringUtils.isEmpty(paramArray.getString(0))) {
						return false;
					}
				}
			}
		} else {
			// Any other view hides a criterion that filters on deletion date or has a non-empty
			// deleting-account list.
			if (!dateIsEmpty(searchParams, "filter_delDate_from")) {
				return false;
			}

			if (!dateIsEmpty(searchParams, "filter_delDate_to")) {
				return false;
			}

			if (searchParams.has("filter_delAccount")) {
				Object param = searchParams.get("filter_delAccount");
				if (param instanceof JSONArray) {
					JSONArray paramArray = (JSONArray)param;
					if (!paramArray.isEmpty()) {
						return false;
					}
				}
			}
		}

		return visible;
	}

	/**
	 * A date filter counts as set when its array holds at least one element that parses as an
	 * integer. A missing key, a non-array value, or no such element returns true, so ["", "15"]
	 * gives false and ["", "x"] gives true.
	 */
	private boolean dateIsEmpty(JSONObject params, String key) {
		if (!params.has(key)) {
			return true;
		}

		Object param = params.get(key);
		if (param instanceof JSONArray) {
			JSONArray paramArray = (JSONArray)param;
			for (Iterator it = paramArray.iterator(); it.hasNext();) {
				// The String cast sits outside the try, so a non-string element throws
				// ClassCastException out of isVisible instead of being skipped.
				String filed = (String)it.next();
				try {
					// Only an integer parse counts as a date, and a failed parse just moves on to
					// the next element.
					Integer.valueOf(filed);
					return false; // 日付を指定されている
				} catch (Exception e) {
					// 日付ではない
				}
			}
		}
		return true;
	}
}
