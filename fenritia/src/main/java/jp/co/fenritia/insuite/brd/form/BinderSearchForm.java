/*
 * Holds the state of the binder search screen: keyword, chosen search types, search mode, AND/OR
 * choice, sort, paging and target groups. The constructor sets the sort to key "name" with order
 * 1, shows the top-page navigation when BinderService allows it, and reads the full-text AND/OR
 * default from the system settings. The screen asks checkedSearchType which type boxes to tick,
 * and the defaults apply only on a first display with no keyword. getSearchMode and setSearchMode
 * keep the mode at one of the two MODE_ constants.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.brd.action.SearchBoxController;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * バインダ検索のフォームです。
 *
 *
 */
public class BinderSearchForm extends _BRDActionForm {

	private static final long serialVersionUID = -8683135757866684766L;

	/**
	 * The logger is taken under SearchBoxController's class name, so this form's messages appear
	 * in that class's log category.
	 */
	private static Log log = LogFactory.getLog(SearchBoxController.class);

	// 全文検索 AND規則のデフォルトを取得しておく
	private boolean usingAND = false;
	/**
	 * Both flags start from the same configured value; usingAND can later be changed through
	 * setUsingAND, while defaultUsingAnd has no setter and keeps the constructor's value.
	 */
	private boolean defaultUsingAnd = false; // 全文検索詳細のチェックボックスがデフォルト状態でチェックされているかどうかのフラグ

	private String viewId = "normal";

	// 検索対象のバインダID
	private long binderId = 0;

	// 検索キーワード
	private String searchKey = null;

	// エラー画面で入力していた検索タイプを保持するためのフィールド
	private int[] searchTypes = null;

	// 検索タイプのデフォルト
	private final int[] defaultSearchTypes = { 1, 2 };

	private int searchTarget = 0;

	private SortBean sort = new SortBean();

	private jp.co.fenritia.insuite.common.form.PageBean page = new jp.co.fenritia.insuite.common.form.PageBean();

	private String func = "search";

	private AccountList targetGroups = null;

	// 検索モード
	public static final int MODE_NAME_SEARCH 					= 1;

	/**
	 * setSearchMode accepts only these two values; any other value is stored as MODE_NAME_SEARCH.
	 */
	public static final int MODE_FULL_TEXT       				= 2;

	// 画面情報の保持
	// 検索モード
	private int    searchMode;


	// 画面情報の保持
	// FullText画面
	//  ・所属バインダから検索中の場合、検索対象のバインダ階層のバインダID
	//  ・アカウントから検索中の場合、-1
	private long    searchRootBinderId = -1;

	public long getSearchRootBinderId() {
		return searchRootBinderId;
	}

	public void setSearchRootBinderId(long searchRootBinderId) {
		this.searchRootBinderId = searchRootBinderId;
	}

	public BinderSearchForm() {
		sort.setOrder(1);
		sort.setKey("name");

		getParts().setVisible("topPageNavi", BinderService.singleton.isShowTopPageNavi());

		// "AND" is passed to the settings lookup as the fallback value. Only an exact,
		// case-sensitive "OR" selects OR; "AND", "or" or any other text selects AND. If the lookup
		// throws, or returns null so that equals throws, the catch below also selects AND.
		try {
			String searchCondition = Application.getHibikiApplication()
					.getSystemDefault()
					.getString("brd.binder-list.search-box.fullTextSearch-method",
							"AND");
			if (searchCondition.equals("OR")) {
				usingAND = false;
				defaultUsingAnd = false;
			} else {
				usingAND = true;
				defaultUsingAnd = true;
			}
		} catch (Exception e) {
			log.warn("failed to get brd.documentlist.search-box.fullTextSearch-method value");
			usingAND = true;
			defaultUsingAnd = true;
		}
	}

	/**
	 * 表示するタブを取得する。
	 * <p>
	 * ／でタブを分割したString(ex. "aaa/bbb/ccc")が返される
	 *
	 * @return ／でタブを分割したString(ex. "aaa/bbb/ccc")
	 */
	public String getViewId() {
		return viewId;
	}

	/**
	 * 表示するタブを設定する。
	 *
	 * @param viewId ／でタブを分割したString(ex. "aaa/bbb/ccc")
	 */
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	/**
	 * 検索キーワードを取得します。
	 *
	 * @return searchKey 検索キーワード
	 */
	public String getSearchKey() {
		return searchKey;
	}

	/**
	 * 検索キーワードを設定します。
	 *
	 * @param keywords 検索キーワード
	 */
	public void setSearchKey(String keywords) {
		this.searchKey = keywords;
	}

	/**
	 * 検索タイプが選択されているか否かを返します。
	 * <p>
	 * フォームに選択されていた検索タイプを保持するフィールドが設定されている場合は、そのフィールドを返します。
	 *
	 * @param type 検索タイプ
	 * @return result 検索タイプが選択されている場合はtrue
	 */
	public boolean checkedSearchType(int type) {
		// No types are held, so the answer depends on whether a keyword was entered. With
		// searchKey null, types 1 and 2 from defaultSearchTypes report true. With a keyword such
		// as "abc", every type reports false.
		if (searchTypes == null) {
			if (searchKey == null) {
				for (int i = 0; i < defaultSearchTypes.length; i++) {
					if (type == defaultSearchTypes[i]) {
						return true;
					}
				}
			}
			return false;
		} else {
			// Held types win over the defaults: with searchTypes {2}, type 2 gives true and type 1
			// gives false, whatever the keyword.
			for (int i = 0; i < searchTypes.length; i++) {
				if (type == searchTypes[i]) {
					return true;
				}
			}
			return false;
		}
	}

	public int[] getSearchTypes() {
		return searchTypes;
	}

	public void setSearchTypes(int[] searchTypes) {
		this.searchTypes = searchTypes;
	}

	public int getSearchTarget() {
		return searchTarget;
	}

	public void setSearchTarget(int searchTarget) {
		this.searchTarget = searchTarget;
	}

	public jp.co.fenritia.insuite.common.form.PageBean getPage() {
		return page;
	}

	public SortBean getSort() {
		return sort;
	}

	@Override
	public String getFunc() {
		return func;
	}

	@Override
	public void setFunc(String func) {
		this.func = func;
	}

	public AccountList getTargetGroups() {
		return this.targetGroups;
	}

	public void setTargetGroups(AccountList targetGroups) {
		this.targetGroups = targetGroups;
	}

	@Override
	public int hashCode() {
		// Arrays are hashed by their contents, and the superclass hash is folded in last.
		// binderId, searchMode, searchRootBinderId and the AND flags are not part of the hash.
		return new HashCodeBuilder(17, 37).append(defaultSearchTypes)
				.append(func).append(page).append(searchKey).append(searchTarget)
				.append(searchTypes).append(sort).append(targetGroups).append(
						viewId).appendSuper(super.hashCode()).toHashCode();
	}

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public int getSearchMode() {
		// An unset mode (0) is replaced by MODE_NAME_SEARCH and written back, so this getter
		// changes the stored field on its first call.
		searchMode = searchMode == 0 ? MODE_NAME_SEARCH : searchMode;

		return searchMode;
	}

	public void setSearchMode(int searchMode) {
		// Example: setSearchMode(5) falls to default and stores 1; setSearchMode(2) stores 2
		// unchanged.
		switch (searchMode) {
			case MODE_NAME_SEARCH:
			case MODE_FULL_TEXT:
			break;
		default:
			searchMode = MODE_NAME_SEARCH;
			break;
		}
		this.searchMode = searchMode;
	}

	public boolean isUsingAND() {
		return usingAND;
	}

	public boolean isDefaultUsingAnd() {
		return defaultUsingAnd;
	}

	/**
	 * Overrides the configured default for this form only; isDefaultUsingAnd still reports the
	 * value read in the constructor.
	 */
	public void setUsingAND(boolean usingAND) {
		this.usingAND = usingAND;
	}

}
