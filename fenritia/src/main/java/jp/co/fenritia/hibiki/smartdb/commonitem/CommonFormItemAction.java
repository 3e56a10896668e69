/*
 * Serves the screens that list, create, edit, save and delete common form items, as a Struts
 * dispatch action whose default function is list. Each handler gets a database session, wraps it
 * in a query runner for the CommonItemDAO calls, and closes it in a finally block. save and delete
 * also run a transaction that commits only on success and rolls back on SQLException. Results
 * reach the view as request attributes plus a named forward. Two private helpers copy values in
 * opposite directions: one from the Struts form and raw request parameters into a CommonFormItem
 * (validating when given a message list), the other from a stored item back into the form.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.ColorCodeUtil;
import jp.co.fenritia.insuite.system.utils.RGB;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class CommonFormItemAction extends _BRDDispatchAction {

	@Override
	protected String defaultFunctionName() {
		return "list";
	}

	/**
	 * Loads every common form item and sorts it by the form's sort setting. Binder references and
	 * data items are looked up only for the page's sub-collection, not for the whole list.
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		CommonFormItemForm f = (CommonFormItemForm) form;

		// 一覧を取得
		@SuppressWarnings("unchecked")
		List<CommonFormItem> commonItems = CommonItemDAO.loadCommonFormItems();
		commonItems = CommonItemUtils.sortCommonFormItems(commonItems, f.getSort());
		request.setAttribute("commonItems", commonItems);

		// ページを生成
		PageBean<CommonFormItem> page = f.getPage();
		// The page has to hold the sorted list before getSubCollection is called below, because
		// both loops read the current page from it.
		page.setCollection(commonItems);

		// 参照情報の取得
		Map<Integer, List<List<Object>>> referMap = Maps.newHashMap();
		for (CommonFormItem item: page.getSubCollection()) {
			Map<Long, Integer> refers = CommonItemDAO.findBinderItemReference(item);
			List<List<Object>> referList = Lists.newArrayList();
			for (Map.Entry<Long, Integer> entry : refers.entrySet()) {
				Binder binder = BRD.getBinderDAO().findById(entry.getKey());
				// Each reference becomes a pair of the binder found by id and its count in
				// brackets; for example the entry 42 -> 3 yields [binder 42, "[3]"].
				referList.add(Lists.newArrayList(new Object[]{binder, "[" + entry.getValue() + "]"}));
			}
			// The map is keyed by the item's numeric id, so the view can look up a row's
			// references by id.
			referMap.put(item.asAbstractFormItem().getId(), referList);
		}
		request.setAttribute("referMap", referMap);

		// データの取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// When there are no items at all, dataKeyMap is never set and the view gets no such
			// attribute.
			if (CollectionUtils.isNotEmpty(commonItems)) {
				List<String> dataKeys = Lists.newArrayList();
				for (CommonFormItem commonItem: page.getSubCollection()) {
					dataKeys.add(commonItem.getDataKey());
				}
				List<CommonDataItem> dataItems = CommonItemDAO.loadCommonDataItems(q,
						Iterables.toArray(dataKeys, String.class));

				// Maps.uniqueIndex throws IllegalArgumentException if two data items share a data
				// key.
				Map<String, CommonDataItem> map = Maps.uniqueIndex(dataItems,
						new Function<CommonDataItem, String>() {
							@Override
							public String apply(CommonDataItem input) {
								return input.getDataKey();
							}
				});
				request.setAttribute("dataKeyMap", map);
			}
		} finally {
			db.close();
		}

		return mapping.findForward("list");
	}



	/**
	 * Runs in three stages, chosen by which form fields are filled: no data key and no type shows
	 * the type choice; a type but no data key lists the data items of that type; a data key opens
	 * the input screen for a new item.
	 */
	public ActionForward insert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = SessionValidator.getRequestAccount();

		CommonFormItemForm actionForm = (CommonFormItemForm) form;

		// データベースから必要なデータを取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			if (StringUtils.isEmpty(actionForm.getDataKey())) {
				if (StringUtils.isEmpty(actionForm.getTypeDescriptor())) {
					// データキーが指定されていないので、種別選択画面

					// 利用できるデータの一覧を取得
					List<CommonDataItem> dataItems = CommonItemDAO.getCommonDataItemTemplates(q);
					// With no data item templates there is nothing to build from, so the create
					// screen is shown with a message instead of a type list.
					if (dataItems.isEmpty()) {
						ActionMessages messages = new ActionMessages();
						messages.add("insertCommonFormItem",
								new ActionMessage("CommonFormItem.message.requireDataItem"));
						saveMessages(request, messages);
						return mapping.findForward("create");
					}

					// 利用可能な項目の一覧の順番で種別を並べる
					final List<String> sortTmpl = BRD.getInstance().getAvailableItems();
					Map<String, String> typeDescriptorMap = Maps.newTreeMap(new Comparator<String>() {
						@Override
						public int compare(String type1, String type2) {
							// Keys are ordered by their position in the available items list.
							// indexOf returns -1 for unlisted types, so unlisted types come first
							// and are ordered among themselves by name.
							Integer s1 = sortTmpl.indexOf(type1);
							Integer s2 = sortTmpl.indexOf(type2);
							int c = s1.compareTo(s2);
							// Worked case with available items [A, B] and types Z, B, A: Z has
							// index -1, A has 0 and B has 1, so the map orders them Z, A, B. A
							// result of 0 only arises for equal strings.
							return c != 0 ? c : type1.compareTo(type2);
						}
					});

					// 一意なものだけを抽出
					for (CommonDataItem dataItem: dataItems) {
						// Types offered by several data items fall onto one TreeMap key, so each
						// type shows once and the name from the last data item wins.
						typeDescriptorMap.putAll(CommonItemUtils.getSelectableFormItemTypeNameMap(dataItem));
					}
					request.setAttribute("typeDescriptorMap", typeDescriptorMap);
				} else {
					// 種別指定はあるので、データの一覧を表示
					String typeDescriptor = actionForm.getTypeDescriptor();
					// A prototype item of the chosen type, built with null arguments, is used only
					// to display the type and to find matching data items.
					FormItem typeDescriptorItem = CAB.getInstance().getSmartCabinetManager().getFormFactory().
							createFormItem(null, null, typeDescriptor);
					request.setAttribute("typeDescriptorItem", typeDescriptorItem);

					// 指定した種別をデータ項目として持つデータ項目一覧を取得
					List<CommonDataItem> dataItems = CommonItemDAO.findCommonDataItems(q, typeDescriptorItem);
					CommonItemUtils.sortCommonDataItems(dataItems, new SortBean("name", 1));
					request.setAttribute("dataItems", dataItems);
				}

				// 新規作成画面
				return mapping.findForward("create");
			}

			// 共通項目からデータを取得
			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, actionForm.getDataKey());
			// A data key that no longer resolves sends the user back to the create screen with the
			// same message as when no templates exist.
			if (dataItem == null) {
				ActionMessages messages = new ActionMessages();
				messages.add("insertCommonFormItem",
						new ActionMessage("CommonFormItem.message.requireDataItem"));
				saveMessages(request, messages);
				return mapping.findForward("create");
			}
			// Marks the form as a new item rather than one already stored.
			actionForm.setExisted(false);

			request.setAttribute("dataItem", dataItem);
			String typeDescriptor = actionForm.getTypeDescriptor();

			CommonFormItem commonItem = CommonItemManager.getFactory().createCommonFormItem(typeDescriptor);
			// On POST the submitted values are copied into the item without validation, since no
			// message list is passed; on other methods the item is seeded with all of the data
			// item's properties and then copied into the form for display.
			if (StringUtils.equalsIgnoreCase(request.getMethod(), "POST")) {
				setPropertiesToFormItem(commonItem, actionForm, request, account, null);
			} else {
				commonItem.setProperties(dataItem, MergeMode.All);
				setPropertiesToActionForm(request, actionForm, commonItem);
			}
			request.setAttribute("formItem", commonItem);
			request.setAttribute("props", new EasyJSONWrapper(dataItem.getProperties()));
			request.setAttribute("inherit", commonItem.getInherit());
		} finally {
			db.close();
		}

		return mapping.findForward("insert");
	}



	/**
	 * On GET the stored item is loaded by id and shown; on any other method the item is rebuilt
	 * from the submitted form. Either way the edit screen is shown.
	 */
	public ActionForward update(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = SessionValidator.getRequestAccount();

		CommonFormItemForm actionForm = (CommonFormItemForm) form;

		// データベース・セッションを取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			CommonFormItem commonItem;
			// defaultIfBlank makes a null or blank method count as GET.
			if ("GET".equalsIgnoreCase(StringUtils.defaultIfBlank(request.getMethod(), "GET"))) {
				commonItem = CommonItemDAO.loadCommonFormItem(q, actionForm.getId());
				setPropertiesToActionForm(request, actionForm, commonItem);
			} else {
				commonItem = CommonItemManager.getFactory().createCommonFormItem(actionForm.getTypeDescriptor());
				// No message list is passed, so the submitted values are copied over without being
				// checked.
				setPropertiesToFormItem(commonItem, actionForm, request, account, null);
			}
			request.setAttribute("formItem", commonItem);

			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, commonItem.getDataKey());
			// The dataItem attribute is set only when the data key still resolves.
			if (dataItem != null) {
				request.setAttribute("dataItem", dataItem);
			}

			request.setAttribute("inherit", commonItem.getInherit());
		} finally {
			db.close();
		}

		return mapping.findForward("edit");
	}



	/**
	 * Rebuilds the item from the submitted form, validates it, and stores it inside a transaction
	 * when every check passes.
	 */
	public ActionForward save(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = SessionValidator.getRequestAccount();

		CommonFormItemForm actionForm = (CommonFormItemForm) form;

		// データベース・セッションを取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			// トランザクション開始
			db.beginTransaction();

			CommonFormItem commonItem = CommonItemManager.getFactory().
				createCommonFormItem(actionForm.getTypeDescriptor());
			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, actionForm.getDataKey());

			ActionMessages messages = new ActionMessages();
			// The request attributes are set whether or not validation passed, so the edit screen
			// can show the rejected input along with its error messages.
			boolean valid = setPropertiesToFormItem(commonItem, actionForm, request, account, messages);
			request.setAttribute("formItem", commonItem);
			request.setAttribute("inherit", commonItem.getInherit());
			request.setAttribute("dataItem", dataItem);

			// Only a valid item is saved and committed. An invalid one writes nothing and falls
			// through to the edit forward below.
			if (valid) {
				CommonItemDAO.saveCommonFormItem(q, commonItem, account);

				// データベースへのコミット処理
				db.commit();
				messages.add("CommonFormItem", new ActionMessage("CommonFormItem.message.saveSuccessful"));
				saveMessages(request, messages);
				return mapping.findForward("save");
			}

			// On the invalid path the transaction is neither committed nor rolled back here; the
			// session is just closed in finally.
			saveMessages(request, messages);
		} catch (SQLException e) {
			// Only SQLException is rolled back and wrapped; any other exception leaves through the
			// finally block, which only closes the session.
			db.rollback();
			log.error("Failed to save CommonFormItem " + actionForm.getTypeDescriptor(), e);
			throw new ActionErrorException(e, "CommonFormItem.message.saveFailure", "CommonItem");
		} finally {
			db.close();
		}

		return mapping.findForward("edit");
	}



	/**
	 * Rebuilds the item from the submitted values and redisplays the edit screen without touching
	 * the database beyond reading the data item.
	 */
	public ActionForward refresh(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = SessionValidator.getRequestAccount();

		CommonFormItemForm actionForm = (CommonFormItemForm) form;

		CommonFormItem commonItem = CommonItemManager.getFactory().
			createCommonFormItem(actionForm.getTypeDescriptor());

		// データベース・セッションを取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		ActionMessages messages;
		try {
			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, actionForm.getDataKey());

			messages = new ActionMessages();
			// Validation runs so its messages are shown, but the boolean result is ignored and
			// nothing is saved.
			setPropertiesToFormItem(commonItem, actionForm, request, account, messages);
			request.setAttribute("formItem", commonItem);
			request.setAttribute("inherit", commonItem.getInherit());
			request.setAttribute("dataItem", dataItem);
		} finally {
			db.close();
		}

		// messages is declared outside the try block so it can be saved after the session is
		// closed.
		saveMessages(request, messages);
		return mapping.findForward("edit");
	}



	/**
	 * Refuses to delete an item that is still referenced; otherwise deletes it, commits, and shows
	 * the deletion result.
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = SessionValidator.getRequestAccount();

		CommonFormItemForm actionForm = (CommonFormItemForm) form;

		// データベース・セッションを取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			// トランザクション開始
			db.beginTransaction();

			CommonFormItem commonItem = CommonItemDAO.loadCommonFormItem(q, actionForm.getId());

			ActionMessages messages = new ActionMessages();
			boolean refered = CommonItemDAO.existsReferenceAbstractFormItems(q, commonItem);
			// The exception thrown here is not an SQLException, so it skips the rollback branch
			// and passes through finally only.
			if (refered) {
				throw new ActionErrorException("CommonFormItem.message.cannotDeleteForRefCount",
					"CommonItem",
					commonItem.asAbstractFormItem().getTitle());
			}

			CommonItemDAO.deleteCommonFormItem(q, commonItem, account);

			// データベースへのコミット処理
			db.commit();

			// The data item is read after the commit through the same runner, and is used only for
			// the result screen.
			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, commonItem.getDataKey());

			request.setAttribute("formItem", commonItem);
			request.setAttribute("dataItem", dataItem);
			messages.add("CommonFormItem", new ActionMessage("CommonFormItem.message.deleteSuccessful"));
			saveMessages(request, messages);
			request.setAttribute("deleted", "true");

			return mapping.findForward("delete");
		} catch (SQLException e) {
			db.rollback();
			log.error("Failed to save CommonItem", e);
			throw new ActionErrorException(e, "CommonFormItem.message.deleteFailure", "CommonItem");
		} finally {
			db.close();
		}
	}





	/**
	 * フォームの値を共通項目に設定する。messagesが指定された場合は入力値を検証する。
	 *
	 * @return 入力値が正しい場合はtrue
	 */
	@SuppressWarnings("unchecked")
	private boolean setPropertiesToFormItem(
			CommonFormItem commonItem, CommonFormItemForm actionForm, HttpServletRequest request,
			Account account, ActionMessages messages) {
		// A null message list turns every check off. Since valid only becomes false inside those
		// checks, the method then always returns true.
		boolean needValidate = (messages != null);
		boolean valid = true;

		// Id and data key are copied first, before any check, so they are set even when validation
		// fails.
		commonItem.asAbstractFormItem().setId(actionForm.getId());
		commonItem.setDataKey(actionForm.getDataKey());
		try {
			if (needValidate && StringUtils.isEmpty(actionForm.getHandle())) {
				messages.add("itemHandle", new ActionMessage("Error.message.emptyItemKey"));
				valid = false;
			}
			// setHandle may throw IllegalArgumentException. When its cause is an
			// ActionErrorException, that error is reported under itemHandle; any other cause
			// leaves valid unchanged.
			commonItem.asAbstractFormItem().setHandle(StringUtil.wtrim(actionForm.getHandle()));
		}
		catch (IllegalArgumentException e) {
			if (needValidate) {
				Throwable cause = e.getCause();
				if (cause instanceof ActionErrorException) {
					ActionErrorException ae = (ActionErrorException) cause;
					messages.add("itemHandle", ae.getError());
					valid = false;
				}
			}
		}
		// The title is stored before it is checked, so a rejected title still shows up in the
		// redisplayed form.
		commonItem.asAbstractFormItem().setTitle(actionForm.getTitle());
		if (needValidate) {
			String title = actionForm.getTitle();
			if (StringUtils.isEmpty(title)) {
				messages.add("title", new ActionMessage("CommonFormItem.message.emptyTitle"));
				valid = false;
			}
			else if (title.length() > 150){
				// The limit is 150 characters, so a 151-character title is rejected and 150 is
				// passed as the message argument.
				messages.add("title", new ActionMessage("CommonFormItem.message.tooLongTitle", 150));
				valid = false;
			}
		}
		commonItem.asAbstractFormItem().setTitleStyle(actionForm.getTitleStyle());
		commonItem.asAbstractFormItem().setTitleDecorator(actionForm.getTitleDecorator());
		// With validation on, a valid title color is rewritten to its normalized form in place on
		// the decorator, and an invalid one is reported under titleColor.
		if (needValidate) {
			FormItemDecorator deco =
				commonItem.asAbstractFormItem().getTitleDecorator();
			String color = deco.getColor();
			if (ColorCodeUtil.isValidRGBString(color)) {
				deco.setColor(ColorCodeUtil.normalizeRGBString(color));
			}
			else {
				messages.add("titleColor", new ActionMessage("EditFormItem.message.ColorCd"));
				valid = false;
			}
		}
		commonItem.asAbstractFormItem().setDescription(actionForm.getDescription());
		commonItem.asAbstractFormItem().setDescriptionStyle(actionForm.getDescriptionStyle());
		commonItem.asAbstractFormItem().setDescriptionDecorator(actionForm.getDescriptionDecorator());
		if (needValidate) {
			FormItemDecorator deco =
				commonItem.asAbstractFormItem().getDescriptionDecorator();
			String color = deco.getColor();
			if (ColorCodeUtil.isValidRGBString(color)) {
				deco.setColor(ColorCodeUtil.normalizeRGBString(color));
			}
			else {
				messages.add("descriptionColor", new ActionMessage("EditFormItem.message.ColorCd"));
				valid = false;
			}
		}

		String strBgColor = actionForm.getBgColor();
		// The background color is checked even without validation. An invalid value is then
		// skipped silently, leaving the item's background color as it was, and is reported only
		// when validating.
		if (ColorCodeUtil.isValidRGBString(strBgColor)) {
			try {
				RGB rgb = new RGB(ColorCodeUtil.normalizeRGBString(strBgColor));
				if (rgb != null) {
					commonItem.asAbstractFormItem().setBgColor(rgb);
				}
			} catch (Exception e) {
				// 背景色が正しいことはバリデーション済みのため、例外の発生はない。
			}
		}
		else if (needValidate) {
			messages.add("bgColor", new ActionMessage("EditFormItem.message.ColorCd"));
			valid = false;
		}
		commonItem.asAbstractFormItem().setHalign(actionForm.getHalign());
		commonItem.asAbstractFormItem().setMustInputFlag(actionForm.getMustInputFlag());
		// Type-specific properties are read directly from the request parameters rather than from
		// the Struts form.
		commonItem.setProperties(HttpFormParameters.create(request));
		if (needValidate) {
			// &= always calls isValid, even after an earlier failure, so the item's own error
			// messages are added alongside the ones above.
			valid &= commonItem.asAbstractFormItem().isValid(messages);
		}

		return valid;
	}

	/**
	 * 共通項目の値をフォームに設定する。
	 */
	@SuppressWarnings("unchecked")
	private void setPropertiesToActionForm(HttpServletRequest request,
			CommonFormItemForm actionForm, CommonFormItem commonItem) {
		// Copies a stored item into the form for display, in the reverse direction of
		// setPropertiesToFormItem.
		AbstractFormItem item = commonItem.asAbstractFormItem();
		actionForm.setId(item.getId());
		actionForm.setDataKey(commonItem.getDataKey());
		actionForm.setTypeDescriptor(item.getTypeDescriptor());
		actionForm.setHandle(item.getHandle());
		actionForm.setTitle(item.getTitle());
		actionForm.setTitleStyle(item.getTitleStyle());
		actionForm.setTitleDecorator(item.getTitleDecorator());
		actionForm.setDescription(item.getDescription());
		actionForm.setDescriptionStyle(item.getDescriptionStyle());
		actionForm.setDescriptionDecorator(item.getDescriptionDecorator());
		// The RGB value is turned into its string form so the form holds text; a missing color
		// becomes null.
		actionForm.setBgColor(item.getBgColor() != null ? item.getBgColor().toString() : null);
		actionForm.setHalign(item.getHalign());
		actionForm.setMustInputFlag(item.getMustInputFlag());

		// Runs after the form fields are copied, and initializes the item's session data from the
		// current request parameters.
		commonItem.initSession(HttpFormParameters.create(request));
	}
}
