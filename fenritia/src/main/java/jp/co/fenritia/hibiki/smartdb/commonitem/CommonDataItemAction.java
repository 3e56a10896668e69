/*
 * Handles administrator maintenance of common data items through Struts dispatch methods that
 * list, open the create and edit screens, validate and save, redisplay, and delete an item.
 * checkAuthority rejects any account that is not a system administrator before deferring to the
 * superclass check. Screens that edit an item expose it under the request attributes "dataItem",
 * "props", "json" and "mandatory". save and refresh build a fresh item of the form's data type and
 * fill it through setPropertiesToDataItem, which also collects validation messages. Methods that
 * touch the database open a session from the application and close it in a finally block.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class CommonDataItemAction extends _BRDDispatchAction{
	/**
	 * Upper bound on the trimmed display name; a longer name adds a tooLongDataName error that
	 * carries this limit.
	 */
	private final static int MAX_DATA_NAME_LENGTH = 150;
	/**
	 * Length limit passed to CABHelper.checkKey when the key format is checked.
	 */
	private final static int MAX_DATA_KEY_LENGTH = 30;

	@Override
	public String defaultFunctionName() {
		return "list";	// デフォルトメソッド
	}

	/**
	 * メンテナンスの処理はシステム管理権限にだけ許可する
	 */
	@Override
	protected ActionForward checkAuthority(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String method) throws Exception {

		Account user = SessionValidator.getAccount(request);
		try {
			// A non-administrator is refused with noAuthority, and a RoleException from the role
			// lookup is rewrapped as a generic exception error.
			if(!(BRD.getSystemAdministrators().isAdministrator(user))){
				throw new ActionErrorException("Error.message.noAuthority", "CommonItem");
			}
		}
		catch(RoleException e){
			throw new ActionErrorException(e, "error.message.exception", "HBK");
		}

		// Runs only after the administrator test passes, so both checks must succeed.
		return super.checkAuthority(mapping, form, request, response, method);
	}

	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		CommonDataItemForm actionForm = (CommonDataItemForm)form;
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try{
			// Every stored item is loaded, then reordered by the form's sort value before it is
			// exposed to the view and to the pager.
			List<CommonDataItem> list = CommonItemDAO.loadCommonDataItems(q);
			list = CommonItemUtils.sortCommonDataItems(list, actionForm.getSort());
			request.setAttribute("dataItems", list);

			// ページ化して返す
			PageBean<CommonDataItem> page = actionForm.getPage();
			// The same sorted list backs both the "dataItems" attribute and the page bean, so the
			// two views stay in one order.
			page.setCollection(list);
		}
		finally{
			// Closing in finally releases the session even when loading or sorting throws.
			db.close();
		}

		return mapping.findForward("list");
	}

	public ActionForward insert(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		CommonDataItemForm actionForm = (CommonDataItemForm)form;
		// A null or empty data type means no type has been chosen yet, so the template choices are
		// shown through the "create" forward.
		if(StringUtils.isEmpty(actionForm.getDataType())){
			request.setAttribute("templates", CommonItemUtils.getTemplates());
			return mapping.findForward("create");
		}
		// A blank item of the chosen type is created, and existed is set to false so that saving
		// it runs the duplicate key check.
		CommonDataItem dataItem = CommonItemManager.getFactory().createCommonDataItem(actionForm.getDataType());
		actionForm.setExisted(false);
		request.setAttribute("dataItem", dataItem);
		request.setAttribute("props", new EasyJSONWrapper(dataItem.getProperties()));
		// Every edit path exposes an empty EasyJSONWrapper here, alongside the wrapped item
		// properties.
		request.setAttribute("json", new EasyJSONWrapper());
		request.setAttribute("mandatory", dataItem.getMandatory());
		return mapping.findForward("insert");
	}

	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		CommonDataItemForm actionForm = (CommonDataItemForm)form;

		String dataKey = actionForm.getDataKey();
		// A missing key is reported as noSuchDataItem, with the null key as its argument.
		if(dataKey == null){
			throw new ActionErrorException("Error.message.noSuchDataItem", "CommonItem", dataKey);
		}

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try{
			// dataKey からデータアイテムを読み出す
			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, dataKey);
			if(dataItem == null){	// 該当するデータアイテムが無い場合
				throw new ActionErrorException("Error.message.noSuchDataItem", "CommonItem", dataKey);
			}

			// Marking the item as existing makes setPropertiesToDataItem skip the duplicate key
			// check, since the key already belongs to this item.
			actionForm.setExisted(true);

			request.setAttribute("dataItem", dataItem);
			request.setAttribute("props", new EasyJSONWrapper(dataItem.getProperties()));
			request.setAttribute("json", new EasyJSONWrapper());
			request.setAttribute("mandatory", dataItem.getMandatory());
		}
		finally{
			db.close();
		}

		return mapping.findForward("update");
	}

	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account account = SessionValidator.getRequestAccount();

		CommonDataItemForm actionForm = (CommonDataItemForm)form;

		// The item is rebuilt from the submitted form rather than loaded from the database, so
		// every value comes from this request.
		CommonDataItem dataItem = CommonItemManager.getFactory().createCommonDataItem(actionForm.getDataType());
		ActionMessages messages = new ActionMessages();
		boolean valid = setPropertiesToDataItem(dataItem, actionForm, request, account, messages);

		// The attributes are set before branching so that both the "save" and "edit" forwards can
		// render the item.
		request.setAttribute("dataItem", dataItem);
		request.setAttribute("props", new EasyJSONWrapper(dataItem.getProperties()));
		request.setAttribute("json", new EasyJSONWrapper());
		request.setAttribute("mandatory", dataItem.getMandatory());

		if(valid){
			try{
				// Only a fully valid item is written; an SQLException is logged and turned into a
				// saveFailure error instead of returning to the edit screen.
				CommonItemDAO.saveCommonDataItem(dataItem, account);
				messages.add("dataItem", new ActionMessage("CommonDataItem.message.saveSuccessful"));
				saveMessages(request, messages);
				return mapping.findForward("save");
			}
			catch(SQLException e){
				log.error("Failed to save CommonItem", e);
				throw new ActionErrorException(e, "CommonDataItem.message.saveFailure", "CommonItem");
			}
		}
		else{
			// Invalid input goes back to "edit" with the collected messages, and nothing is
			// stored.
			saveMessages(request, messages);
			return mapping.findForward("edit");
		}
	}

	public ActionForward refresh(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Account account = SessionValidator.getRequestAccount();
		CommonDataItemForm actionForm = (CommonDataItemForm)form;
		CommonDataItem dataItem = CommonItemManager.getFactory().createCommonDataItem(actionForm.getDataType());

		ActionMessages messages = new ActionMessages();
		// The same filling and validation as save, but the result is ignored and nothing is
		// written; only the messages are shown again.
		setPropertiesToDataItem(dataItem, actionForm, request, account, messages);

		request.setAttribute("dataItem", dataItem);
		request.setAttribute("props", new EasyJSONWrapper(dataItem.getProperties()));
		request.setAttribute("json", new EasyJSONWrapper());
		request.setAttribute("mandatory", dataItem.getMandatory());

		saveMessages(request, messages);
		return mapping.findForward("edit");
	}

	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account account = SessionValidator.getRequestAccount();
		CommonDataItemForm actionForm = (CommonDataItemForm)form;
		// A missing key here reports noDataItem, unlike update, which reports noSuchDataItem.
		if(actionForm.getDataKey() == null){
			throw new ActionErrorException("Error.message.noDataItem", "CommonItem");
		}

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		try{
			// The load, the reference check and the delete share one transaction, and commit runs
			// only after all three succeed.
			db.beginTransaction();
			// dataKey からデータアイテムを読み出す
			CommonDataItem dataItem = CommonItemDAO.loadCommonDataItem(q, actionForm.getDataKey());
			if(dataItem == null){	// 該当するデータアイテムが無い場合
				throw new ActionErrorException("Error.message.noSuchDataItem", "CommonItem", actionForm.getDataKey());
			}
			// 参照されていない場合のみ、削除を許可する
			boolean refered = CommonItemDAO.existsReferenceCommonFormItems(q, dataItem) ;
			// An item still referenced by common form items cannot be deleted; the error names the
			// item.
			if(refered){
				throw new ActionErrorException("CommonDataItem.message.cannotDeleteForRefCount", "CommonItem", dataItem.getName());
			}
			CommonItemDAO.deleteCommonDataItem(q, dataItem, account);
			db.commit();

			request.setAttribute("dataItem", dataItem);
			request.setAttribute("props", new EasyJSONWrapper(dataItem.getProperties()));
			request.setAttribute("json", new EasyJSONWrapper());
			request.setAttribute("mandatory", dataItem.getMandatory());

			ActionMessages messages = new ActionMessages();
			messages.add("dataItem", new ActionMessage("CommonDataItem.message.deleteSuccessful"));
			saveMessages(request, messages);

			// Tells the view that the item shown has just been removed.
			request.setAttribute("deleted", true);

			return mapping.findForward("delete");
		}
		catch(SQLException e){
			// Only an SQLException reaches this rollback; an ActionErrorException from the checks
			// above propagates once finally has closed the session.
			db.rollback();
			log.error("Failed to delete DataItem", e);
			throw new ActionErrorException(e, "CommonDataItem.message.deleteFailure", "CommonItem");
		}
		finally{
			db.close();
		}
	}

	/**
	 * フォームからデータアイテムの設定値を読み取って項目に設定する
	 */
	private boolean setPropertiesToDataItem(CommonDataItem dataItem, CommonDataItemForm actionForm,
			HttpServletRequest request, Account account, ActionMessages messages) {
		// action message を積むか否かを判断
		boolean needValidate = (messages != null);

		// 戻り値
		boolean valid = true;

		// key
		String dataKey = StringUtils.trimToNull(actionForm.getDataKey());
		// Validation runs only when a message container is given; save and refresh, the callers in
		// this class, both pass one.
		if(needValidate){
			// Because of trimToNull, a key of only spaces counts as empty; for example, "  "
			// becomes null and yields emptyDataKey.
			if(StringUtils.isEmpty(dataKey)){
				valid = false;
				messages.add("dataKey", new ActionError("Error.message.emptyDataKey"));
			}
			else{
				// キーの形式チェック
				try{
					// 最大長 30
					dataKey = CABHelper.checkKey(dataKey, MAX_DATA_KEY_LENGTH);

					// 重複チェック
					if(actionForm.isExisted() == false){
						// The duplicate check runs only for new items, because an existing item
						// would always match its own key.
						try{
							boolean duplicated = CommonItemDAO.existsCommonDataItemDataKey(dataKey);
							if(duplicated){
								valid = false;
								messages.add("dataKey", new ActionError("Error.message.duplicatedDataKey"));
							}
						}
						catch(SQLException e){
							// A database failure during the duplicate check aborts the request
							// instead of adding a validation message.
							throw new ActionErrorException(e, "Error.message.dbaccess", "CommonItem");
						}
					}
					// The checked key is stored even when it is a duplicate, so the redisplayed
					// form keeps what the user typed.
					dataItem.setDataKey(dataKey);
				}
				catch(IllegalArgumentException e){
					// A format failure always marks the input invalid, but a message is added only
					// when its cause is an ActionErrorException.
					valid = false;
					Throwable cause = e.getCause();
					if(cause instanceof ActionErrorException){
						messages.add("dataKey", ((ActionErrorException)cause).getError());
					}
				}
			}
		}

		if(actionForm.isExisted() == false){
			// 見えない項目のため、フォームから取得しない
		}

		// The untrimmed name is stored so the edit screen shows the exact input, while the checks
		// below use the trimmed value.
		dataItem.setName(actionForm.getName());
		if(needValidate){
			String name = StringUtils.trimToNull(actionForm.getName());
			if(name == null){
				messages.add("dataName", new ActionError("Error.message.emptyDataName"));
				valid = false;
			}
			else if(name.length() > MAX_DATA_NAME_LENGTH){
				messages.add("dataName", new ActionError("Error.message.tooLongDataName", MAX_DATA_NAME_LENGTH));
				valid = false;
			}
		}

		// Type-specific properties are parsed by the item itself from all request parameters.
		dataItem.setProperties(dataItem.parseProperties(HttpFormParameters.create(request, account)));
		// The non-short-circuit & makes isValid run and add its messages even when the key or name
		// has already failed.
		valid = valid & dataItem.isValid(messages);	// バリデーションを最後に実施

		return valid;
	}
}
