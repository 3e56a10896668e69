/*
 * Drives the category administration screens: the display-preparing methods check the user's
 * rights and fill the form and request attributes, and the do-methods validate, save or delete a
 * category, each returning a forward name such as "insert", "update", "delete" or "list". Rights
 * come from CategoryDAO maps keyed by category id, and the code expects an entry for every id it
 * asks about. Plugins registered for CategoryAdminExtensionPoints are built afresh on each call
 * and run around loads, checks, saves and deletes. The set of open tree nodes is kept in the
 * session under "openedCategories", which getTreeView reads, updates and writes back before
 * building the tree for the list screen.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CategoryAdminAuthority;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CategoryAdminExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints.ErrorForDisplay;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.selector.OpenedAccounts;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.view.tree.TreeView;
import jp.co.fenritia.insuite.system.view.tree.TreeView.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * カテゴリの管理画面の事項を実行します。
 *
 */
public class CategoryAdminBL {
	/** ロガー **/
	private Log log = LogFactory.getLog(this.getClass());

	/** 開いたカテゴリセッションキー **/
	private static final String OPENED_CATEGORIES = "openedCategories";
	/** カテゴリ名称の最大長 **/
	private static final int MAX_CATEGORY_NAME_LENGTH = 160;
	/** 順番の最大値 **/
	private static final int MAX_SORT_VALUE = 999999999;
	/** ビューモードを表すキー **/
	private static final String VIEW_MODE = "viewMode";
	/** 拡張機能の入力チェックエラーを表すキー **/
	private static final String GENERIC_VALIDATION_ERRORS = "genericValidationErrors";

	/**
	 * 新規作成画面を表示する際に呼び出されます。<br />
	 * フォームに初期値を設定し、新しいカテゴリをリクエスト属性に保存します。
	 * @param caf カテゴリの管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String moveInsert(CategoryAdminForm caf,
			HttpServletRequest request, ActionMessages messages) throws Exception {
		// The current user comes from the session, and every rights lookup below is evaluated for
		// this account.
		Account account = SessionValidator.getAccount(request);

		String returnName = null;

		// 新規作成対象のカテゴリの親カテゴリのIDをフォームから取得します。
		Long parentId = caf.getParentId();
		// The map is built for the parent because creating a child is a right held on the parent;
		// the lookup below expects the map to contain parentId.
		Map<Long, CategoryAdminAuthority> authMap = CategoryDAO.singleton.getAuthMap(parentId, account);
		Category cat;
		if (authMap.get(parentId).isCreatable()) {
			// ユーザに選択したカテゴリに対して新しいカテゴリの作成をする権限がある場合、フォームに初期値を入れて登録画面を出します。
			this.filloutFormForInsert(caf, account);
			// Order matters here: the form gets defaults first, these are copied into a fresh
			// category, extensions may change that category through the wrapper, and the result is
			// copied back into the form so extension defaults appear on the screen.
			cat = new Category();
			// 新しいカテゴリのデータをフォームから取得してカテゴリオブジェクトを作ります。
			this.fillNewCategory(cat, caf);

			// カテゴリ管理の拡張機能の初期値を設定します。
			List<CategoryAdminExtensionPoints> extensions = this.getCategoryAdminExtensions();
			for (CategoryAdminExtensionPoints extension : extensions) {
				extension.defaultData(request, new ServerAPICategory(cat));
			}

			// フォームに初期値を入れます。
			this.filloutFormWithCategory(caf, cat);
			returnName = "insert";
		} else {
			// 権限がない場合、エラーメッセージを出して一覧画面に戻ります。
			messages.add("category", new ActionMessage("category.admin.message.create.impossible", "BRD_Category"));
			// reDrawTreeView sets refresh to 1, so the open nodes saved in the session survive and
			// the list looks as the user left it.
			TreeView treeView = this.reDrawTreeView(caf);
			request.setAttribute("treeView", treeView);
			// Lists.transform gives a lazy view, so each element id is read when getAuthMap walks
			// the list; the resulting map lets the list screen show the actions allowed on each
			// node.
			List<Long> categoryIdsForElement = Lists.transform(treeView.getViewableList(),
					new Function<Element, Long>() {
				public Long apply(Element element) {
					return element.getId();
				}
			});
			request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIdsForElement, account));
			// 画面表示用に空のカテゴリを作ります。
			cat = new Category(0L);
			cat.setParentId(caf.getParentId());
			returnName = "list";
		}

		// Applied on both paths, so the page sees an owner of -1 when the owner is inactive and
		// inactive accounts are hidden.
		this.adjustInvalidateAccount(cat);
		request.setAttribute("category", cat);
		return returnName;
	}

	/**
	 * カテゴリ管理の拡張機能のインスタンスを取得します。
	 * @return カテゴリ管理の拡張機能のインスタンス
	 * @throws Exception 例外
	 */
	private List<CategoryAdminExtensionPoints> getCategoryAdminExtensions() throws Exception {
		// Each registered property value is handed to ServerService as the class to build, through
		// a constructor taking the server SmartdbAPI. An extension that fails to build is logged
		// and left out, so the list may be shorter than the registrations or empty, and callers
		// simply run whatever is returned.
		List<CategoryAdminExtensionPoints> extensions = Lists.newArrayList();
		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<ExtensionProperty> categoryAdminActionExtensions = points.getExtensions(CategoryAdminExtensionPoints.class.getName());
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();

		for (ExtensionProperty property : categoryAdminActionExtensions) {
			try {
				Constructor<CategoryAdminExtensionPoints> constructor =
						ServerService.getSingleParamConstructor(property.getValue(), CategoryAdminExtensionPoints.class, SmartdbAPI.class);
				CategoryAdminExtensionPoints extension = constructor.newInstance(api);
				extensions.add(extension);
			} catch (Exception e) {
				this.log.error("Failed to get the extension instances for " + property.getValue() + ", skip.", e);
			}
		}

		return extensions;
	}

	/**
	 * 新規作成画面でフォームに初期値を設定します。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param account アカウント
	 */
	private void filloutFormForInsert(CategoryAdminForm caf, Account account) {
		// A parent id of 0 is treated as the top level, where the new category is owned by the
		// current user; otherwise the parent's owner is inherited. The default sort order places
		// the new category after its siblings: a parent with 3 children gives "4".
		Category parent = CategoryDAO.singleton.loadCategory(caf.getParentId());
		List<Category> siblings = parent.getChildren();
		Long ownerId;
		if (parent.getId() == 0L) {
			ownerId = (long)account.getId();
		} else {
			ownerId = parent.getOwner();
		}

		caf.setName("");
		caf.setSortOrder(String.valueOf(siblings.size() + 1));
		caf.setOwner(ownerId);
	}

	/**
	 * カテゴリ名称変更画面を表示する際に呼ばれます。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String moveUpdate(CategoryAdminForm caf, HttpServletRequest request, ActionMessages messages) throws Exception{
		// Extensions restore their own data through loadData before the form is filled, so
		// whatever they set on the category reaches the form.
		Category cat = CategoryDAO.singleton.loadCategory(caf.getCategoryId());
		Account account = SessionValidator.getAccount(request);

		// カテゴリ管理の拡張機能の値を復元します。
		List<CategoryAdminExtensionPoints> extensions = this.getCategoryAdminExtensions();
		for (CategoryAdminExtensionPoints extension : extensions) {
			extension.loadData(request, new ServerAPICategory(cat));
		}
		this.filloutFormWithCategory(caf, cat);

		// Runs after the form was filled, so the form keeps the real owner id while the request's
		// category may show -1.
		this.adjustInvalidateAccount(cat);

		request.setAttribute("category", cat);

		long categoryId = caf.getCategoryId();
		Map<Long, CategoryAdminAuthority> authMap = CategoryDAO.singleton.getAuthMap(categoryId, account);
		// viewMode "" lets the update screen edit; "1" shows it read-only to a user without the
		// edit right.
		if (authMap.get(categoryId).isEditable()) {
			request.setAttribute(VIEW_MODE, "");
		} else {
			request.setAttribute(VIEW_MODE, "1");
		}

		return "update";
	}

	/**
	 * 削除確認画面を表示する際に呼ばれます。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String moveDelete(CategoryAdminForm caf, HttpServletRequest request, ActionMessages messages) throws Exception{
		String returnName = null;
		// Deletion is a right on the category itself, so the map is requested for its own id.
		Category cat = CategoryDAO.singleton.loadCategory(caf.getCategoryId());
		Long categoryId = cat.getId();
		Account account = SessionValidator.getAccount(request);
		Map<Long, CategoryAdminAuthority> authMap = CategoryDAO.singleton.getAuthMap(categoryId, account);

		if (authMap.get(categoryId).isDeletable()) {
			returnName = "delete";
		} else {
			returnName = "list";
			// 権限がなければエラーメッセージの表示
			messages.add("category", new ActionMessage("category.admin.message.delete.impossible", "BRD_Category"));

			// Without the right, the list screen is shown again with the message, the tree and the
			// rights for each visible node.
			TreeView treeView = this.reDrawTreeView(caf);
			request.setAttribute("treeView", this.reDrawTreeView(caf));
			List<Long> categoryIdsForElement = Lists.transform(treeView.getViewableList(),
					new Function<Element, Long>() {
				public Long apply(Element element) {
					return element.getId();
				}
			});
			request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIdsForElement, account));
		}

		this.adjustInvalidateAccount(cat);
		request.setAttribute("category", cat);
		return returnName;
	}

	/**
	 * 選択されているカテゴリを削除するかユーザに確認させます。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String deleteConfirm(CategoryAdminForm caf, HttpServletRequest request, ActionMessages messages) throws Exception {
		// changeId holds the id as text, and LongSet.convertToLong turns it into the Long to load;
		// isConfirm tells the delete screen to show its confirmation state.
		Category cat = CategoryDAO.singleton.loadCategory(LongSet.convertToLong(caf.getChangeId()));
		this.adjustInvalidateAccount(cat);
		request.setAttribute("category", cat);
		request.setAttribute("isConfirm", true);
		messages.add("deleteCategory", new ActionMessage("category.admin.message.deleteConfirm"));

		// ツリーの表示
		TreeView treeView = this.getTreeView(caf);
		// The tree comes from getTreeView, not reDrawTreeView, so the form's current refresh value
		// decides whether the saved open nodes are kept; rights are then fetched for each visible
		// node.
		List<Long> categoryIds = Lists.transform(treeView.getViewableList(),
				new Function<Element, Long>() {
			public Long apply(Element element) {
				return element.getId();
			}
		});
		Account account = SessionValidator.getAccount(request);
		request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIds, account));

		return "delete";
	}

	/**
	 * アクティブでないアカウントを非表示にする指定の場合、オーナーが非アクティブなら、ownerを-1にします。
	 * @param cat カテゴリ
	 */
	private void adjustInvalidateAccount(Category cat) {
		// Nothing changes unless the owner id is positive and the cabinet setting for inactive
		// accounts is "none". A failed account lookup is ignored and leaves the owner as it is;
		// only an account whose type is Acct.TYPE_INVALIDATE turns the owner into -1.
		if (cat != null && cat.getOwner() > 0) {
			// 非アクティブなアカウントを表示しない設定の場合
			if (CAB.getInstance().getShowInvalidAccount().equals("none")) {
				Account account = null;
				try {
					account = Application.getHibikiApplication().getAccountManager().getAccountInstance(cat.getOwner().intValue());
				} catch (Exception e) {

				}
				// 7: 非アクティブなアカウントの種別
				if (account != null && account.getType() == Acct.TYPE_INVALIDATE) {
					cat.setOwner(new Long(-1));
				}
			}
		}
	}

	/**
	 * アクティブでないアカウントを非表示にする指定の場合、オーナーが非アクティブなら、ownerを-1にします。
	 * @param caf カテゴリフォーム
	 */
	private void adjustFormInvalidateAccount(CategoryAdminForm caf) {
		// Same rule as adjustInvalidateAccount, applied to the form's owner, which is narrowed to
		// int for the account lookup.
		if (caf != null && caf.getOwner() > 0) {
			if (CAB.getInstance().getShowInvalidAccount().equals("none")) {
				Account account = null;
				try {
					account = Application.getHibikiApplication().getAccountManager().getAccountInstance((int)caf.getOwner());
				} catch (Exception e) {

				}
				// 7: 非アクティブなアカウントの種別
				if (account != null && account.getType() == Acct.TYPE_INVALIDATE) {
					caf.setOwner(new Long(-1));
				}
			}
		}
	}

	/**
	 * 新しいカテゴリを作ります。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String doInsert(CategoryAdminForm caf, HttpServletRequest request, ActionMessages messages) throws Exception {
		// A hidden inactive owner on the form becomes -1 here, fillNewCategory copies it, and
		// chkInput then reports it with the "owner" message, so the insert fails validation until
		// another owner is chosen.
		this.adjustFormInvalidateAccount(caf);

		Category newCat = new Category();
		this.fillNewCategory(newCat, caf);

		Account account = SessionValidator.getAccount(request);

		String returnName = null;
		// On a validation failure the entered values go back to the insert screen; nothing is
		// saved and neither beforeInsert nor afterInsert runs.
		if (!this.chkInput(caf, newCat, request, messages)) {
			request.setAttribute("category", newCat);
			returnName = "insert";
		} else {
			// カテゴリの保存前の拡張機能を実行します。
			List<CategoryAdminExtensionPoints> extensions = this.getCategoryAdminExtensions();
			for (CategoryAdminExtensionPoints extension : extensions) {
				extension.beforeInsert(request, new ServerAPICategory(newCat));
			}

			// Extensions ran beforeInsert first, so their changes to the category are stored;
			// after the save the new id is written into changeId.
			newCat.save();
			caf.setChangeId(String.valueOf(newCat.getId()));
			// The tree is rebuilt with the saved open nodes kept, and rights are fetched for each
			// visible node.
			TreeView treeView = this.reDrawTreeView(caf);
			List<Long> categoryIds = Lists.transform(treeView.getViewableList(),
					new Function<Element, Long>() {
				public Long apply(Element element) {
					return element.getId();
				}
			});
			request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIds, account));
			request.setAttribute("treeView", treeView);
			returnName = "list";

			// カテゴリの保存後の拡張機能を実行します。
			for (CategoryAdminExtensionPoints extension : extensions) {
				// The same extension instances get afterInsert once the category is stored and the
				// request attributes are set.
				extension.afterInsert(request, new ServerAPICategory(newCat));
			}
		}

		this.log.debug("新規作成処理");
		return returnName;
	}

	/**
	 * Formの情報をベースに新しいカテゴリ情報を作ります。
	 * @param category カテゴリ
	 * @param caf カテゴリ管理画面のフォームBean
	 */
	private void fillNewCategory(Category category, CategoryAdminForm caf) {
		// The sort text is trimmed with StringUtil.wtrim and passed through
		// KanaConverter.hankakuConvert before parsing. A value that is blank, non-numeric or
		// outside the int range becomes 0 instead of failing; chkInput rejects 0 separately, so
		// "abc" ends as 0 and triggers the "sort" message.
		category.setName(caf.getName());

		try {
			String sortOrder = KanaConverter.hankakuConvert(StringUtil.wtrim(caf.getSortOrder()));
			category.setSortOrder(Integer.parseInt(sortOrder));
		} catch (Exception e) {
			category.setSortOrder(0);
		}

		category.setParentId(LongSet.convertToLong(caf.getParentId()));
		category.setOwner(caf.getOwner());
	}

	/**
	 * カテゴリをベースにFormの情報を作ります。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param category カテゴリ
	 */
	private void filloutFormWithCategory(CategoryAdminForm caf, Category category) {
		// A new category may not have an id yet; in that case the form's categoryId is left as it
		// was.
		if (category.getId() != null) {
			caf.setCategoryId(category.getId());
		}
		caf.setName(category.getName());
		caf.setSortOrder(String.valueOf(category.getSortOrder()));
		caf.setParentId(category.getParentId());
		caf.setOwner(category.getOwner());
	}

	/**
	 * カテゴリ名称の変更をします。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String doUpdate(CategoryAdminForm caf, HttpServletRequest request, ActionMessages messages) throws Exception {
		// Hidden inactive owners become -1 first, so chkInput asks for a new owner. The incoming
		// viewMode parameter is copied back so the update screen keeps its edit or read-only mode
		// after a failure.
		this.adjustFormInvalidateAccount(caf);
		request.setAttribute(VIEW_MODE, request.getParameter(VIEW_MODE));

		Category changeCat = null;
		// A blank changeId yields a category without an id; otherwise the id is parsed with
		// Long.valueOf, which throws on non-numeric text.
		if (StringUtils.isBlank(caf.getChangeId())) {
			changeCat = new Category();
		} else {
			changeCat = new Category(Long.valueOf(caf.getChangeId()));
		}

		this.fillNewCategory(changeCat, caf);

		// カテゴリを取得します。削除されている場合nullが返ってきます。
		Category cat = CategoryDAO.singleton.loadActuralCategory(changeCat.getId());
		Account account = SessionValidator.getAccount(request);

		String returnName = null;
		// cat is loaded before the save below; it is null when the category has been deleted in
		// the meantime, which is reported on the update screen.
		if (cat == null) {
			request.setAttribute("category", changeCat);
			messages.add("categoryUpdate", new ActionMessage("error.category.notfound"));
			returnName = "update";
		} else {
			Long cangeCatId = changeCat.getId();
			Map<Long, CategoryAdminAuthority> authMap = CategoryDAO.singleton.getAuthMap(cangeCatId, account);
			// The edit right is checked on the category itself, and chkInput also checks the
			// create right on the form's parent, so a rename or move needs both.
			if (authMap.get(cangeCatId).isEditable()) {
				if (!this.chkInput(caf, changeCat, request, messages)) {
					request.setAttribute("category", changeCat);
					returnName = "update";
				} else {
					// カテゴリの保存前の拡張機能を実行します。
					List<CategoryAdminExtensionPoints> extensions = this.getCategoryAdminExtensions();
					for (CategoryAdminExtensionPoints extension : extensions) {
						extension.beforeUpdate(request, new ServerAPICategory(changeCat));
					}

					changeCat.save();
					TreeView treeView = this.reDrawTreeView(caf);
					List<Long> categoryIdsforElement = Lists.transform(treeView.getViewableList(),
							new Function<Element, Long>() {
						public Long apply(Element element) {
							return element.getId();
						}
					});
					request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIdsforElement, account));
					request.setAttribute("treeView", treeView);
					returnName = "list";

					// カテゴリの保存後の拡張機能を実行します。
					for (CategoryAdminExtensionPoints extension : extensions) {
						// afterUpdate receives the saved values first and cat, loaded before the
						// save, second, so extensions can compare new and old.
						extension.afterUpdate(request, new ServerAPICategory(changeCat), new ServerAPICategory(cat));
					}
				}
			} else {
				// The update screen is shown again with the entered values and the refusal
				// message.
				returnName = "update";
				messages.add("categoryUpdate", new ActionMessage("category.admin.message.update.impossible", "BRD_Category"));
				request.setAttribute("category", changeCat);
				returnName = "update";
			}
		}

		this.log.debug("名称変更処理");
		return returnName;
	}

	/**
	 * カテゴリを削除します。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String doDelete(CategoryAdminForm caf, HttpServletRequest request, ActionMessages messages) throws Exception {
		// The category is rebuilt from form values rather than loaded, so the delete screen and
		// the extension hooks see the id, name and parent that the form sent.
		Category changeCat = new Category(LongSet.convertToLong(caf.getChangeId()));
		changeCat.setName(caf.getName());
		changeCat.setParentId(LongSet.convertToLong(caf.getParentId()));
		Account account = SessionValidator.getAccount(request);
		Long changeCatId = changeCat.getId();
		Map<Long, CategoryAdminAuthority> authMap = CategoryDAO.singleton.getAuthMap(changeCatId, account);

		// 削除権限の確認を行います。
		if (!authMap.get(changeCatId).isDeletable()) {
			// Rights are checked before existence; both refusals return to the confirmation screen
			// with isConfirm set.
			this.adjustInvalidateAccount(changeCat);
			request.setAttribute("category", changeCat);
			request.setAttribute("isConfirm", true);
			messages.add("deleteCategory", new ActionMessage("category.admin.message.delete.impossible", "BRD_Category"));
			return "delete";
		}

		// カテゴリを取得します。削除されている場合nullが返ってきます。
		Category cat = CategoryDAO.singleton.loadActuralCategory(changeCat.getId());

		// A category that is already gone is reported rather than deleted again.
		if (cat == null) {
			request.setAttribute("category", changeCat);
			request.setAttribute("isConfirm", true);
			messages.add("deleteCategory", new ActionMessage("error.category.notfound"));
			return "delete";
		}

		// カテゴリの削除前の拡張機能を実行します。
		List<CategoryAdminExtensionPoints> extensions = this.getCategoryAdminExtensions();
		for (CategoryAdminExtensionPoints extension : extensions) {
			extension.beforeDelete(request, new ServerAPICategory(changeCat));
		}

		// Extensions have already run beforeDelete on the form-built category; the same instances
		// get afterDelete once the list screen is prepared.
		changeCat.delete();

		// The deleted id is dropped from the saved open nodes so the next tree build does not try
		// to open it. The session must already hold the open set, and changeId must fit in an int
		// for Integer.valueOf.
		Session session = SessionValidator.getRequestSession();
		OpenedAccounts opened = (OpenedAccounts)session.getAttribute(CategoryAdminBL.OPENED_CATEGORIES);
		opened.removeOpenedId(Integer.valueOf(caf.getChangeId()));
		session.setAttribute(CategoryAdminBL.OPENED_CATEGORIES, opened);

		TreeView treeView = this.reDrawTreeView(caf);
		request.setAttribute("treeView", treeView);
		List<Long> categoryIdsforElement = Lists.transform(treeView.getViewableList(),
				new Function<Element, Long>() {
			public Long apply(Element element) {
				return element.getId();
			}
		});
		request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIdsforElement, account));

		this.log.debug("削除処理");

		// カテゴリの削除後の拡張機能を実行します。
		for (CategoryAdminExtensionPoints extension : extensions) {
			extension.afterDelete(request, new ServerAPICategory(changeCat));
		}

		return "list";
	}

	/**
	 * 一覧画面に戻ります。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request HTTPリクエスト
	 * @return 次に遷移すべきパス
	 * @throws Exception 例外
	 */
	public String doReturn(CategoryAdminForm caf, HttpServletRequest request) throws Exception {
		this.log.debug("戻る");
		return "list";
	}

	/**
	 * カテゴリ項目の最上位カテゴリを設定します。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param request リクエストデータ
	 * @throws Exception 例外
	 */
	public void setTopCategory(CategoryAdminForm caf, HttpServletRequest request) throws Exception{
		// NumberUtils turns a missing or non-numeric parameter into 0. With an itemId above 0, the
		// item is looked up in the binder's form and its classification id becomes the tree root;
		// otherwise the root is 0.
		int itemId = NumberUtils.toInt(request.getParameter("itemId"));
		long binderId = NumberUtils.toLong(request.getParameter("binderId"));
		caf.setBinderId(binderId);
		caf.setItemId(itemId);

		if (itemId > 0) {
			CategoryItem item = (CategoryItem)BRD.getBinderFactory().loadBinder(binderId)
					.getSmartCabinet().getForm().findItem(itemId);
			caf.setTopCategoryId(item.getClassificationId());
		} else {
			caf.setTopCategoryId(0L);
		}
	}

	/**
	 * カテゴリが変更された場合TreeViewを再取得します。
	 * @param form カテゴリ管理画面のフォームBean
	 * @return 表示するカテゴリツリー
	 * @throws Exception 例外
	 */
	public TreeView reDrawTreeView(CategoryAdminForm form) throws Exception {
		// Setting refresh to 1 before getTreeView keeps the saved open nodes; with refresh 0 they
		// would be discarded.
		form.setRefresh(1);
		return this.getTreeView(form);
	}

	/**
	 * ツリーの生成処理を行います。
	 * {@link CategoryAdminBL#buildTreeElement(TreeView, Category, int)}の呼び出し元ともなります。
	 * @param form カテゴリ管理画面のフォームBean
	 * @return 表示するカテゴリツリー
	 * @throws Exception 例外
	 */
	@SuppressWarnings("unchecked")
	public TreeView getTreeView(CategoryAdminForm form) throws Exception {
		Session session = SessionValidator.getRequestSession();

		// A fresh load, with refresh 0, drops the saved open nodes so the tree starts collapsed
		// apart from the root.
		if (form.getRefresh() == 0) {
			// 新規にロードする場合はセッションに保存したツリーの開閉状態を削除します。
			session.removeAttribute(CategoryAdminBL.OPENED_CATEGORIES);
		}


		// セッションから開閉ノード情報を取得します。
		OpenedAccounts opened = (OpenedAccounts)session.getAttribute(CategoryAdminBL.OPENED_CATEGORIES);
		if (opened == null) {
			opened = (new OpenedAccounts());
		}

		// 開くノードのリクエストがあれば、開閉ノード情報を追加して、openデータをクリアします。
		if (form.getOpenElementId() > 0 && !opened.isOpened(form.getOpenElementId())) {
			// Open and close requests are applied once and then cleared from the form, so a later
			// rebuild does not repeat them; the updated set is saved back to the session.
			opened.addOpenedId(form.getOpenElementId());
			form.openElementIdClear();
		}

		// 閉じるノードのリクエストがあれば、開閉ノード情報から削除し、データをクリアします。
		if (form.getCloseElementId() > 0 && (opened != null && opened.isOpened(form.getCloseElementId()))) {
			opened.removeOpenedId(form.getCloseElementId());
			form.closeElementIdClear();
		}

		// 取得したオープンノード情報をセッションに登録します。
		session.setAttribute(CategoryAdminBL.OPENED_CATEGORIES, opened);

		TreeView treeView = new TreeView();

		// The root comes from the form's top category id. A null name means the user cannot see
		// it, and null is returned instead of a tree; otherwise the root id is added to the open
		// set so it is expanded.
		Category rootCategory = new Category(form.getTopCategoryId());

		// ユーザに最上位カテゴリが見えない場合は何も表示しません。
		if (rootCategory.getName() == null) {
			return null;
		} else {
			opened.addOpenedId(rootCategory.getId().intValue());
		}

		// Each open id becomes an expanded element, and id 0 reuses the root object. An open id
		// whose category has no children, other than the root, adds no element and is skipped.
		for (Iterator<Integer> ite = opened.iterator(); ite.hasNext();) {
			long id = ite.next();
			Category ca = new Category(id);

			Element elm;
			if (id == 0) {
				elm = this.buildTreeElement(treeView, rootCategory, -1);
			} else {
				elm = this.buildTreeElement(treeView, ca, -1);
			}

			if (id == rootCategory.getId() || ca.hasChildren()) {
				elm.setOpened(true);
				elm.setHasChild(true);
				treeView.addElement(elm);
			} else {
				continue;
			}

			// 最上位のカテゴリから順に開かれたノードが何処まで開いているかチェックする
			// 最上位のカテゴリから自身までのパスでノードが閉じられていないか
			boolean parentClosed = false;
			// Children are listed only when every category returned by getPath up to this node is
			// open. A node under a collapsed ancestor stays in the session's open set but shows
			// nothing.
			for (Category category : ca.getPath(rootCategory)) {
				if (!opened.isOpened(category.getId().intValue())) {
					parentClosed = true;
					break;
				}
			}

			if (!parentClosed) {
				// 子カテゴリを取得
				List<Category> subordinateList = ca.getChildren();

				if (subordinateList != null) {
					// One query gives grandchild counts keyed by child id, so each child's
					// expander is set without loading that child's children.
					Map<Long, Integer> counts = CategoryDAO.singleton.getGrandchildrenCounts(ca.getId());

					for (int j = 0; j < subordinateList.size(); j++) {
						Category child = subordinateList.get(j);

						// A child already present because it is itself an open node built with
						// index -1 keeps its element and takes position j, so the iteration order
						// of the open set does not matter. Example: with open {1, 5} and 5 the
						// third child of root 1, element 5 gets sort order 2 either way, here or
						// when buildTreeElement reuses it later.
						Element celm = treeView.getElement(child.getId());

						// 子要素のElementを生成する
						if (celm == null) {
							celm = this.buildTreeElement(treeView, child, j);
							celm.setOpened(false);
							celm.setHasChild(counts.containsKey(child.getId()));
						} else {
							if (celm.getSortOrder() == -1) {
								celm.setSortOrder(j);
							}
						}
						treeView.addElement(celm);
					}
				}
			}
		}

		// The root and selected ids are set before buildViewableList, which produces the visible
		// list that callers map to rights.
		treeView.setRootId(rootCategory.getId());
		treeView.setSelectedId(form.getCategoryId());

		treeView.buildViewableList();

		return treeView;
	}

	/**
	 * 指定のカテゴリまでの親カテゴリを開いた状態とし、OpenedAccountsをセッションに保存します。
	 * @param form カテゴリ管理画面のフォームBean
	 * @throws Exception 例外
	 */
	public void setOpenedCategory(CategoryAdminForm form) throws Exception {
		// セッションのOpenedAccountsをクリアします。
		Session session = SessionValidator.getRequestSession();
		// The open set is rebuilt from scratch. Walking up from the requested category adds each
		// ancestor up to the root or a top category, but not the category itself: for 9 under 5
		// under root 1 the set becomes {5, 1}, so 9 is visible but closed.
		session.removeAttribute(CategoryAdminBL.OPENED_CATEGORIES);

		OpenedAccounts opened = new OpenedAccounts();

		// フォームから開くカテゴリを取得します。
		Category cat = CategoryDAO.singleton.loadCategory(Long.valueOf(form.getOpenElementId()));

		// 最上位カテゴリまでループします。
		long rootCategoryId = form.getTopCategoryId();
		while (cat.getId() != rootCategoryId && !cat.isTopCategory()) {
			// 親カテゴリを取得します。
			cat = cat.getParent();
			// カテゴリのIDをOpenedAccountsに追加します。
			opened.addOpenedId(cat.getId().intValue());
		}

		// OpenedAccountsをセッションに保存します。
		session.setAttribute("openedCategories", opened);
	}

	/**
	 * ツリーエレメントの生成処理を行います。
	 * @param view カテゴリツリー
	 * @param category カテゴリ
	 * @param index 順番（その親の要素内での子要素の順番）
	 * @return 指定のインデックスが設定された、指定のカテゴリに対応するエレメント
	 * @throws Exception 例外
	 */
	private Element buildTreeElement(TreeView view, Category category, int index) throws Exception {
		// With index -1 an existing element is returned unchanged; with any other index a new
		// element is built, with its caption from getNiceName, and the caller adds it to the tree.
		Element exist = view.getElement(category.getId());

		// インデックスが-1で登録済の場合、既にあるものを再利用します。
		if (exist != null && index == -1) {
			return exist;
		}

		Element element = new Element();
		element.setId(category.getId());
		element.setCaption(category.getNiceName());
		element.setParentId(category.getParentId());
		element.setSortOrder(index);
		return element;
	}

	/**
	 * 入力されたカテゴリ情報のチェックを行い、不正な値のものがあればエラーを残して false を返します。
	 * @param caf カテゴリ管理画面のフォームBean
	 * @param cat カテゴリ
	 * @param request HTTPリクエスト
	 * @param messages メッセージ
	 * @return true：チェック成功、false：チェック失敗
	 * @throws Exception 例外
	 */
	@SuppressWarnings("unchecked")
	private boolean chkInput(CategoryAdminForm caf, Category cat,
			HttpServletRequest request, ActionMessages messages) throws Exception {
		// Every check runs and each failure adds its own message, so the user sees all problems at
		// once; the result stays true only if none failed.
		boolean isInputOk = true;
		String categoryName = caf.getName();
		String sortOrder = KanaConverter.hankakuConvert(StringUtil.wtrim(caf.getSortOrder()));
		long owner = caf.getOwner();

		// カテゴリ名称の未設定
		if (StringUtil.equalWithNullEqualsEmpty(categoryName, "")) {
			messages.add("name", new ActionMessage("category.admin.message.input.categoryName"));
			isInputOk = false;
		}

		// カテゴリ名称の長さの上限
		if (categoryName != null && categoryName.length() > MAX_CATEGORY_NAME_LENGTH) {
			messages.add("name", new ActionMessage("category.admin.message.input.nameTooLong", MAX_CATEGORY_NAME_LENGTH));
			isInputOk = false;
		}

		// 順番の範囲
		int sort = 0;
		// An unparsable sort order leaves sort at 0, which then fails the range check of 1 to
		// 999999999.
		try{
			sort = Integer.parseInt(sortOrder);
		} catch(NumberFormatException e) {}

		if (sort < 1 || sort > MAX_SORT_VALUE) {
			messages.add("sort", new ActionMessage("category.admin.message.input.sort", String.valueOf(MAX_SORT_VALUE)));
			isInputOk = false;
		}

		// オーナーが設定されていなければエラー
		if (owner < 1) {
			messages.add("owner", new ActionMessage("category.admin.message.input.owner"));
			isInputOk = false;
		}

		// A parent id of 0 is the top level and needs no stored parent; any other parent id must
		// still exist.
		Category parent = CategoryDAO.singleton.loadActuralCategory(caf.getParentId());

		if (parent == null && caf.getParentId() != 0) {
			messages.add("ownerGap", new ActionMessage("error.category.notfound"));
			isInputOk = false;
		}

		Long parentId = caf.getParentId();
		Account account = SessionValidator.getAccount(request);
		// Insert and update both call this check, so both require the create right on the form's
		// parent.
		Map<Long, CategoryAdminAuthority> authMap = CategoryDAO.singleton.getAuthMap(caf.getParentId(), account);
		if (!authMap.get(parentId).isCreatable()) {
			messages.add("ownerGap", new ActionMessage("category.admin.message.ownerGap"));
			isInputOk = false;
		}

		// カテゴリ項目が指定された場合、階層数の上限を超えるかチェックします。
		if (caf.getItemId() > 0) {
			// Depth counts levels from the top category down to the parent: a parent equal to the
			// top gives 1, and one level below it gives 2. With a maximum of 2, a parent two
			// levels below the top (depth 3) is refused; a null maximum means no limit.
			CategoryItem item = (CategoryItem)BRD.getBinderFactory().loadBinder(caf.getBinderId())
					.getSmartCabinet().getForm().findItem(caf.getItemId());
			Integer limitDepth = item.getMaxHierarchySize();
			long topCategoryId = item.getClassificationId();
			int depth = calculateDepth(caf.getParentId(), topCategoryId);

			if (limitDepth != null && depth > limitDepth) {
				messages.add("ownerGap", new ActionMessage("category.admin.message.tooMuchHierarchy", limitDepth, "BRD_Category"));
				isInputOk = false;
			}
		}

		// カテゴリ管理の拡張機能の入力チェックを実行します。
		List<CategoryAdminExtensionPoints> extensions = this.getCategoryAdminExtensions();
		// Extensions are asked in order: OK or ESCAPE ends checking without an error, ERROR stores
		// that extension's messages under genericValidationErrors and fails the check, and
		// EXCEPTION throws its first message. Any other result moves on to the next extension. The
		// messages come from the "errors" context entry of the extension's API.
		ReturnType ret;
		for (CategoryAdminExtensionPoints extension : extensions) {
			ret = extension.checkInputData(request, new ServerAPICategory(cat));

			if (ret == ReturnType.OK || ret == ReturnType.ESCAPE) {
				break;
			} else if (ret == ReturnType.ERROR) {
				List<ActionErrorException> genericValidationErrors = this.getCheckInputDataErrorAsExceptions(
						(List<ErrorForDisplay>)extension.getAPI().getContext("errors"));
				request.setAttribute(CategoryAdminBL.GENERIC_VALIDATION_ERRORS, genericValidationErrors);
				isInputOk = false;
				break;
			} else if (ret == ReturnType.EXCEPTION) {
				throw this.getFirstCheckInputDataErrorAsException((List<ErrorForDisplay>)extension.getAPI().getContext("errors"));
			}
		}

		return isInputOk;
	}

	/**
	 * エラーをActionErrorExceptionのリストに変換します。
	 * @param errors エラー
	 * @return ActionErrorExceptionのリスト
	 */
	private List<ActionErrorException> convertErrorToActionErrorException(
			List<ErrorForDisplay> errors) {
		// Lists.transform returns a lazy view, so each read builds a new ActionErrorException from
		// the key, bundle and arguments.
		return Lists.transform(errors,
				new Function<ErrorForDisplay, ActionErrorException>() {
			public ActionErrorException apply(
					ErrorForDisplay input) {
						return new ActionErrorException(
								input.getKey(), input.getBundle(),
						input.getArgs());
			}
		});
	}

	/**
	 * エラーリストから、最初の入力エラーをレポートします。
	 * @param errors エラー
	 * @return 例外
	 */
	private ActionErrorException getFirstCheckInputDataErrorAsException(List<ErrorForDisplay> errors) {
		// With no messages, a generic exception from the "HBK" bundle is returned so the caller
		// still has something to throw.
		if (errors == null || errors.isEmpty()) {
			return new ActionErrorException("error.message.exception", "HBK");
		} else {
			return this.convertErrorToActionErrorException(errors).get(0);
		}
	}

	/**
	 * エラーリストから入力エラーをレポートします。
	 * @param errors エラー
	 * @return 例外のリスト
	 */
	private List<ActionErrorException> getCheckInputDataErrorAsExceptions(List<ErrorForDisplay> errors) {
		// A missing or empty list becomes one generic extension error, so the screen still shows
		// that input failed.
		if (errors == null || errors.isEmpty()) {
			return Lists.newArrayList(new ActionErrorException(
					"category.admin.message.extension.error", "BRD_Category"));
		} else {
			return this.convertErrorToActionErrorException(errors);
		}
	}

	/**
	 * カテゴリの階層数をパスを調べて算出します。
	 * @param categoryId カテゴリID
	 * @param topCategoryId 最上位カテゴリID
	 * @return 階層数
	 */
	private int calculateDepth(Long categoryId, long topCategoryId) {
		// Counting starts at 1 for the given category and adds one for each step to its parent
		// until the top id is reached. If the top is never reached, the loop stops once getParent
		// returns null, and the count includes every step taken.
		int depth = 1;

		Category category = new Category(categoryId);
		while (category != null
				&& category.getId() != topCategoryId) {
			category = category.getParent();
			depth++;
		}

		return depth;
	}
}
