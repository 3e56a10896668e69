/*
 * Turns the tree node a user selected in a list view into an extra condition on
 * FormItemFinderCriteria. The request-based addDynamicFilterConditions reads the node path from
 * request parameters and attributes and branches on the view's tree type: category trees filter by
 * one category id, aggregate trees by one value per tree column through addFilter_集合, and
 * organization trees by an account id through addFilter_組織. The string-based overload applies the
 * aggregate rule to a path given directly. Each branch builds a DataRecordSearcher, sets its
 * filters and adds the resulting criteria; SearchKey records whether a tree column is matched by
 * common key or by form item id.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.filter.AbstractFilterRecordAccountList;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordAccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.lang.StringUtils;

public class TreeSearchController {

	/** Treeが押されたときに設定されるリクエスト・キー */
	public static final String REQ_TREE_SEARCH       = "tree_search";
	public static final String REQ_TREE_ROOT       = "tree_root";

	/**
	 * Separator of tree paths; a path equal to it alone, like an empty one, is treated as no
	 * selection.
	 */
	public static final String KEY_DELEAMETER = "/";
	public static final String EMPTY_STRING = "";

	/**
	 * Values compared with TableViewImpl.getTreeType(); NONE and any unlisted value add no
	 * condition.
	 */
	public static final int VIEW_TREE_TYPE_NONE = 0;
	public static final int VIEW_TREE_TYPE_CATEGORY = 1;
	public static final int VIEW_TREE_TYPE_AGGREGATE = 2;
	public static final int VIEW_TREE_TYPE_ORGANIZATION = 3;

	// 集合のツリー
	protected void addFilter_集合(Binder binder, Account viewer,
			String treeSearch, List<TableViewImpl.TreeSort> treeColumnList, FormItemFinderCriteria formItemCriteria,
			Session session) throws BinderException {

		// Drops the first character, the leading separator, so "/A/B" becomes "A/B" and splits
		// into [A, B]; the caller has already rejected null, empty and "/".
		treeSearch = treeSearch.substring(1).trim();
		String[] searchArray = treeSearch.split("/");
		// SqlModeのCommonSearchKeyクラスとIDの対応付け
		List<SearchKey> searchID = Lists.newArrayList();
		Predicate<TableViewColumn> visibility = BinderService.singleton
				.getVisibleTableViewColumnsPredicate(binder, viewer, false, true, FormBlock.DisplayView.LIST);
		// Keys are collected in tree-column order, and collection stops at the first column the
		// viewer may not see, so later columns are left out even if visible.
		for(int idx = 0; idx < treeColumnList.size(); idx++){
			TableViewImpl.TreeSort ts = treeColumnList.get(idx);
			TableViewColumn tvc = ts.getColumn();
			// ツリー項目が条件フィルタの可視属性をもっていない場合は追加しない
			if(!visibility.apply(tvc)){
				break;
			}
			FormItem fi = tvc.getFormItem();
			if (fi == null) {
				// NullPointerの回避をしないとテーブルビューに項目未配置の場合に例外
				searchID.add(new SearchKey(SearchKey.KIND_COMMON, tvc.getKey()));
			} else {
				searchID.add(new SearchKey(SearchKey.KIND_ID, fi.getId()));
			}
		}
		DataRecordSearcher search = new DataRecordSearcher(binder, viewer,
				session.getLocale());
		// Path segment i is applied to key i, so the path may not have more segments than keys
		// collected; for [A, B], A filters the first tree column and B the second, together in one
		// criteria.
		for(int idx = 0; idx < searchArray.length; idx++){
			SearchKey sk = searchID.get(idx);
			switch(sk.getKind()){
			case SearchKey.KIND_COMMON: search.setCommonFilter(sk.getKey(), searchArray[idx]); break;
			case SearchKey.KIND_ID:   search.setFormItemFilter(sk.getId().toString(), searchArray[idx]); break;
			}
		}
		formItemCriteria.addCondition(search.getFormItemFinderCriteria(session));
	}

	// 組織のツリー
	protected void addFilter_組織(Binder binder, Account viewer,
			String treeSearch, List<TableViewImpl.TreeSort> treeColumnList, FormItemFinderCriteria formItemCriteria,
			Session session, int listScope) throws BinderException {

		// Only the last segment is used, so "/10/25" filters on 25, and only the first tree column
		// is consulted.
		String[] searchArray = treeSearch.split("/");
		DataRecordSearcher search = new DataRecordSearcher(binder, viewer, session.getLocale());
		TableViewImpl.TreeSort ts = treeColumnList.get(0);
		TableViewColumn tvc = ts.getColumn();
		List<SearchKey> searchID = new ArrayList<SearchKey>();
		// When the first tree column has no column object, no condition is added.
		if (tvc != null) {
			// NullPointerの回避をしないとテーブルビューに項目未配置の場合に例外
			FormItem fi = tvc.getFormItem();
			if (fi == null) {
				searchID.add(new SearchKey(SearchKey.KIND_COMMON, tvc.getKey()));
			} else {
				searchID.add(new SearchKey(SearchKey.KIND_ID, (new Integer(fi.getId())).intValue()));
			}
			SearchKey sk = searchID.get(0);
			switch(sk.getKind()){
			case SearchKey.KIND_COMMON: search.setCommonFilter(sk.getKey(), searchArray[searchArray.length - 1]); break;
			// This case is chosen only when fi is non-null, so getDataFilterRecord receives a form
			// item here.
			case SearchKey.KIND_ID:   search.setFormItemFilter(sk.getId().toString(), searchArray[searchArray.length - 1]);
			DataFilterRecord rec = search.getDataFilterRecord(fi);
			if (rec instanceof DataFilterRecordAccountList) {
				DataFilterRecordAccountList filter = (DataFilterRecordAccountList)rec;
				AbstractFilterRecordAccountList.AccountListExpandScope scope;
				// listScope 0 maps to SUB, 1 to BASE, 2 to ONE, and any other value falls back to
				// SUB.
				if (listScope == 0) {
					scope = AbstractFilterRecordAccountList.AccountListExpandScope.SUB;
				} else if (listScope == 1){
					scope = AbstractFilterRecordAccountList.AccountListExpandScope.BASE;
				} else if (listScope == 2){
					scope = AbstractFilterRecordAccountList.AccountListExpandScope.ONE;
				} else {
					scope = AbstractFilterRecordAccountList.AccountListExpandScope.SUB;
				}
				filter.setScope(scope);
			}
			break;
			}
			formItemCriteria.addCondition(search.getFormItemFinderCriteria(session));
		}
	}

	public void addDynamicFilterConditions(
			HttpServletRequest request,
			TableViewImpl tv,
			Binder binder,
			FormItemFinderCriteria formItemCriteria,
			Account viewer,
			Session session)
					throws BinderException {

		String treeSearch = null;
		// A value of "1" lets category and organization trees fall back to the cTreePath parameter
		// when tree_search is absent.
		String strSameTree = request.getParameter("cTreeType");

		// ツリーをクリックした場合はリクエストから読み取るけど、デフォルトのリスト取得の場合はリクエストの値がないからnullになるので、catch(Exception)で対応。
		try {
			treeSearch = request.getParameter(REQ_TREE_SEARCH);
		} catch (Exception e) {
			treeSearch = null;
		}

		List<TableViewImpl.TreeSort> treeColumnList = tv.getTreeColumnList();

		// A view without tree columns adds no condition, whatever its tree type.
		if(treeColumnList.size() == 0){
			return;
		}
		switch(tv.getTreeType()){
		// カテゴリ
		case VIEW_TREE_TYPE_CATEGORY:
			if ((treeSearch == null) && ("1".equals(strSameTree))) {
				treeSearch = request.getParameter("cTreePath");
			}

			//デフォルト値は設定に依存するので、引数のtableViewから取得する
			long categoryId = tv.getCategoryID();
			//フック指定は呼び出し元から飛んできたリクエストから取得する
			Long selectedIdHook = LongSet.convertToLong(request.getAttribute("treeDefault"));
			// Precedence for the category id: last path segment, then the treeDefault request
			// attribute, then the view's configured id. Example: "/3/17" selects 17; a non-numeric
			// segment makes Long.valueOf throw NumberFormatException.
			if(treeSearch != null && !EMPTY_STRING.equals(treeSearch) && !KEY_DELEAMETER.equals(treeSearch)){
				String[] searchArray = null;
				searchArray = treeSearch.split(KEY_DELEAMETER);
				categoryId = Long.valueOf(searchArray[searchArray.length - 1]);
			}else if(selectedIdHook != null){
				categoryId = selectedIdHook;
			}


			TableViewImpl.TreeSort ts = treeColumnList.get(0);
			TableViewColumn tvc = ts.getColumn();

			//カテゴリツリーの最上位項目を取得
			if(tvc != null){
				long treeTopId = getCategoryTreeTopId(request, tvc, viewer);

				// Top and selection both 0 means no category is chosen, so no condition is added.
				if(treeTopId == categoryId && categoryId == 0){
					return;
				}

				// A selection outside the top's hierarchy only stores a message for the page; the
				// filter below is still added.
				if(!isCategoryTreeBuildable(treeTopId,categoryId)){
	        		HibikiMessageTool messages = new HibikiMessageTool(SessionValidator.getRequestLocale());
					String message = messages.get("DocumentList.message.tree.illegalDefaultCategory","BRD_DocumentList");
					request.setAttribute("treeSearchMessage", message);
				}

				DataRecordSearcher search = new DataRecordSearcher(binder, viewer, session.getLocale());
				FormItem fi = tvc.getFormItem();
				// The third argument is the inverse of the tree column's order flag.
				search.setCategoryId(String.valueOf(fi.getId()), categoryId, !ts.getOrder());
				formItemCriteria.addCondition(search.getFormItemFinderCriteria(session));
			}
			return;
		case VIEW_TREE_TYPE_AGGREGATE:
			if(treeSearch != null && !EMPTY_STRING.equals(treeSearch) && !KEY_DELEAMETER.equals(treeSearch)){
				addFilter_集合(binder, viewer, treeSearch, treeColumnList, formItemCriteria, session);
			}
			return;
		case VIEW_TREE_TYPE_ORGANIZATION:
			if(treeSearch == null){
				if ("1".equals(strSameTree)) {
					treeSearch = request.getParameter("cTreePath");
				}
			}
			// A blank selection is replaced by the viewer's primary group path when the view's
			// default organization is "primaryAssignment"; the path is also stored as the
			// cTreePath attribute, and a failure leaves the selection unchanged.
			if (StringUtils.isBlank(treeSearch)){
				if ("primaryAssignment".equals(tv.getDefaultOrganization())) {
					try {
						treeSearch = AbstractFilterRecordAccountList.getUserPrimaryGroupPath(viewer);
						request.setAttribute("cTreePath", treeSearch);
					} catch (Exception e) {
					}
				}
			}
			// ツリーTOP
			Long topId = LongSet.convertToLong(request.getAttribute("treeTop"));
			int accountId = 0;
			// The account id is the text after the last separator; if it is not an integer the
			// exception is ignored and the id stays 0. Without a selection the treeTop attribute
			// supplies both the id and a one-segment path, and without that attribute no condition
			// is added.
			if(treeSearch != null && !EMPTY_STRING.equals(treeSearch) && !KEY_DELEAMETER.equals(treeSearch)){
				try {
					accountId = Integer.valueOf(treeSearch.substring(treeSearch.lastIndexOf("/") + 1));
				} catch (RuntimeException e) {
				}
			} else {
				if (topId == null) {
					// リクエスト指定無し
					return;
				}
				accountId = topId.intValue();
				treeSearch = String.valueOf(topId);
			}
			//存在しないIDを引数に渡すと、accountRecordの整合性が取れなくなるので、
			//accountIdの存在チェックを行う。
			AccountManager accountManager =  Application.getHibikiApplication().getAccountManager();
			// An id with no account, or a lookup that throws, ends here without adding a
			// condition.
			try {
				Account account = accountManager.getAccountInstance(accountId);
				if (account == null) return;
			} catch (Exception e) {
				return;
			}

			// The view's category kbn serves as the listScope that picks the account-list expand
			// scope.
			addFilter_組織(binder, viewer, treeSearch, treeColumnList, formItemCriteria, session, tv.getCategoryKbn());
		}
	}

	/**
	 * The treeTop request attribute wins; otherwise the classification id of the column's form
	 * item, which is cast to CategoryItem, so a column of another item type throws
	 * ClassCastException.
	 */
	private long getCategoryTreeTopId(HttpServletRequest req, TableViewColumn tvc, Account viewer){
		long topCategoryId = 0;

		//リクエスト指定があれば、その値を使う。なければ設定のカテゴリを使用する。
		Long hookPoint = LongSet.convertToLong(req.getAttribute("treeTop"));
		if(hookPoint != null){
			topCategoryId = hookPoint;
		}else{

			CategoryItem ci = (CategoryItem)tvc.getFormItem();
			topCategoryId = ci.getClassificationId();
	    }
		return topCategoryId;
	}

	/**
	 * True when treeTopId is among the ids of the selected category's path, or when the top is 0
	 * or equals the selection, since the top is then added to the list first. Example: top 0
	 * passes unless the path lookup throws; any exception gives false.
	 */
	private boolean isCategoryTreeBuildable(long treeTopId, long selectedId){

		try{
			//最上位カテゴリがツリーの最上位項目もしくは、ツリーの最下位項目の階層に属している場合は、ツリー表示可
			List<Long> idList = new ArrayList<Long>();

			//未分類や分類無しを選択しても構わない場合、最上位項目を最下位として階層に追加する
			if(treeTopId == 0 || treeTopId == selectedId){
				idList.add(treeTopId);
			}

			Category selected = new Category(selectedId);


			for(Category category : selected.getPath(null)){
				idList.add(category.getId());
			}

			if(idList.contains(treeTopId)){
				return true;
			}
			return false;

		}catch(Exception e){
			return false;
		}
	}


	public void addDynamicFilterConditions(
			String treeSearch,
			TableViewImpl tv,
			Binder binder,
			FormItemFinderCriteria formItemCriteria,
			Account viewer,
			Session session)
					throws BinderException {

		// Same rules as the aggregate tree branch, for a path given directly instead of read from
		// the request: null, empty or "/" adds nothing, and the first character is dropped before
		// splitting.
		if(treeSearch == null || EMPTY_STRING.equals(treeSearch) || KEY_DELEAMETER.equals(treeSearch)){
			return;
		}

		treeSearch = treeSearch.substring(1).trim();
		List<TableViewImpl.TreeSort> treeColumnList = tv.getTreeColumnList();
		// SqlModeのCommonSearchKeyクラスとIDの対応付け
		List<SearchKey> searchID = new ArrayList<SearchKey>();
		Predicate<TableViewColumn> visibility = BinderService.singleton
				.getVisibleTableViewColumnsPredicate(binder, viewer, false, true, FormBlock.DisplayView.LIST);
		for(int idx = 0; idx < treeColumnList.size(); idx++){
			TableViewImpl.TreeSort ts = treeColumnList.get(idx);
			TableViewColumn tvc = ts.getColumn();
			// ツリー項目が条件フィルタの可視属性をもっていない場合は追加しない
			if(!visibility.apply(tvc)){
				break;
			}
			FormItem fi = tvc.getFormItem();
			if (fi == null) {
				// NullPointerの回避をしないとテーブルビューに項目未配置の場合に例外
				searchID.add(new SearchKey(SearchKey.KIND_COMMON, tvc.getKey()));
			} else {
				searchID.add(new SearchKey(SearchKey.KIND_ID, (new Integer(fi.getId())).intValue()));
			}
		}

		DataRecordSearcher search = new DataRecordSearcher(binder, viewer,
				session.getLocale());
		String[] searchArray = treeSearch.split("/");
		for(int idx = 0; idx < searchArray.length; idx++){
			SearchKey sk = searchID.get(idx);
			switch(sk.getKind()){
			case SearchKey.KIND_COMMON: search.setCommonFilter(sk.getKey(), searchArray[idx]); break;
			case SearchKey.KIND_ID:   search.setFormItemFilter(sk.getId().toString(), searchArray[idx]); break;
			}
		}
		formItemCriteria.addCondition(search.getFormItemFinderCriteria(session));
	}

	/**
	 * Only one of key and id is set, according to kind; the other stays null, and the loops read
	 * getKey for KIND_COMMON and getId for KIND_ID.
	 */
	class SearchKey {
		public static final int KIND_COMMON = 0;
		public static final int KIND_ID = 1;

		private int kind;
		private String key;
		private Integer id;

		SearchKey(int kind, String key) {
			this.kind = kind;
			this.key = key;
		}

		SearchKey(int kind, int id) {
			this.kind = kind;
			this.id = id;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public int getKind() {
			return kind;
		}

		public void setKind(int kind) {
			this.kind = kind;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}
	}

}
