/*
 * Handles the binder and cabinet screens of a Struts dispatch action: showing details, creating,
 * copying, editing, deleting, marking favorites, and locking or unlocking a binder or its
 * definitions. Edits run in two steps. An entry method (insert, copy, update) stores the binder
 * and its account lists in the session under keys suffixed with a freshly issued transaction id.
 * The matching do-method reads them back, overlays the request values the user may change,
 * validates, runs registered extension checks and writes to the database in one transaction.
 * Deletion also needs a time-limited confirmation ticket that delete places in the session, and
 * most paths end in viewing_return, which fills the request attributes the screens read.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.hookpoints.BinderActionExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.hibiki.smartdb.license.LicenseChecker;
import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BRDHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.form.BinderForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.FavoriteService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class BinderAction extends _BRDDispatchAction {

	/**
	 * Shared service singleton used for lookups, sorting, lock checks and the insert, update and
	 * delete writes.
	 */
	private final BinderService binderService = BinderService.singleton;

	/**
	 * Created per action instance; viewing_return asks it whether the shown binder is a favorite,
	 * and the favorite methods add or remove entries through it.
	 */
	private final FavoriteService favoriteService = new FavoriteService();

	/**
	 * Session key prefixes. Each is joined with "_" and the form's transaction id, e.g.
	 * BRD_TEMP_BINDER_ADMIN_ followed by the id, so two edit screens open in one session keep
	 * separate data. copySessionToForm reads the edited account lists back from request parameters
	 * with exactly these suffixed names.
	 */
	private static final String BRD_TEMP_BINDER = "BRD_TEMP_BINDER";

	private static final String BRD_TEMP_BINDER_OWNER = "BRD_TEMP_BINDER_OWNER";

	private static final String BRD_TEMP_BINDER_ADMIN = "BRD_TEMP_BINDER_ADMIN";

	private static final String BRD_TEMP_BINDER_FORM_DESIGNER = "BRD_TEMP_BINDER_FORM_DESIGNER";

	private static final String BRD_TEMP_BINDER_DOCUMENT_MANAGER = "BRD_TEMP_BINDER_DOCUMENT_MANAGER";

	private static final String BRD_TEMP_BINDER_DOCUMENT_READER = "BRD_TEMP_BINDER_DOCUMENT_READER";

	private static final String BRD_TEMP_BINDER_DOCUMENT_CREATOR = "BRD_TEMP_BINDER_DOCUMENT_CREATOR";

	private static final String BRD_TEMP_BINDER_VIEWER = "BRD_TEMP_BINDER_VIEWER";

	/**
	 * 切り替え表示するためのリクエスト属性
	 */
	public static final String REQ_REFRESH_SIDE_MENU = "refreshBinderSideMenu";

	/** 削除チケットの有効期限（100秒） */
	private static final long TICKET_EXPIRE_INTERVAL = 100 * 1000;

	/**
	 * Request attribute under which the edit screen receives the error list built from an
	 * extension that answered ERROR.
	 */
	private static final String GENERIC_VALIDATION_ERRORS = "genericValidationErrors";

	/**
	 * Read once when the action is built; it may be null, so insertingReturn checks it before use.
	 */
	private final BRDHookPoints hookPoints = BRD.getInstance().getGlobalHookPoints();

	/**
	 * Names detail, the read-only screen, as this action's default function.
	 */
	@Override
	protected String defaultFunctionName() {
		return "detail";
	}

	/**
	 * Returns null for every method, leaving each public method to run its own check through the
	 * binder's authority checker before doing any work.
	 */
	@Override
	protected ActionForward checkAuthority(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response, String method) throws Exception {
		// 権限チェックは各メソッドで行う
		return null;
	}

	/**
	 * Prepares an edit screen: lists the binders that may become the parent of the edited one,
	 * sorted by name, then hands over to viewing_return for the shared attributes. It throws when
	 * no parent is writable, so insert, copy and update cannot open the form without at least one
	 * candidate.
	 */
	private ActionForward editing_return(ActionMapping mapping,
			BinderForm _form, HttpServletRequest request,
			HttpServletResponse response, String key,
			ActionMessages messages) throws Exception {
		/**
		 * 一般ユーザ用画面にバインダーを選択させる
		 */
		Binder binder = _form.getBinder();
		// 親バインダ選択のリスト生成
		BinderList parent = binderService.findAllCabinetCanBecomeParent(binder);
		if (parent == null || parent.isEmpty()) {
			throw new ActionErrorException("Document.message.noWritableParent",
					"BRD");
		}
		// 並べ替え
		parent = binderService.sortBinder(parent, new SortBean("name", 1));
		// The edit screen reads the parent candidates from the parents attribute.
		request.setAttribute("parents", parent);

		return viewing_return(mapping, _form, request, response, key, messages);
	}

	/*
	 * アカウントリスト・アカウント選択の外部項目が対象
	 * 
	 * @param all true - 選択可能な全項目を返す false - binderに指定されたローカルグループが対象のリストを返す
	 */
	private List<FormItem> getLocalGroupItemList(final Binder binder,
			final boolean all) throws BinderException {
		// The form is taken from the binder's own cabinet. For an unsaved copy (id -1 and a
		// CopiedBinderImpl) it comes from the cabinet of the binder it was copied from; with
		// neither, null is returned.
		SmartCabinet cabinet;
		SmartForm smartForm = null;
		if ((cabinet = binder.getSmartCabinet()) != null)
			smartForm = cabinet.getForm();
		else if (binder.getId() == -1L
				&& binder instanceof BinderImpl.CopiedBinderImpl) {
			Binder oldBinder = ((BinderImpl.CopiedBinderImpl) binder).getBinderCopiedFrom();
			if (oldBinder != null)
				smartForm = oldBinder.getSmartCabinet().getForm();
		}

		if (smartForm == null)
			return null;

		if (smartForm != null) {
			List<FormItem> items = smartForm.getItemList();
			final Map<Integer, FormItem> itemMap = CABHelper
					.getOuterItemMap(smartForm);
			// Keeps only outer account-list or account-choice items. With all set every such item
			// stays; otherwise an item stays only when its key, "FORMITEM:" plus its id (e.g.
			// "FORMITEM:10005"), is present in the binder's read, update or delete permission map.
			CollectionUtils.filter(items, new Predicate() {
				public boolean evaluate(Object obj) {
					FormItem item = (FormItem) obj;
					if (!itemMap.containsKey(item.getId()))
						return false;

					if (!(item instanceof AccountListItem)
							&& !(item instanceof AccountChoiceItem)) {
						return false;
					}

					if (all) {
						return true;
					}

					String key = "FORMITEM:" + item.getId();

					if (binder.getPermitRead().containsKey(key)
							|| binder.getPermitUpdate().containsKey(key)
							|| binder.getPermitDelete().containsKey(key))
						return true;

					return false;
				}
			});

			if (!items.isEmpty()) {
				// Orders the remaining items by ascending id, so the full list and the selected
				// list reach the screen in the same order.
				Collections.sort(items, new Comparator<FormItem>() {
					@Override
					public int compare(FormItem item1, FormItem item2) {
						return item1.getId() - item2.getId();
					}
				});
			}
			return items;
		}

		return null;
	}

	/**
	 * Common tail of insert and copy. It adds the current account to the administrators and lets
	 * the global hook points overwrite the new binder's properties. It then adds a license notice
	 * if no more binders may be created, stores the form in the session and opens the insert
	 * screen.
	 */
	private ActionForward insertingReturn(ActionMapping mapping,
			BinderForm form, HttpServletRequest request,
			HttpServletResponse response, Binder binder,
			ActionMessages messages) throws Exception {
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getRequestAccount();

		AccountList admins = new AccountList(binder.getAdminList());
		// The current account is added to a list built from the existing admins and set back on
		// the binder, before the hook points get their turn.
		admins.add(account);
		binder.setAdminList(admins);
		if (hookPoints != null) {
			hookPoints.brdOverwriteNewBinderProperties(binder);
		}

		// The result is ignored here: the notice is shown but the form still opens, and validate
		// repeats the check as a hard stop during doInsert.
		checkBinderLicense(binder, messages);

		// Must run before editing_return so the temp binder is in the session when the form posts
		// back to doInsert.
		copyFormToSession(form, session, request);
		return editing_return(mapping, form, request, response, "insert",
				messages);
	}

	/**
	 * 参照画面用return
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @param messages
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private ActionForward viewing_return(ActionMapping mapping,
			BinderForm form, HttpServletRequest request,
			HttpServletResponse response, String key, ActionMessages messages)
			throws Exception {
		// Fills every request attribute the detail, edit and confirmation screens read, then
		// resolves the forward. The key names the forward, except that a true isFromeDoInsert
		// parameter always sends the request to doInsert.
		final BinderForm _form = form;
		Binder binder = _form.getBinder();

		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet != null) {
			SmartForm smartForm = cabinet.getForm();
			request.setAttribute("smartForm", smartForm);
			if (smartForm != null) {
				List<FormItem> items = smartForm.getItemList();
				// Keeps items whose id is above 10000 and whose type descriptor is not SubForm;
				// meta blocks are dropped from the block list below.
				CollectionUtils.filter(items, new Predicate() {
					@Override
					public boolean evaluate(Object obj) {
						FormItem item = (FormItem) obj;
						return (item.getId() > 10000 && !"SubForm"
								.equals(item.getTypeDescriptor()));
					}
				});
				request.setAttribute("items", items);
				List<FormBlock> blocks = smartForm.getBlockList().getList();
				CollectionUtils.filter(blocks, new Predicate() {
					@Override
					public boolean evaluate(Object obj) {
						return !(obj instanceof MetaBlock);
					}
				});
				request.setAttribute("blocks", blocks);
				// The cabinet's filters and table views come from the factories of its manager.
				SmartCabinetManager manager = cabinet.getManager();
				TableViewFactory viewFactory = manager.getTableViewFactory();
				List<? extends DataFilter> filters = manager
						.getDataFilterFactory().getAllFilters(cabinet);
				request.setAttribute("filters", filters);
				List<TableView> views = viewFactory.getAllViews(cabinet);
				request.setAttribute("views", views);
			}
		}

		boolean favorite = favoriteService.isExist(binder.getId());
		request.setAttribute("favorite", new Boolean(favorite));

		List<PickupBinder> pickup = binderService.getBinderLock(binder.getId());
		// Only the first lock record is shown; an empty result becomes null so the page can test
		// for absence. Definition locks are handled the same way below.
		request.setAttribute("lockedInfo", pickup.isEmpty() ? null : pickup
				.get(0));

		List<PickupBinder> pickupDefLock = binderService.getBinderDefLock(binder
				.getId());
		request.setAttribute("defLockedInfo", pickupDefLock.isEmpty() ? null
				: pickupDefLock.get(0));

		// The authority checker comes from the stored binder when it exists, falling back to the
		// form's binder for one not yet saved.
		Binder _binder = binderService.findById(binder.getId());
		if (_binder == null)
			_binder = binder;

		Account account = SessionValidator.getRequestAccount();

		// 実体がないアカウントの排除
		adjustInvalidateAccount(binder);

		// 権限チェックセット
		request.setAttribute("checker", _binder.getAuthorityChecker(account));

		// 新規の場合など、日付がnullの場合にnullのままだとリンクが表示されないため
		setValidityTerm(_form, binder);

		if (messages != null)
			saveMessages(request, messages);

		// Both lists are built from the form's binder, not the stored one, so permission edits not
		// yet saved are reflected.
		request.setAttribute("allLocalGroupItems",
				getLocalGroupItemList(binder, true));
		request.setAttribute("selectedLocalGroupItems",
				getLocalGroupItemList(binder, false));

		// Excel出力後にvalidationエラーでと画面再表示時の、
		// 再び元画面の抽出をするための値
		String forExportExcel = request.getParameter("forExportExcel");
		if (forExportExcel != null) {
			request.setAttribute("forExportExcel", forExportExcel);
		}

		// バインダの整合性チェック用
		if (Boolean.valueOf(request.getParameter("isFromeDoInsert"))) {
			return mapping.findForward("doInsert");
		} else {
			return mapping.findForward(key);
		}
	}

	/**
	 * 有効期間の日付選択が未設定の場合、バインダの公開・終了日で初期化する
	 */
	private void setValidityTerm(BinderForm form, Binder binder) {
		// Only fills selectors that are missing; a selector the user already set is kept even if
		// the binder's dates differ. A null open or close date is passed straight to
		// setSelectedDate.
		DateSelector validityTermBegin = form.getValidityTermBegin();
		DateSelector validityTermEnd = form.getValidityTermEnd();

		if (validityTermBegin == null) {
			form.setValidityTermBegin(new DateSelector());
			form.getValidityTermBegin().setSelectedDate(binder.getOpenDate());
		}

		if (validityTermEnd == null) {
			form.setValidityTermEnd(new DateSelector());
			form.getValidityTermEnd().setSelectedDate(binder.getCloseDate());
		}
	}

	/*
	 * 詳細画面表示用メソッド
	 */
	public ActionForward detail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Loads the binder through loadBinder from the requested id and requires only visibility.
		BinderForm actionForm = (BinderForm) form;
		Account viewer = SessionValidator.getRequestAccount();

		ActionMessages messages = new ActionMessages();

		// バインダ抽出
		Binder binder = loadBinder(actionForm.getBinderId(), viewer, request);
		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.isVisible())
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");

		// バインダロックチェック
		BinderService.singleton.checkBinderLock(request, binder, SessionValidator.getRequestAccount());

		// The updateSuccessFlg parameter adds the binder update receipt message; cabinets get
		// their receipt in doUpdate instead.
		String updateSuccessFlg = request.getParameter("updateSuccessFlg");
		if (StringUtils.equals(updateSuccessFlg, "true")) {
			if (binder.getType() == Binder.TYPE_BINDER) {
				messages.add("doUpdate", new ActionMessage(
						"Binder.message.receiptForUpdate"));
			}
		}
		return viewing_return(mapping, actionForm, request, response, "detail",
				messages);
	}

	/*
	 * Ajaxでエラーを表示するためのメソッド
	 */
	public ActionForward showActionError(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Always throws, so the shared error handling renders the message named by the key
		// parameter; an absent or empty bundle parameter falls back to BRD.
		String bundle = request.getParameter("bundle");
		if (bundle != null && !bundle.equals("")) {
			throw new ActionErrorException(request.getParameter("key"), bundle);
		} else {
			throw new ActionErrorException(request.getParameter("key"),
					"BRD");
		}
	}

	/**
	 * コピー用メソッド
	 */
	public ActionForward copy(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Requires only that the source binder be visible. The copy is made with the session
		// locale and then follows the same path as insert.
		ActionMessages messages = new ActionMessages();
		Account viewer = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();

		BinderForm _form = (BinderForm) form;
		Binder old_binder = _form.getBinder();

		if (old_binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		BinderAuthorityChecker bac = old_binder.getAuthorityChecker(viewer);
		if (!bac.isVisible())
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");

		// バインダコピー
		Binder new_binder = old_binder.copy(session.getLocale());
		_form.setBinder(new_binder);

		// A fresh transaction id gives the copy its own session slots, separate from any other
		// edit in progress.
		_form.setTransactionId(SetToSessionHandler.issueTransactionId());

		return insertingReturn(mapping, _form, request, response, new_binder,
				messages);
	}

	/**
	 * Starts a new binder whose parent is the binder currently on the form and whose type comes
	 * from the form. Nothing is written here; doInsert stores it.
	 */
	public ActionForward insert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Account account = SessionValidator.getRequestAccount();
		AccountManager accountManager = Application.getHibikiApplication()
				.getAccountManager();
		ActionMessages messages = new ActionMessages();

		BinderForm _form = (BinderForm) form;
		Binder binder = BRD.getBinderFactory().createNewBinder(account);

		binder.setParent(_form.getBinder());

		// The owner is the account instance of the user's primary assigned account, not the login
		// account itself.
		Account primary = accountManager.getAccountInstance(account
				.getPrimaryAssignedAccount());
		binder.setOwner(primary);

		// cabinet?binder?設定
		binder.setType(_form.getType());

		// バインダをフォームに
		_form.setBinder(binder);

		// 新規作成したので位置情報は０
		_form.setScrollPosition(0);

		// 二重登録防止のタイムスタンプを発行
		_form.setTransactionId(SetToSessionHandler.issueTransactionId());

		return insertingReturn(mapping, _form, request, response, binder,
				messages);
	}

	/**
	 * Second step of creation, in this order: the temp binder is read back, request values are
	 * overlaid and validated, and selector round trips return to the form. Extensions then check
	 * the data, and only after that is the binder inserted in its own transaction.
	 */
	public ActionForward doInsert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Session session = SessionValidator.getRequestSession();
		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;
		// 新規作成したので位置情報は０
		_form.setScrollPosition(0);

		// Read here only to choose the audit operation; copySessionToForm reads it again and
		// throws if it is missing.
		Binder dst = (Binder) session.getAttribute(BRD_TEMP_BINDER + "_"
				+ _form.getTransactionId());

		// The audit operation is recorded only for a real submit, not for selector round trips. A
		// missing temp binder counts as binderInsert.
		if (StringUtils.isEmpty(_form.getSelector().getEvent())) {
			if (dst != null && dst.getType() != Binder.TYPE_BINDER) {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.operation, "cabinetInsert", "BRD");
			} else {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.operation, "binderInsert", "BRD");
			}
		}

		// Must run before copySessionToForm, which reads the parsed form fields.
		_form.parseHttpParameters(request);

		Binder binder = null;
		// インサート画面に表示する必要な情報をセットする
		if (!copySessionToForm(_form, session, request, messages)) {
			return editing_return(mapping, _form, request, response, "insert",
					messages);
		} else {
			binder = (Binder) request.getAttribute(BRD_TEMP_BINDER);
		}

		// セレクタによる画面遷移or画面遷移なしを判断するフラグ
		if (!StringUtils.isEmpty(_form.getSelector().getEvent())) {
			return editing_return(mapping, _form, request, response, "insert",
					messages);
		}

		// The first extension answering OK or ESCAPE ends the checks. ERROR redisplays the form
		// with that extension's errors, EXCEPTION throws the first of them, and any other answer
		// moves on to the next extension.
		List<BinderActionExtensionPoints> extensions = getBinderActionExtensionPoints();
		for (BinderActionExtensionPoints extension : extensions) {
			ReturnType ret = extension.checkInputData(request, response,
					new ServerAPIBinder(binder));
			if (ret == ReturnType.OK || ret == ReturnType.ESCAPE) {
				break;
			} else if (ret == ReturnType.ERROR) {
				@SuppressWarnings("unchecked")
				List<ActionErrorException> genericValidationErrors = getCheckInputDataErrorAsExceptions((List<DocumentActionHookPoints.ErrorForDisplay>) extension
						.getAPI().getContext("errors"));
				request.setAttribute(GENERIC_VALIDATION_ERRORS,
						genericValidationErrors);
				return editing_return(mapping, _form, request, response,
						"insert", messages);
			} else if (ret == ReturnType.EXCEPTION) {
				@SuppressWarnings("unchecked")
				ActionErrorException e = getFirstCheckInputDataErrorAsException((List<DocumentActionHookPoints.ErrorForDisplay>) extension
						.getAPI().getContext("errors"));
				throw e;
			}
		}

		// DB処理
		DatabaseSession db = null;

		// Insert and commit share one transaction; on any failure it is rolled back and the
		// exception rethrown, and the session is closed in every case.
		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			db.beginTransaction();

			// バインダ追加
			binderService.insert(db, binder);

			db.commit();

			// The audit objective is taken from the binder after binderService.insert has run.
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.objective, String.valueOf(binder.getId()),
					"BRD");
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
					AuditBean.OperationResult.OK, "BRD");
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		// assignedをセット
		setValidityTerm(_form, binder);

		// DIRTY_FLAG is set only after a successful commit.
		request.setAttribute("DIRTY_FLAG", Boolean.TRUE);

		request.setAttribute("allLocalGroupItems",
				getLocalGroupItemList(binder, true));
		request.setAttribute("selectedLocalGroupItems",
				getLocalGroupItemList(binder, false));

		// Forwards directly instead of through viewing_return, so only the validity term and the
		// local group lists are prepared here.
		return mapping.findForward("doInsert");
	}

	/**
	 * First step of editing. It needs edit rights and a binder not blocked by a lock, issues a new
	 * transaction id, stores the binder and its account lists in the session and opens the update
	 * form. The audit result is set to OK only after the form was built.
	 */
	public ActionForward update(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Session session = SessionValidator.getRequestSession();
		ActionMessages messages = new ActionMessages();

		BinderForm _form = (BinderForm) form;

		if (_form.getType() == Binder.TYPE_BINDER) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderEdit", "BRD");
		} else {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "cabinetEdit", "BRD");
		}
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective,
				String.valueOf(_form.getBinderId()), "BRD");

		// バインダ抽出
		Binder binder = _form.getBinder();
		if (binder == null)
			throw new ActionErrorException(
					"Document.message.noCabinetnoBinder", "BRD");

		// 権限チェック
		Account account = SessionValidator.getRequestAccount();
		BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
		if (!checker.isEditable()) {
			log.info("Account " + account + " cannot access binder "
					+ binder.getId());
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");
		}

		// バインダロックチェック
		BinderService.singleton.checkBinderLock(request, binder,
				SessionValidator.getRequestAccount());

		// 二重登録防止のタイムスタンプを発行
		_form.setTransactionId(SetToSessionHandler.issueTransactionId());

		copyFormToSession(_form, session, request);

		ActionForward forward = editing_return(mapping, _form, request,
				response, "update", messages);
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
				AuditBean.OperationResult.OK, "BRD");
		return forward;
	}

	/**
	 * Second step of editing. After the rights and lock checks it compares the form's last update
	 * stamp with the stored binder's and merges and validates the session copy. It then runs
	 * extension checks and updates in one transaction before showing the result through the
	 * doUpdate forward.
	 */
	public ActionForward doUpdate(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Session session = SessionValidator.getRequestSession();
		ActionMessages messages = new ActionMessages();

		BinderForm _form = (BinderForm) form;

		// Audit fields are written only when no selector event is present, so selector round trips
		// record no audit operation.
		String select_event = request.getParameter("selector.event");
		if (select_event == null || select_event.length() == 0) {
			if (_form.getType() == Binder.TYPE_BINDER) {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.operation, "binderUpdate", "BRD");
			} else {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.operation, "cabinetUpdate", "BRD");
			}
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.objective,
					String.valueOf(_form.getBinderId()), "BRD");
		}

		// バインダ抽出
		Binder binder = _form.getBinder();
		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		Account account = SessionValidator.getRequestAccount();
		BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
		if (!checker.isEditable()) {
			log.info("Account " + account + " cannot access binder "
					+ binder.getId());
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");
		}

		_form.parseHttpParameters(request);

		// バインダロックチェック
		if (!BinderService.singleton.checkBinderLock(request, binder,
				SessionValidator.getRequestAccount())) {
			// When the binder is locked, the session copy is still merged so the form redisplays
			// the user's input rather than the stored values.
			copySessionToForm(_form, session, request, messages);
			return editing_return(mapping, _form, request, response, "update",
					messages);
		}

		// 更新前のバージョンか比較して楽観ロックをかける
		String d = _form.getLastUpdDate();
		// Optimistic lock: copyFormToSession serialized lastUpdDate from the binder when the form
		// opened. If someone saved since, the serialized update dates differ and the update stops;
		// a blank stamp skips the check.
		if (StringUtils.isNotBlank(d)
				&& !d.equals(DateUtil.serializeDate(binder.getUpdDate()))) {
			throw new ActionErrorException("Error.message.concurrentUpdate",
					"BRD");
		}

		// Here the merge runs after the lock and concurrency checks, so a stale form is rejected
		// before validation messages are built.
		if (!copySessionToForm(_form, session, request, messages)) {
			return editing_return(mapping, _form, request, response, "update",
					messages);
		} else {
			binder = (Binder) request.getAttribute(BRD_TEMP_BINDER);
		}

		// セレクタによる画面遷移or画面遷移なしを判断するフラグ
		if (!StringUtils.isEmpty(_form.getSelector().getEvent())) {
			return editing_return(mapping, _form, request, response, "update",
					messages);
		}

		// Same extension protocol as in doInsert: OK or ESCAPE stop the loop, ERROR redisplays the
		// form, EXCEPTION throws.
		List<BinderActionExtensionPoints> extensions = getBinderActionExtensionPoints();
		for (BinderActionExtensionPoints extension : extensions) {
			ReturnType ret = extension.checkInputData(request, response,
					new ServerAPIBinder(binder));
			if (ret == ReturnType.OK || ret == ReturnType.ESCAPE) {
				break;
			} else if (ret == ReturnType.ERROR) {
				@SuppressWarnings("unchecked")
				List<ActionErrorException> genericValidationErrors = getCheckInputDataErrorAsExceptions((List<DocumentActionHookPoints.ErrorForDisplay>) extension
						.getAPI().getContext("errors"));
				request.setAttribute(GENERIC_VALIDATION_ERRORS,
						genericValidationErrors);
				return editing_return(mapping, _form, request, response,
						"update", messages);
			} else if (ret == ReturnType.EXCEPTION) {
				@SuppressWarnings("unchecked")
				ActionErrorException e = getFirstCheckInputDataErrorAsException((List<DocumentActionHookPoints.ErrorForDisplay>) extension
						.getAPI().getContext("errors"));
				throw e;
			}
		}

		// DB処理
		DatabaseSession db = null;

		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			db.beginTransaction();

			// The current account is passed to the service together with the merged binder.
			binderService.update(db, binder,
					SessionValidator.getRequestAccount());

			db.commit();
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

			// 保存完了を表示するためのフラグ
			request.setAttribute("updateSuccessFlg", "true");

			// Cabinets get their receipt here; binders get theirs in detail through the
			// updateSuccessFlg parameter.
			if (binder.getType() == Binder.TYPE_CABINET) {
				messages.add("doUpdate", new ActionMessage(
						"Cabinet.message.receiptForUpdate"));
			}
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		return viewing_return(mapping, _form, request, response, "doUpdate",
				messages);
	}

	/**
	 * Confirmation screen for deletion. It needs delete rights and no blocking lock, and lists
	 * every descendant in the form's sort order. It also stamps a ticket in the session that
	 * doDelete must find within TICKET_EXPIRE_INTERVAL.
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;

		// バインダ抽出
		Binder binder = _form.getBinder();
		if (binder == null)
			throw new ActionErrorException(
					"Document.message.noCabinetnoBinder", "BRD");

		// 権限チェック
		Account account = SessionValidator.getRequestAccount();
		BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
		if (!checker.isDeletable())
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");

		// 対象バインダーのロックが掛かっている場合異常終了
		BinderService.singleton.checkBinderLock(request, binder, account);

		// 子孫の取得
		BinderList list = binderService.getChildrenAll(binder);

		// 一括削除のソートをフォームから復元
		list = binderService.sortBinder(list, _form.getSort());

		PageBean<Binder> page = _form.getPage();
		page.setCollection(list);

		request.setAttribute("list", list);

		// 一回コンファームするためにチケットを発行する
		Session session = SessionValidator.getRequestSession();
		String key = getDeleteBinderKey(binder);
		// The ticket value is the current time in milliseconds; calling delete again replaces it
		// with a newer stamp.
		session.setAttribute(key, System.currentTimeMillis());

		ActionForward forward = viewing_return(mapping, _form, request,
				response, "delete", messages);

		return forward;
	}

	/**
	 * One ticket key per binder id, e.g. "deleteBinder-42", shared by all screens in the session.
	 */
	private String getDeleteBinderKey(Binder binder) {
		return "deleteBinder-" + binder.getId();
	}

	/**
	 * Performs the deletion confirmed on the delete screen. A locked binder sends the user back
	 * through delete, which issues a fresh ticket.
	 */
	public ActionForward doDelete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ActionMessages messages = new ActionMessages();

		BinderForm _form = (BinderForm) form;
		if (_form.getType() == Binder.TYPE_BINDER) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderDelete", "BRD");
		} else {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "cabinetDelete", "BRD");
		}
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(_form.getBinderId()), "BRD");

		// バインダ抽出
		Binder binder = _form.getBinder();
		if (binder == null) {
			throw new ActionErrorException(
					"Document.message.noCabinetnoBinder", "BRD");
		}

		// バインダロックチェック
		if (!BinderService.singleton.checkBinderLock(request, binder,
				SessionValidator.getRequestAccount())) {

			return delete(mapping, form, request, response);
		}

		// 一回コンファームするためにチケットが確認をする
		Session session = SessionValidator.getRequestSession();
		String key = getDeleteBinderKey(binder);

		String msgKey = null;

		try {
			// A non-Long attribute makes the cast throw, and the catch turns that into the
			// invalid-ticket message.
			Long stamp = (Long) session.getAttribute(key);

			if (stamp == null) {
				msgKey = "Document.message.deleteWithoutTicket";
			} else {
				// TICKET_EXPIRE_INTERVAL is 100 * 1000 = 100000 ms. With a stamp of 1,000,000, a
				// request at 1,050,000 passes. At 1,100,001 the stamp is below now minus 100000
				// (1,000,001), so the ticket is overdue; a stamp more than 100000 ms in the future
				// fails too.
				long now = System.currentTimeMillis();
				// 前１００秒以内（未来に発行されたチケットの場合もエラー）
				if (stamp > now + TICKET_EXPIRE_INTERVAL
						|| stamp < now - TICKET_EXPIRE_INTERVAL) {
					msgKey = "Document.message.deleteWithOverdueTicket";
				}
			}
		} catch (Exception e) {
			msgKey = "Document.message.deleteWithInvalidTicket";
		}
		if (msgKey != null) {
			throw new ActionErrorException(msgKey, "BRD");
		}

		// DB処理
		DatabaseSession db = null;

		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			db.beginTransaction();

			_form.setBinder(binder);
			// 子孫を取得
			BinderList children = binderService.getChildrenAll(binder);

			// 子孫リスト
			// 最初に自身を登録し、全てのバインダリストに
			children.add(0, binder);
			// The binder itself is placed at index 0 ahead of its descendants, so the result
			// screen lists everything removed.
			List<Binder> list = children.getObjectList();

			PageBean<Binder> page = _form.getPage();
			page.setCollection(list);
			request.setAttribute("list", list);

			// Only the top binder is passed to the service; the descendant list is built for
			// display.
			binderService.delete(db, _form.getBinder());
			db.commit();

			// バインダに紐づいた定期通知のスケジュールを解除する
			BinderNotifyService notifyService = BinderNotifyService
					.getInstance();
			// Runs after commit. Each enabled cron notification is switched off and rescheduled so
			// its job no longer fires, and a failure for one notification is logged while the rest
			// continue.
			List<BinderNotify> notifyList = notifyService.findAll(binder);
			for (BinderNotify notify : notifyList) {
				if (notify.getType().equals("cron")) {
					if (notify.isEnableNotify()) {
						try {
							// バインダ通知を無効にし、ジョブを実行しないスケジュールを設定する。
							notify.setEnableNotify(false);
							notifyService.scheduleTimerBinderNotify(binder,
									notify);
						} catch (Exception e) {
							log.error(
									"Failed to Unscheduled a quartz job."
											+ binder.getId() + " NotifyId: "
											+ notify.getId(), e);
						}
					}
				}
			}

			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
					AuditBean.OperationResult.OK, "BRD");

			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		return viewing_return(mapping, _form, request, response, "doDelete",
				messages);
	}

	/*
	 * フォームの値をセッションに移す
	 */
	private boolean copyFormToSession(BinderForm form, Session session,
			HttpServletRequest request) throws Exception {

		// Stores the binder and its account lists under the transaction-scoped keys. lastUpdDate
		// is fixed here on first entry so doUpdate can detect saves made in between; the method
		// returns true in every case.
		Binder binder = form.getBinder();

		if (form.getLastUpdDate() == null) {
			form.setLastUpdDate(DateUtil.serializeDate(binder.getUpdDate()));
		}

		// 実体がないアカウントの排除
		adjustInvalidateAccount(binder);

		// セッションにいれるメンバ変数で必要なもの
		// binder binderOwner binderAdmin
		AccountList owners = new AccountList();
		// The owner list holds at most one account and is empty when the binder has no owner.
		Account owner = binder.getOwner();
		if (owner != null) {
			owners.add(owner);
		}
		session.setAttribute(BRD_TEMP_BINDER + "_" + form.getTransactionId(),
				binder);
		session.setAttribute(BRD_TEMP_BINDER_OWNER + "_"
				+ form.getTransactionId(), owners);
		session.setAttribute(BRD_TEMP_BINDER_ADMIN + "_"
				+ form.getTransactionId(), binder.getAdminList());
		session.setAttribute(BRD_TEMP_BINDER_FORM_DESIGNER + "_"
				+ form.getTransactionId(), binder.getFormDesignerList());
		session.setAttribute(BRD_TEMP_BINDER_DOCUMENT_MANAGER + "_"
				+ form.getTransactionId(), binder.getDocumentManagerList());
		session.setAttribute(BRD_TEMP_BINDER_DOCUMENT_READER + "_"
				+ form.getTransactionId(), binder.getDocumentReaderList());
		session.setAttribute(BRD_TEMP_BINDER_DOCUMENT_CREATOR + "_"
				+ form.getTransactionId(), binder.getDocumentCreatorList());
		session.setAttribute(BRD_TEMP_BINDER_VIEWER + "_"
				+ form.getTransactionId(), binder.getViewerList());

		return true;
	}

	/**
	 * Joins every value of the named request parameter with commas, e.g. values "a" and "b" become
	 * "a,b", and builds an AccountList from that string. A missing or blank parameter gives an
	 * empty list, not null.
	 */
	private AccountList getAccountList(HttpServletRequest request, String name)
			throws Exception {
		String s = StringUtils.join(request.getParameterValues(name), ',');
		return StringUtils.isNotBlank(s) ? new AccountList(s)
				: new AccountList();
	}

	/**
	 * True only when the CAB setting for showing invalid accounts is "none";
	 * adjustInvalidateAccount acts only in that case.
	 */
	private boolean useStrictAccount() {
		if (CAB.getInstance().getShowInvalidAccount()
				.equals("none")) {
			return true;
		}

		return false;
	}

	/**
	 * Merges request input into the binder kept in the session and validates it. Owner and admins
	 * are taken from the request only with system-info rights. Name, key, role lists, description,
	 * view restriction, validity term and permission maps are taken only with basic-info rights,
	 * judged on the stored binder rather than the session copy. The result goes back to the
	 * session and the BRD_TEMP_BINDER request attribute.
	 */
	private boolean copySessionToForm(BinderForm form, Session session,
			HttpServletRequest request, ActionMessages errors) throws Exception {
		boolean success = true;
		Binder dst = (Binder) session.getAttribute(BRD_TEMP_BINDER + "_"
				+ form.getTransactionId());
		Account account = SessionValidator.getRequestAccount();

		if (dst == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");
		Binder _binder = binderService.findById(dst.getId());
		if (_binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");
		BinderAuthorityChecker checker = _binder.getAuthorityChecker(account);
		boolean isBasicInfoEditable = checker.isBasicInfoEditable();
		boolean isSystemInfoEditable = checker.isSystemInfoEditable();

		form.setBinder(dst);
		dst.setParentId(form.getParentId());

		if (isSystemInfoEditable) {
			AccountList owners = getAccountList(request, BRD_TEMP_BINDER_OWNER
					+ "_" + form.getTransactionId());

			if (owners != null && owners.size() > 0) {
				// Only the first account sent for the owner parameter is used; sending none clears
				// the owner, which validate then reports as missing.
				dst.setOwner(owners.getAccount(0));
			} else {
				dst.setOwner(null);
			}

			dst.setAdminList(getAccountList(request, BRD_TEMP_BINDER_ADMIN
					+ "_" + form.getTransactionId()));
		}

		if (isBasicInfoEditable) {
			String srcName = form.getName();
			if (srcName != null) {
				// wtrim is applied to name and phonetic name; a null value stays null so validate
				// reports the field as required.
				dst.setName(StringUtil.wtrim(srcName));
			} else {
				dst.setName(null);
			}

			String srcPhoneticName = form.getPhoneticName();
			if (srcPhoneticName != null) {
				dst.setPhoneticName(StringUtil.wtrim(srcPhoneticName));
			} else {
				dst.setPhoneticName(null);
			}

			dst.setKey(StringUtil.wtrim(form.getKey()));

			dst.setFormDesignerList(getAccountList(request,
					BRD_TEMP_BINDER_FORM_DESIGNER + "_"
							+ form.getTransactionId()));
			dst.setDocumentManagerList(getAccountList(request,
					BRD_TEMP_BINDER_DOCUMENT_MANAGER + "_"
							+ form.getTransactionId()));
			dst.setDocumentReaderList(getAccountList(request,
					BRD_TEMP_BINDER_DOCUMENT_READER + "_"
							+ form.getTransactionId()));
			dst.setDocumentCreatorList(getAccountList(request,
					BRD_TEMP_BINDER_DOCUMENT_CREATOR + "_"
							+ form.getTransactionId()));

			dst.setDescription(form.getDescription());
			dst.setRestrictView(form.isRestrictView());
			dst.setRestrictViewBasic(form.isRestrictViewBasic());

			// The viewer list is read from the request only when viewing is restricted; otherwise
			// it is replaced by an empty list.
			AccountList viewer = dst.isRestrictView() ? getAccountList(request,
					BRD_TEMP_BINDER_VIEWER + "_" + form.getTransactionId())
					: new AccountList();
			dst.setViewerList(viewer);

			if (form.getValidityTermBegin() != null) {
				dst.setOpenDate(form.getValidityTermBegin().getSelectedDate());
			}

			if (form.getValidityTermEnd() != null) {
				dst.setCloseDate(form.getValidityTermEnd().getSelectedDate());
			}

			// Each permission map is built from the matching form value by getLocalGroupMap;
			// getLocalGroupItemList later searches the read, update and delete maps for FORMITEM
			// keys.
			dst.setPermitCreate(binderService.getLocalGroupMap(form
					.getPermitCreate()));
			dst.setPermitRead(binderService.getLocalGroupMap(form
					.getPermitRead()));
			dst.setPermitUpdate(binderService.getLocalGroupMap(form
					.getPermitUpdate()));
			dst.setPermitDelete(binderService.getLocalGroupMap(form
					.getPermitDelete()));
			dst.setPermitBulkOperation(binderService.getLocalGroupMap(form
					.getPermitBulkOperation()));
		}

		// Runs after the overlay so invalid accounts sent back in the request are dropped as well.
		adjustInvalidateAccount(dst);

		String select_event = request.getParameter("selector.event");

		/*
		 * セレクタ操作時は検証結果に関わらず編集画面に戻す
		 */
		if (select_event != null && select_event.trim().length() > 0) {
			// validate still runs on selector round trips so messages are collected, but false is
			// returned so callers stay on the form.
			success = false;
			validate(form, dst, errors);
		} else {
			success = validate(form, dst, errors);
		}

		session.setAttribute(BRD_TEMP_BINDER + "_" + form.getTransactionId(),
				dst);
		request.setAttribute(BRD_TEMP_BINDER, dst);
		return success;
	}

	/**
	 * With strict accounts on, clears an invalidated owner and purges invalid accounts from every
	 * role list. The four middle lists are guarded, so a failure on one is logged and the rest
	 * still run; failures on admins or viewers propagate.
	 */
	private void adjustInvalidateAccount(Binder dst) {
		if (dst == null)
			return;

		if (useStrictAccount()) {
			Account owner = dst.getOwner();
			if (owner != null
					&& owner.getType() == Acct.TYPE_INVALIDATE) {
				dst.setOwner(null);
			}

			AccountList admins = dst.getAdminList();
			admins.purgeInvalidAccountStrict();

			try {
				AccountList designers = dst.getFormDesignerList();
				designers.purgeInvalidAccountStrict();
			} catch (Exception e) {
				log.error(
						"error when adjust invalidate account for formDesigner:",
						e);
			}

			try {
				AccountList documentManagers = dst.getDocumentManagerList();
				documentManagers.purgeInvalidAccountStrict();
			} catch (Exception e) {
				log.error(
						"error when adjust invalidate account for documentManager:",
						e);
			}

			try {
				AccountList documentReaders = dst.getDocumentReaderList();
				documentReaders.purgeInvalidAccountStrict();
			} catch (Exception e) {
				log.error(
						"error when adjust invalidate account for documentReader:",
						e);
			}

			try {
				AccountList documentCreators = dst.getDocumentCreatorList();
				documentCreators.purgeInvalidAccountStrict();
			} catch (Exception e) {
				log.error(
						"error when adjust invalidate account for documentCreator:",
						e);
			}

			AccountList views = dst.getViewerList();
			views.purgeInvalidAccountStrict();
		}
	}

	/**
	 * Returns true for a null selector. With year 1700 and every other part unset, the selector is
	 * cleared and accepted. With year 1700 and parts set, the year range is set to a fresh
	 * DateSelector's choices, and a valid selector with a date and a chosen day or month is
	 * rejected. Otherwise isValid decides. This method changes the selector it checks.
	 */
	private boolean validateDateSelector(DateSelector validityTerm) {
		if (validityTerm != null) {
			if (validityTerm.getSelectedYear() == 1700) {
				if (validityTerm.getSelectedDate() == null
						&& validityTerm.getSelectedHour() == -1
						&& validityTerm.getSelectedDayOfMonth() == -1
						&& validityTerm.getSelectedMonth() == -1
						&& validityTerm.getSelectedMinute() == -1) {
					validityTerm.setSelectedDate(null, -1, -1, -1, -1, -1, -1,
							false);
					return true;
				} else {
					List<Integer> choices = (new DateSelector())
							.getYearChoices();
					validityTerm.setYearRange(choices.get(0),
							choices.get(choices.size() - 1));
					if (validityTerm.isValid()
							&& (validityTerm.getSelectedDate() != null
									&& (validityTerm.getSelectedDayOfMonth() > -1 || validityTerm
											.getSelectedMonth() > -1))) {
						return false;
					}
				}
			}

			if (!validityTerm.isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects every field error into errors rather than stopping at the first, except that a
	 * missing parent returns false at once. Name and phonetic name allow up to 80 characters, and
	 * the description up to 2000 by UTF-8 length.
	 */
	private boolean validate(BinderForm form, Binder binder,
			ActionMessages errors) {
		Account account = SessionValidator.getRequestAccount();
		// Throws noBinder when the stored binder cannot be found; latest supplies the saved parent
		// id compared below.
		Binder latest = binderService.findById(binder.getId());
		if (latest == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");
		boolean valid = true;

		if (StringUtils.isBlank(binder.getName())) {
			errors.add("binder.name", new ActionMessage(
					"Binder.message.required.name"));
			valid = false;
		} else if (binder.getName().length() > 80) {
			errors.add("binder.name", new ActionMessage(
					"Error.message.stringTooLong"));
			valid = false;
		}

		if (StringUtils.isBlank(binder.getPhoneticName())) {
			errors.add("binder.phoneticName", new ActionMessage(
					"Binder.message.required.phoneticName"));
			valid = false;
		} else if (binder.getPhoneticName().length() > 80) {
			errors.add("binder.phoneticName", new ActionMessage(
					"Error.message.stringTooLong"));
			valid = false;
		}

		try {
			// checkBinderKey may return a different key, which replaces the binder's; an
			// IllegalArgumentException from it becomes the key message.
			binder.setKey(binderService.checkBinderKey(binder, binder.getKey()));
		} catch (IllegalArgumentException e) {
			errors.add("binder.key", new HibikiActionMessage(e));
			valid = false;
		}

		if (StringUtil.getUtf8Length(binder.getDescription()) > 2000) {
			errors.add("binder.description", new ActionMessage(
					"Error.message.stringTooLong"));
			valid = false;
		}

		// Owner and at least one administrator are required; their messages use the
		// BRD_TEMP_BINDER_OWNER and BRD_TEMP_BINDER_ADMIN names as properties.
		if (binder.getOwner() == null) {
			errors.add("BRD_TEMP_BINDER_OWNER", new ActionMessage(
					"Binder.message.required.owner"));
			valid = false;
		}

		if (binder.getAdminList().size() == 0) {
			errors.add("BRD_TEMP_BINDER_ADMIN", new ActionMessage(
					"Binder.message.required.admin"));
			valid = false;
		}

		// 開始・終了日の選択チェック（両方とも評価する）
		if ((!validateDateSelector(form.getValidityTermBegin())
				| !validateDateSelector(form.getValidityTermEnd()))) {
			// The non-short-circuit | above makes both selectors get checked and adjusted even
			// when the first one fails.
			errors.add("Binder.prop.validityTerm", new ActionMessage(
					"Binder.message.invalidDate"));
			valid = false;
		} else {
			// Compared only when both dates are set; an open date after the close date is an
			// error, equal dates pass.
			if (binder.getOpenDate() != null && binder.getCloseDate() != null
					&& binder.getOpenDate().compareTo(binder.getCloseDate()) > 0) {
				errors.add("Binder.prop.validityTerm", new ActionMessage(
						"Binder.message.date.minMax"));
				valid = false;
			}
		}

		Binder parent = binder.getParent();
		// A missing parent returns false immediately, skipping the remaining checks including the
		// license.
		if (parent == null) {
			errors.add("Binder.prop.parent", new ActionMessage(
					"Binder.message.invalidParent"));
			return false;
		} else {
			BinderAuthorityChecker checker = parent
					.getAuthorityChecker(account);
			// Child-creation rights on the parent are demanded only for the root binder's id or
			// when the parent differs from the stored one; this failure adds no message of its
			// own.
			if (binder.getId() == RootBinder.singleton.getId()
					|| latest.getParentId() != binder.getParentId()) {
				if (!checker.isChildCreatable()) {
					valid = false;
				}
			}
		}

		// The license check blocks saving only during doInsert.
		if ("doInsert".equals(form.getFunc())) {
			if (!checkBinderLicense(binder, errors)) {
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Only binders of type 1 are license-checked; any other type passes. When the binder license
	 * checker refuses creation, a licenseNotice message is added and false returned.
	 */
	private boolean checkBinderLicense(Binder binder, ActionMessages messages) {
		if (binder.getType() != 1) {
			return true;
		}

		LicenseChecker checker = LicenseManager.getInstance().getLicenseChecker(
				LicenseManager.CheckFor.BINDER);
		if (!checker.canCreate()) {
			messages.add("licenseNotice", new ActionMessage(
					"Binder.list.message.licenseNotice"));
			return false;
		}
		return true;
	}

	/**
	 * お気に入りの登録をする
	 */
	public ActionForward favorite_insert(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Adds the binder to the favorites only if it is absent, so repeated requests add nothing.
		// It requires visibility through the service check and sets the side-menu refresh flag
		// after commit.
		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;

		// DB登録処理
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			// The binder is read inside the try, so a missing binder or denied access also passes
			// through the rollback path before the error surfaces.
			Binder binder = _form.getBinder();

			// バインダ無し
			if (binder == null) {
				log.error("Binder or Cabinet does not exist, Id:"
						+ _form.getBinderId());
				throw new ActionErrorException(
						"Error.message.noCabinetnoBinder", "BRD");
			}

			Account account = SessionValidator.getRequestAccount();
			// 権限チェック
			if (!binderService.isVisibleBinder(binder, account)) {
				log.error("Account " + account + " cannot access binder "
						+ binder.getId());
				throw new ActionErrorException("Error.message.accessDenied",
						"BRD");
			}

			if (!favoriteService.isExist(db, binder.getId())) {
				favoriteService.insertFavoriteBinder(db, binder);
			}
			db.commit();

			messages.add("favorite", new ActionMessage(
					"Favorite.message.addSuccess"));
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}
		request.setAttribute(REQ_REFRESH_SIDE_MENU, Boolean.TRUE);

		return viewing_return(mapping, _form, request, response,
				"favorite_insert", messages);
	}

	/**
	 * お気に入りの削除をする
	 */
	public ActionForward favorite_delete(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Counterpart of favorite_insert: it deletes only when the favorite exists and sets the
		// same refresh flag.
		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;

		// DB登録処理
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			Binder binder = _form.getBinder();

			// バインダ無し
			if (binder == null) {
				log.error("Binder or Cabinet does not exist, Id:"
						+ _form.getBinderId());
				throw new ActionErrorException(
						"Error.message.noCabinetnoBinder", "BRD");
			}

			Account account = SessionValidator.getRequestAccount();
			// 権限チェック
			if (!binderService.isVisibleBinder(binder, account)) {
				log.error("Account " + account + " cannot access binder "
						+ binder.getId());
				throw new ActionErrorException("Error.message.accessDenied",
						"BRD");
			}

			if (favoriteService.isExist(db, binder.getId())) {
				favoriteService.deleteFavoriteBinder(db, binder);
			}
			db.commit();

			messages.add("favorite", new ActionMessage(
					"Favorite.message.deleteSuccess"));
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}
		request.setAttribute(REQ_REFRESH_SIDE_MENU, Boolean.TRUE);

		return viewing_return(mapping, _form, request, response,
				"favorite_delete", messages);
	}

	/*
	 * [ユーザ管理者権限]ロック
	 */
	public ActionForward lock_insert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// The audit operation and objective are recorded before any check; the result is set to OK
		// only after commit.
		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderLock",
				"BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(_form.getBinderId()), "BRD");
		// バインダ抽出
		Account viewer = SessionValidator.getRequestAccount();
		// Loaded by id through loadBinder rather than taken from the form; canLock is required.
		Binder binder = loadBinder(_form.getBinderId(), viewer, request);
		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.canLock()) {
			ActionErrorException e = new ActionErrorException(
					"Error.message.accessDenied", "BRD");
			throw e;
		}

		// DB登録処理
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			// Locking an already locked binder is skipped, yet the success message is still shown.
			if (!binderService.isBinderLocked(_form.getBinderId())) {
				binderService.lockBinder(db, _form.getBinderId());
			}
			db.commit();
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

			messages.add("lock", new ActionMessage(
					"Binder.message.lock.addSuccess"));
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		return viewing_return(mapping, _form, request, response,
				"lock_insert", messages);
	}

	/*
	 * [ユーザ管理者権限]定義のみロック
	 */
	public ActionForward def_lock_insert(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
				"binderDefinitionsLock", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(_form.getBinderId()), "BRD");
		// バインダ抽出
		Account viewer = SessionValidator.getRequestAccount();
		Binder binder = loadBinder(_form.getBinderId(), viewer, request);

		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		BinderAuthorityChecker _bac = binder.getAuthorityChecker(viewer);
		// canDefLock exists only on BinderAuthorityCheckerImpl, so any other checker is treated as
		// access denied.
		if (!(_bac instanceof BinderAuthorityCheckerImpl)) {
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");
		}

		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) _bac;
		if (!bac.canDefLock()) {
			ActionErrorException e = new ActionErrorException(
					"Error.message.accessDenied", "BRD");
			throw e;
		}

		// DB登録処理
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			// As with the full lock, an existing definition lock is left as it is and success is
			// still reported.
			if (!binderService.isBinderDefLocked(_form.getBinderId())) {
				binderService.lockBinderDef(db, _form.getBinderId());
			}
			db.commit();
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

			messages.add("defLock", new ActionMessage(
					"Binder.message.definitions.lock.addSuccess"));
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		return viewing_return(mapping, _form, request, response,
				"def_lock_insert", messages);
	}

	/*
	 * [ユーザ管理者権限]ロック解除
	 */
	public ActionForward lock_delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderUnlock",
				"BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(_form.getBinderId()), "BRD");

		// バインダ抽出
		Account viewer = SessionValidator.getRequestAccount();
		Binder binder = loadBinder(_form.getBinderId(), viewer, request);
		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		// Unlocking needs canUnlock, and the unlock runs only when the binder is currently locked.
		if (!bac.canUnlock()) {
			ActionErrorException e = new ActionErrorException(
					"Error.message.accessDenied", "BRD");
			throw e;
		}

		// DB登録処理
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			if (binderService.isBinderLocked(_form.getBinderId())) {
				binderService.unlockBinder(db, _form.getBinderId());
			}
			db.commit();
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

			messages.add("lock", new ActionMessage(
					"Binder.message.lock.deleteSuccess"));
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		return viewing_return(mapping, _form, request, response,
				"lock_delete", messages);
	}

	/*
	 * [ユーザ管理者権限]定義のみロック解除
	 */
	public ActionForward def_lock_delete(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ActionMessages messages = new ActionMessages();
		BinderForm _form = (BinderForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
				"binderDefinitionsUnlock", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(_form.getBinderId()), "BRD");
		// バインダ抽出
		Account viewer = SessionValidator.getRequestAccount();
		Binder binder = loadBinder(_form.getBinderId(), viewer, request);
		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		BinderAuthorityChecker _bac = binder.getAuthorityChecker(viewer);
		// canDefUnlock is likewise only on BinderAuthorityCheckerImpl, so other checkers are
		// denied.
		if (!(_bac instanceof BinderAuthorityCheckerImpl)) {
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");
		}

		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) _bac;
		if (!bac.canDefUnlock()) {
			ActionErrorException e = new ActionErrorException(
					"Error.message.accessDenied", "BRD");
			throw e;
		}

		// DB登録処理
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			if (binderService.isBinderDefLocked(_form.getBinderId())) {
				binderService.unlockBinderDef(db, _form.getBinderId());
			}
			db.commit();
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

			messages.add("defLock", new ActionMessage(
					"Binder.message.definitions.lock.deleteSuccess"));
			request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db = (DatabaseSession) safe_close(db);
		}

		return viewing_return(mapping, _form, request, response,
				"def_lock_delete", messages);
	}

	/*
	 * フォーム項目一覧
	 */
	public ActionForward formitem_list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		BinderForm actionForm = (BinderForm) form;
		// バインダ抽出
		Account viewer = SessionValidator.getRequestAccount();
		Binder binder = loadBinder(actionForm.getBinderId(), viewer, request);
		if (binder == null)
			throw new ActionErrorException("Document.message.noBinder",
					"BRD");

		// 権限チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		// The form item list needs form-setting edit rights; nothing is changed.
		if (!bac.isSettingFormEditable())
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");

		return viewing_return(mapping, (BinderForm) form, request, response,
				"formitem_list", new ActionMessages());
	}

	/**
	 * Instantiates every registered BinderActionExtensionPoints class: each registration's value
	 * names a class whose single-argument constructor takes a SmartdbAPI. A class that cannot be
	 * built is logged and skipped, so the list may be shorter than the registrations. All
	 * extensions share one server API instance, from whose "errors" context the callers read.
	 */
	@SuppressWarnings("unchecked")
	private List<BinderActionExtensionPoints> getBinderActionExtensionPoints()
			throws Exception {
		List<ExtensionProperty> binderExtensions = ExtensionPoints
				.getExtensionPoints().getExtensions(
						BinderActionExtensionPoints.class.getName());
		List<BinderActionExtensionPoints> extensions = Lists.newArrayList();
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		for (ExtensionProperty property : binderExtensions) {
			try {
				Constructor<BinderActionExtensionPoints> constructor = ServerService
						.getSingleParamConstructor(property.getValue(),
								BinderActionExtensionPoints.class,
								SmartdbAPI.class);
				BinderActionExtensionPoints extension = constructor
						.newInstance(api);
				extensions.add(extension);
			} catch (Exception e) {
				log.error(
						"Failed to get the extension instances for "
								+ property.getValue() + ", skip.", e);
			}
		}

		return extensions;
	}

	/**
	 * Lists.transform returns a lazy view, so each get builds a new ActionErrorException from the
	 * error's key, bundle and args.
	 */
	private List<ActionErrorException> convertErrorToActionErrorException(
			List<DocumentActionHookPoints.ErrorForDisplay> errors) {
		return Lists.transform(errors,
				new Function<DocumentActionHookPoints.ErrorForDisplay, ActionErrorException>() {
					@Override
					public ActionErrorException apply(DocumentActionHookPoints.ErrorForDisplay input) {
						return new ActionErrorException(input.getKey(), input
								.getBundle(), input.getArgs());
					}
				});
	}

	/**
	 * Used for an EXCEPTION answer: the first error as an exception, or a generic HBK error when
	 * the extension supplied none.
	 */
	private ActionErrorException getFirstCheckInputDataErrorAsException(
			List<DocumentActionHookPoints.ErrorForDisplay> errors) {
		if (errors == null || errors.isEmpty()) {
			return new ActionErrorException("error.message.exception",
					"HBK");
		} else {
			return convertErrorToActionErrorException(errors).get(0);
		}
	}

	/*
	 * 通常画面にエラーを表示させたいためのメソッド
	 */
	@SuppressWarnings("unchecked")
	private List<ActionErrorException> getCheckInputDataErrorAsExceptions(
			List<DocumentActionHookPoints.ErrorForDisplay> errors) {
		// Used for an ERROR answer: all errors, or a single generic validation error so the form
		// always has something to show.
		if (errors == null || errors.isEmpty()) {
			return Lists.newArrayList(new ActionErrorException(
					"Binder.message.validationError", "BRD"));
		} else {
			return convertErrorToActionErrorException(errors);
		}
	}
}
